/*
 * Looks up message texts in the locale the instance was built with. Bundles are searched in order,
 * so ApplicationResources texts win over v3api-messages ones. When arguments are given, texts are
 * formatted with MessageFormat. The static getI18nMsg methods build a fresh default-locale
 * instance on every call. The HttpServletRequest constructor takes the request's locale, or the
 * default locale for a null request.
 */
package com.calvodex.sdpod.v3api.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Message texts by key: the server's texts (ApplicationResources.properties), then the v3 API framework's
 * own (v3api-messages.properties). A key with no text is returned as it is, so a plain sentence passed as
 * key shows unchanged.
 */
public class SDResourceBundle {
	private static final Logger LOGGER = Logger.getLogger(SDResourceBundle.class.getName());
	private static final String[] BUNDLES = {"ApplicationResources", "v3api-messages"};
	private final Locale locale;
	private final java.util.List<ResourceBundle> bundles = new java.util.ArrayList<>();

	public SDResourceBundle() {
		this(Locale.getDefault());
	}

	public SDResourceBundle(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
		for (String name : BUNDLES) {
			try {
				// A missing bundle is logged at FINE and skipped, and with none loaded every key
				// comes back as itself.
				bundles.add(ResourceBundle.getBundle(name, this.locale));
			} catch (MissingResourceException e) {
				LOGGER.log(Level.FINE, "No message bundle " + name, e);
			}
		}
	}

	/** The bundle for a user; every user reads the default locale here. */
	public SDResourceBundle(Long userId) {
		this(Locale.getDefault());
	}

	public SDResourceBundle(HttpServletRequest request) {
		this(request != null ? request.getLocale() : Locale.getDefault());
	}

	public static SDResourceBundle getDefaultLocaleResourceBundle() {
		return new SDResourceBundle(Locale.getDefault());
	}

	public static String getI18nMsg(String key) {
		return getI18nMsg(key, null);
	}

	public static String getI18nMsg(String key, Object[] args) {
		return getDefaultLocaleResourceBundle().getString(key, args);
	}

	public Locale getLocale() {
		return locale;
	}

	public boolean hasKey(String key) {
		return find(key) != null;
	}

	private ResourceBundle find(String key) {
		for (ResourceBundle b : bundles) {
			if (key != null && b.containsKey(key)) {
				return b;
			}
		}
		return null;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, Object[] args) {
		if (key == null) {
			return null;
		}
		ResourceBundle b = find(key);
		String text = b != null ? b.getString(key) : key;
		if (args != null && args.length > 0) {
			try {
				// Ids and counts (Long, Integer) print as plain numbers, not grouped ("9009", not "9,009").
				MessageFormat mf = new MessageFormat(text.replace("'", "''"), locale);
				java.text.Format[] formats = mf.getFormatsByArgumentIndex();
				Object[] fmtArgs = args.clone();
				for (int i = 0; i < fmtArgs.length && i < formats.length; i++) {
					// Only placeholders without a format type, such as {0} but not {0,number}, are
					// converted. The arguments are cloned so the caller's array is untouched.
					if (formats[i] == null && (fmtArgs[i] instanceof Long || fmtArgs[i] instanceof Integer)) {
						fmtArgs[i] = String.valueOf(fmtArgs[i]);
					}
				}
				text = mf.format(fmtArgs);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.FINE, "Bad message pattern " + key, e);
			}
		}
		return text;
	}
}
