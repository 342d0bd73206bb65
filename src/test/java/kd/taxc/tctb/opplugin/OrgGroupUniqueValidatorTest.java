/*
 * Runs the org-group uniqueness validator on save against stored schemes S1 to S3, for both the
 * scheme entity and its change bill. Records are matched by number, by zh_CN name and, for schemes
 * of one tax type, by organisations configured in validity periods that meet.
 */
package kd.taxc.tctb.opplugin;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;

class OrgGroupUniqueValidatorTest {

    /**
     * S1 runs through 2024 with organisation 11, S2 has no end date and holds organisation 12, and
     * S3 is qysds with no organisations.
     */
    private static final String STORE = "{store: {tctb_org_group: ["
            + "{id: 1, number: 'S1', name: {zh_CN: 'Scheme 1'}, taxtype: 'zzs', effectdate: '2024-01-01', invaliddate: '2024-12-31',"
            + " orgrow: [{orgid: {id: 11}, orgname: 'Org A'}]},"
            + "{id: 2, number: 'S2', name: {zh_CN: 'Scheme 2'}, taxtype: 'zzs', effectdate: '2024-01-01', orgrow: [{orgid: {id: 12}, orgname: 'Org B'}]},"
            + "{id: 3, number: 'S3', name: {zh_CN: 'Scheme 3'}, taxtype: 'qysds'}]},";

    /**
     * Every scheme built here holds organisation 11. The to argument is spliced in raw, so callers
     * pass null or a quoted date.
     */
    private static String scheme(String number, String name, String taxtype, String from, String to) {
        return "{number: '" + number + "', name: {zh_CN: '" + name + "'}, taxtype: '" + taxtype + "', effectdate: '" + from
                + "', invaliddate: " + to + ", orgrow: [{orgid: {id: 11}, orgname: 'Org A'}]},";
    }

    @Test
    void numberNameAndOrganisationsInMeetingPeriodsAreUnique() throws Exception {
        // N3 is zzs from 2024-06-01 to 2024-12-31, inside stored S1's year, so organisation 11
        // clashes with S1. N4 starts on 2025-01-01, after S1 ends, and passes. The new S1 and N2
        // reuse a stored number and a stored name.
        RunFile run = Jobs.run(OrgGroupUniqueValidator.class, "tctb_org_group", "save", STORE + "data: ["
                + scheme("S1", "New", "qysds", "2025-01-01", "null") + scheme("N2", "Scheme 1", "qysds", "2026-01-01", "null")
                + scheme("N3", "Three", "zzs", "2024-06-01", "'2024-12-31'") + scheme("N4", "Four", "zzs", "2025-01-01", "null") + "]}");
        assertError(run, "S1", "方案编码不能重复");
        assertError(run, "N2", "方案名称不能重复");
        assertError(run, "N3", "当前汇总方案有效期2024-06-01至2024-12-31内，组织（Org A）在方案（S1）中已被配置");
        assertNoError(run, "N4");
    }

    @Test
    void aChangeBillIsCheckedAsTheSchemeItWillBecome() throws Exception {
        // X1 points at stored scheme 1 through sourcebillid and keeps that scheme's number without
        // error. X2, from scheme 2, takes the number S3, which another stored scheme holds.
        RunFile run = Jobs.run(OrgGroupUniqueValidator.class, "tctb_xorg_group", "save", STORE + "data: ["
                + "{billno: 'X1', sourcebillid: 1, number: 'S1', name: {zh_CN: 'Scheme 1'}, taxtype: 'zzs', effectdate: '2024-01-01'},"
                + "{billno: 'X2', sourcebillid: 2, number: 'S3', name: {zh_CN: 'Scheme 2'}, taxtype: 'zzs', effectdate: '2024-01-01'}]}");
        assertNoError(run, "X1");
        assertError(run, "X2", "方案编码不能重复");
    }
}
