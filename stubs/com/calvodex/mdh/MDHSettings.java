// Stand-in for the portal-hosting (multi-helpdesk) library's MDHSettings: this program hosts one
// portal, whose id, name and status come from the settings sdp.portal.id, sdp.portal.name and
// sdp.portal.status. No licence is held, so the licence check refuses.
package com.calvodex.mdh;

import com.adventnet.ds.query.SelectQuery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
    private static final MDHSettings INSTANCE = new MDHSettings();

    private final Long portalId = Long.getLong("sdp.portal.id", 1L);
    private final String portalName = System.getProperty("sdp.portal.name", "Helpdesk");
    private final String portalStatus = System.getProperty("sdp.portal.status", "Active");

    private MDHSettings() {
    }

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public Long getDefaultHelpdeskId() {
        return portalId;
    }

    /** Every entity lives in the one portal. */
    public Long getHelpdeskId(Long entityId) {
        return portalId;
    }

    public Map<Long, String> getAllHelpdeskNames() {
        Map<Long, String> names = new LinkedHashMap<>();
        names.put(portalId, portalName);
        return names;
    }

    /** The portals a user may enter: the one portal unless it is retired. */
    public Map<Long, String> getAccessiblePortals(long userId) throws Exception {
        return "Retired".equals(portalStatus) ? Collections.emptyMap() : getAllHelpdeskNames();
    }

    public Map<Long, String> getProductionPortals() {
        return "Retired".equals(portalStatus) ? Collections.emptyMap() : getAllHelpdeskNames();
    }

    /** Status of the portal bound to this thread (the one portal). */
    public String getHelpdeskStatus() {
        return portalStatus;
    }

    /** Licence check: true when the portal is retired or has no valid licence; this program holds no licence. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return "Retired".equals(portalStatus) || !hasValidLicense(helpdeskId);
    }

    private boolean hasValidLicense(Long helpdeskId) {
        // No licence file or key exists for this project, so no portal is licensed.
        return false;
    }

    /** With one portal, each table holds only that portal's rows, so its name is the table name. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /**
     * Narrows a query to the current portal's rows. All rows of the one portal are the current
     * portal's, so the query is left as it is.
     */
    public void updateHelpdeskCriteria(SelectQuery query) {
        LOGGER.log(Level.FINE, "Portal {0} owns every row; query on {1} left unchanged", new Object[]{portalId, query == null ? null : query.getBaseTable()});
    }
}
