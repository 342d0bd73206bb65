/*
 * Reads tax parameter settings: whether a parameter definition is group-controlled, which stored
 * value of a scheme entry applies, and the organization view type.
 */
package kd.taxc.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务参数工具
 */
public class ParamUtil {

    /**
     * 税务应用参数所在的组织视图类型
     */
    private static final String TAXC_VIEW_TYPE = "10";

    /**
     * 参数定义（tctb_param_define）是否集团管控
     */
    public static boolean isGroupControl(String pageKey, String paramKey) {
        // All three filters must hold, so the result is true only when a definition for this page
        // and key exists with groupcontrol "1".
        QFilter[] filters = new QFilter[]{new QFilter("pagekey", "=", pageKey), new QFilter("paramkey", "=", paramKey),
                new QFilter("groupcontrol", "=", "1")};
        return QueryServiceHelper.exists("tctb_param_define", filters);
    }

    /**
     * 参数方案分录设置的参数值：多选参数取mulvalue，否则取paramvalue
     */
    public static Object getParamValue(DynamicObject paramEntry) {
        // The dotted path reads ismultiple from the entry's referenced parameter. Any value other
        // than the text "1", including null, picks paramvalue.
        return "1".equals(paramEntry.getString("paramname.ismultiple")) ? paramEntry.get("mulvalue") : paramEntry.get("paramvalue");
    }

    /**
     * The appId argument is not read, so every call returns the same constant.
     */
    public static String getViewType(String appId) {
        return TAXC_VIEW_TYPE;
    }
}
