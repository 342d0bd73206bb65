/*
 * Delegates to StringUtil, where null and "" both count as empty.
 */
package kd.taxc.common.util;

/**
 * 空值校验
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(String text) {
        return StringUtil.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtil.isNotEmpty(text);
    }
}
