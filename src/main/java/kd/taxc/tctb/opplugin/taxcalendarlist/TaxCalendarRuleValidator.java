/*
 * Validates tax calendar rules on save and on enable. Save checks the rule's two deadline
 * definitions, declaration and payment, each made of a time-point type plus month and day offsets:
 * at least one type must be set, before- or after-end-day types need a non-zero offset, and
 * end-day or empty types need a zero offset. Enable refuses a disabled rule when an enabled rule
 * with the same group, tax-area group, tax category and tax cycle already exists. Each check adds
 * its own message, so one rule can collect several errors.
 */
package kd.taxc.tctb.opplugin.taxcalendarlist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.enums.TaxCalendarEndDayEnum;

/**
 * 税务日历规则校验器
 */
public class TaxCalendarRuleValidator extends AbstractValidator {

    /**
     * 申报截止日纳税时点
     */
    private static final String ENUM_SBJZRNSSDLX = "sbjzrnssdlx";
    /**
     * 申报截止日月
     */
    private static final String INT_SBJZRY = "sbjzry";
    /**
     * 申报截止日天
     */
    private static final String INT_SBJZRT = "sbjzrt";
    /**
     * 缴款截止日纳税时点
     */
    private static final String ENUM_JKJZRNSSDLX = "jkjzrnssdlx";
    /**
     * 缴款截止日月
     */
    private static final String INT_JKJZRY = "jkjzry";

    /**
     * 缴款截止日天
     */
    private static final String INT_JKJZRT = "jkjzrt";

    @Override
    public void validate() {
        // Operation keys are compared ignoring case; any other key runs no check.
        if ("save".equalsIgnoreCase(this.getOperateKey())) {
            this.doSaveValidators();
        } else if ("enable".equalsIgnoreCase(this.getOperateKey())) {  //启用
            this.doEnableValidators();
        }
    }

