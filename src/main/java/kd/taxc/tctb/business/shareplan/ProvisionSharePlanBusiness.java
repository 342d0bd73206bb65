/*
 * Narrows the enabled tax organizations for the given org ids to those flagged as taxpayers.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * 计税方案共享业务
 */
public class ProvisionSharePlanBusiness {

    /**
     * 组织中已启用且为纳税人的税务组织
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // The taxpayer filter runs in memory, after TaxcOrgDataServiceHelper has already dropped
        // disabled organizations.
        return TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds).getData().stream()
                .filter(v -> v.getBoolean("istaxpayer")).collect(Collectors.toList());
    }
}
