/*
 * Operation plugin for tax calendar rules. It makes the framework load the group, tax-area group,
 * tax category, tax cycle and enable fields, registers TaxCalendarRuleValidator, and on save fills
 * in an empty name built from those dimensions. Both generateName and the validator's enable check
 * read these loaded fields, so removing a key here affects them.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;
import kd.taxc.enums.TaxCycleEnum;

/**
 * 税务日历规则表-操作插件
 */
public class TaxCalendarRuleOp extends AbstractOperationServicePlugIn {


    private static final String F7_GROUP = "group";
    private static final String F7_TAXAREAGROUP = "taxareagroup";
    private static final String F7_TAXCATEGORY = "taxcategory";
    private static final String ENUM_TAXCYCLE = "taxcycle";
    private static final String MULTILANG_NAME = "name";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        this.addKeys(fieldKeys);

    }

    private void addKeys(List<String> fieldKeys) {
        fieldKeys.add(F7_GROUP);
        fieldKeys.add(F7_TAXAREAGROUP);
        fieldKeys.add(F7_TAXCATEGORY);
        fieldKeys.add(ENUM_TAXCYCLE);
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new TaxCalendarRuleValidator());
    }


    /**
     * 操作执行前执行-保存时名称为空则生成名称
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Only the exact lowercase key "save" triggers naming, and every entity in the batch gets
        // a naming attempt.
        if ("save".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                generateName(dataEntity);
            }
        }
    }

    /**
     * 根据规则表信息生成税务日历规则名称 - 标准方式
     *
     * @param taxCalendarRule
     */
    protected void generateName(DynamicObject taxCalendarRule) {
        OrmLocaleValue nameLocalValue = (OrmLocaleValue) taxCalendarRule.get(MULTILANG_NAME);
        // Only a present but empty locale value is replaced; a name the user typed is kept, and a
        // null value is left alone.
        if (nameLocalValue != null && StringUtils.isEmpty(nameLocalValue.getLocaleValue())) {   //名称为空时
            DynamicObject taxationsys = taxCalendarRule.getDynamicObject(F7_GROUP);
            DynamicObject taxareagroup = taxCalendarRule.getDynamicObject(F7_TAXAREAGROUP);
            DynamicObject taxcategory = taxCalendarRule.getDynamicObject(F7_TAXCATEGORY);
            String taxcycle = taxCalendarRule.getString(ENUM_TAXCYCLE);
            TaxCycleEnum taxCycleEnum = TaxCycleEnum.getTaxCycleEnumByCode(taxcycle);

            // Joins the four parts with underscores, e.g. names A, B, C and cycle name M give
            // "A_B_C_M"; an unknown cycle code leaves the last part empty, giving "A_B_C_".
            String name = String.format("%1$s_%2$s_%3$s_%4$s", taxationsys.getString("name"),
                    taxareagroup.getString("name"),
                    taxcategory.getString("name"),
                    taxCycleEnum == null ? "" : taxCycleEnum.getName().loadKDString());
            // The same OrmLocaleValue is written back, so the generated text becomes the
            // current-locale name saved with the rule.
            nameLocalValue.setLocaleValue(name);
            taxCalendarRule.set(MULTILANG_NAME, nameLocalValue);
        }
    }

}
