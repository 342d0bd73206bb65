/*
 * Rejects tax plans whose number or name repeats another plan. It compares the entities being
 * saved with each other and with stored plans. Stored copies of the entities being saved are
 * replaced by their in-memory versions, so their new values are judged rather than old ones.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DynamicObjectUtils;

/**
 * 计税方案编码、名称唯一性校验
 */
public class ProvisionUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<DynamicObject> objects = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
        List<Long> ids = objects.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // Loads every stored plan, so cost grows with the size of the table.
        DynamicObject[] dbObjs = BusinessDataServiceHelper.load("itp_proviston_plan", "id,number,name", new QFilter[]{});
        // Stored rows whose id is in the batch are dropped, so each entity is compared against its
        // edited values, not its saved ones.
        List<DynamicObject> allObjs = Stream.concat(objects.stream(), Arrays.stream(dbObjs).filter(v -> !ids.contains(v.getLong("id"))))
                .collect(Collectors.toList());

        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            for (DynamicObject obj : allObjs) {
                // Skips comparing an entity with itself by id, and skips any entity already in the
                // validator's false set.
                if (currentObj.getLong("id") == obj.getLong("id") || this.getFalseDataEntities().contains(entry)) {
                    continue;
                }
                // Numbers are checked first, so a pair matching on both number and name adds only
                // the number message. isEquals treats two nulls as equal.
                if (DynamicObjectUtils.isEquals(currentObj.get("number"), obj.get("number"))) {
                    this.addFatalErrorMessage(entry, ResManager.loadKDString("方案编码不能重复。", "ProvisionUniqueValidator_0", "taxc-tctb-opplugin", new Object[0]));
                } else if (DynamicObjectUtils.isEquals(currentObj.get("name"), obj.get("name"))) {
                    this.addFatalErrorMessage(entry, ResManager.loadKDString("方案名称不能重复。", "ProvisionUniqueValidator_1", "taxc-tctb-opplugin", new Object[0]));
                }
            }
        }
    }
}
