/*
 * Stand-in for the host platform: app parameters, kept per app, view type, organisation and book.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Store;

public class SystemParamServiceHelper {
    public static void saveAppParameter(String appId, String viewType, Long orgId, Long acctBookId, Map<String, Object> values) {
        String key = appId + "/" + viewType + "/" + orgId + "/" + acctBookId;
        Store.appParameters().computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(values);
    }
}
