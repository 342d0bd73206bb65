/*
 * Runs the provision-plan save operation under importtype override, against stored tax areas and a
 * preset plan. The plan helper builds a monthly VAT plan for 2024 in tax system CN and appends
 * each test's changes after the defaults in the same object, so a changed key takes the default's
 * place. Each record breaks one rule and is matched to its message by number.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class ProvistonPlanOpTest {

    /**
     * Group id of stored area 51; CN plans use it as their tax area.
     */
    private static final String MAINLAND = "1708040530098667520";
    /**
     * Leaves the data array open, so that plan strings, each ending in a comma, can be appended
     * before the closing brackets.
     */
    private static final String STORE = "{variables: {importtype: 'override'}, store: {"
            + "bastax_taxarea: [{id: 51, country: {id: 7}, group: {id: " + MAINLAND + "}}, {id: 52, country: {id: 7}, group: {id: 60}}],"
            + "itp_proviston_plan: [{id: 5, number: 'PRESET', name: 'Preset plan', systemset: '1'}]}, data: [";
    private static final String CN = "taxsystem: {id: 1, number: '001', name: 'CN', countryid: {id: 7}}, taxarea: {id: " + MAINLAND + "}";
    /**
     * Shares CN's number 001 but has another id and no country. Tests use it where cycle alignment
     * is checked instead of the CN month-start and month-end rule.
     */
    private static final String OTHER_SYSTEM = "taxsystem: {id: 2, number: '001', name: 'CN2'}";
    private static final String VAT = "taxtype: {id: 1, number: '001', name: 'VAT'}";
    private static final String CIT = "taxtype: {id: 3, number: '003', name: 'CIT'}";
    /**
     * Stamp plans carry planuse ',1,' instead of the default ',1,2,'. With them a cycle is
     * refused, and an empty cycle brings the dimension error.
     */
    private static final String STAMP = "planuse: ',1,', taxtype: {id: 7, number: '007', name: 'Stamp'}";

    /** A good VAT plan of the mainland tax system, with some of its values replaced. */
    private static String plan(String number, String changes) {
        return "{number: '" + number + "', name: '" + number + "', planuse: ',1,2,', " + CN + ", " + VAT
                + ", cycle: 'month', startdate: '2024-01-01', enddate: '2024-12-31', " + changes + "},";
    }

    @Test
    void savesAGoodPlan() throws Exception {
        // The change repeats cycle month, so the record is the default plan unchanged and must
        // save with no error. On failure, the assertion prints Jobs.errors.
        RunFile run = Jobs.run(ProvistonPlanOp.class, "itp_proviston_plan", "save", STORE + plan("GOOD", "cycle: 'month'") + "]}");
        assertTrue(run.result.isSuccess(), Jobs.errors(run));
    }

    @Test
    void taxSystemAreaTypeCycleDimensionAndBookTypeFollowThePlanConfiguration() throws Exception {
        // SYS, AREA and TYPE point at a tax system, area and type that are not available, and
        // MAINLAND picks id 60, the group of stored area 52. CIT plans need a cycle, and a yearly
        // CIT plan with isdimprovision is refused. On VAT, a dimension needs isdimprovision and
        // the reverse also holds, businessdimension rows and the businessdimension dimension need
        // each other, and booktype is refused.
        RunFile run = Jobs.run(ProvistonPlanOp.class, "itp_proviston_plan", "save", STORE
                + plan("SYS", "taxsystem: {id: 9, number: '002', name: 'XX'}") + plan("AREA", "taxarea: {id: 99, name: 'Nowhere'}")
                + plan("MAINLAND", "taxarea: {id: 60}") + plan("TYPE", "taxtype: {id: 9, number: '009', name: 'Other'}")
                + plan("NOCYCLE", STAMP + ", isdimprovision: true, provisiondimension: 'taxorg'")
                + plan("CYCLE", CIT + ", cycle: ''") + plan("FIXED", STAMP + ", cycle: ''")
                + plan("NODIM", CIT + ", cycle: 'year', isdimprovision: true")
                + plan("DIMS", "provisiondimension: 'taxorg'") + plan("NODIMS", "isdimprovision: true")
                + plan("BIZ", "isdimprovision: true, provisiondimension: 'taxorg,businessdimension'")
                + plan("BIZONLY", "businessdimension: [{fbasedataid: {id: 1}}]") + plan("BOOK", "booktype: '1'") + "]}");
        assertError(run, "SYS", "不存在可用的税收制度：XX");
        assertError(run, "AREA", "不存在可用的税收辖区：Nowhere");
        assertError(run, "MAINLAND", "税收辖区只能选择");
        assertError(run, "TYPE", "不存在可用的税种：Other");
        assertError(run, "NOCYCLE", "不允许录入计税周期");
        assertError(run, "CYCLE", "计税周期不能为空");
        assertError(run, "FIXED", "分维度计税录入值不正确");
        assertError(run, "NODIM", "分维度计税录入值不正确");
        assertError(run, "DIMS", "不允许录入计税维度");
        assertError(run, "NODIMS", "计税维度不能为空");
        assertError(run, "BIZ", "业务维度不能为空");
        assertError(run, "BIZONLY", "不允许录入业务维度");
        assertError(run, "BOOK", "不允许录入账簿类型");
    }

    @Test
    void datesAreValidAndAlignedToTheCycle() throws Exception {
        // NOSTART has no start, and BACKWARDS starts in 2025, after its 2024-12-31 end. CNSTART
        // and CNEND break CN's month bounds. The OTHER_SYSTEM plans test the cycle: a monthly
        // start on the 15th, a quarterly start in February or end in November, and a yearly start
        // in April or end in June.
        RunFile run = Jobs.run(ProvistonPlanOp.class, "itp_proviston_plan", "save", STORE
                + plan("NOSTART", "startdate: null") + plan("BACKWARDS", "startdate: '2025-01-01'")
                + plan("CNSTART", "startdate: '2024-01-02'") + plan("CNEND", "enddate: '2024-12-30'")
                + plan("MONTH", OTHER_SYSTEM + ", startdate: '2024-01-15'")
                + plan("SEASON1", OTHER_SYSTEM + ", cycle: 'season', startdate: '2024-02-01'")
                + plan("SEASON2", OTHER_SYSTEM + ", cycle: 'season', enddate: '2024-11-30'")
                + plan("YEAR1", OTHER_SYSTEM + ", " + CIT + ", cycle: 'year', startdate: '2024-04-01'")
                + plan("YEAR2", OTHER_SYSTEM + ", " + CIT + ", cycle: 'year', enddate: '2024-06-30'") + "]}");
        assertError(run, "NOSTART", "有效期起不能为空");
        assertError(run, "BACKWARDS", "有效期止不能小于有效期起");
        assertError(run, "CNSTART", "有效期起需为月初1号");
        assertError(run, "CNEND", "有效期止需为月末最后1天");
        assertError(run, "MONTH", "为月，有效期起");
        assertError(run, "SEASON1", "为季，有效期起");
        assertError(run, "SEASON2", "为季，有效期止");
        assertError(run, "YEAR1", "为年，有效期起");
        assertError(run, "YEAR2", "为年，有效期止");
    }

    @Test
    void presetPlansAreNotOverriddenAndNumbersAndNamesAreUnique() throws Exception {
        // PRESET matches stored preset plan 5 by number, so it draws both the preset refusal and
        // the duplicate-number error. TWIN2 takes TWIN's name within the batch, and COPY reuses
        // the stored plan's name.
        RunFile run = Jobs.run(ProvistonPlanOp.class, "itp_proviston_plan", "save", STORE
                + plan("PRESET", "name: 'New name'") + plan("TWIN", "") + plan("TWIN2", "name: 'TWIN'")
                + plan("COPY", "name: 'Preset plan'") + "]}");
        assertError(run, "PRESET", "系统预设的数据不允许修改");
        assertError(run, "PRESET", "方案编码不能重复");
        assertError(run, "TWIN2", "方案名称不能重复");
        assertError(run, "COPY", "方案名称不能重复");
    }
}
