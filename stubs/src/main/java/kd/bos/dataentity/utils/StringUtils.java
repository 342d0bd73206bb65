/*
 * Stand-in for the host platform: text checks.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
