/*
 * Plain mutable holder filled by the path parser and read by handlers; its fields are public and
 * start null, so readers must check each one.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a v3 API path names: the entity addressed, the record id (if any), the navigation to its parents
 * (for /parent/{id}/child paths), the first path token and a trailing convenience operation
 * (e.g. /requests/5/_links, /requests/metainfo) with its parameter.
 */
public class URIParseResult {
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String firstTokenInPath;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String path;

	@Override
	public String toString() {
		// Only the entity name is printed, and a null entity prints as null instead of failing;
		// path and firstTokenInPath are left out.
		return "URIParseResult[entity=" + (entity != null ? entity.getName() : null) + ", id=" + entityId
				+ ", parent=" + navigationInfo + ", op=" + convenienceOperationName + "/" + convenienceOperationParam + "]";
	}
}
