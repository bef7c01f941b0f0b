/*
 * Holds the optional entry limits of a collection field, read from its "tuple" metadata.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** Limits of a collection field ("tuple"): how many entries it may hold. From the field's "tuple" metadata. */
public class TupleProperty {
	private final Long minimumLimit;
	private final Long maximumLimit;

	public TupleProperty(Long minimumLimit, Long maximumLimit) {
		this.minimumLimit = minimumLimit;
		this.maximumLimit = maximumLimit;
	}

	public static TupleProperty fromJSON(JSONObject obj) {
		// A limit left out of the metadata stays null rather than zero.
		return new TupleProperty(obj.has("min") ? obj.getLong("min") : null, obj.has("max") ? obj.getLong("max") : null);
	}

	public Long getMinimumLimit() { return minimumLimit; }
	public Long getMaximumLimit() { return maximumLimit; }
}
