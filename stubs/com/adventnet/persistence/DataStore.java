// Stand-in for the persistence framework's database: one in-process relational store. Rows are
// kept per table; selects (joins, criteria, group-by, sort, range), inserts with generated Long
// keys, updates and deletes run here. load() reads a JSON data file from the classpath (its
// "include" array names further data files to load):
//   {"tables": {"TableName": {"key": "KEYCOL", "columns": ["KEYCOL", ...], "types": {"COL": "INTEGER"},
//                             "rows": [{"KEYCOL": 1, "COL": "x"}, ...]}}}
// "key", "columns", "types" (INTEGER, LONG, BOOLEAN, DOUBLE, STRING) and "rows" are optional.
// Integral JSON numbers become Long unless the column is typed. A table without a declared key
// uses the column <TABLENAME>ID if its rows have one, else ID.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.cache.CacheManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DataStore {
    private static final Logger LOGGER = Logger.getLogger(DataStore.class.getName());
    private static final Map<String, List<Row>> TABLES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, TableDefinition> DEFINITIONS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Long> SEQUENCES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private DataStore() {
    }

    /** Empties the store, its table definitions and the cache. */
    public static synchronized void reset() {
        TABLES.clear();
        DEFINITIONS.clear();
        SEQUENCES.clear();
        CacheManager.getCacheRepository().clear();
    }

    /** Loads a JSON data file (format above) from the classpath into the store. */
    public static synchronized void load(String resource) throws DataAccessException {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new DataAccessException("Data file not found on the classpath: " + resource);
            }
            load(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new DataAccessException("Cannot read data file " + resource, e);
        }
    }

    /**
     * "dynamic_values": {"COLUMN": "handler class"} of a table in the data file: while the row is
     * populated, the column's value is the one the SQLDynamicValueHandler subclass gives for it.
     */
    private static void applyDynamicValues(String table, JSONObject handlers, Row r) {
        for (String column : handlers == null ? Collections.<String>emptySet() : handlers.keySet()) {
            try {
                com.adventnet.persistence.xml.SQLDynamicValueHandler h = (com.adventnet.persistence.xml.SQLDynamicValueHandler)
                        Class.forName(handlers.getString(column)).getConstructor().newInstance();
                Object value = r.get(column);
                r.set(column, value == null ? null : h.getColumnValue(table, column, new java.util.Properties(), value.toString()));
            } catch (Exception e) {
                throw new IllegalStateException("Dynamic value of " + table + "." + column + " could not be had", e);
            }
        }
    }

    public static synchronized void load(JSONObject data) {
        JSONObject tables = data.optJSONObject("tables");
        for (String name : tables == null ? Collections.<String>emptySet() : tables.keySet()) {
            JSONObject t = tables.getJSONObject(name);
            List<String> columns = new ArrayList<>();
            JSONArray cols = t.optJSONArray("columns");
            for (int i = 0; cols != null && i < cols.length(); i++) {
                columns.add(cols.getString(i));
            }
            Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            JSONObject ty = t.optJSONObject("types");
            for (String c : ty == null ? Collections.<String>emptySet() : ty.keySet()) {
                types.put(c, ty.getString(c).toUpperCase());
            }
            if (t.has("key") || !columns.isEmpty() || !types.isEmpty()) {
                DEFINITIONS.put(name, new TableDefinition(name, t.optString("key", null), columns, types));
            }
            JSONArray rows = t.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                Row r = new Row(name);
                for (String c : o.keySet()) {
                    Object v = o.get(c);
                    r.set(c, JSONObject.NULL.equals(v) ? null : v instanceof Number && !(v instanceof Double || v instanceof Float
                            || v instanceof java.math.BigDecimal) ? (Object) ((Number) v).longValue() : v instanceof Number ? ((Number) v).doubleValue() : v);
                }
                applyDynamicValues(name, t.optJSONObject("dynamic_values"), r);
                insert(r);
            }
        }
        JSONArray include = data.optJSONArray("include");
        for (int i = 0; include != null && i < include.length(); i++) {
            try {
                load(include.getString(i));
            } catch (DataAccessException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        LOGGER.info("Data loaded, tables: " + TABLES.keySet());
    }

    public static synchronized void register(TableDefinition definition) {
        DEFINITIONS.put(definition.getTableName(), definition);
    }

    /** The declared definition, or one made from the stored rows; null for an unknown table. */
    public static synchronized TableDefinition getTableDefinition(String table) {
        TableDefinition d = DEFINITIONS.get(table);
        if (d != null || !TABLES.containsKey(table)) {
            return d;
        }
        Set<String> cols = new LinkedHashSet<>();
        for (Row r : TABLES.get(table)) {
            cols.addAll(r.getColumns());
        }
        return new TableDefinition(table, keyColumn(table, null), new ArrayList<>(cols), Collections.<String, String>emptyMap());
    }

    static synchronized Object convert(String table, String column, Object v) {
        TableDefinition d = DEFINITIONS.get(table);
        String type = d == null ? null : d.getColumnType(column);
        if (v == null || type == null) {
            return v;
        }
        String s = v.toString();
        try {
            switch (type) {
                case "INTEGER":
                case "INT":
                    return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
                case "LONG":
                case "BIGINT":
                    return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
                case "DOUBLE":
                case "DECIMAL":
                case "FLOAT":
                    return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
                case "BOOLEAN":
                    return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(s);
                case "STRING":
                case "CHAR":
                    return s;
                default:
                    return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    static synchronized List<Row> rows(String table) {
        return TABLES.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** Declared key column, else <TABLE>ID when the row or the stored rows have it, else ID. */
    static synchronized String keyColumn(String table, Row sample) {
        TableDefinition d = DEFINITIONS.get(table);
        if (d != null && d.getKeyColumn() != null) {
            return d.getKeyColumn();
        }
        String k = table.toUpperCase() + "ID";
        List<Row> stored = TABLES.get(table);
        boolean has = sample != null && sample.has(k) || stored != null && !stored.isEmpty() && stored.get(0).has(k);
        return has ? k : "ID";
    }

    /** Gives the row a new Long key (one more than any key of its table) if its key is unset. */
    static synchronized void fillKey(Row r) {
        String key = keyColumn(r.getTableName(), r);
        if (r.get(key) != null) {
            return;
        }
        long max = SEQUENCES.getOrDefault(r.getTableName(), 0L);
        for (Row s : rows(r.getTableName())) {
            Object v = s.get(key);
            if (v instanceof Number) {
                max = Math.max(max, ((Number) v).longValue());
            }
        }
        SEQUENCES.put(r.getTableName(), max + 1);
        r.set(key, max + 1);
    }

    static synchronized Row findByKey(Row r) {
        String key = keyColumn(r.getTableName(), r);
        Object v = r.get(key);
        for (Row s : v == null ? Collections.<Row>emptyList() : rows(r.getTableName())) {
            if (Criteria.same(v, s.get(key), true)) {
                return s;
            }
        }
        return null;
    }

    /** Inserts, or updates the stored row it came from (or with its key); links r to the stored row. */
    static synchronized void save(Row r) {
        List<Row> list = rows(r.getTableName());
        Row target = r.stored != null && containsSame(list, r.stored) ? r.stored : findByKey(r);
        if (target == null) {
            fillKey(r);
            target = new Row(r.getTableName());
            list.add(target);
        }
        if (target != r.stored || r.changed) {
            target.setAll(r);
            CacheManager.getCacheRepository().removeCachedData(Collections.singletonList(r.getTableName()));
        }
        r.stored = target;
        r.changed = false;
    }

    static synchronized Row insert(Row r) {
        save(r);
        return r.stored;
    }

    static synchronized boolean remove(Row r) {
        List<Row> list = rows(r.getTableName());
        Row target = r.stored != null && containsSame(list, r.stored) ? r.stored : findByKey(r);
        boolean removed = target != null && list.removeIf(s -> s == target);
        if (removed) {
            CacheManager.getCacheRepository().removeCachedData(Collections.singletonList(r.getTableName()));
        }
        return removed;
    }

    private static boolean containsSame(List<Row> list, Row r) {
        for (Row s : list) {
            if (s == r) {
                return true;
            }
        }
        return false;
    }

    /** A copy of a stored row, linked to it. */
    static Row copyOf(Row stored) {
        Row c = (Row) stored.clone();
        c.stored = stored;
        c.changed = false;
        c.whole = true;
        return c;
    }

    static Map<String, Row> context(String alias, Row r) {
        Map<String, Row> ctx = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ctx.put(alias, r);
        return ctx;
    }

    /** Stored rows of a table matching the criteria (all rows for null). */
    static synchronized List<Row> matching(String table, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(table)) {
            if (criteria == null || criteria.matches(context(table, r))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Values of the first selected column of a sub-query; the outer row set is visible to it. */
    public static synchronized List<Object> firstColumnValues(SelectQuery query, Map<String, Row> outer) {
        List<Object> out = new ArrayList<>();
        for (Object[] row : select(query, outer).table(new ArrayList<>())) {
            out.add(row.length == 0 ? null : row[0]);
        }
        return out;
    }

    /** Runs a select and returns its joined row sets (or grouped values). */
    public static synchronized Result select(SelectQuery q, Map<String, Row> outer) {
        Result res = new Result(q);
        Table base = q.getBaseTable();
        res.aliases.put(base.getTableAlias(), base.getTableName());
        List<Map<String, Row>> tuples = new ArrayList<>();
        for (Row r : rows(base.getTableName())) {
            Map<String, Row> ctx = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ctx.putAll(outer);
            ctx.put(base.getTableAlias(), r);
            tuples.add(ctx);
        }
        for (Join j : q.getJoins()) {
            boolean swap = !res.aliases.containsKey(j.getBaseTable().getTableAlias())
                    && res.aliases.containsKey(j.getReferencedTable().getTableAlias());
            Table from = swap ? j.getReferencedTable() : j.getBaseTable();
            Table to = swap ? j.getBaseTable() : j.getReferencedTable();
            String[] fromCols = swap ? j.getReferencedTableColumns() : j.getBaseTableColumns();
            String[] toCols = swap ? j.getBaseTableColumns() : j.getReferencedTableColumns();
            res.aliases.put(to.getTableAlias(), to.getTableName());
            List<Map<String, Row>> next = new ArrayList<>();
            for (Map<String, Row> t : tuples) {
                boolean found = false;
                for (Row r : rows(to.getTableName())) {
                    Map<String, Row> ctx = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    ctx.putAll(t);
                    ctx.put(to.getTableAlias(), r);
                    boolean ok = j.getCriteria() != null ? j.getCriteria().matches(ctx) : t.get(from.getTableAlias()) != null;
                    for (int i = 0; ok && fromCols != null && i < fromCols.length; i++) {
                        Object a = t.get(from.getTableAlias()).get(fromCols[i]);
                        ok = a != null && Criteria.same(a, r.get(toCols[i]), true);
                    }
                    if (ok) {
                        next.add(ctx);
                        found = true;
                    }
                }
                if (!found && j.getJoinType() == Join.LEFT_JOIN) {
                    t.remove(to.getTableAlias());
                    next.add(t);
                }
            }
            tuples = next;
        }
        if (q.getCriteria() != null) {
            tuples.removeIf(t -> !q.getCriteria().matches(t));
        }
        boolean hasAggregate = q.getSelectColumns().stream().anyMatch(Column::isAggregate);
        boolean distinct = (q.isDistinct() || q.getSelectColumns().stream().anyMatch(Column::isDistinct))
                && q.getSelectColumns().stream().noneMatch(c -> "*".equals(c.getColumnName()));
        if (hasAggregate || distinct || q.getGroupByClause() != null) {
            List<Column> keys = new ArrayList<>();
            if (q.getGroupByClause() != null) {
                for (GroupByColumn g : q.getGroupByClause().getGroupByColumns()) {
                    keys.add(g.getColumn());
                }
            } else {
                q.getSelectColumns().stream().filter(c -> !c.isAggregate()).forEach(keys::add);
            }
            Map<List<Object>, List<Map<String, Row>>> groups = new LinkedHashMap<>();
            for (Map<String, Row> t : tuples) {
                List<Object> key = new ArrayList<>();
                for (Column c : keys) {
                    key.add(Criteria.normalize(c.eval(t)));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
            }
            if (groups.isEmpty() && keys.isEmpty() && hasAggregate) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            tuples = new ArrayList<>();
            res.values = new ArrayList<>();
            for (List<Map<String, Row>> g : groups.values()) {
                Object[] vals = new Object[q.getSelectColumns().size()];
                for (int i = 0; i < vals.length; i++) {
                    Column c = q.getSelectColumns().get(i);
                    vals[i] = c.isAggregate() ? c.aggregate(g) : g.isEmpty() ? null : c.eval(g.get(0));
                }
                tuples.add(g.isEmpty() ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : g.get(0));
                res.values.add(vals);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tuples.size(); i++) {
            order.add(i);
        }
        final List<Map<String, Row>> all = tuples;
        order.sort((a, b) -> {
            for (SortColumn s : q.getSortColumns()) {
                int c = Criteria.compare(res.sortValue(s.getColumn(), all.get(a), a), res.sortValue(s.getColumn(), all.get(b), b), true);
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
        Range range = q.getRange();
        int from = range == null ? 0 : Math.max(range.getStartIndex(), 1) - 1;
        int to = range == null || range.getNumberOfObjects() < 0 ? order.size() : Math.min(order.size(), from + range.getNumberOfObjects());
        List<Object[]> values = res.values;
        res.values = values == null ? null : new ArrayList<>();
        for (int i = from; i < to; i++) {
            res.tuples.add(tuples.get(order.get(i)));
            if (values != null) {
                res.values.add(values.get(order.get(i)));
            }
        }
        return res;
    }

    /** Result of a select: joined row sets in order, and for grouped selects the selected values. */
    public static final class Result {
        private final SelectQuery query;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final List<Map<String, Row>> tuples = new ArrayList<>();
        List<Object[]> values;

        Result(SelectQuery query) {
            this.query = query;
        }

        Object sortValue(Column sort, Map<String, Row> tuple, int index) {
            List<Column> sel = query.getSelectColumns();
            for (int i = 0; values != null && i < sel.size(); i++) {
                if (sort.getName().equalsIgnoreCase(sel.get(i).getName()) && (sort.getTableAlias() == null || sort.sameAs(sel.get(i)))) {
                    return values.get(index)[i];
                }
            }
            return sort.eval(tuple);
        }

        /** Rows of every table of the select, each stored row once; grouped selects give one row per group. */
        public DataObject toDataObject() {
            DataObject d = new DataObject();
            Map<String, Set<Row>> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < tuples.size(); i++) {
                if (values != null) {
                    Map<String, Row> made = new LinkedHashMap<>();
                    for (int c = 0; c < values.get(i).length; c++) {
                        Column col = query.getSelectColumns().get(c);
                        String alias = col.getTableAlias() != null ? col.getTableAlias() : query.getBaseTable().getTableAlias();
                        made.computeIfAbsent(alias, a -> new Row(aliases.getOrDefault(a, a))).set(col.getName(), values.get(i)[c]);
                    }
                    made.forEach(d::append);
                    continue;
                }
                for (String alias : aliases.keySet()) {
                    Row r = tuples.get(i).get(alias);
                    if (r != null && seen.computeIfAbsent(alias, a -> Collections.newSetFromMap(new IdentityHashMap<>())).add(r)) {
                        d.append(alias, copyOf(r));
                    }
                }
            }
            return d;
        }

        /** Flat rows of the selected columns (a * column gives every column of its table); fills headers. */
        public List<Object[]> table(List<String> headers) {
            List<Column> cols = new ArrayList<>();
            for (Column c : query.getSelectColumns().isEmpty() ? star() : query.getSelectColumns()) {
                if ("*".equals(c.getColumnName()) && values == null) {
                    TableDefinition def = getTableDefinition(aliases.getOrDefault(c.getTableAlias(), c.getTableAlias()));
                    for (String name : def == null ? Collections.<String>emptyList() : def.getColumnNames()) {
                        cols.add(Column.getColumn(c.getTableAlias(), name));
                    }
                } else {
                    cols.add(c);
                }
            }
            cols.forEach(c -> headers.add(c.getName()));
            List<Object[]> out = new ArrayList<>();
            for (int i = 0; i < tuples.size(); i++) {
                if (values != null) {
                    out.add(values.get(i));
                    continue;
                }
                Object[] row = new Object[cols.size()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = cols.get(c).eval(tuples.get(i));
                }
                out.add(row);
            }
            return out;
        }

        private List<Column> star() {
            List<Column> all = new ArrayList<>();
            aliases.keySet().forEach(a -> all.add(Column.getColumn(a, "*")));
            return all;
        }
    }
}
