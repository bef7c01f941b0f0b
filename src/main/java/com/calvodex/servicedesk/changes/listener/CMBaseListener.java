/*
 * Interface for a change stage's hooks around the change's database write and just before the bean
 * is turned into rows.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/** A change stage's part in the change's database events (before/after the write, and before the bean becomes rows). */
public interface CMBaseListener {

	void beforeDBEvent(EntityEvent event) throws Exception;

	void afterDBEvent(EntityEvent event) throws Exception;

	void preConvertToDO(DataObject dobject, APIRequest request) throws Exception;
}
