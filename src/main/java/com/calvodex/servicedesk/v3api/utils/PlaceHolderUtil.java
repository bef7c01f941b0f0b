/*
 * Maps a placeholder name onto a public method of this class or a subclass by reflection and calls
 * it with the field. Adding a lookup therefore means adding a public method getXxx(Field). The two
 * built-in lookups ask the handler of the field's referenced entity for matching records. Every
 * failure, whether an unknown name or a handler error, ends in null and a log entry, never an
 * exception to the caller.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves placeholders such as $(open_status) or $(completed_statuses) used in API filters and
 * defaults: the name maps to a get method (open_status -> getOpenStatus(Field)). Subclasses add
 * module-specific lookups.
 */
public class PlaceHolderUtil {

    private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());

    /** The value of the placeholder for the field, or null when no lookup has that name. */
    public Object getPlaceHolderValue(String placeHolder, Field field) {
        // The name is trimmed, then a "$(...)" wrapper is removed, so a bare "open_status"
        // resolves just like "$(open_status)".
        String name = placeHolder.trim();
        if (name.startsWith("$(") && name.endsWith(")")) {
            name = name.substring(2, name.length() - 1);
        }
        StringBuilder method = new StringBuilder("get");
        // Empty parts from doubled underscores are dropped, so "open__status" still gives
        // getOpenStatus. Only the first letter of each part is raised and the rest is kept, so
        // "OPEN_status" gives getOPENStatus.
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                method.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        try {
            // getMethod finds only public methods, inherited ones included, and the method must
            // take exactly one Field parameter.
            Method m = getClass().getMethod(method.toString(), Field.class);
            // An exception thrown inside the lookup arrives wrapped by reflection and is caught by
            // the general branch below.
            return m.invoke(this, field);
        } catch (NoSuchMethodException e) {
            LOGGER.log(Level.INFO, "Unknown placeholder {0}", placeHolder);
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Placeholder " + placeHolder + " failed", e);
            return null;
        }
    }

    /** Statuses of the field's status entity flagged completed. */
    public Object getCompletedStatuses(Field field) {
        try {
            // The handler must be a DefaultEntityHandler; any other kind fails the cast and the
            // lookup returns null.
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            return handler.getPartialData(new Boolean[]{Boolean.TRUE}, "completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching completed statuses", e);
            return null;
        }
    }

    /** The status of the field's status entity whose internal name is Open. */
    public Object getOpenStatus(Field field) {
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            org.json.JSONArray open = handler.getPartialData(new String[]{"Open"}, "internal_name");
            // Only the first match is returned; a null or empty result gives null.
            return open == null || open.length() == 0 ? null : open.get(0);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching open status", e);
            return null;
        }
    }
}
