/*
 * Wraps the static DataAccess calls in a single shared instance, so callers such as
 * APIFrameworkUtil.getIDForUniqueValue reach the persistence layer through getInstance(). Each
 * method passes its arguments straight through and returns the DataAccess result unchanged.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Reads and writes of the v3 API through the persistence layer (one place to add logging or caching). */
public class DataAccessUtil {
	/**
	 * The instance is created eagerly when the class loads, and the constructor is private, so
	 * this is the only instance.
	 */
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Gives an empty data object that callers fill with rows before passing it to add.
	 */
	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	/**
	 * Reads the rows of tableName that match the criteria.
	 */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	/**
	 * Returns the data object that DataAccess.add gives back.
	 */
	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccess.update(dataObject);
	}

	/** Sets the update columns on the matching rows; returns how many. */
	public int update(UpdateQuery query) throws Exception {
		return DataAccess.update(query);
	}

	/**
	 * Returns the count of rows that DataAccess.delete reports for the query.
	 */
	public int delete(DeleteQuery query) throws Exception {
		return DataAccess.delete(query);
	}

	/** Deletes the rows of the criteria's table that match it; returns how many. */
	public int delete(Criteria criteria) throws Exception {
		return DataAccess.delete(criteria);
	}
}
