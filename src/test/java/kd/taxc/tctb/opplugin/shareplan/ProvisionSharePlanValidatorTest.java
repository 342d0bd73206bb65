/*
 * Runs the provision share-plan validator on share plans that give provision plans to tax
 * organisations. Records are checked against stored plans 21 to 24, organisations 11 to 13 and
 * stored share plan 31. Plans must be enabled, organisations must be taxpayers, and entries must
 * not repeat. No organisation may get two plans of the same dimensions within a record, across the
 * batch or together with a stored share.
 */
package kd.taxc.tctb.opplugin.shareplan;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class ProvisionSharePlanValidatorTest {

    /**
     * Plans differ only by id, enable and tax type. All share tax system 1, area 9, planuse ',1,'
     * and the 2024-01-01 start, so two plans of one tax type have the same dimensions.
     */
    private static String plan(int id, String enable, int taxtype) {
        return "{id: " + id + ", number: 'PL" + id + "', enable: '" + enable + "', planuse: ',1,', taxsystem: {id: 1}, taxtype: {id: "
                + taxtype + "}, taxarea: {id: 9}, startdate: '2024-01-01'}";
    }

    /**
     * Organisation 13 is not a taxpayer and plan 23 is disabled. Stored share plan 31 already
     * gives organisation 12 plan 24.
     */
    private static final String STORE = "{store: {bastax_taxorg: [{id: 11, name: 'Org A', enable: '1', istaxpayer: true},"
            + " {id: 12, name: 'Org B', enable: '1', istaxpayer: true}, {id: 13, name: 'Org C', enable: '1', istaxpayer: false}],"
            + "itp_proviston_plan: [" + plan(21, "1", 1) + ", " + plan(22, "1", 1) + ", " + plan(23, "0", 1) + ", " + plan(24, "1", 2) + "],"
            + "tctb_jtfa_shareplan: [{id: 31, number: 'STORED', name: 'Share X', orgentity: [{org: {id: 12, name: 'Org B'}}],"
            + " ruleentity: [{rule: " + plan(24, "1", 2) + "}]}]}, data: [";

    private static String share(String number, String orgs, String... plans) {
        // Each plan object becomes one ruleentity row. orgs is spliced in raw and may be empty.
        return "{number: '" + number + "', orgentity: [" + orgs + "], ruleentity: [{rule: " + String.join("}, {rule: ", plans) + "}]},";
    }

    private static final String ORG_A = "{org: {id: 11, name: 'Org A'}}";
    private static final String ORG_B = "{org: {id: 12, name: 'Org B'}}";

    @Test
    void savesAShareOfEnabledPlansToTaxpayers() throws Exception {
        // Two taxpayer organisations get enabled plan 21, which no stored share gives them, so the
        // save succeeds.
        RunFile run = Jobs.run(ProvisionSharePlanValidator.class, "tctb_jtfa_shareplan", "save",
                STORE + share("GOOD", ORG_A + ", " + ORG_B, plan(21, "1", 1)) + "]}");
        assertTrue(run.result.isSuccess(), Jobs.errors(run));
    }

    @Test
    void plansOrganisationsAndRepeatsInsideOneSharePlan() throws Exception {
        // OFF uses disabled plan 23, and PAYER uses non-taxpayer Org C. ORGS and PLANS repeat an
        // entry. DIMS holds plans 21 and 22, which share all their dimensions.
        RunFile run = Jobs.run(ProvisionSharePlanValidator.class, "tctb_jtfa_shareplan", "save", STORE
                + share("OFF", "", plan(23, "0", 1)) + share("PAYER", "{org: {id: 13, name: 'Org C'}}", plan(21, "1", 1))
                + share("ORGS", ORG_A + ", " + ORG_A, plan(21, "1", 1)) + share("PLANS", "", plan(21, "1", 1), plan(21, "1", 1))
                + share("DIMS", "", plan(21, "1", 1), plan(22, "1", 1)) + "]}");
        assertError(run, "OFF", "不存在可用的计税方案：PL23");
        assertError(run, "PAYER", "不存在可用的组织：Org C");
        assertError(run, "ORGS", "共享方案中存在重复的组织：Org A");
        assertError(run, "PLANS", "共享方案中存在重复的方案：PL21");
        assertError(run, "DIMS", "不能存在相同维度的数据");
    }

    @Test
    void anOrganisationGetsNoPlanTwiceFromStoredOrBatchSharePlans() throws Exception {
        // SAME gives Org B plan 24, which stored share 31 already gives it. BATCH1 and BATCH2 give
        // Org A plans 21 and 22, of the same dimensions, in two records of one batch, and both
        // records are refused.
        RunFile run = Jobs.run(ProvisionSharePlanValidator.class, "tctb_jtfa_shareplan", "save", STORE
                + share("SAME", ORG_B, plan(24, "1", 2)) + share("BATCH1", ORG_A, plan(21, "1", 1))
                + share("BATCH2", ORG_A, plan(22, "1", 1)) + "]}");
        assertError(run, "SAME", "税务组织“Org B”已存在计税方案“PL24”");
        assertError(run, "BATCH1", "计税方案“PL21”分配失败，税务组织“Org A”已分配相同维度");
        assertError(run, "BATCH2", "计税方案“PL22”分配失败");
    }
}
