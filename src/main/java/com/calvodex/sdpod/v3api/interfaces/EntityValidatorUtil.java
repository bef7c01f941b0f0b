/*
 * Returns the validator that an entity's metadata gives, so that other code can run one entity's
 * validation from another.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Gives the validator of an entity, so one entity's validation can reuse another's.
 */
public final class EntityValidatorUtil {

	private EntityValidatorUtil() {
	}

	/** The validator named in the entity's metadata (the default validator when none is named). */
	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) {
		// A null entity is refused here, before any validator lookup.
		if (entity == null) {
			throw new IllegalArgumentException("No entity given");
		}
		return entity.getValidator();
	}
}
