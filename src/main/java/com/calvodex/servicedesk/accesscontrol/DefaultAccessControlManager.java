/*
 * Maps a user to the ids of the records they are scoped to, by entity name. The person entities
 * give the user's own id, while the group and site entities ask the lookup utility and turn its
 * results into Long ids. Every failure ends in an empty set, including a null entity name, because
 * a switch on a null string throws.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ids of the records of an entity that a user is scoped to: the user's own id, the support groups
 * the user works in and the sites the user belongs to. Entities it does not know allow nothing.
 */
public class DefaultAccessControlManager {
	private static final Logger LOGGER = Logger.getLogger(DefaultAccessControlManager.class.getName());

	public Set<Long> getAllowedIds(String entityName, Long userId) {
		if (userId == null) {
			return Collections.emptySet();
		}
		try {
			switch (entityName) {
			case "user":
			case "technician":
			case "requester":
				// This singleton set is immutable, while toIds returns a fresh HashSet.
				return Collections.singleton(userId);
			case "group":
			case "support_group":
				return toIds(ServiceDeskUtil.getInstance().getGroupsForTechnician(userId));
			case "site":
				return toIds(ServiceDeskUtil.getInstance().getSites(userId, null, false));
			default:
				LOGGER.log(Level.FINE, "No access scope defined for {0}", entityName);
				return Collections.emptySet();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Allowed ids of " + entityName + " not read for user " + userId, e);
			return Collections.emptySet();
		}
	}

	/**
	 * Numbers keep their long value, other values are parsed from their text, and nulls are
	 * skipped, so [5, "7", null] gives {5, 7}. Text that is not a number throws, and getAllowedIds
	 * then returns an empty set.
	 */
	private static Set<Long> toIds(Collection<?> values) {
		Set<Long> ids = new HashSet<>();
		if (values != null) {
			for (Object value : values) {
				if (value != null) {
					ids.add(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
				}
			}
		}
		return ids;
	}
}
