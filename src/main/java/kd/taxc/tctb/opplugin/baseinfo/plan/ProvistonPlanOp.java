/*
 * Validates provision plan records before the platform runs a save or import operation, adding
 * fatal errors to any record that breaks a rule. onPreparePropertys first loads the tax system,
 * tax type, area, dimension, date and cycle fields into each record so the validators can read
 * them. onAddValidators then registers three validators. The field-value validator runs a fixed
 * chain of checks per record, calling the private lookup helpers at the end of the class. The
 * business validator only blocks import overrides of preset records.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;

public class ProvistonPlanOp extends AbstractOperationServicePlugIn {

    private static final String[] TAX_TYPE = { "007", "008", "009" };

    private static final String[] keys = {"taxsystem.id", "taxsystem.number", "taxsystem.name", "taxsystem.countryid", "taxtype.id",
            "taxtype.number", "taxtype.name", "taxarea.id", "taxarea.number", "taxarea.name",
            "systemset", "isdimprovision", "provisiondimension", "businessdimension", "businessdimension.fbasedataid",
            "planuse", "enable", "startdate", "enddate", "cycle", "booktype"};

    /**
     * 添加字段到数据包
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the validators would read unloaded properties, so every field read
        // below, including the nested taxsystem and taxtype paths, must be listed here.
        e.getFieldKeys().addAll(Arrays.asList(keys));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The two local validators come from factory methods; the unique validator is a separate
        // class registered after them.
        e.getValidators().add(getFildValueCheckValidator());
        e.getValidators().add(getFildBusinessCheckValidator());
        e.getValidators().add(new ProvisionUniqueValidator());
    }

    private AbstractValidator getFildBusinessCheckValidator() {
        return new AbstractValidator() {
            @Override
            public void validate() {
                // The import type arrives as an operation option variable; ordinary saves without
                // it skip this validator entirely.
                Map<String, String> vas = this.getOption().getVariables();
                if(vas.containsKey("importtype")){
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject currobj = dataEntity.getDataEntity();

                        // Only the override import modes can replace an existing record, so only
                        // they need the stored copy checked.
                        if ("override".equals(vas.get("importtype")) || "overridenew".equals(vas.get("importtype"))) {
                            String number =currobj.getString("number");
                            // Looks up the stored plan by the incoming number; if none exists the
                            // record is new and passes.
                            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("itp_proviston_plan",
                                    "systemset",new QFilter[]{new QFilter("number","=",number)});
                            // A stored systemset of "1", compared ignoring case, marks a preset
                            // record, which an override must not change.
                            if (null != dyn && "1".equalsIgnoreCase( dyn.getString("systemset") )) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("系统预设的数据不允许修改。", "ProvistonPlanOp_4", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * 做校验：
     * 1）必录项校验；
     * 2）其它字段值校验；
     * @return
     */
    private AbstractValidator getFildValueCheckValidator() {
        return new AbstractValidator() {
            @Override
            public void validate() {

                // Each check that fails adds one fatal error and moves to the next record, so a
                // record gets at most one message here. The order matters: later checks read
                // objects that earlier checks have vetted.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject plan = dataEntity.getDataEntity();
                    String planuseCode = plan.getString("planuse");
                    // Resolved once per record and used only to fill the error messages.
                    String planuseName = getPlanuseName(planuseCode);
                    String taxsysCode = plan.getString("taxsystem.number");
                    String taxsysName = plan.getString("taxsystem.name");
                    String taxtypeCode = plan.getString("taxtype.number");
                    String taxtypeName = plan.getString("taxtype.name");

                    // The tax system must be in the list allowed for this plan use before the area
                    // or tax type can be judged.
                    if(!checkTaxtsysAvailable(planuseCode, taxsysCode)){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("方案用途%1$s下不存在可用的税收制度：%2$s", "ProvistonPlanOp_14", "taxc-tctb-opplugin", new Object[0]), planuseName, taxsysName));
                        continue;
                    }

                    //税收制度、辖区校验
                    DynamicObject taxsys = plan.getDynamicObject("taxsystem");
                    DynamicObject taxarea = plan.getDynamicObject("taxarea");
                    // Passes when the tax system has no country; otherwise the area must belong to
                    // that country's loaded area list.
                    if(!checkTaxAreaAvailable(taxsys, taxarea)){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("税收制度%1$s下不存在可用的税收辖区：%2$s", "ProvistonPlanOp_1", "taxc-tctb-opplugin", new Object[0]), taxsysName, taxarea.get("name")));
                        continue;
                    }

                    //中国大陆税制的辖区只能选择中国大陆
                    Long taxsysId = taxsys.getLong("id");
                    Long areaId = taxarea.getLong("id");
                    // Tax system id 1 accepts only the one area whose id matches the fixed
                    // constant below; any other area fails.
                    if (taxsysId == 1L) {
                        int compare = Long.compare(areaId, 1708040530098667520L);
                        if (compare != 0) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税收制度”为中国大陆税制“，税收辖区只能选择”中国大陆“。", "ProvistonPlanOp_20", "taxc-tctb-opplugin", new Object[0]));
                            continue;
                        }
                    }

                    // The tax type is judged against the list allowed for both the plan use and
                    // the tax system.
                    if(!checkTaxtypeAvailable(planuseCode, taxsysCode, taxtypeCode)){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("方案用途%1$s下税收制度%2$s下不存在可用的税种：%3$s", "ProvistonPlanOp_2", "taxc-tctb-opplugin", new Object[0]), planuseName, taxsysName, taxtypeName));
                        continue;
                    }

                    // The three codes select the configuration entry that drives the cycle and
                    // dimension rules below.
                    TaxPlanCfgEnum taxplanCfg = TaxPlanCfgEnum.valueOf(planuseCode, taxsysCode, taxtypeCode);

                    //按方案配置校验计税周期是否允许录入、是否必录
                    boolean[] cycleCfg = ProvisionPlanBusiness.cycleCfg(taxplanCfg);
                    // Index 0 says whether a cycle may be entered and index 2 whether it is
                    // required. A filled cycle fails when it is not allowed, and a blank one fails
                    // when it is required.
                    if(!cycleCfg[0] && StringUtils.isNotBlank(plan.getString("cycle"))){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("方案用途%1$s下税种%2$s下不允许录入计税周期", "ProvistonPlanOp_15", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }else if(cycleCfg[2] && StringUtils.isBlank(plan.getString("cycle"))){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("方案用途%1$s下税种%2$s下计税周期不能为空。", "ProvistonPlanOp_28", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }

                    boolean[] isdimCfg = ProvisionPlanBusiness.isdimprovisionCfg(taxplanCfg);
                    boolean isdim = plan.getBoolean("isdimprovision");
                    boolean pass = true;
                    // If index 0 is false the flag must be false. If index 0 is true and index 1
                    // false, the flag must equal index 2. If both are true, either value passes.
                    if(!isdimCfg[0] && isdim) {
                        pass = false;
                    }else if(isdimCfg[0] && !isdimCfg[1]){
                        pass = isdimCfg[2] == isdim;
                    }
                    if(!pass){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("方案用途%1$s下税种%2$s下分维度计税录入值不正确", "ProvistonPlanOp_16", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }

                    String dimision = plan.getString("provisiondimension");
                    // The dimension text must be present exactly when dimension-based calculation
                    // is on; either mismatch fails.
                    if(StringUtil.isNotEmpty(dimision) && !isdim){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("分维度计税为“否”时，不允许录入计税维度。", "ProvistonPlanOp_29", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }else if(StringUtil.isEmpty(dimision) && isdim){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("分维度计税为“是”时，计税维度不能为空。", "ProvistonPlanOp_30", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }
                    // Null becomes empty so the substring test below is safe. Any dimension text
                    // containing "businessdimension" counts as including the business dimension.
                    dimision = dimision == null ? "" : dimision;
                    boolean isBusinessDim = dimision.contains("businessdimension");
                    DynamicObjectCollection businessDims = plan.getDynamicObjectCollection("businessdimension");
                    // Business dimension rows must be present exactly when the dimension text
                    // includes the business dimension.
                    if(!CollectionUtils.isEmpty(businessDims) && !isBusinessDim){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("计税维度不包含“业务维度”时，不允许录入业务维度。", "ProvistonPlanOp_31", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }else if(CollectionUtils.isEmpty(businessDims) && isBusinessDim){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("计税维度包含“业务维度”时，业务维度不能为空。", "ProvistonPlanOp_32", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }

                    Long taxType = plan.getLong("taxtype.id");
                    String booktype = plan.getString("booktype");
                    // A book type may only be entered when the tax type id is 3; a blank book type
                    // passes for every tax type.
                    if(3L != taxType && StringUtil.isNotEmpty(booktype)){
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("税种不为“企业所得税”时，不允许录入账簿类型。", "ProvistonPlanOp_34", "taxc-tctb-opplugin", new Object[0]), planuseName, taxtypeName));
                        continue;
                    }

                    Date startDate = plan.getDate("startdate");
                    Date endDate = plan.getDate("enddate");

                    if(startDate == null){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起不能为空。", "ProvistonPlanOp_21", "taxc-tctb-opplugin", new Object[0]));
                        continue;
                    }
                    // before is strict, so an end date on the same day as the start passes, and a
                    // missing end date means no upper bound.
                    if(endDate != null && endDate.before(startDate)){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能小于有效期起。", "ProvistonPlanOp_13", "taxc-tctb-opplugin", new Object[0]));
                        continue;
                    }
                    //中国大陆需要按月计提
                    if(taxsysId == 1L){
                        // Compares the formatted start date with the formatted first day of its
                        // month, so a start on the 15th fails. The end date, when present, must
                        // likewise equal its month's last day.
                        if(!DateUtils.format(startDate).equalsIgnoreCase(DateUtils.getFirstDateOfMonthStr(startDate,"yyyy-MM-dd"))) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起需为月初1号。", "ProvistonPlanOp_11", "taxc-tctb-opplugin", new Object[0]));
                            continue;
                        }
                        if(Objects.nonNull(endDate) && !DateUtils.format(endDate).equalsIgnoreCase(DateUtils.getLastDateOfMonthStr(endDate,"yyyy-MM-dd"))){
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止需为月末最后1天。", "ProvistonPlanOp_12", "taxc-tctb-opplugin", new Object[0]));
                            continue;
                        }
                    }
                    // A null cycle skips these checks, as does any value other than month, season
                    // or year. Each branch reports at most one error, checking the start before
                    // the end. No continue is needed because this is the last check in the loop.
                    String cycle = plan.getString("cycle");
                    if(cycle != null){
                        if("month".equals(cycle)){
                            if(!DateUtils.isMonthStartDay(startDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为月，有效期起只能选择月初1号。", "ProvistonPlanOp_22", "taxc-tctb-opplugin", new Object[0]));
                            }else if(endDate != null && !DateUtils.isMonthEndDay(endDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为月，有效期止只能选择月末最后1天。", "ProvistonPlanOp_23", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }else if("season".equals(cycle)){
                            if(!DateUtils.isSeasonStartDay(startDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为季，有效期起只能选择季初1号。", "ProvistonPlanOp_24", "taxc-tctb-opplugin", new Object[0]));
                            }else if(endDate != null && !DateUtils.isSeasonEndDay(endDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为季，有效期止只能选择季末最后1天。", "ProvistonPlanOp_25", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }else if("year".equals(cycle)){
                            if(!DateUtils.isYearStartDay(startDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为年，有效期起只能选择年初1号。", "ProvistonPlanOp_26", "taxc-tctb-opplugin", new Object[0]));
                            }else if(endDate != null && !DateUtils.isYearEndDay(endDate)){
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“计税周期”为年，有效期止只能选择年末最后1天。", "ProvistonPlanOp_27", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the list of group ids from the areas loaded for the tax system's country and tests
     * whether the area id is among them. The helper returns true when the result is null or its
     * data is empty, so missing reference data never blocks a save.
     */
    private boolean checkTaxAreaAvailable(DynamicObject taxsys, DynamicObject taxarea){
        if(taxsys == null || taxsys.getDynamicObject("countryid") == null){
            return true;
        }
        DynamicObject country = taxsys.getDynamicObject("countryid");
        TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(country.getLong("id"));
        if(listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())){
            // Each loaded area contributes its group.id, and that is what the selected area id is
            // matched against.
            List<Long> areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
            if(!areaGroupIds.contains(taxarea.getLong("id"))){
                return false;
            }
        }
        return true;
    }

    private boolean checkTaxtsysAvailable(String planuseCode, String checkTaxsyssCode){
        // A linear search for an equal code in the usable list; it returns true on the first
        // match, and a null code matches nothing.
        Optional op = ProvisionPlanBusiness.getUsabaleTaxsys(planuseCode).stream().filter(item->item.equals(checkTaxsyssCode)).findFirst();
        return op.isPresent();
    }

    private boolean checkTaxtypeAvailable(String planuseCode, String taxsysCode, String checkTaxtypeCode){
        // Same search as for tax systems, but the allowed list depends on both the plan use and
        // the tax system codes.
        Optional op = ProvisionPlanBusiness.getUsabaleTaxtype(planuseCode, taxsysCode).stream().filter(item->item.equals(checkTaxtypeCode)).findFirst();
        return op.isPresent();
    }

    private String getPlanuseName(String planuseCode){
        String planuseName = "";
        // The label is chosen by substring tests on the code. A code holding both "1" and "2",
        // such as "1,2", gets the combined label. One holding only one digit gets that single
        // label, and a code with neither gets an empty string.
        if (planuseCode.contains("1") && planuseCode.contains("2")) {
            planuseName = ResManager.loadKDString("税金计提；纳税申报", "ProvistonPlanOp_17", "taxc-tctb-opplugin", new Object[0]);
        } else if (planuseCode.contains("1")) {
            planuseName = ResManager.loadKDString("税金计提", "ProvistonPlanOp_18", "taxc-tctb-opplugin", new Object[0]);
        } else if (planuseCode.contains("2")) {
            planuseName = ResManager.loadKDString("纳税申报", "ProvistonPlanOp_19", "taxc-tctb-opplugin", new Object[0]);
        }
        return planuseName;
    }

}
