/*
 * Reports which database server backs the store, from a JVM system property read on every call.
 */
package com.adventnet.servicedesk.tools;

/** Facts about the database behind the store. */
public class ConnectionUtil {
    /** The kind of database server in use ("pgsql" or "mssql"), from the setting sdp.db.server (pgsql when unset). */
    public static String getActiveDBServer() {
        return System.getProperty("sdp.db.server", "pgsql");
    }
}
