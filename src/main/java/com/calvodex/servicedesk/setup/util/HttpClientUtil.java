/*
 * Builds the proxy settings for outgoing HTTP from system properties. The properties are read
 * again on each call, so a changed property applies at once. Each caller gets a new map it may
 * change, or null when no host is set.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;

/**
 * Outgoing HTTP settings. The proxy comes from the settings (system properties sdp.proxy.host,
 * sdp.proxy.port, sdp.proxy.username, sdp.proxy.password).
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * The configured proxy with keys proxyHost, proxyPort, proxyUsername and proxyPassword (empty
     * strings when unset), or null when no proxy host is configured.
     */
    public static HashMap<String, String> fetchProxyDetails() {
        // Trimming makes a whitespace-only host count as unset.
        String host = System.getProperty("sdp.proxy.host", "").trim();
        if (host.isEmpty()) {
            return null;
        }
        HashMap<String, String> proxy = new HashMap<>();
        proxy.put("proxyHost", host);
        // The port stays text and may be empty; username and password are not trimmed, so any
        // spaces in them are kept.
        proxy.put("proxyPort", System.getProperty("sdp.proxy.port", "").trim());
        proxy.put("proxyUsername", System.getProperty("sdp.proxy.username", ""));
        proxy.put("proxyPassword", System.getProperty("sdp.proxy.password", ""));
        return proxy;
    }
}
