/*
 * Runs the deduction-rate save plugin through Jobs against a store that already holds rate R0 for
 * organisation 11. Each test checks either the overall result flag or the per-record error lines,
 * which Jobs.assertError matches by record number and message fragment.
 */
package kd.taxc.tctb.opplugin;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;

class DeductionRatePluginSaveOpTest {

    /**
     * Puts the given records into the data array. A new record for organisation 11 collides with
     * the stored R0.
     */
    private static RunFile save(String data) throws Exception {
        return Jobs.run(DeductionRatePluginSaveOp.class, "tctb_deduction_rate", "save",
                "{store: {tctb_deduction_rate: [{id: 1, number: 'R0', org: {id: 11}}]}, data: [" + data + "]}");
    }

    @Test
    void savesOneRatePerTaxOrganisation() throws Exception {
        String rows = "entryentity: [{datestart: '2024-01-01', dateend: '2024-06-30'}, {datestart: '2024-07-01', dateend: '2024-12-31'}]";
        assertTrue(save("{number: 'R1', org: {id: 12}, " + rows + "}").result.isSuccess());
        // R2 reuses organisation 11, which stored R0 already holds, so the save fails. Its two
        // half-year rows are valid, as R1's success with the same rows shows.
        RunFile second = save("{number: 'R2', org: {id: 11}, " + rows + "}");
        assertFalse(second.result.isSuccess());
        assertError(second, "R2", "已存在相同编码的税务组织");
    }

    @Test
    void entryRowsStartOnAMonthsFirstEndOnItsLastAndDoNotOverlap() throws Exception {
        // Each record breaks one rule: A starts on the 2nd, B ends on the 30th of a 31-day
        // January, and C ends before it starts. D's second row starts on 2024-06-01, inside the
        // first row's range that ends on 2024-06-30.
        RunFile run = save("{number: 'A', org: {id: 21}, entryentity: [{datestart: '2024-01-02', dateend: '2024-01-31'}]},"
                + "{number: 'B', org: {id: 22}, entryentity: [{datestart: '2024-01-01', dateend: '2024-01-30'}]},"
                + "{number: 'C', org: {id: 23}, entryentity: [{datestart: '2024-03-01', dateend: '2024-02-29'}]},"
                + "{number: 'D', org: {id: 24}, entryentity: [{datestart: '2024-01-01', dateend: '2024-06-30'}, {datestart: '2024-06-01', dateend: '2024-12-31'}]}");
        assertError(run, "A", "有效期起只能选择月初1号");
        assertError(run, "B", "有效期止只能选择月末最后1天");
        assertError(run, "C", "有效期止不能小于有效期起");
        assertError(run, "D", "有效期存在重叠");
    }
}
