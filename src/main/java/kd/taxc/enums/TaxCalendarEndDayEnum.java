/*
 * Each constant carries a one-character code string, "1" to "3", read through getCode.
 */
package kd.taxc.enums;

/**
 * 税务日历纳税时点类型
 */
public enum TaxCalendarEndDayEnum {
    /** 终了日 */
    ENDDAY("1"),
    /** 终了日前 */
    BEFOREENDDAY("2"),
    /** 终了日后 */
    AFTERENDDAY("3");

    private final String code;

    TaxCalendarEndDayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
