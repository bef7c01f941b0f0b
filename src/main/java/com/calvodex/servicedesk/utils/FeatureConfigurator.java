/*
 * Holds feature flags fixed when the class loads; Boolean.getBoolean is true only when the system
 * property reads "true" in any case.
 */
package com.calvodex.servicedesk.utils;

/**
 * Feature switches read from the settings at start (system properties sdp.feature.*).
 */
public class FeatureConfigurator {

    private FeatureConfigurator() {
    }

    /** Whether the field-and-form-rules API is offered to the mobile app on MSP/SCP editions. */
    public static final boolean IS_FAFR_API_FOR_MOBILE_ENABLED = Boolean.getBoolean("sdp.feature.fafr_api_for_mobile");
}
