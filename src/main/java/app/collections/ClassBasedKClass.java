package app.collections;

/**
 * A KClass that stands for a Java class.
 */
public interface ClassBasedKClass {
    Class<?> getJavaClass();
}
