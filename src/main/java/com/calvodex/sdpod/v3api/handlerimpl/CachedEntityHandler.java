/*
 * Caches reads of an entity in two places. partialCache holds each record's partial data by id and
 * is filled on demand by getPartialData; tableCache holds the whole table for getFromCache. Every
 * add, update and delete through this handler calls clearCache in a finally block, so even a
 * failed write drops both caches.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A handler of small, often-read entities (admin lists such as statuses and stages): the partial data of
 * each record is kept in memory and dropped on every write of the entity.
 */
public class CachedEntityHandler extends DefaultEntityHandler {
	/**
	 * Keyed by record id; entries stay until clearCache runs.
	 */
	private final Map<Long, EntityBeanObject> partialCache = new ConcurrentHashMap<>();
	private volatile DataObject tableCache;

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		if (id == null) {
			return null;
		}
		EntityBeanObject cached = partialCache.get(id);
		if (cached == null) {
			// Ids with no record are not cached, so every lookup of such an id goes to the default
			// handler again.
			cached = super.getPartialData(id);
			if (cached == null) {
				return null;
			}
			partialCache.put(id, cached);
		}
		// Callers get cached.clone() rather than the cached bean itself.
		return cached.clone();
	}

	/** Every row of the entity's table, read once and kept until the next write of the entity. */
	public DataObject getFromCache() throws Exception {
		DataObject cached = tableCache;
		if (cached == null) {
			// A null criteria reads every row of the table.
			cached = DataAccess.get(entity.getTableName(), (Criteria) null);
			tableCache = cached;
		}
		return cached;
	}

	public void clearCache() {
		partialCache.clear();
		tableCache = null;
	}

	@Override
	protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
		try {
			return super.handleAdd(apiRequest);
		} finally {
			clearCache();
		}
	}

	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		try {
			return super.handleUpdate(apiRequest);
		} finally {
			clearCache();
		}
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		try {
			super.handleDelete(entityDO, apiRequest, entityJSON);
		} finally {
			clearCache();
		}
	}
}
