/*
 * Runs the organisation-mapping save validator on mappings whose group maps to bd_material. It
 * checks the tax organisation and the entry rows, and it reads back the business fields the
 * validator writes into each row.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import static kd.taxc.tctb.opplugin.Jobs.assertError;
import static kd.taxc.tctb.opplugin.Jobs.assertNoError;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunFile;
import kd.taxc.tctb.opplugin.Jobs;

class OrgMapRelationSaveValidatorTest {

    /**
     * The org argument goes in before group, so it must end in a comma and a space, or be empty to
     * leave useorg out.
     */
    private static String mapping(String number, String org, String rows) {
        return "{number: '" + number + "', " + org + "group: {mapobject: {id: 'bd_material'}}, entryentity: [" + rows + "]},";
    }

    @Test
    void checksTheTaxOrganisationAndTheMappingRowsAndFillsTheBusinessObject() throws Exception {
        String org = "useorg: {id: 11, number: 'O11'}, ";
        // Stored tax organisation 11 is enabled and 12 is disabled. Materials M1 and M2 are what
        // businessnumber values are looked up against.
        RunFile run = Jobs.run(OrgMapRelationSaveValidator.class, "tctb_orgmap", "save", "{store: {"
                + "bastax_taxorg: [{id: 11, enable: '1'}, {id: 12, enable: '0'}],"
                + "bd_material: [{id: 501, number: 'M1', name: 'Steel'}, {id: 502, number: 'M2', name: 'Iron'}]}, data: ["
                + mapping("GOOD", org, "{taxcategory: 'zzs', businessnumber: 'M1'}, {taxcategory: 'zzs', businessnumber: 'M2'}")
                + mapping("NOORG", "", "{taxcategory: 'zzs', businessnumber: 'M1'}")
                + mapping("OFF", "useorg: {id: 12, number: 'O12'}, ", "{taxcategory: 'zzs', businessnumber: 'M1'}")
                + mapping("EMPTY", org, "") + mapping("NOTAX", org, "{businessnumber: 'M1'}")
                + mapping("UNKNOWN", org, "{taxcategory: 'zzs', businessnumber: 'M9'}")
                + mapping("TWICE", org, "{taxcategory: 'zzs', businessnumber: 'M1'}, {taxcategory: 'qysds', businessnumber: 'M1'}") + "]}");
        assertNoError(run, "GOOD");
        assertError(run, "NOORG", "请输入税务组织");
        // The message starts with the record's useorg number, O12.
        assertError(run, "OFF", "O12：该税务组织不存在或者未启用");
        assertError(run, "EMPTY", "映射关系分录不能为空");
        // Row numbers in the message start at 1, so the first row without taxcategory is row 1.
        assertError(run, "NOTAX", "第1行：“适用税种”");
        assertError(run, "UNKNOWN", "未找到业务对象编码：M9");
        // TWICE repeats M1 under two different tax categories and is still refused, so a business
        // number appears once per mapping whatever its tax category.
        assertError(run, "TWICE", "业务对象编码重复：M1");
        // GOOD's second row names M2, so the validator fills its name and id from stored material
        // 502, Iron.
        assertEquals("Iron", run.data[0].getDynamicObjectCollection("entryentity").get(1).getString("businessname"));
        assertEquals(502L, run.data[0].getDynamicObjectCollection("entryentity").get(1).getLong("businessid"));
    }
}
