/*
 * Keeps an ordered list of records, each an int array plus a byte array, and a cursor for walking
 * them back and forth. records is created only by clear, so clear must run before add. rewind
 * parks the cursor before the first record, and the current* readers step onto it first. A
 * separate list of strings can be added and searched by value.
 */
package unnamed;

import java.util.Vector;

public final class History {
    /**
     * Two entries per record: the int copy at cursor * 2 and the byte array at cursor * 2 + 1.
     */
    private Vector records;
    private static int INT_SLOT = 0;
    private static int BYTE_SLOT = 1;
    private static int SLOT_COUNT = 2;
    private int size = 0;
    private int cursor = 0;
    private Vector strings;

    public final void clear() {
        this.records = new Vector(200, 200);
        this.size = 0;
        this.cursor = 0;
    }

    public final void addString(String value) {
        if (this.strings == null) this.strings = new Vector();
        this.strings.addElement(value);
    }

    public final int indexOfString(String value) {
        if (this.strings == null) return -1;
        return this.strings.indexOf(value);
    }

    /**
     * Copies the first count values, so later changes to values leave the record alone; bytes is
     * stored as given.
     */
    public final void add(int[] values, int count, byte[] bytes) {
        int[] copy = new int[count];
        System.arraycopy(values, 0, copy, 0, count);
        this.records.addElement(copy);
        this.records.addElement(bytes);
        ++this.size;
    }

    /**
     * Stops at the first record and returns false when there is none before it.
     */
    public final boolean moveBack() {
        --this.cursor;
        if (this.cursor < 0) {
            this.cursor = 0;
            return false;
        }
        return true;
    }

    /**
     * Stops at the last record and returns false; on an empty history the cursor ends at -1.
     */
    public final boolean moveForward() {
        ++this.cursor;
        if (this.cursor >= this.size) {
            this.cursor = this.size - 1;
            return false;
        }
        return true;
    }

    public final boolean rewind() {
        if (this.size <= 0) return false;
        this.cursor = -1;
        return true;
    }

    public final byte[] currentBytes() {
        if (this.cursor < 0) moveForward();
        return (byte[]) this.records.elementAt(this.cursor * SLOT_COUNT + BYTE_SLOT);
    }

    public final int currentByteLength() {
        if (this.cursor < 0) moveForward();
        return this.currentBytes().length;
    }

    /**
     * Reads the bytes as an unsigned big-endian number: {1, 2} gives 258.
     */
    public final int currentBytesAsInt() {
        int result = 0;
        int length = this.currentByteLength();
        byte[] bytes = this.currentBytes();
        for (int i = 0; i < length; ++i) {
            result = result * 256 + (bytes[i] & 255);
        }
        return result;
    }

    public final boolean isCurrentComma() {
        // Throws on an empty byte array.
        return this.currentBytes()[0] == ',';
    }

    public final int[] currentInts() {
        if (this.cursor < 0) moveForward();
        return (int[]) this.records.elementAt(this.cursor * SLOT_COUNT + INT_SLOT);
    }

    public final int currentIntCount() {
        if (this.cursor < 0) moveForward();
        return this.currentInts().length;
    }
}
