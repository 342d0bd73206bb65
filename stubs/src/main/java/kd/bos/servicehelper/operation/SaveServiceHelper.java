/*
 * Stand-in for the host platform: saves records into the store, each under its entity.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.put(record);
            Store.saved().add(record);
        }
        return records;
    }
}
