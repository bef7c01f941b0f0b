// Stand-in for the persistence framework's Criteria: a condition on column values (see
// QueryConstants for the comparators), combined with and/or and negated. Values are compared as
// numbers when both sides are numeric (Long, Integer, digit strings), else as strings. The value
// may be another Column (compare two columns), a DerivedColumn (sub-query values), an array or a
// Collection (IN, NOT_IN, BETWEEN). LIKE takes * or % as wildcards.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Criteria implements java.io.Serializable, Cloneable {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private boolean isAnd;
    private boolean negated;

    /** An empty criteria: matches every row; and/or with it give the other criteria. */
    public Criteria() {
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : isEmpty() ? other : new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : isEmpty() ? other : new Criteria(this, other, false);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** Turns this criteria into its opposite and returns it. */
    public Criteria negate() {
        negated = !negated;
        return this;
    }

    private boolean isEmpty() {
        return column == null && left == null;
    }

    public Column getColumn() {
        return column != null ? column : left == null ? null : left.getColumn();
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    /** True when the joined row set (table alias to row) satisfies this criteria. */
    public boolean matches(Map<String, Row> ctx) {
        boolean r;
        if (isEmpty()) {
            r = true;
        } else if (left != null) {
            r = isAnd ? left.matches(ctx) && right.matches(ctx) : left.matches(ctx) || right.matches(ctx);
        } else {
            r = test(column.eval(ctx), ctx);
        }
        return r != negated;
    }

    private boolean test(Object lhs, Map<String, Row> ctx) {
        List<Object> values = new ArrayList<>();
        if (value instanceof DerivedColumn) {
            values.addAll(DataStore.firstColumnValues(((DerivedColumn) value).getSubQuery(), ctx));
        } else if (value instanceof Column) {
            values.add(((Column) value).eval(ctx));
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        Object v = values.isEmpty() ? null : values.get(0);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return values.stream().anyMatch(x -> same(lhs, x, caseSensitive));
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return (lhs != null || values.contains(null) && values.size() == 1) && values.stream().noneMatch(x -> same(lhs, x, caseSensitive));
            default:
                break;
        }
        if (lhs == null || v == null) {
            return false;
        }
        String s = caseSensitive ? lhs.toString() : lhs.toString().toLowerCase();
        String p = caseSensitive ? v.toString() : v.toString().toLowerCase();
        switch (comparator) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE: {
                StringBuilder regex = new StringBuilder();
                String[] parts = p.split("[*%]", -1);
                for (int i = 0; i < parts.length; i++) {
                    regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
                }
                boolean m = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(s).matches();
                return m == (comparator == QueryConstants.LIKE);
            }
            case QueryConstants.STARTS_WITH:
                return s.startsWith(p);
            case QueryConstants.ENDS_WITH:
                return s.endsWith(p);
            case QueryConstants.CONTAINS:
                return s.contains(p);
            case QueryConstants.NOT_CONTAINS:
                return !s.contains(p);
            case QueryConstants.GREATER_THAN:
                return compare(lhs, v, caseSensitive) > 0;
            case QueryConstants.GREATER_EQUAL:
                return compare(lhs, v, caseSensitive) >= 0;
            case QueryConstants.LESS_THAN:
                return compare(lhs, v, caseSensitive) < 0;
            case QueryConstants.LESS_EQUAL:
                return compare(lhs, v, caseSensitive) <= 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                boolean in = values.size() > 1 && values.get(1) != null && compare(lhs, v, caseSensitive) >= 0
                        && compare(lhs, values.get(1), caseSensitive) <= 0;
                return in == (comparator == QueryConstants.BETWEEN);
            }
            default:
                throw new UnsupportedOperationException("Comparator not supported: " + comparator);
        }
    }

    private static boolean numeric(Object o) {
        return o instanceof Number || o instanceof String && NUMBER.matcher((String) o).matches();
    }

    /** Equality: numeric when both sides are numbers, else by string (Booleans ignore case). */
    public static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return caseSensitive && !(a instanceof Boolean || b instanceof Boolean) ? a.toString().equals(b.toString())
                : a.toString().equalsIgnoreCase(b.toString());
    }

    /** Ordering: nulls first, numbers numerically, else strings. */
    public static int compare(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
    }

    /** A key under which equal values (in the sense of same()) are equal objects. */
    public static Object normalize(Object v) {
        return v == null ? null : numeric(v) ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v.toString();
    }

    public String toString() {
        String s = left != null ? "(" + left + (isAnd ? " AND " : " OR ") + right + ")" : column + " <" + comparator + "> " + value;
        return negated ? "NOT " + s : s;
    }
}
