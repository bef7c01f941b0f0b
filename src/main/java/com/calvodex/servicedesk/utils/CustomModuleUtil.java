/*
 * Looks up a module's additional-field category in UDF_Category and the fields under it in
 * ColumnAliases; getFieldIdNameMap takes the id that getCategoryId or getEntityID returns.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Additional-field metadata of modules: the UDF category of a module (UDF_Category: CATEGORY_ID,
 * MODULE) and its fields (ColumnAliases: COLUMNALIASESID, CATEGORY_ID, ALIASNAME).
 */
public class CustomModuleUtil {

    private CustomModuleUtil() {
    }

    /** The UDF category id of the module, or null. */
    public static Long getCategoryId(String module) throws Exception {
        Row row = DataAccessUtil.getInstance().getFirstRow("UDF_Category", DataAccessUtil.eq("UDF_Category", "MODULE", module));
        // Only the first matching row is used; the id is parsed from its text form, so the stored
        // value must read as a long.
        return row == null ? null : Long.valueOf(row.get("CATEGORY_ID").toString());
    }

    /** The entity id whose fields hang off the module's category (the category id). */
    public static Long getEntityID(String module) throws Exception {
        return getCategoryId(module);
    }

    /** Field id to field (alias) name for the category; both directions are unique. */
    public static BidiMap<Long, String> getFieldIdNameMap(Long categoryId) throws Exception {
        BidiMap<Long, String> map = new DualHashBidiMap<>();
        // A null category gives an empty map rather than an error.
        if (categoryId == null) {
            return map;
        }
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ColumnAliases", DataAccessUtil.eq("ColumnAliases", "CATEGORY_ID", categoryId)), "ColumnAliases")) {
            // BidiMap.put drops an earlier key holding the same name, so two fields sharing one
            // alias leave only the last row read.
            map.put(Long.valueOf(row.get("COLUMNALIASESID").toString()), String.valueOf(row.get("ALIASNAME")));
        }
        return map;
    }
}
