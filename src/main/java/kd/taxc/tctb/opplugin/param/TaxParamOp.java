/*
 * Operation plugin for one parameter record that holds an org, a group, a key, a value and a JSON
 * map of allowed values. The validator lets only the root org change a group-controlled parameter.
 * Before the transaction, unless the batchimport option variable is set, injectData saves the raw
 * value to the system parameters for that org and app. It then replaces the record's paramvalue
 * with its display text looked up in the avalibleval map. Multi-valued parameters save mulvalue
 * and join the display texts for each of its codes.
 */
package kd.taxc.tctb.opplugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.param.ParamUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamOp extends AbstractOperationServicePlugIn {
    /**
     * Field names read from the parameter record.
     */
    private static String PARAM_VALUE = "paramvalue";
    private static String AVALIBLE_VAL = "avalibleval";
    private static String PARAM_KEY = "paramkey";
    private static String MUL_VALUE = "mulvalue";
    private static String IS_MULTIPLE = "ismultiple";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    String formID = data.getString("pagekey");
                    String paramKey = data.getString("paramkey");
                    if (ParamUtil.isGroupControl(formID, paramKey)) {
                        if (OrgUnitServiceHelper.getRootOrgId() != data.getLong("org.id")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("此参数为集团管控参数，非根组织无法更改。", "TaxParamOp_0", "taxc-tctb-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The option is the same for every entity, so with batchimport present no entity is
            // injected.
            if (getOption().containsVariable("batchimport")) {
                continue;
            }
            injectData(dataEntity);
        }
    }

    public void injectData(DynamicObject dataEntity) {
        Long orgid = dataEntity.getDynamicObject("org").getLong("id");
        String appid = dataEntity.getDynamicObject("group").getString("id");

        String paramKey = dataEntity.getString(PARAM_KEY);
        String paramValue = dataEntity.getString(PARAM_VALUE);
        String mulVal = dataEntity.getString(MUL_VALUE);
        String isMultiple = dataEntity.getString(IS_MULTIPLE);
        String avalibleVal = dataEntity.getString(AVALIBLE_VAL);
        // When ismultiple is "1" (compared ignoring case), the saved value is mulvalue instead of
        // paramvalue.
        if(StringUtil.equalsIgnoreCase(isMultiple,"1")){
            paramValue =  mulVal;
        }
        Map<String, Object> paramKeyAndValues = new HashMap<>();
        paramKeyAndValues.put(paramKey, paramValue);
        String paramChineseValue = null;
        // split with -1 keeps empty pieces: "a,,b," gives ["a", "", "b", ""], and convert skips
        // the empty ones. The else branch also covers a multi-valued parameter with an empty
        // mulvalue, where the lookup uses that empty value.
        if (StringUtil.equalsIgnoreCase(isMultiple,"1") && EmptyCheckUtils.isNotEmpty(mulVal)){
            String[] splitedVAl = mulVal.split(",",-1);
             paramChineseValue = convert(splitedVAl,JsonUtils.strToMap(avalibleVal));
        }else {
            paramChineseValue = JsonUtils.strToMap(avalibleVal).get(paramValue);
        }
        // The save uses the raw code already in the map, so the next line's display text changes
        // only the record field.
        SystemParamServiceHelper.saveAppParameter(appid, ParamUtil.getViewType(appid),orgid,0L,paramKeyAndValues);
        dataEntity.set(PARAM_VALUE,paramChineseValue);
    }

    /**
     * Appends the mapped text of each non-empty code followed by a full-width semicolon: codes a,
     * b with {a: X, b: Y} give "X；Y；" with a trailing separator. A code missing from the map
     * appends "null", as StringBuilder does for a null string.
     */
    public String convert(String[] splitedVal,Map<String, String> avalibleVal) {
        StringBuilder vals = new StringBuilder();
        for (String val: splitedVal) {
            if (EmptyCheckUtils.isNotEmpty(val)) {
                vals.append(avalibleVal.get(val));
                vals.append('；');
            }
        }
        return vals.toString();
    }
}
