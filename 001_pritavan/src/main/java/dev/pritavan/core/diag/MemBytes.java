package dev.pritavan.core.diag;

/** Shallow JVM size estimates for memory reports: compressed references, 8-byte alignment. */
public final class MemBytes {
    private static final int OBJECT_HEADER = 12;
    private static final int ARRAY_HEADER = 16;

    private MemBytes() {}

    /** An object with this many bytes of fields. */
    public static long object(int payloadBytes) {
        return align(OBJECT_HEADER + (long) payloadBytes);
    }

    /** An array of {@code length} elements of {@code elementBytes} each. */
    public static long array(int length, int elementBytes) {
        return align(ARRAY_HEADER + (long) length * elementBytes);
    }

    private static long align(long bytes) {
        return (bytes + 7) & ~7L;
    }
}
