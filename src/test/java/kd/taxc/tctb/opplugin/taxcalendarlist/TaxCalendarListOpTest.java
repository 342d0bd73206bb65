/*
 * Runs the tax-calendar list save operation, where a record passes with either sbjzrq or jkjzrq
 * and fails with neither.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class TaxCalendarListOpTest {

    @Test
    void aDeclarationOrPaymentDeadlineIsRequired() throws Exception {
        RunFile run = Jobs.run(TaxCalendarListOp.class, "tctb_taxcalendar_list", "save",
                "{data: [{number: 'D', sbjzrq: '2024-01-15'}, {number: 'P', jkjzrq: '2024-01-15'}, {number: 'NONE'}]}");
        assertNoError(run, "D");
        assertNoError(run, "P");
        assertError(run, "NONE", "申报截止日期");
    }
}
