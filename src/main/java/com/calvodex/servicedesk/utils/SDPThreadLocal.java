/*
 * Keeps a per-thread map of request values: put creates the map on first use, the portal and user
 * id accessors go through the fixed keys PORTALID and USERID, and clear drops the whole map. A
 * value stays on its thread until clear is called, so a pooled thread carries it into its next
 * task unless clear runs first.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * Per-thread values of the current request: portal id, user id and free keys that one step of a
 * request leaves for a later step (for example "zia_balanced_data"). The v3 API sets it per request.
 */
public class SDPThreadLocal {

    private static final ThreadLocal<HashMap<String, Object>> VALUES = new ThreadLocal<>();

    private SDPThreadLocal() {
    }

    /** The map of the current thread, or null when nothing was set on it. */
    public static HashMap<String, Object> get() {
        return VALUES.get();
    }

    /**
     * Installs the caller's own map, so later put calls on this thread change that same map
     * object.
     */
    public static void set(HashMap<String, Object> map) {
        VALUES.set(map);
    }

    public static void put(String key, Object value) {
        HashMap<String, Object> map = VALUES.get();
        if (map == null) {
            map = new HashMap<>();
            VALUES.set(map);
        }
        map.put(key, value);
    }

    public static Long getPortalId() {
        HashMap<String, Object> map = VALUES.get();
        // Cast to Long, so a value of another type stored under PORTALID through put throws
        // ClassCastException here.
        return map == null ? null : (Long) map.get("PORTALID");
    }

    public static void setPortalId(Long portalId) {
        put("PORTALID", portalId);
    }

    public static Long getUserId() {
        HashMap<String, Object> map = VALUES.get();
        return map == null ? null : (Long) map.get("USERID");
    }

    public static void setUserId(Long userId) {
        put("USERID", userId);
    }

    public static void clear() {
        VALUES.remove();
    }
}
