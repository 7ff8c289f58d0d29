/*
 * Turns a Kotlin class reference into a Java class, using the wrapper type in place of a
 * primitive.
 */
package app.reflect;

import app.collections.ClassBasedKClass;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

public final class ClassReferenceKt {
    
    public static final <T> Class<T> toJavaClass(KClass<T> kClass) {
        // A null argument throws here.
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // Any KClass not of this type throws ClassCastException.
        Class<T> cls = (Class<T>) ((ClassBasedKClass) kClass).getJavaClass();
        if (!cls.isPrimitive()) {
            return cls;
        }
        // All nine primitive names, void included, map to wrappers, so int yields Integer; default
        // is never reached for a primitive.
        switch (cls.getName()) {
            case "boolean":
                return (Class<T>) Boolean.class;
            case "byte":
                return (Class<T>) Byte.class;
            case "char":
                return (Class<T>) Character.class;
            case "double":
                return (Class<T>) Double.class;
            case "float":
                return (Class<T>) Float.class;
            case "int":
                return (Class<T>) Integer.class;
            case "long":
                return (Class<T>) Long.class;
            case "short":
                return (Class<T>) Short.class;
            case "void":
                return (Class<T>) Void.class;
            default:
                return cls;
        }
    }
}
