/*
 * Checks that a downtime's end times do not come before its start times on add and update. It then
 * hands the event to the DowntimeModuleInterface of the parent module, if that module has one.
 * Before the write, the module validates and pre-processes written records and sees every event.
 * After the write, it is told of every event. The module implementation is found by the parent
 * entity's name and loaded through its static getInstance.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Listener of downtimes (planned service outages) under a change or release. Before a downtime is
 * stored its end must not come before its start; the parent module's DowntimeModuleInterface
 * then validates and pre-processes it, and is told of the event after the write.
 */
public class DowntimeListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(DowntimeListener.class.getName());

	/** Class of the DowntimeModuleInterface of each parent module that has one. */
	private static final Map<String, String> MODULE_IMPLS = Collections.singletonMap("release", "com.calvodex.servicedesk.release.utils.ReleaseDowntimesUtil");

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event == null) {
			return;
		}
		boolean write = EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType());
		// On add there is no stored record, so only the input is checked.
		if (write && event.new_beanobj != null) {
			EntityBeanObject merged = event.new_beanobj;
			if (event.old_ro_beanobj != null) {
				// the stored record is read-only; its copy is merged with the change
				merged = event.old_ro_beanobj.clone();
				merged.markreadonly(false);
				merged.merge(event.new_beanobj);
			}
			checkOrder(merged, "scheduled_start_time", "scheduled_end_time");
			checkOrder(merged, "actual_start_time", "actual_end_time");
		}
		// The module sees every event type, but validateAndPreProcess runs only for adds and
		// updates.
		DowntimeModuleInterface moduleImpl = getModuleImpl(event.getNavigationInfo());
		if (moduleImpl != null) {
			if (write) {
				moduleImpl.validateAndPreProcess(event.old_ro_beanobj, event.new_beanobj);
			}
			moduleImpl.beforeDBEvent(event);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		DowntimeModuleInterface moduleImpl = event == null ? null : getModuleImpl(event.getNavigationInfo());
		if (moduleImpl != null) {
			moduleImpl.afterDBEvent(event);
		}
	}

	/** The downtime rules of the module the downtime is under, or null when that module has none. */
	protected DowntimeModuleInterface getModuleImpl(NavigationInfo navigationInfo) {
		if (navigationInfo == null || navigationInfo.getParentEntity() == null) {
			return null;
		}
		String className = MODULE_IMPLS.get(navigationInfo.getParentEntity().getName());
		if (className == null) {
			return null;
		}
		try {
			// The class is loaded by name and its static getInstance is called. A missing class or
			// method is logged, and null is returned, so that module's rules are skipped instead
			// of the event failing.
			return (DowntimeModuleInterface) Class.forName(className).getMethod("getInstance").invoke(null);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Cannot load the downtime rules " + className, e);
			return null;
		}
	}

	/** Refuses (error 4001 on the end field) an end time before the start time when both are set. */
	private static void checkOrder(JSONObject downtime, String startField, String endField) throws SDPAPIException {
		Long start = timeValue(downtime.opt(startField));
		Long end = timeValue(downtime.opt(endField));
		// Both times must be set; a downtime with only a start or only an end always passes.
		if (start != null && end != null && end < start) {
			throw new SDPAPIException(4001, endField);
		}
	}

	/** Milliseconds of a time value given as {"value": ...}, a number or a numeric string; null when unset. */
	private static Long timeValue(Object value) {
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Only a string of digits is read; negative or decimal text counts as unset.
		if (value instanceof String && ((String) value).matches("\\d+")) {
			return Long.valueOf((String) value);
		}
		return null;
	}
}