    protected void doSaveValidators() {
        DynamicObject currentObj;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            currentObj = dataEntity.getDataEntity();
            //申报日期和缴款日期至少填写其一
            if (this.isEndDayEmpty(currentObj, ENUM_SBJZRNSSDLX, INT_SBJZRY, INT_SBJZRT)
                    && this.isEndDayEmpty(currentObj, ENUM_JKJZRNSSDLX, INT_JKJZRY, INT_JKJZRT)) {
                // A rule with both types empty fails here, and under the last check its offsets
                // must also be zero.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“申报截止日期”或“缴款截止日期”。", "TaxCalendarRuleValidator_0", "taxc-tctb-opplugin", new Object[0]));
            }

            //当纳税时点为终了日前/后时，月、天值不能同时为0
            if (!this.checkDateTypeBeforeAfter(currentObj)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当纳税时点为“终了日前”或“终了日后”时，截止日期的“月”与“天”值不能同时为“0”。", "TaxCalendarRuleValidator_1", "taxc-tctb-opplugin", new Object[0]));
            }

            //当纳税时点为终了日或空时，月、天值须同时为0
            if (!this.checkDateTypeOnTheDayOrEmpty(currentObj)) {
                // Example: type end day, or no type, with month 0 and day 5 fails; both 0 passes.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当纳税时点为“终了日”或空时，截止日期的“月”与“天”值须同时为“0”。", "TaxCalendarRuleValidator_3", "taxc-tctb-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验纳税时点是否为空
     *
     * @param ruleObject 税务日历规则
     * @param sdlxField  纳税时点字段
     * @param monthField 月字段
     * @param dayField   天字段
     * @return
     */
    protected boolean isEndDayEmpty(DynamicObject ruleObject, String sdlxField, String monthField, String dayField) {
        // A deadline counts as empty from its type value alone, whatever its month and day hold.
        String sdlx = ruleObject.getString(sdlxField);
        if (StringUtils.isEmpty(sdlx)) {
            return true;
        }
        return false;
    }

    /**
     * 校验纳税时点为终了日前/后时，月、天值是否不同时为0
     *
     * @param ruleObject 税务日历规则
     * @return
     */
    protected boolean checkDateTypeBeforeAfter(DynamicObject ruleObject) {
        // Both deadlines must pass; the declaration side is checked first and a failure there
        // skips the payment side.
        return this.doCheckDateTypeBeforeAfter(ruleObject, ENUM_SBJZRNSSDLX, INT_SBJZRY, INT_SBJZRT)
                && this.doCheckDateTypeBeforeAfter(ruleObject, ENUM_JKJZRNSSDLX, INT_JKJZRY, INT_JKJZRT);
    }

    /**
     * 校验纳税时点为终了日前/后时，月、天值是否不同时为0-具体实现
     *
     * @param ruleObject 税务日历规则
     * @param sdlxField  纳税时点字段
     * @param monthField 月字段
     * @param dayField   天字段
     * @return
     */
    protected boolean doCheckDateTypeBeforeAfter(DynamicObject ruleObject, String sdlxField, String monthField, String dayField) {
        String sdlx = ruleObject.getString(sdlxField);
        // Types other than before or after end day, including empty, are not constrained here and
        // return true.
        if (TaxCalendarEndDayEnum.BEFOREENDDAY.getCode().equals(sdlx)
                || TaxCalendarEndDayEnum.AFTERENDDAY.getCode().equals(sdlx)) {  //终了日前/后
            int month = ruleObject.getInt(monthField);
            int day = ruleObject.getInt(dayField);
            if (month == 0 && day == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验纳税时点为终了日或空时，月、天值是否同时为0
     *
     * @param ruleObject 税务日历规则
     * @return
     */
    protected boolean checkDateTypeOnTheDayOrEmpty(DynamicObject ruleObject) {
        // Same pairing as checkDateTypeBeforeAfter: declaration first, then payment, stopping at
        // the first failure.
        return this.doCheckDateTypeOnTheDayOrEmpty(ruleObject, ENUM_SBJZRNSSDLX, INT_SBJZRY, INT_SBJZRT)
                && this.doCheckDateTypeOnTheDayOrEmpty(ruleObject, ENUM_JKJZRNSSDLX, INT_JKJZRY, INT_JKJZRT);
    }

    /**
     * 校验纳税时点为终了日或空时，月、天值是否同时为0-具体实现
     *
     * @param ruleObject 税务日历规则
     * @param sdlxField  纳税时点字段
     * @param monthField 月字段
     * @param dayField   天字段
     * @return
     */
    protected boolean doCheckDateTypeOnTheDayOrEmpty(DynamicObject ruleObject, String sdlxField, String monthField, String dayField) {
        String sdlx = ruleObject.getString(sdlxField);
        // An empty type is treated like end day, so a rule with no type must keep both offsets at
        // 0.
        if (TaxCalendarEndDayEnum.ENDDAY.getCode().equals(sdlx) || StringUtils.isEmpty(sdlx)) {  //终了日/空
            int month = ruleObject.getInt(monthField);
            int day = ruleObject.getInt(dayField);
            // Any non-zero month or day, including a negative one, fails.
            if (month != 0 || day != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验启用操作-停用状态的税务日历规则，判定相同维度可用状态的税务日历规则是否存在
     */
    protected void doEnableValidators() {
        DynamicObject taxCalendarRule;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            taxCalendarRule = dataEntity.getDataEntity();
            // Already enabled rules pass without a query; for the others, the enabled-only filter
            // keeps the query from matching the rule itself.
            if (!"1".equals(taxCalendarRule.getString("enable"))) {   //非"1-可用"状态时
                // The dimension ids and cycle code come from fields loaded by
                // TaxCalendarRuleOp.onPreparePropertys; one query runs per rule.
                QFilter[] filters = new QFilter[]{new QFilter("group.id", "=", taxCalendarRule.getLong("group.id")),
                        new QFilter("taxareagroup.id", "=", taxCalendarRule.getLong("taxareagroup.id")),
                        new QFilter("taxcategory.id", "=", taxCalendarRule.getLong("taxcategory.id")),
                        new QFilter("taxcycle", "=", taxCalendarRule.getString("taxcycle")),
                        new QFilter("enable", "=", "1")};
                boolean exists = QueryServiceHelper.exists("tctb_taxcalendar_rule", filters);
                if (exists) {
                    // A match adds a fatal-level error for this rule only; later rules in the
                    // batch are still checked.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在相同维度可用状态的税务日历规则(税制、税收辖区、税种、纳税周期都相同)。", "TaxCalendarRuleValidator_2", "taxc-tctb-opplugin", new Object[0]));
                }
            }
        }
    }

}
