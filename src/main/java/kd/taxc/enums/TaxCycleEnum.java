/*
 * Tax cycle constants, each with a code and a multilingual display name. Looking up by code scans
 * the constants in declaration order.
 */
package kd.taxc.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

/**
 * 纳税周期
 */
public enum TaxCycleEnum {
    /**
     * The bridge holds default text plus a resource key and project name used for localized
     * lookup.
     */
    MONTH("month", new MultiLangEnumBridge("月", "TaxCycleEnum_0", "taxc-common")),
    SEASON("season", new MultiLangEnumBridge("季", "TaxCycleEnum_1", "taxc-common")),
    YEAR("year", new MultiLangEnumBridge("年", "TaxCycleEnum_2", "taxc-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    TaxCycleEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static TaxCycleEnum getTaxCycleEnumByCode(String code) {
        for (TaxCycleEnum cycle : values()) {
            // Calling equals on the constant's code means a null argument simply finds nothing.
            if (cycle.code.equals(code)) {
                return cycle;
            }
        }
        // Unknown or null codes give null, so callers must check for it.
        return null;
    }
}
