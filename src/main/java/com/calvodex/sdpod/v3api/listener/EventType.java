/*
 * Enumerates the write kinds listeners switch on; EntityEvent.isMarkedAsDeleted also uses it.
 */
package com.calvodex.sdpod.v3api.listener;

/** The kind of write an entity event reports. MARKED_AS_DELETED is a delete that only flags the record. */
public enum EventType {
	ADD, UPDATE, DELETE, MARKED_AS_DELETED
}
