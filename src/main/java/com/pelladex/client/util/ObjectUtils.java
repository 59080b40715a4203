package com.pelladex.client.util;

/**
 * Null-tolerant equality: null equals only null, and otherwise the first object's equals decides.
 */
public class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object object1, Object object2) {
        return (object1 == object2) || ((object1 != null) && object1.equals(object2));
    }

}
