// Stand-in for the host platform: a filter condition "property cp value" with and/or groups, evaluated by the store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * and/or change this filter and add the argument as a group: the result is evaluated left to
 * right, e.g. A.or(B).or(C) is A OR (B) OR (C). A property that is a number (new QFilter("1", "!=", 1))
 * is that constant. Values compare numbers by value, enums by name(), references by key.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** {" AND "|" OR ", QFilter} */
    private final List<Object[]> groups = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** 只支持 "属性=值" 形式，如 "1=1" */
    public static QFilter of(String expression, Object... params) {
        // Only the "property=value" form is handled here: the expression is split at its first '='
        // and params is ignored. The platform's QFilter.of also takes other expressions and binds
        // params to their ? placeholders.
        String[] parts = expression.split("=", 2);
        return new QFilter(parts[0], "=", parts[1].trim());
    }

    public QFilter and(QFilter filter) {
        groups.add(new Object[]{" AND ", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        groups.add(new Object[]{" OR ", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in internal: adds the property paths this filter reads. */
    public void collectProperties(Collection<String> paths) {
        if (!isConstant()) {
            paths.add(property);
        }
        groups.forEach(g -> ((QFilter) g[1]).collectProperties(paths));
    }

    /** Stand-in internal: evaluates this filter with the given path -> value look-up. */
    public boolean test(Function<String, Object> values) {
        boolean result = testSelf(isConstant() ? new BigDecimal(property) : values.apply(property));
        for (Object[] group : groups) {
            boolean next = ((QFilter) group[1]).test(values);
            result = " AND ".equals(group[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean isConstant() {
        return property.matches("\\d+");
    }

    private boolean testSelf(Object left) {
        switch (cp) {
            case "=": return value != null && same(left, value);
            case "!=": case "<>": return !same(left, value);
            case "in": return items().stream().anyMatch(v -> same(left, v));
            case "not in": return items().stream().noneMatch(v -> same(left, v));
            case "is null": return isNull(left);
            case "like": return left != null && left.toString().matches(likePattern());
            default: throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private List<Object> items() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : new ArrayList<>((Collection<?>) value);
    }

    private String likePattern() {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    /** 空值：null、空白文本、数值 0（空引用的主键） */
    private static boolean isNull(Object v) {
        v = normalize(v);
        return v == null || (v instanceof String && ((String) v).trim().isEmpty())
                || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal && b instanceof String || b instanceof BigDecimal && a instanceof String) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a instanceof BigDecimal && b instanceof BigDecimal
                ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (!"is null".equals(cp)) {
            text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        }
        for (Object[] group : groups) {
            text.append(group[0]).append('(').append(group[1]).append(')');
        }
        return text.toString();
    }
}
