/*
 * Runs the register-type save operation, checking the enable flag of each record's tax system and
 * its activedate to expdate range.
 */
package kd.taxc.tctb.opplugin.registertype;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class RegistertypeSaveOpTest {

    @Test
    void taxSystemMustBeEnabledAndInItsValidityPeriod() throws Exception {
        // No store is given, so each tax system is read from the record itself. OLD expired in
        // 2000 and NEW starts in 2999, so both fall outside their range.
        RunFile run = Jobs.run(RegistertypeSaveOp.class, "bd_registertype", "save", "{data: ["
                + "{number: 'OK', taxationsys: {enable: '1', activedate: '2000-01-01', expdate: '2999-12-31'}},"
                + "{number: 'OFF', taxationsys: {enable: '0'}},"
                + "{number: 'OLD', taxationsys: {enable: '1', expdate: '2000-01-01'}},"
                + "{number: 'NEW', taxationsys: {enable: '1', activedate: '2999-01-01'}}]}");
        assertNoError(run, "OK");
        assertError(run, "OFF", "税收制度已禁用");
        assertError(run, "OLD", "税收制度不在有效期内");
        assertError(run, "NEW", "税收制度不在有效期内");
    }
}
