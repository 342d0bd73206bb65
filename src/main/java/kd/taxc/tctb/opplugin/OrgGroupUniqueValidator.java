/*
 * Rejects org-group plans that clash with other plans, judging each saved row against the rows in
 * the same batch plus every plan from TaxcOrgGroupBusiness.loadAllOrgGroup. Validate builds that
 * comparison list once, then runs three checks in turn: equal number, equal name, and same tax
 * type with overlapping validity dates and at least one shared organisation. When the entity key
 * is tctb_xorg_group, each row is swapped for its source bill before comparing. The checks share
 * the list, the optional source-bill map and the set of failed entries.
 */
package kd.taxc.tctb.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.DynamicObjectUtils;
import kd.taxc.tctb.business.orggroup.TaxcOrgGroupBusiness;

public class OrgGroupUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<DynamicObject> allObjs = null;
        Map<Long, DynamicObject> sourceBillMap = null;
        // Takes the plain data objects out of the extended entities so they can be merged with
        // stored plans.
        List<DynamicObject> objects = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
        if (this.isChangeBill()) {
            BillTransferService billTransferService = new BillTransferService();
            // In change-bill mode the comparison list is built from the bills reserveSrcBill
            // returns, not from the change bills themselves.
            DynamicObject[] srcBills = billTransferService.reserveSrcBill(objects.toArray(new DynamicObject[objects.size()]));
            allObjs = this.loadAllObjs(Lists.newArrayList(srcBills));
            // Keyed by source bill id so each change row can find its counterpart through its
            // sourcebillid; Collectors.toMap throws IllegalStateException if two returned bills
            // share an id.
            sourceBillMap = Arrays.stream(srcBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        } else {
            allObjs = this.loadAllObjs(objects);
        }

        // Each check skips entries already held by getFalseDataEntities, so the order here can
        // decide which checks report on a row that fails several of them.
        this.checkNumberDuplicate(allObjs, sourceBillMap);
        this.checkNameDuplicate(allObjs, sourceBillMap);
        this.checkTaxTypeOrgDuplicate(allObjs, sourceBillMap);
    }

    /**
     * Puts the in-flight rows first, then only those stored plans whose id is not among them, so
     * each plan appears once and its unsaved values win over the stored copy.
     */
    private List<DynamicObject> loadAllObjs(List<DynamicObject> toDoObjs) {
        DynamicObject[] objects = TaxcOrgGroupBusiness.loadAllOrgGroup();
        List<DynamicObject> allObjs = new ArrayList<>(100);
        allObjs.addAll(toDoObjs);
        List<Long> toDoObjIds = toDoObjs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> dbObjs = Arrays.stream(objects).filter(v -> !toDoObjIds.contains(v.getLong("id"))).collect(Collectors.toList());
        allObjs.addAll(dbObjs);
        return allObjs;
    }

    protected void checkNumberDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            // In change mode the comparison uses the source bill matched by sourcebillid rather
            // than the change bill.
            if (this.isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }

            for (DynamicObject obj : allObjs) {
                // The id test keeps a row from matching itself; every other row with an equal
                // number adds its own fatal message, so two clashes give two messages on the same
                // entry.
                if (currentObj.getLong("id") != obj.getLong("id") && !this.getFalseDataEntities().contains(entry)) {
                    if (this.hasNumberDuplicate(currentObj, obj)) {
                        String uniqueErrorMsg = this.buildNumberUniqueErrorMsg(currentObj, obj);
                        this.addFatalErrorMessage(entry, uniqueErrorMsg);
                    }
                }
            }
        }

    }

    private boolean hasNumberDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object o1 = currentObj.get("number");
        Object o2 = obj.get("number");
        // Compares the raw field values through DynamicObjectUtils.isEquals.
        return DynamicObjectUtils.isEquals(o1, o2);
    }

    private String buildNumberUniqueErrorMsg(DynamicObject currentObj, DynamicObject obj) {
        return ResManager.loadKDString("方案编码不能重复。", "OrgGroupSaveValidator_26", "taxc-tctb-opplugin", new Object[0]);
    }

    /**
     * Same loop and skip rules as the number check, applied to the name field.
     */
    protected void checkNameDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            if (this.isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }

            for (DynamicObject obj : allObjs) {
                if (currentObj.getLong("id") != obj.getLong("id") && !this.getFalseDataEntities().contains(entry)) {
                    if (this.hasNameDuplicate(currentObj, obj)) {
                        String uniqueErrorMsg = this.buildNameUniqueErrorMsg(entry, currentObj, obj);
                        this.addFatalErrorMessage(entry, uniqueErrorMsg);
                    }
                }
            }
        }

    }

    private boolean hasNameDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object o1 = currentObj.get("name");
        Object o2 = obj.get("name");
        return DynamicObjectUtils.isEquals(o1, o2);
    }

    private String buildNameUniqueErrorMsg(ExtendedDataEntity entry, DynamicObject currentObj, DynamicObject obj) {
        return ResManager.loadKDString("方案名称不能重复。", "OrgGroupSaveValidator_27", "taxc-tctb-opplugin", new Object[0]);
    }

    protected void checkTaxTypeOrgDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            if (this.isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }

            for (DynamicObject obj : allObjs) {
                if (currentObj.getLong("id") != obj.getLong("id") && !this.getFalseDataEntities().contains(entry)) {
                    if (this.hasTaxTypeOrgDuplicate(currentObj, obj)) {
                        String uniqueErrorMsg = this.buildTaxTypeOrgErrorMsg(currentObj, obj);
                        this.addFatalErrorMessage(entry, uniqueErrorMsg);
                    }
                }
            }
        }

    }

    /**
     * A clash needs all three conditions: equal tax type, overlapping effect and invalid dates,
     * and a non-empty intersection of the org ids in the orgrow entries; any failed step returns
     * false early.
     */
    private boolean hasTaxTypeOrgDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object o1 = currentObj.get("taxtype");
        Object o2 = obj.get("taxtype");
        if (!DynamicObjectUtils.isEquals(o1, o2)) {
            return false;
        } else {
            Date beginTime = currentObj.getDate("effectdate");
            Date endTime = currentObj.getDate("invaliddate");
            Date startDate = obj.getDate("effectdate");
            Date endDate = obj.getDate("invaliddate");
            if (!this.hasDateDuplicate(beginTime, endTime, startDate, endDate)) {
                return false;
            } else {
                DynamicObjectCollection currentEntries = currentObj.getDynamicObjectCollection("orgrow");
                Set<Long> currentOrgIds = currentEntries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
                DynamicObjectCollection entries = obj.getDynamicObjectCollection("orgrow");
                Set<Long> orgIds = entries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
                // retainAll narrows the current row's set to ids present in both plans, for
                // example {1,2,3} and {3,4} leave {3}, which counts as a clash.
                currentOrgIds.retainAll(orgIds);
                if (currentOrgIds.size() == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Each non-null date is first passed through DateUtils.getDayFirst, while null dates go to
     * getIntersectionDate unchanged; the ranges count as overlapping only when it returns a
     * non-null, non-empty array.
     */
    protected boolean hasDateDuplicate(Date beginTime, Date endTime, Date startDate, Date endDate) {
        if (beginTime != null) {
            beginTime = DateUtils.getDayFirst(beginTime);
        }

        if (endTime != null) {
            endTime = DateUtils.getDayFirst(endTime);
        }

        if (startDate != null) {
            startDate = DateUtils.getDayFirst(startDate);
        }

        if (endDate != null) {
            endDate = DateUtils.getDayFirst(endDate);
        }

        Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
        if (date != null && date.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Builds the text from the current plan's effect and invalid dates, the shared organisations'
     * names and the other plan's number.
     */
    private String buildTaxTypeOrgErrorMsg(DynamicObject currentObj, DynamicObject obj) {
        Date startdate = currentObj.getDate("effectdate");
        Date enddate = currentObj.getDate("invaliddate");
        String number = obj.getString("number");
        Map<Long, String> orgMap = new HashMap<>(10);
        DynamicObjectCollection currentEntries = currentObj.getDynamicObjectCollection("orgrow");
        Set<Long> currentOrgIds = currentEntries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
        currentEntries.stream().forEach(e -> orgMap.put(e.getLong("orgid.id"), e.getString("orgname")));
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("orgrow");
        Set<Long> orgIds = entries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
        // Names come from both plans' orgrow entries; for an org id present in both, the other
        // plan's orgname overwrites the current one.
        entries.stream().forEach(e -> orgMap.put(e.getLong("orgid.id"), e.getString("orgname")));
        currentOrgIds.retainAll(orgIds);
        // Only reached after hasTaxTypeOrgDuplicate found shared orgs, so the null branch is not
        // hit from checkTaxTypeOrgDuplicate.
        if (currentOrgIds.size() > 0) {
            StringBuilder orgName = new StringBuilder();
            // The ids come from a hash set, so which names appear first is not in any fixed order.
            List<Long> duplicateOrgIds = new ArrayList<>(currentOrgIds);
            int size = duplicateOrgIds.size();

            for(int i = 0; i < size; ++i) {
                // At most three names are listed: with five shared orgs, i = 0..2 append three
                // names, then i = 3 appends the "......等5个" suffix with the full count and stops.
                if (i > 2) {
                    orgName.append(String.format(ResManager.loadKDString("......等%1$s个", "OrgGroupSaveValidator_32", "taxc-tctb-opplugin", new Object[0]), duplicateOrgIds.size()));
                    break;
                }

                // Adds a comma before every name but the first.
                if (!"".equals(orgName.toString())) {
                    orgName.append(',');
                }

                orgName.append(orgMap.get(duplicateOrgIds.get(i)));
            }

            return String.format(ResManager.loadKDString("当前汇总方案有效期%1$s至%2$s内，组织（%3$s）在方案（%4$s）中已被配置，请勿重复配置", "OrgGroupSaveValidator_30", "taxc-tctb-opplugin", new Object[0]), DateUtils.format(startdate), DateUtils.format(enddate), orgName.toString(), number);
        } else {
            return null;
        }
    }

    /**
     * Change mode is chosen only by the entity key tctb_xorg_group, compared without regard to
     * case.
     */
    private boolean isChangeBill() {
        return "tctb_xorg_group".equalsIgnoreCase(this.getEntityKey());
    }
}
