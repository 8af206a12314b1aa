package unnamed;

/**
 * A span of a byte array: its start offset and its length, both starting at zero.
 */
public final class Point {
    public int start;
    public int length;
}
