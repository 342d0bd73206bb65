/*
 * Lists the allowed combinations of plan use, tax system code and tax type code. Each combination
 * carries flags for the cycle field and the dimension setting. fits tests a multi-select plan-use
 * text against a constant's uses, and valueOf returns the first constant matching all three keys.
 */
package kd.taxc.tctb.business.enums.provision;

import java.util.Arrays;
import java.util.List;

/**
 * 计税方案配置：方案用途、税收制度编码、税种编码可用的组合，及其计税周期、分维度计税设置
 */
public enum TaxPlanCfgEnum {
    /** 增值税 */
    ZZS(new String[]{"1", "2"}, "001", "001", new boolean[]{true, true, false}, new boolean[]{true, true, false}),
    /** 企业所得税 */
    QYSDS(new String[]{"1", "2"}, "001", "003", new boolean[]{true, true, true}, new boolean[]{false, false, false}),
    /** 印花税 */
    YHS(new String[]{"1"}, "001", "007", new boolean[]{false, false, false}, new boolean[]{true, false, true});

    /**
     * Allowed plan-use codes, held as a fixed-size list over the constructor's array.
     */
    private final List<String> planuses;
    private final String taxsystem;
    private final String taxtype;
    /** 计税周期：允许录入、允许修改、必录 */
    private final boolean[] cycleCfg;
    /** 分维度计税：可为是、可自由选择、固定值 */
    private final boolean[] isdimprovisionCfg;

    TaxPlanCfgEnum(String[] planuses, String taxsystem, String taxtype, boolean[] cycleCfg, boolean[] isdimprovisionCfg) {
        this.planuses = Arrays.asList(planuses);
        this.taxsystem = taxsystem;
        this.taxtype = taxtype;
        this.cycleCfg = cycleCfg;
        this.isdimprovisionCfg = isdimprovisionCfg;
    }

    public String getTaxsystem() {
        return taxsystem;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public boolean[] getCycleCfg() {
        // Returns a clone so callers cannot change the flags shared by the constant.
        return cycleCfg.clone();
    }

    public boolean[] getIsdimprovisionCfg() {
        return isdimprovisionCfg.clone();
    }

    /**
     * 配置是否覆盖方案用途（多选文本，如",1,2,"）中的每个用途
     */
    public boolean fits(String planuse) {
        // Splitting ",1,2," yields a leading empty piece, which the filter drops. A null or
        // all-empty text fits every constant. ",1,2," fits ZZS and QYSDS but not YHS, which allows
        // only "1".
        return planuse == null || Arrays.stream(planuse.split(",")).filter(v -> !v.isEmpty()).allMatch(planuses::contains);
    }

    public static TaxPlanCfgEnum valueOf(String planuse, String taxsystem, String taxtype) {
        // findFirst makes declaration order decide if several constants match; no match gives
        // null. This three-argument overload sits beside the enum's built-in valueOf(String).
        return Arrays.stream(values()).filter(v -> v.fits(planuse) && v.taxsystem.equals(taxsystem) && v.taxtype.equals(taxtype))
                .findFirst().orElse(null);
    }
}
