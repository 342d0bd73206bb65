/*
 * Operation plugin for a parameter plan that has an org entry list and a parameter entry list. The
 * validator adds a fatal error when a parameter is group-controlled and the plan also lists an org
 * that is not the root org. Before the transaction, injectData writes every parameter's value for
 * every listed org through SystemParamServiceHelper.saveAppParameter.
 */
package kd.taxc.tctb.opplugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.param.ParamUtil;

public class ParamPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection paramEntrys = (DynamicObjectCollection) dataEntity.getValue("paramentry");
                    for (DynamicObject param : paramEntrys) {
                        // Parameters with an empty page key are skipped without the group-control
                        // lookup.
                        String pageKey = param.getString("paramname.pagekey");
                        String paramKey = param.getString("paramname.paramkey");
                        if (EmptyCheckUtils.isEmpty(pageKey) || !ParamUtil.isGroupControl(pageKey, paramKey)) {
                            continue;
                        }
                        DynamicObjectCollection orgEntrys = (DynamicObjectCollection) dataEntity.getValue("orgentry");
                        // One error is added per non-root org row for each group-controlled
                        // parameter, so the same message can appear several times for one entity.
                        for (DynamicObject org : orgEntrys) {
                            if (OrgUnitServiceHelper.getRootOrgId() != org.getLong("org.id")) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("此参数为集团管控参数，非根组织无法更改。", "ParamPlanOp_0", "taxc-tctb-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            injectData(dataEntity);
        }
    }

    public void injectData(DynamicObject dataEntity) {
        DynamicObjectCollection orgEntrys = dataEntity.getDynamicObjectCollection("orgentry");
        DynamicObjectCollection paramEntrys = dataEntity.getDynamicObjectCollection("paramentry");
        // One save per org and parameter pair: two orgs and three parameters give six
        // saveAppParameter calls.
        for (DynamicObject orgEntry : orgEntrys) {
            Long orgid = orgEntry.getLong("org.id");
            for (DynamicObject paramEntry : paramEntrys) {
                // The app id comes from the parameter's group, and ParamUtil.getViewType derives
                // the view type from it.
                String appid = paramEntry.getString("paramname.group.id");
                String paramKey = paramEntry.getString("paramname.paramkey");
                // A fresh map per pair holds at most one key; a null param key leaves it empty and
                // it is still saved.
                Map<String, Object> paramKeyAndValues = new HashMap<>();
                if (paramKey != null) {
                    paramKeyAndValues.put(paramKey, ParamUtil.getParamValue(paramEntry));
                }
                SystemParamServiceHelper.saveAppParameter(appid, ParamUtil.getViewType(appid),orgid,0L,paramKeyAndValues);
            }
        }
    }
}
