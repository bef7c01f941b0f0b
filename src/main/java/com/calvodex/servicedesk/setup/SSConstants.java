/*
 * Keeps the message keys of the setup screens as constants, and nothing can create an instance.
 */
package com.calvodex.servicedesk.setup;

/**
 * Message keys of the setup screens.
 */
public class SSConstants {

    private SSConstants() {
    }

    /** "Invalid data: {0}"; the parameter is the key of the reason. */
    public static final String INVALID_DATA = "sdp.setup.invalid.data";
}
