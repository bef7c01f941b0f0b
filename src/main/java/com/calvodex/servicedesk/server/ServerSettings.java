/*
 * Reads string, int and long settings. It looks first at JVM system properties and then at
 * server.properties, which is loaded once from the classpath when the class is initialised.
 */
package com.calvodex.servicedesk.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the server: a system property of the same name wins over src/main/resources/server.properties.
 */
public final class ServerSettings {
	private static final Logger LOGGER = Logger.getLogger(ServerSettings.class.getName());
	private static final Properties PROPS = new Properties();

	static {
		// A missing file leaves PROPS empty, so lookups fall back to system properties and
		// defaults. A read error is only logged.
		try (InputStream in = ServerSettings.class.getClassLoader().getResourceAsStream("server.properties")) {
			if (in != null) {
				PROPS.load(in);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "server.properties could not be read", e);
		}
	}

	private ServerSettings() {
	}

	public static String get(String key, String defaultValue) {
		String v = System.getProperty(key);
		if (v == null) {
			v = PROPS.getProperty(key);
		}
		// Values are trimmed, and blank counts as unset. For example, " 8090 " gives "8090" and "
		// " gives the default. A blank system property also falls back to the default, not to the
		// file.
		return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
	}

	public static int getInt(String key, int defaultValue) {
		// A non-numeric value throws NumberFormatException. The default itself is always parsable.
		return Integer.parseInt(get(key, String.valueOf(defaultValue)));
	}

	public static long getLong(String key, long defaultValue) {
		return Long.parseLong(get(key, String.valueOf(defaultValue)));
	}
}
