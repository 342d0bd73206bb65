/*
 * Runs the tax-parameter save operation on three records for organisation 200. It checks the app
 * parameters kept in Store and the display text written back into paramvalue.
 */
package kd.taxc.tctb.opplugin.param;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.bos.host.Store;
import kd.taxc.tctb.opplugin.Jobs;

class TaxParamOpTest {

    /**
     * avalibleval holds JSON, inside the string, that maps stored values to their display text. g
     * is the group-controlled parameter in tctb_param_define.
     */
    private static final String DATA = "{store: {tctb_param_define: [{pagekey: 'p', paramkey: 'g', groupcontrol: '1'}]}, data: ["
            + "{number: 'ONE', org: {id: 200}, group: {id: 'app'}, pagekey: 'p', paramkey: 's', paramvalue: '1', avalibleval: '{\"1\":\"是\",\"0\":\"否\"}'},"
            + "{number: 'MANY', org: {id: 200}, group: {id: 'app'}, pagekey: 'p', paramkey: 'm', ismultiple: '1', mulvalue: ',a,b,',"
            + " avalibleval: '{\"a\":\"A\",\"b\":\"B\"}'},"
            + "{number: 'GROUP', org: {id: 200}, group: {id: 'app'}, pagekey: 'p', paramkey: 'g', paramvalue: '1'}]}";

    @Test
    void savesTheChosenValuesAndShowsTheirText() throws Exception {
        RunFile run = Jobs.run(TaxParamOp.class, "tctb_tax_param", "save", DATA);
        assertError(run, "GROUP", "非根组织无法更改");
        // GROUP's g is refused for organisation 200, so only ONE's s and MANY's m reach the map.
        assertEquals("{app/10/200/0={s=1, m=,a,b,}}", Store.appParameters().toString());
        // ONE's stored value '1' is replaced on the record by its text from avalibleval.
        assertEquals("是", run.data[0].getString("paramvalue"));
        // MANY's ',a,b,' becomes each chosen text followed by a full-width semicolon.
        assertEquals("A；B；", run.data[1].getString("paramvalue"));
    }

    @Test
    void batchImportSkipsTheSaving() throws Exception {
        // Adding the variable batchimport 'true' makes the operation save no parameters and leave
        // paramvalue as entered.
        RunFile run = Jobs.run(TaxParamOp.class, "tctb_tax_param", "save", DATA.replace("{store", "{variables: {batchimport: 'true'}, store"));
        assertTrue(Store.appParameters().isEmpty());
        assertEquals("1", run.data[0].getString("paramvalue"));
    }
}
