/*
 * Base handler for all entity APIs. It adds nothing to PreDefaultEntityHandler except a shared
 * logger for subclasses.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * The handler of entities that name none, and the base of the entity-specific handlers: records of the
 * entity's table read and written on the persistence layer, as PreDefaultEntityHandler does them.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {
	/**
	 * Protected so subclasses log under this class's name. ChangeHandler hides it with its own
	 * logger.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}
}
