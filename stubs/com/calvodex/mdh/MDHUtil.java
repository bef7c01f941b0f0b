// Stand-in for the portal-hosting library's MDHUtil: the portal's helpdesk administrators, as
// registered by the program's start (user id -> name).
package com.calvodex.mdh;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MDHUtil {

    private static final MDHUtil INSTANCE = new MDHUtil();

    private final Map<Long, Map<Long, String>> adminsByPortal = new ConcurrentHashMap<>();

    private MDHUtil() {
    }

    public static MDHUtil getInstance() {
        return INSTANCE;
    }

    public void addSDAdmin(Long userId, String name) {
        adminsByPortal.computeIfAbsent(MDHThreadLocal.getHelpdesk(), k -> new ConcurrentHashMap<>()).put(userId, name);
    }

    public void removeSDAdmin(Long userId) {
        Map<Long, String> admins = adminsByPortal.get(MDHThreadLocal.getHelpdesk());
        if (admins != null) {
            admins.remove(userId);
        }
    }

    /** Administrators of the current portal (user id -> name). */
    public Map<Long, String> getSDAdminList() {
        Map<Long, String> admins = adminsByPortal.get(MDHThreadLocal.getHelpdesk());
        return admins == null ? new LinkedHashMap<>() : new LinkedHashMap<>(admins);
    }
}
