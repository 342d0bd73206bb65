/*
 * Registers TaxCalendarListValidator on every operation of this plugin; the validator itself only
 * acts when the operation key is save.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TaxCalendarListOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new TaxCalendarListValidator());
    }


}
