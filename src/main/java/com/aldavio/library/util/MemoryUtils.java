package com.aldavio.library.util;

/**
 * Memory size units.
 */
public final class MemoryUtils {

    private MemoryUtils() {
    }

    /** A memory unit and its size in bytes. */
    public enum MemoryUnit {
        MB(1024L * 1024L),
        GB(1024L * 1024L * 1024L);

        private final long value;

        private MemoryUnit(long value) {
            this.value = value;
        }

        /** The number of bytes in one unit. */
        public long getValue() {
            return value;
        }
    }
}
