/*
 * Answers whether the change module and the release module are enabled, by asking ServiceDeskUtil
 * about the module keys ChangeModule and ReleaseModule.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Licence checks for the workflow builder of the change and release modules. They read the
 * module licence, which this installation does not hold, so they refuse.
 */
public class WFLicenseUtil {

    /**
     * Holds only static checks, so no instance is ever made.
     */
    private WFLicenseUtil() {
    }

    public static boolean isChangeModuleEnabled() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
    }

    public static boolean isReleaseModuleEnabled() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ReleaseModule");
    }
}
