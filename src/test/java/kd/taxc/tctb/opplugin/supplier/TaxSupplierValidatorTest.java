/*
 * Runs the tax-supplier validator on supplier configurations. It checks that the supplier is
 * present, enabled, audited and not configured twice, and that treaty rows for one clause do not
 * overlap.
 */
package kd.taxc.tctb.opplugin.supplier;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class TaxSupplierValidatorTest {

    /**
     * enable and status are set on the embedded supplier. '1' with 'C' passes, '0' is refused as
     * disabled, and status 'B' as not audited.
     */
    private static String config(String number, int supplier, String enable, String status, String rows) {
        return "{number: '" + number + "', supplier: {id: " + supplier + ", name: 'Sup" + supplier + "', enable: '" + enable
                + "', status: '" + status + "'}, entry_treaty: [" + rows + "]},";
    }

    /**
     * Every row uses treaty 1, T1, and only the clause varies. The to argument is spliced in raw,
     * so callers pass null for an open end or a quoted date.
     */
    private static String treaty(int clause, String from, String to) {
        return "{treatyname: {id: 1, value: 'T1'}, treatyagreement: {id: " + clause + ", value: 'Art" + clause + "'}, startdate: '"
                + from + "', enddate: " + to + "},";
    }

    @Test
    void supplierEnabledAuditedConfiguredOnceAndTreatyPeriodsApart() throws Exception {
        // Stored configuration 70 already covers supplier 64, so SECOND is refused. GOOD's two
        // clause-5 rows end on 2024-12-31 and start on 2025-01-01, and clause 6 is a different
        // clause. OVERLAP's second clause-5 row starts on 2024-06-01, inside the first row.
        RunFile run = Jobs.run(TaxSupplierValidator.class, "tctb_tax_supplier", "save",
                "{store: {tctb_tax_supplier: [{id: 70, supplier: {id: 64}}]}, data: ["
                + config("GOOD", 61, "1", "C", treaty(5, "2024-01-01", "'2024-12-31'") + treaty(5, "2025-01-01", "null")
                        + treaty(6, "2024-06-01", "null"))
                + "{number: 'NONE', entry_treaty: []}," + config("OFF", 62, "0", "C", "") + config("NEW", 63, "1", "B", "") + config("SECOND", 64, "1", "C", "")
                + config("OVERLAP", 65, "1", "C", treaty(5, "2024-01-01", "'2024-12-31'") + treaty(5, "2024-06-01", "null")) + "]}");
        assertNoError(run, "GOOD");
        assertError(run, "NONE", "请填写“供应商”");
        assertError(run, "OFF", "Sup62已被禁用");
        assertError(run, "NEW", "供应商“Sup63”未审核");
        assertError(run, "SECOND", "已存在Sup64的基础资料信息");
        assertError(run, "OVERLAP", "已存在适用的税收协议。协议名称：T1，协议条款：Art5");
    }
}
