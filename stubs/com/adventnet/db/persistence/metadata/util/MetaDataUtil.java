// Stand-in for the persistence framework's MetaDataUtil: table definitions of the store.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataStore;

public final class MetaDataUtil {
    private MetaDataUtil() {
    }

    /** The declared definition, one made from the table's rows, or null for an unknown table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        return DataStore.getTableDefinition(tableName);
    }
}
