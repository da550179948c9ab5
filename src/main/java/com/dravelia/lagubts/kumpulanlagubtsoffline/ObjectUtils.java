/*
 * A static null-tolerant equality check, which Playlist.isSame uses to compare ids that may be
 * null.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * Small helpers for comparing fields that may be null.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Like {@link Object#equals(Object)}, but two nulls are equal and a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
