/*
 * Reads custom function records and tells whether one is written for the current script API by
 * comparing its "version" with LATEST_VERSION.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * Custom functions (scripts run by workflows and bot commands), read through the
 * "custom_function" entity. A function written against the current script API carries
 * "version" LATEST_VERSION; older ones get their input converted to the older formats.
 */
public class CustomFunctionUtil
{
	public static final int LATEST_VERSION = 2;

	/** The function's record; throws when there is no such function. */
	public static JSONObject getCustomFunctionByID(Long id) throws Exception
	{
		EntityBeanObject cf = SDPAPIUtil.getEntityBeanObject("custom_function", id);
		if (cf == null)
		{
			throw new IllegalArgumentException("No custom function " + id);
		}
		return cf;
	}

	public static boolean IsCFLatestVersion(Long customFunctionId) throws Exception
	{
		if (customFunctionId == null)
		{
			return false;
		}
		// A record without "version" counts as version 1, so it is not latest. A null id returns
		// false before any lookup, while an unknown id throws from getCustomFunctionByID.
		return getCustomFunctionByID(customFunctionId).optInt("version", 1) >= LATEST_VERSION;
	}
}
