/*
 * Feeds tctb_license_apply records to Jobs.run with LicenseApplyOp on save, submit and audit, then
 * checks the success flag, the error per bill, and what Store holds afterwards.
 */
package kd.taxc.tctb.opplugin.taxlicense;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.bos.host.Store;
import kd.taxc.tctb.opplugin.Jobs;

class LicenseApplyOpTest {

    /**
     * LA-OPEN (status B) holds Org B and LA-DONE (status C) holds Org A. The text stops inside the
     * open data array, so each test appends its records and the closing ]}.
     */
    private static final String STORE = "{store: {bastax_taxorg: ["
            + "{id: 11, name: 'Org A', enable: '1', unifiedsocialcode: 'USC11', licensestatus: '1'},"
            + "{id: 12, name: 'Org B', enable: '1', unifiedsocialcode: 'USC12'}],"
            + "tctb_license_apply: [{id: 81, billno: 'LA-OPEN', billstatus: 'B', entryentity: [{org: {id: 12, name: 'Org B'}}]},"
            + " {id: 82, billno: 'LA-DONE', billstatus: 'C', entryentity: [{org: {id: 11, name: 'Org A'}}]}]}, data: [";

    private static String application(String billno, String code, String applystatus) {
        // Each record ends in a comma, which RunFile's mapper accepts as a trailing comma, so
        // records can be chained before ]}.
        return "{billno: '" + billno + "', billstatus: 'A', entryentity: [{seq: 1, org: {id: 11, name: 'Org A'}, group: {id: 91, name: 'G1'},"
                + " licenseid: 'L1', unifiedsocialcode: '" + code + "', applystatus: '" + applystatus + "'}]},";
    }

    @Test
    void saveRefusesAnOrganisationInAnotherApplicationNotYetAudited() throws Exception {
        RunFile run = Jobs.run(LicenseApplyOp.class, "tctb_license_apply", "save", STORE + application("NEW", "USC11", "1")
                + "{billno: 'BUSY', entryentity: [{seq: 1, org: {id: 12, name: 'Org B'}}]}]}");
        // NEW names Org A, which appears only in the status-C LA-DONE, and still passes. BUSY
        // fails because Org B sits in the status-B LA-OPEN.
        assertNoError(run, "NEW");
        assertError(run, "BUSY", "组织“Org B”已在未审核的申请单“LA-OPEN”中");
    }

    @Test
    void submitAndAuditCheckTheIdentificationCodeAndAreCancelledWithoutFreeLicences() throws Exception {
        for (String operation : new String[]{"submit", "audit"}) {
            RunFile run = Jobs.run(LicenseApplyOp.class, "tctb_license_apply", operation,
                    STORE + application("WRONG", "USC99", "1") + application("APPLY", "USC11", "1") + "]}");
            assertFalse(run.result.isSuccess());
            assertError(run, "WRONG", "第1行：识别信息与组织“Org A”的统一社会信用代码不一致");
            // With no tctb_tax_license records stored, 0 licences are free against the 1
            // requested. This error is expected under an empty record name, not APPLY.
            assertError(run, "", "许可分组“G1”可用许可不足：申请1个，可用0个");
            assertTrue(Store.saved().isEmpty());
        }
    }

    @Test
    void auditOfAReleaseWritesTheLicenceRecordsAndTheTaxOrganisations() throws Exception {
        RunFile run = Jobs.run(LicenseApplyOp.class, "tctb_license_apply", "audit", STORE + application("RELEASE", "USC11", "2") + "]}");
        assertTrue(run.result.isSuccess(), Jobs.errors(run));
        assertEquals("0", Store.records("tctb_tax_license").get(0).getString("enable"));
        assertEquals("L1", Store.records("tctb_tax_license").get(0).getString("licenseid"));
        // Org A was put first, so it is record 0, and its licensestatus goes from '1' to '0'.
        assertEquals("0", Store.records("bastax_taxorg").get(0).getString("licensestatus"));
    }
}
