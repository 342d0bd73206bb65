/*
 * Validates provision share plans, each pairing a set of tax organizations with a set of tax
 * calculation plans, before they are saved. It preloads the referenced plans, available
 * organizations and every stored share plan once per batch. Then each entity goes through a
 * short-circuit chain: referenced plans enabled, organizations available, no clash inside the plan
 * itself, and no clash with other plans in the batch or in the database. Each check adds at most
 * one fatal error and returns false, so the chain stops there.
 */
package kd.taxc.tctb.opplugin.shareplan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;
import kd.taxc.tctb.business.shareplan.JtjsShareDynamiciWrapper;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;

public class ProvisionSharePlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The batch entities feed the bulk lookups below, so each lookup runs once per validation
        // rather than once per entity.
        List<DynamicObject> objs = Stream.of(this.dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
        //查询引用的可用组织
        Map<Long, DynamicObject> orgMap = getOrgMap(objs);
        //查询引用的计税方案
        Map<Long, DynamicObject> ruleMap = getRuleMap(objs);
        //数据库中已有的共享方案
        DynamicObject[] allShareInDb = getAllInDb();
        // Other plans in the same batch must be checked as well, because none of them are in the
        // database yet.
        List<DynamicObject> allShareInCheck = Arrays.stream(getDataEntities()).map(item -> item.getDataEntity()).collect(Collectors.toList());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();

            // The && order sets priority: reference checks come before any overlap check, and
            // clashes inside the batch are reported before clashes with stored data.
            if (checkRuleEntityVolid(currentObj, dataEntity, ruleMap)
                    && checkOrgEntityVolid(currentObj, dataEntity, orgMap)
                    && checkShareWithSelf(dataEntity)
                    && checkShareWithOher(dataEntity, allShareInCheck.toArray(new DynamicObject[] {}))
                    && checkShareWithOher(dataEntity, allShareInDb)) {
            }
        }
    }

    /**
     * 校验当前共享方案是否存在计税方案或组织自相交；若存在相交需提示错误
     */
    private boolean checkShareWithSelf(ExtendedDataEntity checkEntity) {
        // The wrapper gives id-based access to the plan's organization and plan entries, and these
        // checks rely on it.
        DynamicObject checkShare = checkEntity.getDataEntity();
        JtjsShareDynamiciWrapper checkWrapper = new JtjsShareDynamiciWrapper(checkShare);
        List<Long> existShareOrgIds = checkWrapper.getOrgIds();
        List<Long> existSharePlanIds = checkWrapper.getPlanIds();
        // A duplicated organization is reported first, and its name is taken from the first
        // duplicate found.
        for (Long orgId : existShareOrgIds) {
            if (checkWrapper.existMultiOrg(orgId)) {
                this.addFatalErrorMessage(checkEntity, getErro4(checkWrapper.getOrg(orgId)));
                return Boolean.FALSE;
            }
        }
        // Each plan is checked for repeats before it is compared with the other plans.
        for (Long planId : existSharePlanIds) {
            if (checkWrapper.existMultiPlan(planId)) {
                this.addFatalErrorMessage(checkEntity, getErro5(checkWrapper.getPlan(planId)));
                return Boolean.FALSE;
            }
            // Every ordered pair of distinct plan ids is compared, and the compareTo test skips
            // pairing a plan with itself. If plans A and B match on dimension, the error comes
            // from the pair (A, B), before (B, A) is reached.
            for (Long planId2 : existSharePlanIds) {
                if (planId.compareTo(planId2) != 0 &&
                        ProvisionPlanBusiness.matchDimensionShare(checkWrapper.getPlan(planId), checkWrapper.getPlan(planId2))) {
                    String erro = getErro3();
                    this.addFatalErrorMessage(checkEntity, erro);
                    return Boolean.FALSE;
                }
            }
        }

        return Boolean.TRUE;
    }

    /**
     * A clash needs a shared organization. Then either the same plan appears on both sides, or a
     * plan on this side matches a plan on the other side on dimension.
     */
    private boolean checkShareWithOher(ExtendedDataEntity checkEntity, DynamicObject[] ohterShare) {
        DynamicObject checkShare = checkEntity.getDataEntity();
        JtjsShareDynamiciWrapper checkWrapper = new JtjsShareDynamiciWrapper(checkShare);
        for (DynamicObject existShare : ohterShare) {
            JtjsShareDynamiciWrapper existWrapper = new JtjsShareDynamiciWrapper(existShare);
            // Skipping by id or by object identity keeps the entity from being compared with its
            // own stored copy, or with itself inside the batch array.
            if (existWrapper.isSameId(checkWrapper) || existWrapper.isSameObj(checkWrapper)) {
                continue;
            }
            List<Long> existShareOrgIds = existWrapper.getOrgIds();
            // Organizations that appear only in the other share plan cannot clash, so they are
            // skipped.
            for (Long existShareOrgId : existShareOrgIds) {
                if (!checkWrapper.existOrg(existShareOrgId)) {
                    continue;
                }

                List<Long> existSharePlanIds = existWrapper.getPlanIds();
                for (Long existSharePlanId : existSharePlanIds) {
                    // An exact plan repeat for a shared organization takes precedence over the
                    // looser dimension match below.
                    if (checkWrapper.existPlan(existSharePlanId)) {
                        String erro = getErro1(existWrapper.getOrg(existShareOrgId), existWrapper.getPlan(existSharePlanId));
                        this.addFatalErrorMessage(checkEntity, erro);
                        return Boolean.FALSE;
                    }

                    List<Long> checkSharePlanIds = checkWrapper.getPlanIds();
                    for (Long checkPlanId : checkSharePlanIds) {
                        // The error names both plans and the other share plan, so the user can
                        // find where the conflicting assignment lives.
                        if (ProvisionPlanBusiness.matchDimensionShare(checkWrapper.getPlan(checkPlanId), existWrapper.getPlan(existSharePlanId))) {
                            String erro = getErro2(existWrapper.getShareDyn(), existWrapper.getOrg(existShareOrgId),
                                    checkWrapper.getPlan(checkPlanId), existWrapper.getPlan(existSharePlanId));
                            this.addFatalErrorMessage(checkEntity, erro);
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The format is filled with the organization's name and the plan's number.
     */
    private String getErro1(DynamicObject org, DynamicObject plan) {
        String orgName = org.getString("name");
        String planNumber = plan.getString("number");
        String str = ResManager.loadKDString("税务组织“%1s”已存在计税方案“%2s”，不能重复分配。",  "ProvisionSharePlanValidator_4", "taxc-tctb-opplugin" ,new Object[0]);
        return String.format(str, orgName,planNumber);
    }

    /**
     * The arguments are reordered to fit the message: new plan number, organization name, existing
     * plan number, and the name of the conflicting share plan.
     */
    private String getErro2(DynamicObject existShare, DynamicObject org, DynamicObject newPlan, DynamicObject exsitPlan) {
        String orgName = org.getString("name");
        String newPlanNumber = newPlan.getString("number");
        String existPlanNumber = exsitPlan.getString("number");
        String existShareName = existShare.getString("name");
        String str = ResManager.loadKDString("计税方案“%1s”分配失败，税务组织“%2s”已分配相同维度（方案用途、税收制度、税种、税收辖区相同，有效期起止时间段存在交集）的计税方案“%3s”，请前往共享方案“%4s”检查。",  "ProvisionSharePlanValidator_5", "taxc-tctb-opplugin" ,new Object[0]);
        return String.format(str, newPlanNumber, orgName, existPlanNumber, existShareName);
    }

    /**
     * This message has no arguments because the clash lies inside the entity's own plan list.
     */
    private String getErro3() {
        String str = ResManager.loadKDString("“共享方案范围”中不能存在相同维度的数据（方案用途、税收制度、税种、税收辖区相同，有效期起止时间段存在交集），请修改。",
                "ProvisionSharePlanValidator_6", "taxc-tctb-opplugin" ,new Object[0]);
        return str;
    }

    private String getErro4(DynamicObject org) {
        String orgName = org.getString("name");
        String str = ResManager.loadKDString("共享方案中存在重复的组织：%1s。", "ProvisionSharePlanValidator_7", "taxc-tctb-opplugin" ,new Object[0]);
        return String.format(str, orgName);
    }

    private String getErro5(DynamicObject plan) {
        String planNumber = plan.getString("number");
        String str = ResManager.loadKDString("共享方案中存在重复的方案：%1s。",
                "ProvisionSharePlanValidator_8", "taxc-tctb-opplugin" ,new Object[0]);
        return String.format(str, planNumber);
    }

    /**
     * No filter is applied, so every stored share plan is loaded with its plan and organization
     * entries and the plan fields those entries reference.
     */
    private DynamicObject[] getAllInDb() {
        DynamicObject[] dyns = BusinessDataServiceHelper.load(
                "tctb_jtfa_shareplan",
                "id,number,name,status,creator,modifier,enable,"
                        + "createtime,modifytime,masterid,ruleentity,orgentity,"
                        + "ruleentity.seq,ruleentity.rule,ruleentity.rule.taxsystem,ruleentity.rule.taxtype,ruleentity.rule.number,"
                        + "ruleentity.rule.cycle,ruleentity.rule.taxarea,ruleentity.rule.booktype,ruleentity.rule.isdimprovision,"
                        + "ruleentity.rule.enable,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension,ruleentity.rule.businessdimension.fbasedataid.id,"
                        + "ruleentity.rule.startdate,ruleentity.rule.enddate,ruleentity.rule.planuse,orgentity.seq,orgentity.org"
                , new QFilter[] {});
        return dyns;
    }

    /**
     * 引用的计税方案是否启用
     */
    protected boolean checkRuleEntityVolid(DynamicObject currentObj,
                                           ExtendedDataEntity dataEntity, Map<Long, DynamicObject> ruleMap) {
        DynamicObjectCollection ruleEntity = currentObj.getDynamicObjectCollection("ruleentity");
        DynamicObject rule = null;
        DynamicObject dbRule = null;
        // Entries with an empty plan, or whose plan is not found in the preloaded map, are skipped
        // without an error. Only a plan that is found but not enabled stops validation.
        for (DynamicObject entry : ruleEntity) {
            rule = entry.getDynamicObject("rule");
            if (rule == null) {
                continue;
            }
            dbRule = ruleMap.get(rule.getLong("id"));
            if (dbRule == null) {
                continue;
            }
            // The first disabled plan is reported by its number, and later entries are not
            // examined.
            if (!StringUtil.equalsIgnoreCase(dbRule.getString("enable"), "1")) {
                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的计税方案：%s。", "ProvisionSharePlanValidator_0", "taxc-tctb-opplugin", new Object[0]), dbRule.get("number")));
                return false;
            }
        }
        return true;
    }

    /**
     * 引用的组织是否可用
     */
    protected boolean checkOrgEntityVolid(DynamicObject currentObj,
                                          ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMap) {
        DynamicObjectCollection orgEntity = currentObj.getDynamicObjectCollection("orgentity");
        DynamicObject dbOrg = null;
        DynamicObject org = null;
        for (DynamicObject orgEntry : orgEntity) {
            org = orgEntry.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            // Unlike plans, an organization missing from the map counts as unavailable and fails
            // at once.
            dbOrg = orgMap.get(org.getLong("id"));
            if (dbOrg == null) {
                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的组织：%1s。", "ProvisionSharePlanValidator_9", "taxc-tctb-opplugin", new Object[0]), org.getString("name")));
                return false;
            }
        }
        return true;
    }

    /**
     * Plan ids are collected from all entities in one pass, so one query serves the whole batch;
     * duplicates are passed through as collected.
     */
    protected Map<Long, DynamicObject> getRuleMap(List<DynamicObject> objs) {
        List<Long> ruleIds = objs.stream()
                .flatMap(v -> v.getDynamicObjectCollection("ruleentity").stream())
                .filter(entry -> entry.getDynamicObject("rule") != null)
                .map(entry -> entry.getLong("rule.id"))
                .collect(Collectors.toList());
        DynamicObject[] rules = ProvisionPlanBusiness.queryProvisionPlanByIds(ruleIds);
        // The map is keyed by the id of each returned record, and checkRuleEntityVolid looks plans
        // up by that key.
        Map<Long, DynamicObject> ruleMap = Stream.of(rules).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        return ruleMap;
    }

    /**
     * Organization ids are gathered across the batch in the same way as plan ids.
     */
    protected Map<Long, DynamicObject> getOrgMap(List<DynamicObject> objs) {
        List<Long> orgIds = objs.stream()
                .flatMap(v -> v.getDynamicObjectCollection("orgentity").stream())
                .filter(entry -> entry.getDynamicObject("org") != null)
                .map(entry -> entry.getLong("org.id"))
                .collect(Collectors.toList());
        // Only organizations this query returns count as available; checkOrgEntityVolid rejects an
        // organization id not in the resulting map.
        List<DynamicObject> orgs = ProvisionSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
        Map<Long, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        return orgMap;
    }
}
