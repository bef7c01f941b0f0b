/*
 * Builds a fresh JSON object of mobile security settings from system properties on each call, so a
 * changed property shows at the next login.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * Settings the mobile app reads at login.
 */
public class MobileAppConfigUtil {

    private MobileAppConfigUtil() {
    }

    /**
     * Security settings for the app, from sdp.mobile.* settings: screenshots allowed, app lock
     * required, and minutes of inactivity before the app locks.
     */
    public static JSONObject getSecurityPropsForMobileApp() {
        JSONObject props = new JSONObject();
        props.put("allow_screenshot", Boolean.parseBoolean(System.getProperty("sdp.mobile.allow_screenshot", "true")));
        props.put("app_lock_required", Boolean.parseBoolean(System.getProperty("sdp.mobile.app_lock_required", "false")));
        // Integer.getInteger gives 15 when the property is missing or not a number.
        props.put("lock_timeout_minutes", Integer.getInteger("sdp.mobile.lock_timeout_minutes", 15));
        return props;
    }
}
