/*
 * Builds a base select query that joins a list of tables on a shared key column and leaves column
 * selection to the caller.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataStore;

import java.util.List;

/** Query building from table metadata. */
public class SDPMetaDataUtil {
	private SDPMetaDataUtil() {
	}

	/**
	 * A select over the given tables without select columns: the first table is the base, each further
	 * table is left-joined to the base on the base table's key column.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tableList) {
		// The list must be non-empty; an empty list fails here.
		String base = tableList.get(0);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(base));
		TableDefinition def = DataStore.getTableDefinition(base);
		// When the table definition gives no key column, the name falls back to the upper-cased
		// table name plus ID, so WorkOrder gives WORKORDERID; every joined table must carry that
		// same column name.
		String key = def != null && def.getKeyColumn() != null ? def.getKeyColumn() : base.toUpperCase() + "ID";
		for (int i = 1; i < tableList.size(); i++) {
			query.addJoin(new Join(base, tableList.get(i), new String[]{key}, new String[]{key}, Join.LEFT_JOIN));
		}
		return query;
	}
}
