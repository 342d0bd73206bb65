/*
 * Validates tax organization mapping records before they are saved. getOrgMap runs one batch query
 * for the use orgs of every entity in the batch and keys the found tax organizations by id. Each
 * entity is then checked in order: its use org must be in that map, its entries must be non-empty
 * with a tax category on every row, and the business numbers must exist under the group's map
 * object without repeats. Each check stops at its first error, so an entity gets at most one
 * message. When all checks pass, entries without a business id get id and name filled from the
 * queried business objects.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;

/**
 * @Description: 组织映射保存校验器
 */
public class OrgMapRelationSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Built once for the whole batch, so checkTaxOrgVoild only does in-memory lookups.
        Map<Long, DynamicObject> orgMap = getOrgMap();
        DynamicObject currentObj = null;
        // The entry check runs only when the org check passes.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            currentObj = dataEntity.getDataEntity();
            // 校验税务组织是否包含在启用的税务组织中
            if (!checkTaxOrgVoild(currentObj, dataEntity, orgMap))
                continue;
            // 校验子录信息
            if (!checkEntryVolid(currentObj, dataEntity))
                continue;
        }
    }

    /**
     * 获得税务组织Map
     */
    protected Map<Long, DynamicObject> getOrgMap() {
        DynamicObject currentObj = null;
        // Ids may repeat when several entities share a use org; only entities with a use org add
        // one.
        List<Long> orgIds = new ArrayList<>(10);
        DynamicObject useOrg = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            currentObj = dataEntity.getDataEntity();
            useOrg = currentObj.getDynamicObject("useorg");
            if (useOrg != null) {
                orgIds.add(useOrg.getLong("id"));
            }
        }
        // Stays empty when no entity has a use org or the query fails or is unsuccessful, so every
        // entity with a use org then fails the not-found check.
        Map<Long, DynamicObject> orgMap = new HashMap<>(10);
        // 只在税务组织中查询
        if (orgIds.size() > 0) {
            TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
            if (taxResult != null && taxResult.isSuccess()) {
                // Collectors.toMap needs the result ids to be unique, since it throws on a
                // duplicate key.
                orgMap = taxResult.getData().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            }
        }
        return orgMap;
    }

    protected boolean checkTaxOrgVoild(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMap) {
        // 校验税务组织是否包含在启用的税务组织中
        DynamicObject useOrg = currentObj.getDynamicObject("useorg");
        // A missing use org gets the "please enter" message instead of the not-found one.
        if (useOrg == null) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("请输入税务组织。", "OrgMapRelationSaveValidator_0", "taxc-tctb-opplugin", new Object[0])));
            return false;
        } else {
            Long orgId = useOrg.getLong("id");
            String number = useOrg.getString("number");
            DynamicObject taxOrg = orgMap.get(orgId);
            // Covers orgs that were not returned by the tax organization query; the message shows
            // the org number through %1$s.
            if (taxOrg == null) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%1$s：该税务组织不存在或者未启用。", "OrgMapRelationSaveValidator_1", "taxc-tctb-opplugin", new Object[0]), number));
                return false;
            }
        }
        return true;
    }

    protected boolean checkEntryVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        // 校验分录录入信息
        DynamicObjectCollection busObjectSubCol = currentObj.getDynamicObjectCollection("entryentity");
        // An empty entry list is rejected before any business object query runs.
        if (busObjectSubCol.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("映射关系分录不能为空。", "OrgMapRelationSaveValidator_2", "taxc-tctb-opplugin", new Object[0]));
            return false;
        }
        int rowIndex = 0;
        for (DynamicObject entry : busObjectSubCol) {
            // Row numbers are 1-based: if the third entry has no tax category, the message names
            // row 3.
            rowIndex++;
            String taxcategory = entry.getString("taxcategory");
            if (StringUtil.isEmpty(taxcategory)) {
                String erro = ResManager.loadKDString("请填写“映射关系”第%s行：“适用税种”。",
                        "OrgMapRelationSaveValidator_6", "taxc-tctb-opplugin", new Object[0]);
                addErrorMessage(dataEntity, String.format(erro, rowIndex));
                return false;
            }

        }

        // The set drops repeats, so entries A, B, A give {A, B}; the size comparisons below depend
        // on this.
        Set<String> businessNumberSet = busObjectSubCol.stream()
                .map(o -> o.getString("businessnumber"))
                .collect(Collectors.toSet());

        String mapObjectId = currentObj.getString("group.mapobject.id");

        QFilter busNumberFilter = new QFilter("number", "in", businessNumberSet);

        DynamicObjectCollection businessNumberCol =
                OrgMapRelationBusiness.queryBusinessObject(mapObjectId, "id,number,name", new QFilter[]{busNumberFilter});
        // Fewer query rows than distinct numbers means some numbers were not found; for {A, B, C}
        // with only A and C found, removeIf leaves {B}, which is reported. Otherwise, fewer
        // distinct numbers than entries means repeats.
        if (businessNumberSet.size() > businessNumberCol.size()) {
            // 只存在部分业务对象，需表示没有找到哪些对象
            Set<String> set = businessNumberCol.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            businessNumberSet.removeIf(o -> set.contains(o));
            String businessNumber = StringUtil.join(businessNumberSet, ",");
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("未找到业务对象编码：%s。", "OrgMapRelationSaveValidator_3", "taxc-tctb-opplugin", new Object[0]), businessNumber));
            return false;
        } else if (businessNumberSet.size() < busObjectSubCol.size()) {
            // 流程所有业务对象都在单据中，分录业务对象重复了
            Map<String, Integer> map = new HashMap<>();
            // Counts each business number: entries A, B, A give {A:2, B:1}, and only A is reported
            // as repeated.
            busObjectSubCol.stream().forEach(o -> {
                String businessNumber = o.getString("businessnumber");
                if (null != map.get(businessNumber)) {
                    map.put(businessNumber, map.get(businessNumber) + 1);
                } else {
                    map.put(businessNumber, 1);
                }
            });
            List<String> numbers = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                if (entry.getValue() > 1)
                    numbers.add(entry.getKey());
            }
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("业务对象编码重复：%s。", "OrgMapRelationSaveValidator_4", "taxc-tctb-opplugin", new Object[0]), StringUtil.join(numbers, ",")));
            return false;
        }

        // If the query returns the same number twice, the first row is kept.
        Map<String, DynamicObject> busObjectMap = businessNumberCol.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        DynamicObject dbBusObject = null;
        for (DynamicObject busObject : busObjectSubCol) {
            dbBusObject = busObjectMap.get(busObject.getString("businessnumber"));
            // Only entries with an empty business id are filled, so an id already present is not
            // overwritten; the values are written onto the entity being saved.
            if (dbBusObject != null && !StringUtil.isNotEmpty(busObject.getString("businessid"))) {
                busObject.set("businessid", dbBusObject.get("id"));
                busObject.set("businessname", dbBusObject.get("name"));
            }
        }
        return true;
    }
}
