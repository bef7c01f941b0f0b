/*
 * Reports the server's home folder and build kind from JVM system properties, read afresh on each
 * call, so no state is held.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/** Where the server keeps its files, and how it was built. */
public class SDDataManager {
    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** The server's home folder (setting server.home, else the working folder), ending with a separator. */
    public String getRootDir() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        // The separator is appended only when missing: "home" becomes "home/" on a slash system,
        // and "home/" is kept as it is. Callers can then append file names directly.
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    /** Whether this is a demo build (setting sdp.demo), where settings may not be changed. */
    public boolean isDemoBuild() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // or other value means not a demo build.
        return Boolean.getBoolean("sdp.demo");
    }
}
