/*
 * Copies and deletes attachment records together with their files on disk. handleAttachments reads
 * the source row, copies its file into a folder named after the target entity and record, and adds
 * a new row that points at the copy. It returns the id the database assigned. deleteHTMLAttachment
 * removes the files of the listed rows first, then the rows themselves, using the same id
 * criteria.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attachment records (table Attachment: ATTACHMENTID, NAME, FILEPATH, SIZE, CONTENTTYPE, MODULE,
 * ENTITYID, FIELD, CREATEDBY, CREATEDTIME) and their files under ROOT/attachments.
 */
public class AttachmentAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(AttachmentAPIUtil.class.getName());
    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();
    private static final String TABLE = "Attachment";

    private AttachmentAPIUtil() {
    }

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Copies an existing attachment (record and file) to another record: the copy belongs to
     * the entity (module) and record id given, in the given attachment field. Returns its id.
     */
    public Long handleAttachments(Long oldAttachmentId, NavigationInfo navInfo, Entity entity, Long entityId, Field attachmentField, Long userId) throws Exception {
        // A missing source row is reported as an exception, so nothing is copied or written.
        Row old = DataAccessUtil.getInstance().getFirstRow(TABLE, DataAccessUtil.eq(TABLE, "ATTACHMENTID", oldAttachmentId));
        if (old == null) {
            throw new Exception("Attachment " + oldAttachmentId + " not found");
        }
        String module = entity.getName();
        // The folder layout is root/attachments/<entity name>/<entityId>; for entity "change" and
        // record 42 that is root/attachments/change/42.
        File folder = new File(SDDataManager.getInstance().getRootDir() + File.separator + "attachments" + File.separator + module + File.separator + entityId);
        folder.mkdirs();
        File source = new File(String.valueOf(old.get("FILEPATH")));
        // The new file name is the copy time in milliseconds, an underscore and the last path
        // segment of NAME. A NAME of "dir/report.pdf" therefore becomes "<millis>_report.pdf", and
        // any folder part of NAME is dropped.
        File target = new File(folder, System.currentTimeMillis() + "_" + new File(String.valueOf(old.get("NAME"))).getName());
        // A missing source file is not an error: no file is copied, yet the new row below still
        // records the target path.
        if (source.exists()) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Row row = new Row(TABLE);
        row.set("NAME", old.get("NAME"));
        row.set("FILEPATH", target.getPath());
        // SIZE and CONTENTTYPE are carried over from the old row, not measured from the copied
        // file.
        row.set("SIZE", old.get("SIZE"));
        row.set("CONTENTTYPE", old.get("CONTENTTYPE"));
        row.set("MODULE", module);
        row.set("ENTITYID", entityId);
        row.set("FIELD", attachmentField == null ? null : attachmentField.getName());
        row.set("CREATEDBY", userId);
        row.set("CREATEDTIME", System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        // The add returns the stored data object, and the generated ATTACHMENTID is read from it;
        // when it is absent the method returns null.
        dobj = DataAccessUtil.getInstance().add(dobj);
        Object id = dobj.getFirstValue(TABLE, "ATTACHMENTID");
        return id == null ? null : Long.valueOf(id.toString());
    }

    /** Deletes the attachment records and their files. */
    public void deleteHTMLAttachment(List<Long> attachmentIds) throws Exception {
        // A null or empty list returns at once, so no query or delete runs without ids.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        Long[] ids = attachmentIds.toArray(new Long[0]);
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get(TABLE, DataAccessUtil.eq(TABLE, "ATTACHMENTID", ids)), TABLE)) {
            File file = new File(String.valueOf(row.get("FILEPATH")));
            // A file that is already gone is skipped silently. A file that cannot be deleted is
            // only logged, and its row is still deleted below.
            if (file.exists() && !file.delete()) {
                LOGGER.log(Level.WARNING, "Could not delete {0}", file);
            }
        }
        DataAccessUtil.getInstance().delete(DataAccessUtil.eq(TABLE, "ATTACHMENTID", ids));
    }
}
