/*
 * Compares two field values, numbers by numeric value and everything else by Objects.equals.
 */
package kd.taxc.common.util;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 数据包工具
 */
public class DynamicObjectUtils {

    /**
     * 两个字段值是否相等：都为空相等，数值按值比较，多语言文本按文本比较
     */
    public static boolean isEquals(Object value1, Object value2) {
        if (value1 instanceof Number && value2 instanceof Number) {
            // Going through BigDecimal text ignores type and scale, so Integer 5 equals Long 5 and
            // 1.0 equals 1.00.
            return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString())) == 0;
        }
        return Objects.equals(value1, value2);
    }
}
