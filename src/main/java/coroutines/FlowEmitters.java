package coroutines;

import b4.q_2;

import app.collections.h_2;
import app.collections.o_2;

import m4.c_2;

import r3.n_2;

import t3.d_2;

public final class FlowEmitters {
    /**
     * Adapter for collector.emit(value, continuation) as a three-argument q_2, built once and
     * shared.
     */
    public static final q_2<c_2<Object>, Object, d_2<? super n_2>, Object> emitFunction
            = (q_2<c_2<Object>, Object, d_2<? super n_2>, Object>) o_2.a(
                EmitFunctionAdapter.instance, 3);

    public static final q_2 getEmitFunction() {
        return emitFunction;
    }

    public static final class EmitFunctionAdapter extends h_2 implements q_2 {
        public static final EmitFunctionAdapter instance = new EmitFunctionAdapter();

        public EmitFunctionAdapter() {
            // Arity 3, owner c_2, and the name and JVM descriptor of emit.
            super(3, c_2.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        }

        public final Object emit(c_2<Object> collector, Object value, d_2<? super n_2> continuation) {
            return collector.emit(value, continuation);
        }

        @Override
        public Object invoke(Object p1, Object p2, Object p3) {
            // Unchecked casts; arguments of other types throw ClassCastException.
            return emit((c_2) p1, p2, (d_2) p3);
        }
    }
}
