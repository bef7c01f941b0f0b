/*
 * Runs a SelectQuery and returns raw column values as Object arrays instead of a DataObject.
 * executeAndGetCountFromDB builds on the value query and reads a single number from the first row.
 * A single shared instance is used.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Runs selects that return plain values rather than rows of a data object. */
public class DButilities {
	private static final DButilities INSTANCE = new DButilities();

	private DButilities() {
	}

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The selected column values, one array per result row; with withHeaders the first array holds the column names. */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withHeaders) throws Exception {
		List<String> headers = new ArrayList<>();
		// The headers list is filled while the result is converted to rows, and it is read only
		// after this call.
		List<Object[]> rows = DataStore.select(query, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).table(headers);
		List<Object[]> out = new ArrayList<>();
		if (withHeaders) {
			out.add(headers.toArray());
		}
		out.addAll(rows);
		return out;
	}

	/** The number in the given (1-based) column of the first result row, e.g. of a count() select; 0 when none. */
	public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
		List<Object[]> rows = executeAndGetValueFromDB(query, false);
		// A missing row, a column past the end of the row, or a null value all give 0, so an empty
		// count select returns 0 rather than null.
		if (rows.isEmpty() || rows.get(0).length < columnIndex || rows.get(0)[columnIndex - 1] == null) {
			return 0L;
		}
		Object v = rows.get(0)[columnIndex - 1];
		// For example, a count select whose first row is [42], read with columnIndex 1, returns
		// 42; a non-numeric value is parsed from its string form.
		return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}
}
