/*
 * Validates license applications per operation: save runs the in-progress check, submit runs it
 * together with the identification (unifiedsocialcode) check, and audit runs only the
 * identification check. Each check calls TaxcLicenseApplyService once for the whole batch and gets
 * back a map from application id to an optional message. A second loop then attaches each present
 * message to the entity with that id.
 */
package kd.taxc.tctb.opplugin.taxlicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyService;

public class LicenseApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        if ("save".equalsIgnoreCase(this.getOperateKey())) {
            this.doSaveValidators();
        } else if ("submit".equalsIgnoreCase(this.getOperateKey())) {  //提交
            this.doSubmitValidators();
        } else if ("audit".equalsIgnoreCase(this.getOperateKey())) {  //审核
            this.doAuditValidators();
        }
    }


    protected void doSaveValidators() {
        // Collects every entity first so the service sees the batch at once; 10 is only an initial
        // capacity.
        List<DynamicObject> colls = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            colls.add(dataEntity.getDataEntity());
        }

        //企业维度预检
        Map<Long, Optional<String>> onTheWayMap = TaxcLicenseApplyService.checkOnTheWay(colls);

        DynamicObject currentObj = null;
        Long id = null;
        // The second pass looks up each entity by id, which LicenseApplyOp loads in
        // onPreparePropertys.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            currentObj = dataEntity.getDataEntity();
            id = currentObj.getLong("id");
            // Ids missing from the map, or mapped to an empty Optional, add no error.
            if (onTheWayMap.getOrDefault(id, Optional.empty()).isPresent()) {
                this.addErrorMessage(dataEntity, onTheWayMap.get(id).get());
            }
        }
    }

    protected void doSubmitValidators() {
        List<DynamicObject> colls = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            colls.add(dataEntity.getDataEntity());
        }

        //企业维度预检
        Map<Long, Optional<String>> onTheWayMap = TaxcLicenseApplyService.checkOnTheWay(colls);
        // 识别信息与税务登记证的识别信息是否一致的校验
        Map<Long, Optional<String>> unifiedsocialcodeMap = TaxcLicenseApplyService.checkUnifiedsocialcode(colls);
        DynamicObject currentObj = null;
        Long id = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            currentObj = dataEntity.getDataEntity();
            id = currentObj.getLong("id");
            // One entity can receive both messages; the identification error is added first.
            if (unifiedsocialcodeMap.getOrDefault(id, Optional.empty()).isPresent()) {
                this.addErrorMessage(dataEntity, unifiedsocialcodeMap.get(id).get());
            }
            if (onTheWayMap.getOrDefault(id, Optional.empty()).isPresent()) {
                this.addErrorMessage(dataEntity, onTheWayMap.get(id).get());
            }
        }

    }

    protected void doAuditValidators() {
        List<DynamicObject> colls = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            colls.add(dataEntity.getDataEntity());
        }

        // 识别信息与税务登记证的识别信息是否一致的校验
        Map<Long, Optional<String>> unifiedsocialcodeMap = TaxcLicenseApplyService.checkUnifiedsocialcode(colls);
        DynamicObject currentObj = null;
        Long id = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            currentObj = dataEntity.getDataEntity();
            id = currentObj.getLong("id");
            // Audit skips the in-progress check that save and submit run and keeps only the
            // identification comparison.
            if (unifiedsocialcodeMap.getOrDefault(id, Optional.empty()).isPresent()) {
                this.addErrorMessage(dataEntity, unifiedsocialcodeMap.get(id).get());
            }
        }
    }
}
