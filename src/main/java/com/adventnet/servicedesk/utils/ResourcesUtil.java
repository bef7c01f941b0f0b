/*
 * Extends the store access of DataAccessUtil with per-user resources: a message bundle for a
 * servlet request, the user's time zone and locale read from SDUser, and a per-thread transaction
 * marker. Time zone and locale fall back to the JVM defaults, so callers always get a usable
 * value.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;

/**
 * Store access (as DataAccessUtil) together with the user's resources: message bundle, locale and
 * time zone (SDUser.LOCALE and SDUser.TIMEZONE, else the server's own).
 */
public class ResourcesUtil extends DataAccessUtil {
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    protected ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        // A new bundle per call, built for the current user or, if there is none, the browser's
        // locale.
        return new SDResourceBundle(request);
    }

    private Object userValue(Long userId, String column) throws DataAccessException {
        // A null user skips the query and reads as an unset value.
        Row row = userId == null ? null : getFirstRow("SDUser", eq("SDUser", "USERID", userId));
        return row == null ? null : row.get(column);
    }

    public String getUserTimeZone(Long userId) throws DataAccessException {
        Object zone = userValue(userId, "TIMEZONE");
        // An empty TIMEZONE counts as unset, so the JVM's default zone id is returned instead.
        return zone == null || zone.toString().isEmpty() ? TimeZone.getDefault().getID() : zone.toString();
    }

    public String getUserLocale(Long userId) throws DataAccessException {
        Object locale = userValue(userId, "LOCALE");
        // Returns the stored text as is, e.g. "en_US"; SDResourceBundle turns the underscore into
        // a hyphen before parsing it.
        return locale == null || locale.toString().isEmpty() ? Locale.getDefault().toString() : locale.toString();
    }

    public UserTransaction getUserTransaction() {
        return UserTransaction.INSTANCE;
    }

    /**
     * The transaction of the current thread: begin marks the thread as working in one, commit ends
     * it; getTransaction tells the running one (null when none), so nested work can join it.
     */
    public static final class UserTransaction {
        static final UserTransaction INSTANCE = new UserTransaction();
        /**
         * One marker per thread; a thread taken from a pool keeps its marker until commit removes
         * it, so a missing commit makes the next begin on that thread fail.
         */
        private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

        public Object getTransaction() {
            return CURRENT.get();
        }

        public void begin() {
            // Transactions do not nest: a second begin on the same thread throws, and nested work
            // should check getTransaction first.
            if (CURRENT.get() != null) {
                throw new IllegalStateException("A transaction is already running on this thread");
            }
            // The marker only has to be non-null and differ per thread and start; thread id and
            // nano time give that.
            CURRENT.set("txn-" + Thread.currentThread().getId() + "-" + System.nanoTime());
        }

        public void commit() {
            // Removing works even when no transaction was begun, so calling commit twice does no
            // harm.
            CURRENT.remove();
        }
    }

    /** Whether the licence covers languages other than the default one (a licence check: it refuses without one). */
    public boolean isLocalizationSupported() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Localization");
    }
}
