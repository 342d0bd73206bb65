/*
 * Stand-in for the host platform: a query condition on a dotted property, joined with and/or.
 * A referenced record compares by its id, numbers as numbers, yes/no values as yes/no, all
 * else as text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    /** Host only: the properties this condition reads. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(f -> properties.addAll(f.getProperties()));
        ors.forEach(f -> properties.addAll(f.getProperties()));
        return properties;
    }

    /** Host only: whether a record (an entry row put in place of its collection) meets this condition. */
    public boolean test(DynamicObject row) {
        boolean result = compare(row.get(property)) && ands.stream().allMatch(f -> f.test(row));
        return result || ors.stream().anyMatch(f -> f.test(row));
    }

    private boolean compare(Object left) {
        switch (cp.toLowerCase()) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return items.stream().anyMatch(item -> same(left, item));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && Pattern.matches(regex, plain(left).toString());
            // Other comparisons, such as > or is null, throw here, while the platform's QFilter
            // accepts them.
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return yes(left) == yes(right);
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return left.toString().equals(right.toString());
    }

    private static boolean yes(Object value) {
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
