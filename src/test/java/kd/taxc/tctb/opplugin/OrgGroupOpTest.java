/*
 * Runs the org-group delete operation against a store of three schemes and the tcvat_nsrxx records
 * of organisations 11 and 12. It checks which schemes are refused deletion because their
 * organisations are in use.
 */
package kd.taxc.tctb.opplugin;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;

class OrgGroupOpTest {

    /**
     * USED's organisation 11 has a zzs_ybnsr record, while FREE's organisation 12 has only a qysds
     * record, so only USED is in use for zzs. QYSDS lists organisation 12 with declaration '3',
     * and that organisation does have a qysds record.
     */
    private static final String STORE = "{store: {tctb_org_group: ["
            + "{id: 1, number: 'USED', status: '0', taxtype: 'zzs', orgrow: [{orgid: {id: 11}, declaration: '2'}]},"
            + "{id: 2, number: 'FREE', status: '0', taxtype: 'zzs', orgrow: [{orgid: {id: 12}, declaration: '2'}]},"
            + "{id: 3, number: 'QYSDS', status: '0', taxtype: 'qysds', orgrow: [{orgid: {id: 12}, declaration: '3'}, {orgid: {id: 13}, declaration: '1'}]}],"
            + "tcvat_nsrxx: [{id: 71, org: {id: 11}, type: 'zzs_ybnsr'}, {id: 72, org: {id: 12}, type: 'qysds'}]},";

    @Test
    void aSchemeWhoseOrganisationsAreDeclarationSubjectsIsNotDeleted() throws Exception {
        RunFile run = Jobs.run(OrgGroupOp.class, "tctb_org_group", "delete", STORE + "data: [{id: 1, number: 'USED'}, {id: 2, number: 'FREE'}]}");
        assertError(run, "USED", "方案已被使用，不能删除");
        // FREE is deleted in the same batch as USED without error, so the refusal is made per
        // record.
        assertNoError(run, "FREE");
    }

    @Test
    void aCorporateIncomeTaxSchemeCountsOrganisationsOfDeclarationTypeThreeOrOne() throws Exception {
        assertError(Jobs.run(OrgGroupOp.class, "tctb_org_group", "delete", STORE + "data: [{id: 3, number: 'QYSDS'}]}"), "QYSDS", "方案已被使用，不能删除");
    }

    @Test
    void theChangeBillIsNotChecked() throws Exception {
        // The same USED scheme under the tctb_xorg_group entity deletes with a successful result,
        // so the in-use check does not apply to that entity.
        assertTrue(Jobs.run(OrgGroupOp.class, "tctb_xorg_group", "delete", STORE + "data: [{id: 1, number: 'USED'}]}").result.isSuccess());
    }
}
