/*
 * Blocks saving a record whose referenced taxation system is disabled or outside its validity
 * window. It registers one anonymous validator that checks each entity in the save batch against
 * the current time.
 */
package kd.taxc.tctb.opplugin.registertype;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class RegistertypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Both checks run for every entity with no early exit, so one record can receive both
        // fatal errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 税收制度必须启用且在有效期内
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject registertypeObject = dataEntity.getDataEntity();
                    String enable = registertypeObject.getString("taxationsys.enable");
                    Date currentDate = new Date();
                    Date expdate = registertypeObject.getDate("taxationsys.expdate");
                    Date activedate = registertypeObject.getDate("taxationsys.activedate");
                    // A null or any value other than "1" (case ignored) counts as disabled.
                    if (!"1".equalsIgnoreCase(enable)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税收制度已禁用。", "RegistertypeSaveOp_0", "taxc-tctb-opplugin", new Object[0]));
                    }
                    // A null bound is open-ended; for example, an activation date of tomorrow or
                    // an expiry of yesterday fails.
                    if ((activedate != null && activedate.after(currentDate)) || (expdate != null && expdate.before(currentDate))) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税收制度不在有效期内。", "RegistertypeSaveOp_1", "taxc-tctb-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

}
