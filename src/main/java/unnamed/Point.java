package unnamed;

/**
 * Mutable pair of integer coordinates, both starting at zero.
 */
public final class Point {
    public int start;
    public int length;
}
