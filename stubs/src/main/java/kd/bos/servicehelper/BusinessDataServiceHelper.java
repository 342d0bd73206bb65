/*
 * Stand-in for the host platform: loads whole stored records. A filter through an entry holds
 * when one of its rows meets it.
 */
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.records(entity).stream()
                .filter(r -> !QueryServiceHelper.matchingRows(r, Collections.emptyList(), filters).isEmpty())
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] records = load(entity, fields, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
