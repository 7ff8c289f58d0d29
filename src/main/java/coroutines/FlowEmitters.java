/*
 * Wraps FlowCollector.emit as a Kotlin Function3 so it can be passed where a three-argument
 * function reference is expected. EmitFunctionAdapter is a FunctionReferenceImpl whose invoke
 * casts its three untyped arguments and calls collector.emit(value, continuation). It returns
 * whatever emit returns, which for a suspending call can be the suspension marker. One shared
 * adapter instance is checked for arity 3 and cast once into the static emitFunction, which
 * getEmitFunction returns.
 */
package coroutines;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class FlowEmitters {
    /**
     * Adapter for collector.emit(value, continuation) as a three-argument Function3, built once and
     * shared.
     */
    public static final Function3<FlowCollector<Object>, Object, Continuation<? super Unit>, Object> emitFunction
            = (Function3<FlowCollector<Object>, Object, Continuation<? super Unit>, Object>) TypeIntrinsics.beforeCheckcastToFunctionOfArity(
                EmitFunctionAdapter.instance, 3);

    public static final Function3 getEmitFunction() {
        return emitFunction;
    }

    public static final class EmitFunctionAdapter extends FunctionReferenceImpl implements Function3 {
        public static final EmitFunctionAdapter instance = new EmitFunctionAdapter();

        public EmitFunctionAdapter() {
            // Arity 3, owner FlowCollector, and the name and JVM descriptor of emit.
            super(3, FlowCollector.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        }

        public final Object emit(FlowCollector<Object> collector, Object value, Continuation<? super Unit> continuation) {
            return collector.emit(value, continuation);
        }

        @Override
        public Object invoke(Object collector, Object value, Object continuation) {
            // invoke takes plain Objects, so arguments of the wrong type fail here with a
            // ClassCastException.
            return emit((FlowCollector) collector, value, (Continuation) continuation);
        }
    }
}
