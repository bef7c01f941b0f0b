// Stand-in for the persistence framework's Column: a table column, an aggregate over one
// (count, maximum, minimum, summation, with distinct) or a function (LOWER, UPPER, IF, CONCAT).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Column implements java.io.Serializable, Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private Object[] args;
    private Column inner;
    private boolean distinct;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** args: Column (value of the row), Criteria (true/false for the row) or a literal. */
    public static Column createFunction(String functionName, Object[] args) {
        Column c = new Column(null, functionName);
        c.function = functionName.toUpperCase();
        c.args = args;
        for (Object a : args) {
            if (a instanceof Column && c.tableAlias == null) {
                c.tableAlias = ((Column) a).tableAlias;
            }
        }
        return c;
    }

    private Column derive(String fn) {
        Column c = new Column(tableAlias, columnName);
        c.function = fn;
        c.inner = this;
        return c;
    }

    public Column count() {
        return derive("COUNT");
    }

    public Column maximum() {
        return derive("MAX");
    }

    public Column minimum() {
        return derive("MIN");
    }

    public Column summation() {
        return derive("SUM");
    }

    public Column distinct() {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = function;
        c.args = args;
        c.inner = inner;
        c.distinct = true;
        return c;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** Name the value is reported under: the alias, else the column name. */
    public String getName() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isAggregate() {
        return inner != null && ("COUNT".equals(function) || "MAX".equals(function) || "MIN".equals(function) || "SUM".equals(function));
    }

    /** Value of this column for one joined row set (table alias to row). */
    public Object eval(Map<String, Row> ctx) {
        if (isAggregate()) {
            List<Map<String, Row>> one = new ArrayList<>();
            one.add(ctx);
            return aggregate(one);
        }
        if (function != null) {
            return applyFunction(ctx);
        }
        if (tableAlias != null) {
            Row r = ctx.get(tableAlias);
            return r == null ? null : r.get(columnName);
        }
        for (Row r : ctx.values()) {
            if (r != null && r.getColumns().stream().anyMatch(columnName::equalsIgnoreCase)) {
                return r.get(columnName);
            }
        }
        return null;
    }

    private Object arg(int i, Map<String, Row> ctx) {
        Object a = i < args.length ? args[i] : null;
        return a instanceof Column ? ((Column) a).eval(ctx) : a instanceof Criteria ? ((Criteria) a).matches(ctx) : a;
    }

    private Object applyFunction(Map<String, Row> ctx) {
        switch (function) {
            case "LOWER":
            case "UPPER": {
                Object v = arg(0, ctx);
                return v == null ? null : function.equals("LOWER") ? v.toString().toLowerCase() : v.toString().toUpperCase();
            }
            case "IF":
                return Boolean.TRUE.equals(arg(0, ctx)) ? arg(1, ctx) : arg(2, ctx);
            case "CONCAT": {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    sb.append(arg(i, ctx));
                }
                return sb.toString();
            }
            default:
                throw new UnsupportedOperationException("Function not supported: " + function);
        }
    }

    /** Aggregate value of this column over a group of joined row sets. */
    public Object aggregate(List<Map<String, Row>> group) {
        List<Object> values = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Map<String, Row> ctx : group) {
            Object v = inner.eval(ctx);
            if (v != null && (!inner.distinct || seen.add(Criteria.normalize(v)))) {
                values.add(v);
            }
        }
        if ("COUNT".equals(function)) {
            return (long) values.size();
        }
        if ("SUM".equals(function)) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object v : values) {
                sum = sum.add(new BigDecimal(v.toString()));
            }
            return values.isEmpty() ? null : sum.scale() <= 0 ? (Object) sum.longValue() : (Object) sum.doubleValue();
        }
        Object best = null;
        for (Object v : values) {
            int c = best == null ? 0 : Criteria.compare(v, best, true);
            if (best == null || ("MAX".equals(function) ? c > 0 : c < 0)) {
                best = v;
            }
        }
        return best;
    }

    /** Same table and column (the aggregate/function kind is ignored). */
    public boolean sameAs(Column other) {
        return other != null && columnName != null && columnName.equalsIgnoreCase(other.columnName)
                && (tableAlias == null ? other.tableAlias == null : tableAlias.equalsIgnoreCase(other.tableAlias));
    }

    /** Same table and column, of the same kind (aggregate or function, distinct): a column found again in a select list. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Column && sameAs((Column) o) && java.util.Objects.equals(function, ((Column) o).function) && distinct == ((Column) o).distinct;
    }

    @Override
    public int hashCode() {
        return columnName == null ? 0 : columnName.toLowerCase().hashCode();
    }

    public String toString() {
        return (function != null ? function + "(" : "") + tableAlias + "." + columnName + (function != null ? ")" : "");
    }
}
