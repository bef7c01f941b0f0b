/*
 * Offers only a shared instance through getInstance; it holds no state and has no other members.
 */
package com.calvodex.servicedesk.utils;

/**
 * Technician availability checks used by the chat validator. The validator only takes the
 * instance; no availability question is asked of it yet.
 */
public class TechnicianAvailabilityUtil {

    private static final TechnicianAvailabilityUtil INSTANCE = new TechnicianAvailabilityUtil();

    private TechnicianAvailabilityUtil() {
    }

    public static TechnicianAvailabilityUtil getInstance() {
        return INSTANCE;
    }
}
