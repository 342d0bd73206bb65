/*
 * Stand-in for the host platform: plays the platform's part for one run file (JSON). It fills
 * the store, runs the operation on the records through the pipeline and prints the outcome.
 * In records, an object is a referenced record, an array an entry collection, a text yyyy-MM-dd
 * a date, an object whose keys are all locale codes a multi-language text, a whole number a long.
 */
package kd.bos.host;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;

public class RunFile {
    public static final JsonMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES,
                    JsonReadFeature.ALLOW_TRAILING_COMMA).build();
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";
    private static final String LOCALE = "[a-z]{2}_[A-Z]{2}";

    public final String entity;
    public final String operation;
    public final DynamicObject[] data;
    public final OperationResult result;

    public RunFile(JsonNode run) throws ReflectiveOperationException {
        Store.clear();
        run.path("store").fields().forEachRemaining(stored -> stored.getValue()
                .forEach(node -> Store.put((DynamicObject) value(node, stored.getKey()))));
        entity = run.get("entity").asText();
        operation = run.get("operation").asText();
        List<DynamicObject> records = new ArrayList<>();
        run.path("data").forEach(node -> records.add((DynamicObject) value(node, entity)));
        data = records.toArray(new DynamicObject[0]);
        List<String> plugins = new ArrayList<>();
        run.path("plugins").forEach(node -> plugins.add(node.asText()));
        Map<String, String> variables = new LinkedHashMap<>();
        run.path("variables").fields().forEachRemaining(v -> variables.put(v.getKey(), v.getValue().asText()));
        result = OperationPipeline.execute(entity, operation, plugins, variables, data);
    }

    public static void main(String[] args) throws Exception {
        System.out.print(new RunFile(MAPPER.readTree(new File(args[0]))).report());
    }

    public String report() throws Exception {
        StringBuilder report = new StringBuilder();
        report.append(operation).append(" on ").append(entity).append(": ").append(result.isSuccess() ? "succeeded" : "failed").append('\n');
        result.getAllErrorInfo().forEach(e -> report.append(OperationPipeline.describe(e, data)).append('\n'));
        report.append("records: ").append(MAPPER.writeValueAsString(json(List.of(data)))).append('\n');
        report.append("app parameters saved: ").append(MAPPER.writeValueAsString(Store.appParameters())).append('\n');
        report.append("records saved: ").append(MAPPER.writeValueAsString(json(Store.saved()))).append('\n');
        return report.toString();
    }

    static Object value(JsonNode node, String entityName) {
        if (node.isObject()) {
            List<String> keys = new ArrayList<>();
            node.fieldNames().forEachRemaining(keys::add);
            if (!keys.isEmpty() && keys.stream().allMatch(k -> k.matches(LOCALE))) {
                Map<String, String> texts = new LinkedHashMap<>();
                keys.forEach(k -> texts.put(k, node.get(k).asText()));
                return new OrmLocaleValue(texts);
            }
            DynamicObject record = new DynamicObject(entityName);
            keys.forEach(k -> record.set(k, value(node.get(k), null)));
            return record;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            node.forEach(row -> rows.add((DynamicObject) value(row, null)));
            return rows;
        }
        if (node.isTextual() && node.asText().matches(DATE)) {
            return Date.from(LocalDate.parse(node.asText()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        return node.isNull() ? null : node.isNumber() ? node.decimalValue() : node.isBoolean() ? node.booleanValue() : node.asText();
    }

    static Object json(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> record = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> record.put(k, json(v)));
            return record;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(RunFile::json).collect(Collectors.toList());
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
    }
}
