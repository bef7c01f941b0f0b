/*
 * Copies existing attachment rows to another entity's field and reports the outcome in v3 API
 * form. Each id is handled on its own: the source row is read, a new row is built from it with the
 * target entity, field, user and time, and it is saved. Each copy's id, name and size go into the
 * result data, and every id gets a success or failure message, so one bad id does not stop the
 * others. Only the row is copied, so both rows point at the same FILEPATH.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments: rows of Attachments (ATTACHMENTSID, NAME, FILEPATH, SIZE, CONTENTTYPE, ENTITY,
 * ENTITYID, FIELD, CREATEDBY, CREATEDTIME); the file itself stays where FILEPATH says.
 */
public class AttachmentUtil {
    private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the attachments to the entity under navigation (its id from navInfo, else entityId) for
     * the field, as the user. The result's data is the array of copies ({id, name, size}); each
     * attachment that does not exist gives a failure message.
     */
    public APIResult handleAttachments(List<Long> attachmentIds, NavigationInfo navInfo, Entity entity, Long entityId, Long userId, String fieldName) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(fieldName);
        JSONArray copies = new JSONArray();
        // The navigation's parent id wins over entityId when both are given.
        Long targetId = navInfo != null && navInfo.getParentId() != null ? navInfo.getParentId() : entityId;
        // An empty list gives an empty data array and no messages.
        for (Long id : attachmentIds) {
            EntityMessages em = new EntityMessages(id);
            try {
                Row src = DataAccessUtil.getInstance().getFirstRow("Attachments", DataAccessUtil.eq("Attachments", "ATTACHMENTSID", id));
                if (src == null) {
                    em.addFailure(4007, "Attachment " + id + " does not exist", fieldName);
                } else {
                    DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                    Row copy = new Row("Attachments");
                    // The id is left null so that a new one is given when the row is added, rather
                    // than reusing the source's.
                    copy.set("ATTACHMENTSID", null);
                    // Every other column, FILEPATH included, is taken from the source; the entity,
                    // field, creator and time set below then overwrite their values.
                    for (String col : src.getColumns()) {
                        if (!"ATTACHMENTSID".equalsIgnoreCase(col)) {
                            copy.set(col, src.get(col));
                        }
                    }
                    copy.set("ENTITY", entity == null ? null : entity.getName());
                    copy.set("ENTITYID", targetId);
                    copy.set("FIELD", fieldName);
                    copy.set("CREATEDBY", userId);
                    copy.set("CREATEDTIME", System.currentTimeMillis());
                    dobj.addRow(copy);
                    // Each copy is saved in its own add, so copies made before a later failure
                    // stay saved.
                    DataAccessUtil.getInstance().add(dobj);
                    copies.put(new JSONObject().put("id", copy.get("ATTACHMENTSID")).put("name", copy.get("NAME")).put("size", copy.get("SIZE")));
                    em.addSuccess("Attachment " + id + " copied");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Attachment " + id + " not copied", e);
                em.addFailure(4000, e.getMessage(), fieldName);
            }
            er.addMessages(em);
        }
        er.setData(copies);
        return new APIResult(er);
    }
}
