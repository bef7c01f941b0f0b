/*
 * Decides whether a stored SLA definition applies to a request and, if it does, returns its
 * columns as a map; the single shared instance holds no state, so getSLADetails can be called from
 * any thread.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.HashMap;

/** Request timers. SLAs: SLADefinition (SLAID, SLANAME, SITEID, ISSERVICESLA, ...). */
public class WorkOrderTimerUtil {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final WorkOrderTimerUtil INSTANCE = new WorkOrderTimerUtil();

    public static WorkOrderTimerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The details (column to value, plus "TYPE") of an SLA that applies: same kind (service or
     * incident), and of the site or of no site. Null otherwise. templateId, when given, must be
     * among the SLA's templates (SLATemplates: SLAID, TEMPLATEID) if it has any.
     */
    public HashMap getSLADetails(Long slaId, Long siteId, String type, Long templateId, boolean isServiceSLA) throws DataAccessException {
        DataAccessUtil da = DataAccessUtil.getInstance();
        Row sla = da.getFirstRow("SLADefinition", DataAccessUtil.eq("SLADefinition", "SLAID", slaId));
        // ISSERVICESLA is read as text and parsed, so a null or any value other than "true" (in
        // any case) counts as an incident SLA.
        if (sla == null || Boolean.parseBoolean(String.valueOf(sla.get("ISSERVICESLA"))) != isServiceSLA) {
            return null;
        }
        Object slaSite = sla.get("SITEID");
        // An SLA without a site applies to every site; a site-bound SLA never matches a null
        // siteId.
        if (slaSite != null && !slaSite.equals(siteId)) {
            return null;
        }
        // Two reads: first whether the SLA has any template rows at all, then whether the given
        // template is one of them, so an SLA with no templates accepts every template.
        if (templateId != null && !DataAccessUtil.rows(da.get("SLATemplates", DataAccessUtil.eq("SLATemplates", "SLAID", slaId)), "SLATemplates").isEmpty()
                && da.getFirstRow("SLATemplates", DataAccessUtil.eq("SLATemplates", "SLAID", slaId).and(DataAccessUtil.eq("SLATemplates", "TEMPLATEID", templateId))) == null) {
            return null;
        }
        HashMap<String, Object> details = new HashMap<>();
        for (String col : sla.getColumns()) {
            details.put(col, sla.get(col));
        }
        // Put last, so it overwrites a TYPE column if the definition has one.
        details.put("TYPE", type);
        return details;
    }
}
