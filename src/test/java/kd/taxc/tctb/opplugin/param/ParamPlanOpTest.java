/*
 * Runs the parameter-plan save operation and reads back the app parameters that Store collected,
 * one map per key that holds the group id 'app' and the organisation id.
 */
package kd.taxc.tctb.opplugin.param;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.bos.host.Store;
import kd.taxc.tctb.opplugin.Jobs;

class ParamPlanOpTest {

    @Test
    void savesEveryParameterForEveryOrganisationAndGroupControlOnlyForTheRoot() throws Exception {
        // Only g is listed in tctb_param_define, marked groupcontrol '1'.
        String group = "{pagekey: 'p', paramkey: 'g', groupcontrol: '1', group: {id: 'app'}}";
        String single = "{pagekey: 'p', paramkey: 's', groupcontrol: '0', group: {id: 'app'}}";
        // m is multi-valued, so the saved value is its mulvalue ',a,b,' rather than paramvalue
        // 'n'.
        String multiple = "{pagekey: 'p', paramkey: 'm', ismultiple: '1', group: {id: 'app'}}";
        RunFile run = Jobs.run(ParamPlanOp.class, "tctb_param_plan", "save", "{store: {tctb_param_define: [" + group + "]},"
                + "data: [{number: 'PLAN', orgentry: [{org: {id: 100000}}, {org: {id: 200}}], paramentry: ["
                + "  {paramname: " + single + ", paramvalue: 'y'}, {paramname: " + multiple + ", paramvalue: 'n', mulvalue: ',a,b,'}]},"
                + " {number: 'ROOT', orgentry: [{org: {id: 100000}}], paramentry: [{paramname: " + group + ", paramvalue: '1'}]},"
                + " {number: 'BRANCH', orgentry: [{org: {id: 200}}], paramentry: [{paramname: " + group + ", paramvalue: '1'}]}]}");
        // BRANCH sets g for organisation 200 alone and is refused. ROOT does the same for 100000
        // without error.
        assertError(run, "BRANCH", "非根组织无法更改");
        // PLAN's s and m reach both of its organisations, 100000 and 200. g appears only under
        // 100000, through ROOT, and nothing from BRANCH is saved.
        assertEquals("{app/10/100000/0={s=y, m=,a,b,, g=1}, app/10/200/0={s=y, m=,a,b,}}", Store.appParameters().toString());
    }
}
