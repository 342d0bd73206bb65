/*
 * Runs the tax-calendar rule operation for save and for enable. Save fills a blank name from the
 * rule's dimensions and cycle and checks the deadline types and their month and day offsets.
 * Enable refuses a rule when a stored enabled rule has the same dimensions and tax cycle.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class TaxCalendarRuleOpTest {

    /**
     * Tax system, tax-area group and tax category, whose names make up a generated rule name.
     */
    private static final String DIMS = "group: {id: 1, name: 'CN'}, taxareagroup: {id: 2, name: 'Mainland'}, taxcategory: {id: 3, name: 'VAT'}";

    @Test
    void saveGeneratesAnEmptyNameAndKeepsATypedOne() throws Exception {
        RunFile run = Jobs.run(TaxCalendarRuleOp.class, "tctb_taxcalendar_rule", "save", "{data: ["
                + "{number: 'R1', name: {zh_CN: ''}, taxcycle: 'month', sbjzrnssdlx: '1', " + DIMS + "},"
                + "{number: 'R2', name: {zh_CN: 'Mine'}, taxcycle: 'season', jkjzrnssdlx: '3', jkjzrt: 15, " + DIMS + "}]}");
        assertTrue(run.result.isSuccess(), Jobs.errors(run));
        // R1's blank zh_CN name becomes the three dimension names and the month cycle's text,
        // joined by underscores.
        assertEquals("CN_Mainland_VAT_月", run.data[0].getString("name"));
        assertEquals("Mine", run.data[1].getString("name"));
    }

    @Test
    void deadlineTypesAndTheirMonthAndDayOffsets() throws Exception {
        // NONE sets no deadline types. BEFORE0 uses sbjzrnssdlx '2' with both offsets 0. END5 and
        // EMPTY5 use types '1' and '3' with a nonzero offset, and those types require 0.
        RunFile run = Jobs.run(TaxCalendarRuleOp.class, "tctb_taxcalendar_rule", "save", "{data: ["
                + "{number: 'NONE', name: {zh_CN: 'a'}},"
                + "{number: 'BEFORE0', name: {zh_CN: 'b'}, sbjzrnssdlx: '2', sbjzry: 0, sbjzrt: 0},"
                + "{number: 'END5', name: {zh_CN: 'c'}, sbjzrnssdlx: '1', jkjzrnssdlx: '1', jkjzrt: 5},"
                + "{number: 'EMPTY5', name: {zh_CN: 'd'}, sbjzrnssdlx: '3', sbjzry: 1, jkjzry: 1}]}");
        assertError(run, "NONE", "请按要求填写");
        // With no type chosen, NONE gets only the fill-in request and not the offset message that
        // is tied to a type.
        assertFalse(Jobs.errors(run).contains("[NONE] 当纳税时点"), Jobs.errors(run));
        assertError(run, "BEFORE0", "不能同时为“0”");
        assertError(run, "END5", "须同时为“0”");
        assertError(run, "EMPTY5", "须同时为“0”");
    }

    @Test
    void enableIsRefusedWhenAnEnabledRuleHasTheSameDimensions() throws Exception {
        // Stored rule ON is enabled, with a month cycle and the same dimensions. SAME matches it
        // and is refused, while YEAR differs only by its year cycle and enables.
        RunFile run = Jobs.run(TaxCalendarRuleOp.class, "tctb_taxcalendar_rule", "enable",
                "{store: {tctb_taxcalendar_rule: [{id: 9, number: 'ON', enable: '1', taxcycle: 'month', " + DIMS + "}]}, data: ["
                + "{number: 'SAME', enable: '0', taxcycle: 'month', " + DIMS + "},"
                + "{number: 'YEAR', enable: '0', taxcycle: 'year', " + DIMS + "}]}");
        assertError(run, "SAME", "已存在相同维度可用状态的税务日历规则");
        assertNoError(run, "YEAR");
    }
}
