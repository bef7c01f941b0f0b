/*
 * Keeps a request's LifeCycleTransientObject among the request's transient values under
 * TRANSIENT_KEY. Creating first looks for an existing one, so repeated calls share a single
 * object.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.calvodex.sdpod.v3api.APIRequest;

/** Access to the life-cycle state kept on an API request. */
public class LifeCycleUtil
{
	public static final String TRANSIENT_KEY = "LIFECYCLE_TRANSIENT_OBJECT";

	/** The request's life-cycle state, or null when the request is not a life-cycle one. */
	public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest)
	{
		// If a value of another type is stored under this key, the cast throws ClassCastException.
		return apiRequest == null ? null : (LifeCycleTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
	}

	/** Marks a request as a life-cycle one, returning its (new or existing) state. */
	public static LifeCycleTransientObject createLifeCycleTransientObject(APIRequest apiRequest)
	{
		// The request must not be null: the lookup returns null for it, and setTransientValue
		// would then be called on null.
		LifeCycleTransientObject obj = getLifeCycleTransientObject(apiRequest);
		if (obj == null)
		{
			obj = new LifeCycleTransientObject();
			apiRequest.setTransientValue(TRANSIENT_KEY, obj);
		}
		return obj;
	}
}
