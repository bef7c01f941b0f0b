/*
 * Checks that an entity's support group exists and sits on the same site as the entity. Each check
 * reads the group's QueueDefinition row.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.Map;

/** Support group (queue) helpers. Groups: QueueDefinition (QUEUEID, QUEUENAME, SITEID). */
public class QueueUtil {
    private static final QueueUtil INSTANCE = new QueueUtil();

    public static QueueUtil getInstance() {
        return INSTANCE;
    }

    /**
     * On add, or when site or group changed, the entity's support group must exist and belong to the
     * entity's site (a group without a site fits only an entity without one). Error 4001 on "group".
     */
    public void validateSG(Map<String, FieldDiff> diff, EntityBeanObject bean, EntityOperation operation) throws Exception {
        // On operations other than ADD, the check runs only when the diff names group or site; a
        // null diff counts as no change.
        if (operation != EntityOperation.ADD && (diff == null || !diff.containsKey("group") && !diff.containsKey("site"))) {
            return;
        }
        Long groupId = bean.getReferEntityID("group");
        // An entity with no group passes, since there is nothing to match.
        if (groupId == null) {
            return;
        }
        Row group = DataAccessUtil.getInstance().getFirstRow("QueueDefinition", DataAccessUtil.eq("QueueDefinition", "QUEUEID", groupId));
        if (group == null) {
            throw new SDPAPIException(4001, "group");
        }
        Long siteId = bean.getReferEntityID("site");
        Object groupSite = group.get("SITEID");
        // Null sites count as equal. Group site 2 with entity site 2 passes; a group without a
        // site and entity site 2 fails; both without a site passes. Both this failure and a
        // missing group report error 4001 on "group".
        if (groupSite == null ? siteId != null : !groupSite.equals(siteId)) {
            throw new SDPAPIException(4001, "group");
        }
    }
}
