/*
 * Answers questions about tax calculation plans (itp_proviston_plan). It gives the tax system and
 * tax type codes a plan use may pick, the field flags of a configuration, whether two plans clash
 * on dimension, and loads plans by id. Option lists and flags come from TaxPlanCfgEnum. The clash
 * test compares reference ids and intersects validity ranges through DateUtils.
 */
package kd.taxc.tctb.business.provision;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;

/**
 * 计税方案（itp_proviston_plan）业务
 */
public class ProvisionPlanBusiness {

    /**
     * Fields loaded for plans, including the dimension and validity fields that
     * matchDimensionShare reads.
     */
    private static final String PLAN_FIELDS = "id,number,name,planuse,taxsystem,taxtype,taxarea,cycle,isdimprovision,"
            + "provisiondimension,businessdimension,booktype,startdate,enddate,enable,systemset";

    /**
     * 方案用途下可用的税收制度编码
     */
    public static List<String> getUsabaleTaxsys(String planuse) {
        // distinct removes repeats, since every configuration uses tax system "001". For example,
        // plan use "1" gives ["001"].
        return Arrays.stream(TaxPlanCfgEnum.values()).filter(v -> v.fits(planuse))
                .map(TaxPlanCfgEnum::getTaxsystem).distinct().collect(Collectors.toList());
    }

    /**
     * 方案用途、税收制度下可用的税种编码
     */
    public static List<String> getUsabaleTaxtype(String planuse, String taxsystem) {
        // Order follows enum declaration. With system "001", plan use "1" gives ["001", "003",
        // "007"] and plan use "2" gives ["001", "003"].
        return Arrays.stream(TaxPlanCfgEnum.values()).filter(v -> v.fits(planuse) && v.getTaxsystem().equals(taxsystem))
                .map(TaxPlanCfgEnum::getTaxtype).distinct().collect(Collectors.toList());
    }

    /**
     * 计税周期：允许录入、允许修改、必录
     */
    public static boolean[] cycleCfg(TaxPlanCfgEnum cfg) {
        return cfg.getCycleCfg();
    }

    /**
     * 分维度计税：可为是、可自由选择、固定值
     */
    public static boolean[] isdimprovisionCfg(TaxPlanCfgEnum cfg) {
        return cfg.getIsdimprovisionCfg();
    }

    /**
     * 两个计税方案维度相同：方案用途、税收制度、税种、税收辖区相同，有效期起止时间段存在交集
     */
    public static boolean matchDimensionShare(DynamicObject plan1, DynamicObject plan2) {
        // A missing plan never counts as sharing a dimension.
        if (plan1 == null || plan2 == null) {
            return false;
        }
        // Plan use is compared as text with null-safe equality and the references by id. Validity
        // is open-ended where a date is null. So 2024-01-01 to 2024-06-30 against 2024-06-30 with
        // no end still intersects on one day.
        return Objects.equals(plan1.getString("planuse"), plan2.getString("planuse"))
                && plan1.getLong("taxsystem.id") == plan2.getLong("taxsystem.id")
                && plan1.getLong("taxtype.id") == plan2.getLong("taxtype.id")
                && plan1.getLong("taxarea.id") == plan2.getLong("taxarea.id")
                && DateUtils.getIntersectionDate(plan1.getDate("startdate"), plan1.getDate("enddate"),
                plan2.getDate("startdate"), plan2.getDate("enddate")) != null;
    }

    public static DynamicObject[] queryProvisionPlanByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("itp_proviston_plan", PLAN_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
