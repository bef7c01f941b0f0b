/*
 * Supplies the single ApiInterface implementation used by the v3 API layer. Message texts come
 * from SDPAPIUtil's string lookup. Cached values go through the persistence layer's cache
 * repository, with keys prefixed by region. Placeholder values are built from the logged-in user,
 * the clock, or a status search run through the v3 API.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives the ApiInterface implementation of this program: message texts from the resource bundle,
 * the table-bound data cache of the persistence layer, and placeholder values read through the v3
 * API.
 */
public final class ApiInterfaceUtil {

	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());
	/**
	 * Created once when the class loads and shared by every caller.
	 */
	private static final ApiInterface IMPL = new DefaultApiInterface();

	private ApiInterfaceUtil() {
	}

	public static ApiInterface getApiInterfaceImpl() {
		return IMPL;
	}

	private static final class DefaultApiInterface implements ApiInterface {

		@Override
		public String getI18nMsg(String key) {
			return SDPAPIUtil.getI18NString(key);
		}

		@Override
		public String getMessageForErrorCode(int code) {
			// An error code maps to a message key; for example 4001 looks up
			// "sdp.api.status.4001".
			return SDPAPIUtil.getI18NString("sdp.api.status." + code);
		}

		@Override
		public Object getFromDOCache(String key, String cacheRegion) {
			return CacheManager.getCacheRepository().getFromCache(cacheKey(key, cacheRegion), null, true);
		}

		@Override
		public void addToCache(String key, Object value, String cacheRegion, List tableNames) {
			CacheManager.getCacheRepository().addToCache(cacheKey(key, cacheRegion), value, tableNames);
		}

		private static String cacheKey(String key, String cacheRegion) {
			// The region keeps equal keys apart: region "x" and key "k" give "x_k", and a null
			// region uses the key as it is.
			return cacheRegion == null ? key : cacheRegion + "_" + key;
		}

		/**
		 * $(current_user) is the logged-in user, $(current_time) the time now, and $(closed_status)
		 * the status named "Closed" of the entity the field refers to. Other placeholders have no
		 * value (null).
		 */
		@Override
		public Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) throws Exception {
			if ("$(current_user)".equals(placeHolder)) {
				return new JSONObject().put("id", APIContext.getLoggedInUserId());
			}
			if ("$(current_time)".equals(placeHolder)) {
				long now = System.currentTimeMillis();
				// The time is given in milliseconds as a string inside {"value": ...}, the same
				// shape time fields take as input.
				return new JSONObject().put("value", String.valueOf(now));
			}
			if ("$(closed_status)".equals(placeHolder) && field != null) {
				Entity statusEntity = field.getRefEntity();
				if (statusEntity == null) {
					// A field that refers to no entity falls back to the entity named "status".
					statusEntity = Entity.getByName("status");
				}
				JSONObject listInfo = new JSONObject().put("row_count", 1)
						.put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", "Closed"));
				// row_count 1 asks for one match only, and the first match found is returned.
				JSONArray statuses = SDPAPIUtil.getJSONArrayForEntity(statusEntity.getName(), listInfo, null, true, true);
				if (statuses.length() > 0) {
					return statuses.getJSONObject(0);
				}
				LOGGER.log(Level.WARNING, "No Closed status found for {0} in {1}", new Object[]{statusEntity.getName(), operation});
			}
			return null;
		}
	}
}
