/*
 * Wraps the ApplicationResources properties bundle for one locale, chosen from a user id, a
 * servlet request or a given Locale. Lookups of keys that have no text return the key, while
 * containsKey still tells whether a real text exists. The static helpers build a bundle for the
 * current user on each call and fill {0}-style parameters with MessageFormat.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The message texts (ApplicationResources.properties) in a user's locale. A key with no text gives the
 * key itself, so a missing text shows up plainly instead of failing the call.
 */
public class SDResourceBundle extends ResourceBundle {
    private static final Logger LOGGER = Logger.getLogger(SDResourceBundle.class.getName());
    static final String BASE_NAME = "ApplicationResources";
    /**
     * The bundle that holds the texts for the chosen locale; every lookup and key listing goes to
     * it.
     */
    private final ResourceBundle texts;

    public SDResourceBundle(Long userId) {
        this(localeOf(userId));
    }

    /** The bundle of the request's user, or of the browser's locale when nobody is logged in. */
    public SDResourceBundle(HttpServletRequest request) {
        // The logged-in user's locale wins; without one the browser's locale is used, and without
        // a request or its locale the JVM default.
        this(ServiceDeskUtil.getInstance().getUserId() != null ? localeOf(ServiceDeskUtil.getInstance().getUserId())
                : request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault());
    }

    public SDResourceBundle(Locale locale) {
        ResourceBundle found;
        try {
            // The no-fallback control keeps getBundle from quietly switching to the JVM default
            // locale's file when the asked locale has none.
            found = ResourceBundle.getBundle(BASE_NAME, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            // Falls back to the base ApplicationResources.properties; if that file is missing too,
            // the MissingResourceException leaves the constructor.
            found = ResourceBundle.getBundle(BASE_NAME, Locale.ROOT);
        }
        this.texts = found;
    }

    private static Locale localeOf(Long userId) {
        try {
            String locale = ResourcesUtil.getInstance().getUserLocale(userId);
            // Store values such as "en_US" are turned into the tag "en-US" before parsing.
            return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
        } catch (Exception e) {
            // Any failure reading the user's locale is logged quietly and the default locale used,
            // so building a bundle never fails for that reason.
            LOGGER.log(Level.FINE, "Locale of user " + userId + " not read", e);
            return Locale.getDefault();
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        // Returning the key instead of null means getString never throws for a missing key;
        // "some.key" without text shows up as "some.key".
        return texts.containsKey(key) ? texts.getObject(key) : key;
    }

    @Override
    public Enumeration<String> getKeys() {
        return texts.getKeys();
    }

    @Override
    public boolean containsKey(String key) {
        // Answers from the real texts only, unlike handleGetObject, which answers for every key.
        return texts.containsKey(key);
    }

    /** The text of the key with {0}, {1} ... filled from the parameters. */
    public String getString(String key, Object[] params) {
        String text = getString(key);
        // Without parameters the text is returned untouched; with them MessageFormat applies, so
        // "Request {0} closed" with 42 gives "Request 42 closed", and single quotes in the text
        // act as quoting.
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        // Uses the JVM default locale, whatever the current user's locale is.
        return new SDResourceBundle(Locale.getDefault());
    }

    /** A text in the current user's locale. */
    public static String getI18nMsg(String key) {
        return getI18nMsg(key, null);
    }

    public static String getI18nMsg(String key, Object[] params) {
        // The parameters go to getString(key, params), so a null array returns the plain text.
        return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key, params);
    }
}
