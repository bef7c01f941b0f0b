/*
 * Resolves a workflow module name to its id by querying SDPOD_Entity on NAME, and keeps found ids
 * in a static map shared by all threads. The first matching row's ID is used; a name with no row
 * is logged and returns null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Ids of the modules workflows are built for ("change", "release"), read from the module table
 * SDPOD_Entity (ID, NAME) that workflows join on MODULEID, and cached.
 */
public class WorkflowModuleUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkflowModuleUtil.class.getName());
	/**
	 * Only found ids are stored, so a missing name is queried again on every call, and a stored id
	 * is kept for the life of the loaded class.
	 */
	private static final Map<String, Long> CACHE = new ConcurrentHashMap<String, Long>();

	/** The module's id, or null when no such workflow module exists. */
	public static Long getModuleId(String moduleName) throws Exception
	{
		// ConcurrentHashMap rejects null keys, so a null module name throws here rather than
		// returning null.
		Long cached = CACHE.get(moduleName);
		if (cached != null)
		{
			return cached;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("SDPOD_Entity",
				new Criteria(Column.getColumn("SDPOD_Entity", "NAME"), moduleName, 0));
		if (dobj == null || !dobj.containsTable("SDPOD_Entity"))
		{
			LOGGER.fine("No workflow module named " + moduleName);
			return null;
		}
		Row row = dobj.getRow("SDPOD_Entity");
		Long id = (Long) row.get("ID");
		CACHE.put(moduleName, id);
		return id;
	}
}
