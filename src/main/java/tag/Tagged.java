package tag;

/**
 * Marks a type that carries a tag. It declares nothing.
 */
public interface Tagged {
}
