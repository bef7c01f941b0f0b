/*
 * Both phases are no-op defaults, so a listener overrides only the phase it needs; an exception
 * thrown from either reaches the caller.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told of every add, update and delete of the entities it is registered for (metadata "listeners"):
 * beforeDBEvent runs after validation and before the write (it may still change the input or refuse by
 * throwing), afterDBEvent runs after the write.
 */
public interface EntityListener {
	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	default void afterDBEvent(EntityEvent event) throws Exception {
	}
}
