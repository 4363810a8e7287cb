package app.api;

/**
 * Marks a type that has a name. It declares nothing.
 */
public interface Named {
}
