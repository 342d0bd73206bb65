/*
 * Loads provision rules (tctb_provision_rule) by id and builds a text key from their three
 * dimension ids.
 */
package kd.taxc.tctb.business.provision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计提规则（tctb_provision_rule）业务
 */
public class ProvisionRuleBusiness {

    public static DynamicObject[] queryProvisionRuleByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("tctb_provision_rule", "id,number,name,enable,taxsystem,taxtype,taxarea",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 计提规则维度：税收制度、税种、税收辖区
     */
    public static String getDimKey(DynamicObject rule) {
        // Joins the ids with underscores, so system 1, type 2 and area 3 give "1_2_3". Rules with
        // equal keys share a dimension.
        return rule.getLong("taxsystem.id") + "_" + rule.getLong("taxtype.id") + "_" + rule.getLong("taxarea.id");
    }
}
