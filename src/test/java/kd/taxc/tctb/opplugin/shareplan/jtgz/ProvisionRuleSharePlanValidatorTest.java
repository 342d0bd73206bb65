/*
 * Runs the rule share-plan validator. It checks that share plans give enabled provision rules to
 * taxpayer organisations and that no organisation gets the same rule from two share plans, whether
 * stored or in one batch.
 */
package kd.taxc.tctb.opplugin.shareplan.jtgz;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class ProvisionRuleSharePlanValidatorTest {

    /**
     * Rule 41 is enabled and 42 disabled, and no rule 43 is stored. Org D is not a taxpayer, and
     * stored share plan 51 already gives organisation 11 rule 41.
     */
    private static final String STORE = "{store: {bastax_taxorg: [{id: 11, name: 'Org A', enable: '1', istaxpayer: true},"
            + " {id: 12, name: 'Org B', enable: '1', istaxpayer: true}, {id: 13, name: 'Org C', enable: '1', istaxpayer: true},"
            + " {id: 14, name: 'Org D', enable: '1', istaxpayer: false}],"
            + "tctb_provision_rule: [{id: 41, number: 'R1', enable: '1'}, {id: 42, number: 'R2', enable: '0'}],"
            + "tctb_jtgz_shareplan: [{id: 51, number: 'STORED', orgentity: [{org: {id: 11, name: 'Org A'}}], ruleentity: [{rule: {id: 41, number: 'R1'}}]}]},"
            + "data: [";

    /**
     * Names are built as 'Org ' plus the id and rule numbers as 'R' plus the id, so messages show
     * Org 11 and R41 rather than the stored names.
     */
    private static String share(String number, int org, int rule) {
        return "{number: '" + number + "', orgentity: [{org: {id: " + org + ", name: 'Org " + org + "'}}],"
                + " ruleentity: [{rule: {id: " + rule + ", number: 'R" + rule + "'}}]},";
    }

    @Test
    void savesARuleShareOfEnabledRulesToTaxpayers() throws Exception {
        RunFile run = Jobs.run(ProvisionRuleSharePlanValidator.class, "tctb_jtgz_shareplan", "save", STORE + share("GOOD", 12, 41) + "]}");
        assertTrue(run.result.isSuccess(), Jobs.errors(run));
    }

    @Test
    void rulesOrganisationsAndTheSameRuleFromTwoSharePlans() throws Exception {
        // CLASH gives organisation 11 rule 41, which stored share 51 already gives it. BATCH1 and
        // BATCH2 both give organisation 13 rule 41 within the batch, and both are refused.
        RunFile run = Jobs.run(ProvisionRuleSharePlanValidator.class, "tctb_jtgz_shareplan", "save", STORE
                + share("OFF", 12, 42) + share("MISSING", 12, 43) + share("PAYER", 14, 41) + share("STORED", 11, 41)
                + share("CLASH", 11, 41) + share("BATCH1", 13, 41) + share("BATCH2", 13, 41) + "]}");
        assertError(run, "OFF", "不存在可用的计提规则：R42");
        assertError(run, "MISSING", "不存在可用的计提规则：R43");
        assertError(run, "PAYER", "不存在可用的组织：Org 14");
        assertError(run, "CLASH", "税务组织\"Org 11\"不能同时分配计提规则\"R41");
        assertError(run, "BATCH1", "税务组织\"Org 13\"不能同时分配计提规则");
        assertError(run, "BATCH2", "税务组织\"Org 13\"不能同时分配计提规则");
    }
}
