/*
 * Marks an entity that holds a single settings record; it adds nothing to Entity's behaviour.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity that holds one settings record rather than a list (metadata "kind":"settings"): GET reads it,
 * PUT saves it. Its handler extends SettingsDefaultHandler.
 */
public class SettingsEntity extends Entity {
	public SettingsEntity(JSONObject meta) {
		super(meta);
	}
}
