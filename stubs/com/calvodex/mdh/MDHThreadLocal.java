// Stand-in for the portal-hosting library's MDHThreadLocal: the portal and user bound to the
// current thread, plus per-thread extra values. Unset portal means the one hosted portal.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> ADDITIONAL = ThreadLocal.withInitial(HashMap::new);

    private MDHThreadLocal() {
    }

    public static Long getHelpdesk() {
        Long id = HELPDESK.get();
        return id != null ? id : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        if (helpdeskId == null) {
            HELPDESK.remove();
        } else {
            HELPDESK.set(helpdeskId);
        }
    }

    /** Binds the given portal to this thread; only the hosted portal exists. */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        if (helpdeskId != null && !MDHSettings.getInstance().getAllHelpdeskNames().containsKey(helpdeskId)) {
            throw new IllegalArgumentException("Unknown portal: " + helpdeskId);
        }
        setHelpdeskId(helpdeskId);
    }

    public static void removeHelpdesk() {
        HELPDESK.remove();
        USER.remove();
        SKIP_USER_VALIDATION.remove();
        ADDITIONAL.remove();
    }

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    public static void setUserSkipValidation(boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    public static boolean isUserSkipValidation() {
        return Boolean.TRUE.equals(SKIP_USER_VALIDATION.get());
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL.get().put(key, value);
    }

    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL.get().get(key);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL.get().remove(key);
    }
}
