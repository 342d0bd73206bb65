/*
 * Null-aware string helpers for emptiness, case-insensitive equality and joining.
 */
package kd.taxc.common.util;

import java.util.Collection;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equalsIgnoreCase(String text1, String text2) {
        // Two nulls are equal; a null and a non-null are not.
        return text1 == null ? text2 == null : text1.equalsIgnoreCase(text2);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            // The separator goes before every item except the first. An item whose text is empty
            // leaves the builder empty, so the next item gets no separator before it.
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
