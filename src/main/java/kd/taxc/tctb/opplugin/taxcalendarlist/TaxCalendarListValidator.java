/*
 * Blocks saving a tax calendar list entry that has neither a declaration deadline date (sbjzrq)
 * nor a payment deadline date (jkjzrq); other operation keys pass unchecked.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TaxCalendarListValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The key is compared ignoring case, so "Save" or "SAVE" also runs the check.
        if ("save".equalsIgnoreCase(this.getOperateKey())) {
            this.doSaveValidators();
        }
    }

    protected void doSaveValidators() {
        DynamicObject currentObj = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            currentObj = dataEntity.getDataEntity();
            //申报日期和缴款日期至少填写其一
            if (currentObj.getDate("sbjzrq") == null && currentObj.getDate("jkjzrq") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“申报截止日期”或“缴款截止日期”。", "TaxCalendarListValidator_0", "taxc-tctb-opplugin", new Object[0]));
            }
        }
    }
}
