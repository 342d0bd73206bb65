/*
 * Stand-in for the host platform's database: the records of each entity in memory, the app
 * parameters saved, and the records written through the platform's save.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class Store {
    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> APP_PARAMETERS = new LinkedHashMap<>();
    private static final List<DynamicObject> SAVED = new ArrayList<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(2_000_000L);

    public static void clear() {
        RECORDS.clear();
        APP_PARAMETERS.clear();
        SAVED.clear();
    }

    public static List<DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Gives a record without an id a new one. */
    public static void assignId(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", NEXT_ID.incrementAndGet());
        }
    }

    /** Adds a record, or puts it in the place of the stored one with the same id. */
    public static void put(DynamicObject record) {
        assignId(record);
        List<DynamicObject> records = records(record.getEntityName());
        records.replaceAll(r -> r.getLong("id") == record.getLong("id") ? record : r);
        if (!records.contains(record)) {
            records.add(record);
        }
    }

    public static Map<String, Map<String, Object>> appParameters() {
        return APP_PARAMETERS;
    }

    public static List<DynamicObject> saved() {
        return SAVED;
    }
}
