/*
 * Validates a batch of provision-rule share plans, each holding a list of rule rows and a list of
 * organization rows. validate first loads three lookups for the whole batch: the referenced rules,
 * the referenced organizations, and every stored plan that shares an organization with the batch.
 * It then checks each plan in order: every referenced rule exists and is enabled, every referenced
 * organization is found, and no other plan assigns one of the same rules to one of the same
 * organizations. A failing check adds a fatal error to that plan and skips its later checks, while
 * the other plans are still checked.
 */
package kd.taxc.tctb.opplugin.shareplan.jtgz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.provision.ProvisionRuleBusiness;
import kd.taxc.tctb.business.shareplan.jtgz.ProvisionRuleSharePlanBusiness;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计提规则分配方案 校验器
 */
public class ProvisionRuleSharePlanValidator extends AbstractValidator {

    /**
     * The three lookups are built once and shared by every plan's checks, so the per-plan checks
     * issue no queries of their own.
     */
    @Override
    public void validate() {
        List<DynamicObject> objs = Stream.of(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());

        Map<Long, DynamicObject> orgMap = getOrgMap(objs);
        Map<Long, DynamicObject> ruleMap = getRuleMap(objs);
        List<DynamicObject> allObjs = getAllObjs(objs);
        // 依次校验计提规则、组织及组织与计提规则的唯一性
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            // Each plan gets at most one error here: a bad rule stops the org and conflict checks,
            // and a bad org stops the conflict check.
            if (!checkRuleEntityVolid(currentObj, dataEntity, ruleMap)) {
                continue;
            }
            if (!checkOrgEntityVolid(currentObj, dataEntity, orgMap)) {
                continue;
            }
            // The conflict check runs last, so its result changes nothing here; its error is
            // already recorded on the plan.
            if (!checkGroupFieldUnique(currentObj, dataEntity, allObjs)) {
                //如果有重复则跳过当前继续校验其他行
            }
        }
    }

    // 校验计提规则是否有效
    protected boolean checkRuleEntityVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> ruleMap) {
        // Rows with no rule selected are skipped, so an empty rule list passes. A rule fails when
        // it is absent from ruleMap or its enable value is not "1" (ignoring case). The first
        // failing row returns, so each plan reports at most one rule.
        DynamicObjectCollection ruleEntity = currentObj.getDynamicObjectCollection("ruleentity");
        DynamicObject rule = null;
        DynamicObject dbRule = null;
        for (DynamicObject entry : ruleEntity) {
            rule = entry.getDynamicObject("rule");
            if (rule != null) {
                dbRule = ruleMap.get(rule.getLong("id"));
                if (dbRule == null || (dbRule != null && !StringUtil.equalsIgnoreCase(dbRule.getString("enable"), "1"))) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的计提规则：%s。", "ProvisionRuleSharePlanValidator_0", "taxc-tctb-opplugin", new Object[0])
                            , rule.get("number")));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Rows without an org are skipped, and the first org whose id is not a key of orgMap gets a
     * fatal error naming it. No enable flag is read here: an org counts as usable only if the
     * query in getOrgMap returned it.
     */
    protected boolean checkOrgEntityVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMap) {
        DynamicObjectCollection orgEntity = currentObj.getDynamicObjectCollection("orgentity");
        DynamicObject dbOrg = null;
        DynamicObject org = null;
        for (DynamicObject orgEntry : orgEntity) {
            org = orgEntry.getDynamicObject("org");
            if (org != null) {
                dbOrg = orgMap.get(org.getLong("id"));
                if (dbOrg == null) {
                    String msg = ResManager.loadKDString("不存在可用的组织：%1s。", "ProvisionRuleSharePlanValidator_5", "taxc-tctb-opplugin", new Object[0]);
                    addFatalErrorMessage(dataEntity, String.format(msg, org.getString("name")));
                    return false;
                }
            }
        }
        return true;
    }

    // 校验分组类型字段唯一性
    protected boolean checkGroupFieldUnique(DynamicObject currentObj, ExtendedDataEntity dataEntity, List<DynamicObject> allObjs) {
        // allObjs holds the batch plans and the stored plans, so a plan is compared with the other
        // plans being saved as well as with saved ones. The plan is skipped when compared with
        // itself, by comparing ids as strings.
        for (DynamicObject obj : allObjs) {
            if (StringUtil.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                continue;
            }

            List<DynamicObject> orgs = getSameOrgs(currentObj, obj);
            // A conflict needs both a shared org and a shared rule. For example, current orgs {A,
            // B} with rules {R1}, against orgs {B, C} with rules {R1, R2}, give orgs [B] and rules
            // [R1, R1]. The message then reads org "B" with rule "R1"; distinct collapses the
            // duplicate because getSameRules returns matches from both plans.
            if (orgs.size() > 0) {
                //相同组织存在关联同一计提规则
                List<DynamicObject> rules = getSameRules(currentObj, obj);

                if (rules.size() > 0) {
                    String orgName = orgs.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining("、"));
                    String ruleNumber = rules.stream().map(v -> v.getString("number")).distinct().collect(Collectors.joining("、"));
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("税务组织\"%1$s\"不能同时分配计提规则\"%2$s\"。", "ProvisionRuleSharePlanValidator_2", "taxc-tctb-opplugin", new Object[0])
                            , orgName, ruleNumber));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the org objects of currentObj whose id also appears in obj's org rows, ignoring rows
     * with no org. Grouping by id keeps every row, so an org listed twice in currentObj appears
     * twice in the result. Only currentObj's side is returned.
     */
    protected List<DynamicObject> getSameOrgs(DynamicObject currentObj, DynamicObject obj) {
        Map<Long, List<DynamicObject>> currentOrgMap = currentObj.getDynamicObjectCollection("orgentity").stream().filter(v -> v.getDynamicObject("org") != null)
                .map(v -> v.getDynamicObject("org"))
                .collect(Collectors.groupingBy(org -> org.getLong("id")));
        Map<Long, List<DynamicObject>> orgMap = obj.getDynamicObjectCollection("orgentity").stream().filter(v -> v.getDynamicObject("org") != null)
                .map(v -> v.getDynamicObject("org"))
                .collect(Collectors.groupingBy(org -> org.getLong("id")));

        List<DynamicObject> sameOrgs = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> entry : currentOrgMap.entrySet()) {
            if (!CollectionUtils.isEmpty(currentOrgMap.get(entry.getKey())) && !CollectionUtils.isEmpty(orgMap.get(entry.getKey()))) {
                sameOrgs.addAll(currentOrgMap.get(entry.getKey()));
            }
        }

        return sameOrgs;
    }

    /**
     * Matches rule rows in the same way as getSameOrgs, but for each shared rule id it adds the
     * matching rule objects from both plans. One shared rule therefore yields at least two
     * entries.
     */
    protected List<DynamicObject> getSameRules(DynamicObject currentObj, DynamicObject obj) {
        Map<Long, List<DynamicObject>> currentRuleMap = currentObj.getDynamicObjectCollection("ruleentity").stream().filter(v -> v.getDynamicObject("rule") != null)
                .map(v -> v.getDynamicObject("rule"))
                .collect(Collectors.groupingBy(rule -> rule.getLong("id")));

        Map<Long, List<DynamicObject>> ruleMap = obj.getDynamicObjectCollection("ruleentity").stream().filter(v -> v.getDynamicObject("rule") != null)
                .map(v -> v.getDynamicObject("rule"))
                .collect(Collectors.groupingBy(rule -> rule.getLong("id")));

        List<DynamicObject> sameDimObjs = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> entry : currentRuleMap.entrySet()) {
            if (!CollectionUtils.isEmpty(currentRuleMap.get(entry.getKey())) && !CollectionUtils.isEmpty(ruleMap.get(entry.getKey()))) {
                sameDimObjs.addAll(currentRuleMap.get(entry.getKey()));
                sameDimObjs.addAll(ruleMap.get(entry.getKey()));
            }
        }

        return sameDimObjs;
    }

    // 获取所有相同维度的对象
    protected List<DynamicObject> getSameDimRules(DynamicObject currentObj, DynamicObject obj) {
        // Two rules match here when ProvisionRuleBusiness.getDimKey gives them the same key, so
        // different rules can match. For each shared key, the rules from both plans are returned.
        Map<String, List<DynamicObject>> currentRuleMap = currentObj.getDynamicObjectCollection("ruleentity").stream().filter(v -> v.getDynamicObject("rule") != null)
                .map(v -> v.getDynamicObject("rule"))
                .collect(Collectors.groupingBy(rule -> ProvisionRuleBusiness.getDimKey(rule)));

        Map<String, List<DynamicObject>> ruleMap = obj.getDynamicObjectCollection("ruleentity").stream().filter(v -> v.getDynamicObject("rule") != null)
                .map(v -> v.getDynamicObject("rule"))
                .collect(Collectors.groupingBy(rule -> ProvisionRuleBusiness.getDimKey(rule)));

        List<DynamicObject> sameDimObjs = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : currentRuleMap.entrySet()) {
            if (!CollectionUtils.isEmpty(currentRuleMap.get(entry.getKey())) && !CollectionUtils.isEmpty(ruleMap.get(entry.getKey()))) {
                sameDimObjs.addAll(currentRuleMap.get(entry.getKey()));
                sameDimObjs.addAll(ruleMap.get(entry.getKey()));
            }
        }

        return sameDimObjs;
    }

    /**
     * Collects rule ids from every rule row of every plan in the batch and fetches them in one
     * query. The map is keyed by rule id, so an id the query does not return is absent, and
     * checkRuleEntityVolid reports it.
     */
    protected Map<Long, DynamicObject> getRuleMap(List<DynamicObject> objs) {
        List<Long> ruleIds = objs.stream().flatMap(v -> v.getDynamicObjectCollection("ruleentity").stream()).filter(entry -> entry.getDynamicObject("rule") != null)
                .map(entry -> entry.getLong("rule.id")).collect(Collectors.toList());

        DynamicObject[] rules = ProvisionRuleBusiness.queryProvisionRuleByIds(ruleIds);
        Map<Long, DynamicObject> ruleMap = Stream.of(rules).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        return ruleMap;
    }

    /**
     * Builds the same kind of lookup for org rows, using
     * ProvisionRuleSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer. Any org that this query
     * leaves out fails checkOrgEntityVolid.
     */
    protected Map<Long, DynamicObject> getOrgMap(List<DynamicObject> objs) {
        List<Long> orgIds = objs.stream().flatMap(v -> v.getDynamicObjectCollection("orgentity").stream()).filter(entry -> entry.getDynamicObject("org") != null)
                .map(entry -> entry.getLong("org.id")).collect(Collectors.toList());

        List<DynamicObject> orgs = ProvisionRuleSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
        Map<Long, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        return orgMap;
    }

    protected List<DynamicObject> getAllObjs(List<DynamicObject> objs) {
        List<Long> orgIds = objs.stream().flatMap(v -> v.getDynamicObjectCollection("orgentity").stream()).filter(entry -> entry.getDynamicObject("org") != null)
                .map(entry -> entry.getLong("org.id")).collect(Collectors.toList());

        DynamicObject[] dbObjs = ProvisionRuleSharePlanBusiness.queryProvisionRuleSharePlanByOrgIds(orgIds);
        List<DynamicObject> newObjs = new ArrayList<>(10);
        newObjs.addAll(objs);

        // A stored plan whose id matches a batch plan is dropped, so the edited version being
        // saved is compared instead of its older stored copy. Batch plans come first in the merged
        // list.
        Map<Long, DynamicObject> objMap = objs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        List<DynamicObject> newDbObjs = Stream.of(dbObjs).filter(obj -> !objMap.containsKey(obj.getLong("id")))
                .collect(Collectors.toList());
        newObjs.addAll(newDbObjs);

        return newObjs;
    }
}
