package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

/**
 * Services of the hosting product that the v3 API layer uses: message texts, a data cache tied to
 * tables, and the values of field placeholders.
 */
public interface ApiInterface {

	/** The text of a message key in the current user's language (the key itself when unknown). */
	String getI18nMsg(String key);

	/** The message text of a v3 API error code (APICodes). */
	String getMessageForErrorCode(int code);

	/** A cached value, or null; the cache entry is dropped when one of its tables changes. */
	Object getFromDOCache(String key, String cacheRegion);

	/** Caches a value until one of the tables changes. */
	void addToCache(String key, Object value, String cacheRegion, List tableNames);

	/** The value a placeholder such as "$(closed_status)" stands for, for a field in an operation. */
	Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) throws Exception;
}
