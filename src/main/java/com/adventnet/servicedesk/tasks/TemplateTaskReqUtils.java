/*
 * Answers questions about one request template: whether it is live, and how its field ids map to
 * system field names and additional-field API names. Both maps start from the template's
 * TemplateFieldValues rows through fieldIds. Each id is then resolved separately, costing one
 * lookup per field.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import java.util.HashMap;

/** The request template side of task templates: which templates are active and which fields they have. */
public class TemplateTaskReqUtils {
    private static final TemplateTaskReqUtils INSTANCE = new TemplateTaskReqUtils();

    public static TemplateTaskReqUtils getInstance() {
        return INSTANCE;
    }

    /** Whether the request template exists and is not deleted. */
    public boolean CheckActiveRequestTemplate(Long templateId) throws DataAccessException {
        // A template that exists but is flagged deleted yields no row and so false; an unknown id
        // yields false as well.
        Criteria crit = DataAccessUtil.eq("RequestTemplate_List", "TEMPLATEID", templateId)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        return DataAccessUtil.getInstance().getFirstRow("RequestTemplate_List", crit) != null;
    }

    /** The system fields of the template: lower-case name to field id. */
    public HashMap<String, Long> getSystemFieldsMap(Long templateId) throws DataAccessException {
        HashMap<String, Long> map = new HashMap<>();
        for (Long id : fieldIds(templateId)) {
            Row sys = DataAccessUtil.getInstance().getFirstRow("SystemFields", DataAccessUtil.eq("SystemFields", "FIELDID", id));
            if (sys != null) {
                // Names are lower-cased, so two system fields differing only in case share one key
                // and the later id wins. Ids with no SystemFields row are left out.
                map.put(String.valueOf(sys.get("NAME")).toLowerCase(), id);
            }
        }
        return map;
    }

    /** The additional fields of the template: field id to API name. */
    public HashMap<Long, String> getUdfFieldsMap(Long templateId) throws DataAccessException {
        HashMap<Long, String> map = new HashMap<>();
        for (Long id : fieldIds(templateId)) {
            String name = WOTemplateUtil.getInstance().getTemplateFieldName(id);
            // Only names of the form "udf_fields.<api name>" count: "udf_fields.udf_char1" maps to
            // "udf_char1", while null and other names are skipped.
            if (name != null && name.startsWith("udf_fields.")) {
                map.put(id, name.substring("udf_fields.".length()));
            }
        }
        return map;
    }

    private java.util.List<Long> fieldIds(Long templateId) throws DataAccessException {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // A field listed twice yields its id twice; both maps then overwrite the repeat with the
        // same pair.
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("TemplateFieldValues", DataAccessUtil.eq("TemplateFieldValues", "TEMPLATE_ID", templateId)), "TemplateFieldValues")) {
            ids.add((Long) row.get("FIELD_ID"));
        }
        return ids;
    }
}
