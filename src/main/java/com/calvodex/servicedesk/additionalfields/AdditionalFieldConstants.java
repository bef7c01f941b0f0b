/*
 * Holds the two-way code tables for foreign-key rules and field statuses, and the names of the
 * field and category tables. As bidirectional maps, they turn a stored code into its name, and
 * getKey turns a name back into its code.
 */
package com.calvodex.servicedesk.additionalfields;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;

/**
 * Codes shared by the additional field (UDF) agents.
 */
public final class AdditionalFieldConstants {
    private AdditionalFieldConstants() {
    }

    /** Foreign-key delete rules of a reference column: code to name. */
    public static final BidiMap<Integer, String> FK_CONSTRAINTS;
    /** Status of an additional field, as stored in ColumnAliases.STATUS: code to name. */
    public static final BidiMap<Long, String> FIELD_STATUS;

    static {
        // Values of a DualHashBidiMap must be unique: putting an existing name again moves it to
        // the new key and drops the old mapping.
        DualHashBidiMap<Integer, String> fk = new DualHashBidiMap<>();
        fk.put(0, "restrict");
        fk.put(1, "cascade");
        fk.put(2, "set_null");
        // Wrapped as unmodifiable, so callers can read the map but any put throws.
        FK_CONSTRAINTS = UnmodifiableBidiMap.unmodifiableBidiMap(fk);
        DualHashBidiMap<Long, String> status = new DualHashBidiMap<>();
        status.put(1L, "published");
        status.put(2L, "suspended");
        status.put(3L, "deleted");
        FIELD_STATUS = UnmodifiableBidiMap.unmodifiableBidiMap(status);
    }

    /** Table holding one row per additional field: where its column lives and what it is. */
    public static final String COLUMN_ALIASES = "ColumnAliases";
    /** Table holding one row per additional field category, with its JSON configuration. */
    public static final String CATEGORY_TABLE = "UDF_Category";
}
