/*
 * Stand-in for the host platform: queries of stored records, giving rows of plain values.
 * A field or filter that goes through an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String[]> specs = new ArrayList<>();
        for (String spec : fields.split(",")) {
            specs.add(spec.trim().split("\\s+(?i:as)\\s+"));
        }
        List<String> paths = specs.stream().map(spec -> spec[0]).collect(Collectors.toList());
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : Store.records(entity)) {
            for (DynamicObject row : matchingRows(record, paths, filters)) {
                DynamicObject plain = new DynamicObject(null);
                for (String[] spec : specs) {
                    Object value = row.get(spec[0]);
                    plain.set(spec[spec.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(plain);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    /** Host only: the views of a record, one per combination of the entry rows that the paths and filters go through, that meet the filters. */
    static List<DynamicObject> matchingRows(DynamicObject record, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        List<QFilter> conditions = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        conditions.stream().filter(f -> f != null).forEach(f -> all.addAll(f.getProperties()));
        List<DynamicObject> rows = Collections.singletonList(record);
        for (String head : all.stream().filter(p -> p.contains(".")).map(p -> p.substring(0, p.indexOf('.'))).distinct().toArray(String[]::new)) {
            if (!(record.get(head) instanceof DynamicObjectCollection)) {
                continue;
            }
            List<DynamicObject> expanded = new ArrayList<>();
            for (DynamicObject row : rows) {
                for (DynamicObject entry : record.getDynamicObjectCollection(head)) {
                    DynamicObject view = new DynamicObject(null);
                    view.getValues().putAll(row.getValues());
                    view.set(head, entry);
                    expanded.add(view);
                }
            }
            rows = expanded;
        }
        List<DynamicObject> matching = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (conditions.stream().allMatch(f -> f == null || f.test(row))) {
                matching.add(row);
            }
        }
        return matching;
    }
}
