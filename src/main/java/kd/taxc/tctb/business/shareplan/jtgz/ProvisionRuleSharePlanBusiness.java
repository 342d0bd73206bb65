/*
 * Queries for provision-rule share plans (tctb_jtgz_shareplan): which of the given orgs are
 * taxpayer organizations, and which plans list any of these orgs in their org entries.
 */
package kd.taxc.tctb.business.shareplan.jtgz;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;

/**
 * 计提规则分配方案（tctb_jtgz_shareplan）业务
 */
public class ProvisionRuleSharePlanBusiness {

    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // Reuses the tax plan share business's taxpayer filter unchanged, so both share features
        // pick orgs the same way.
        return ProvisionSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
    }

    /**
     * 含这些组织的计提规则分配方案
     */
    public static DynamicObject[] queryProvisionRuleSharePlanByOrgIds(List<Long> orgIds) {
        // The in filter on an entry field matches a plan when any one of its org rows is among the
        // ids.
        return BusinessDataServiceHelper.load("tctb_jtgz_shareplan", "id,number,name,orgentity.org,ruleentity.rule",
                new QFilter[]{new QFilter("orgentity.org", "in", orgIds)});
    }
}
