package com.aldelin.linkage.util;

import java.util.Collection;

/**
 * Null-tolerant emptiness checks for lists and arrays.
 */
public class CollectionUtil {

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Null is tested first, so isEmpty() is never called on a null collection.
        return collection == null || collection.isEmpty();
    }

    /**
     * True for null or a zero-length array.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
