/*
 * Runs the provision-item save operation with importtype override over stored tax systems, tax
 * categories and one preset item. It checks that each record's tax system and tax category are
 * usable and that the preset item is not replaced.
 */
package kd.taxc.tctb.opplugin.baseinfo.item;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class ProvistonItemOpTest {

    @Test
    void taxSystemAndTaxTypeMustBeInForceAndPresetItemsNotOverriddenByImport() throws Exception {
        // Tax system 1 is enabled and active since 2000, 2 is disabled, and 3 expired in 2001.
        // Category 12 belongs to system 1 but is disabled. PRESET matches stored item 5, whose
        // systemset is '1'.
        RunFile run = Jobs.run(ProvistonItemOp.class, "itp_proviston_item", "save", "{variables: {importtype: 'override'},"
                + "store: {bd_taxationsys: [{id: 1, name: 'CN', enable: '1', activedate: '2000-01-01'},"
                + "  {id: 2, name: 'OFF', enable: '0'}, {id: 3, name: 'OLD', enable: '1', expdate: '2001-01-01'}],"
                + " bd_taxcategory: [{id: 11, name: 'VAT', enable: '1', taxationsys: {id: 1}}, {id: 12, name: 'X', enable: '0', taxationsys: {id: 1}}],"
                + " itp_proviston_item: [{id: 5, number: 'PRESET', systemset: '1'}]},"
                + "data: [{number: 'OK', taxsystem: {id: 1}, taxtype: {id: 11}},"
                + " {number: 'OFF', taxsystem: {id: 2, name: {zh_CN: 'OFF'}}, taxtype: {id: 11}},"
                + " {number: 'OLD', taxsystem: {id: 3, name: 'OLD'}, taxtype: {id: 11}},"
                + " {number: 'NOTYPE', taxsystem: {id: 1}},"
                + " {number: 'BADTYPE', taxsystem: {id: 1, name: 'CN'}, taxtype: {id: 12, name: 'X'}},"
                + " {number: 'PRESET', taxsystem: {id: 1}, taxtype: {id: 11}}]}");
        assertNoError(run, "OK");
        // The message shows the record's own taxsystem name, given as a zh_CN map for OFF and as a
        // plain string for OLD.
        assertError(run, "OFF", "不存在可用的税收制度:OFF");
        assertError(run, "OLD", "不存在可用的税收制度:OLD");
        assertError(run, "NOTYPE", "税种不能为空");
        // The message names both the tax system and the category, taken from the names the record
        // carries.
        assertError(run, "BADTYPE", "税收制度“CN”下不存在可用的税种“X”");
        assertError(run, "PRESET", "系统预设的数据不允许修改");
    }
}
