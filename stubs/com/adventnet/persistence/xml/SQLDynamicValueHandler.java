// Stand-in for the persistence framework's SQLDynamicValueHandler: while data (a DataObject) is
// being populated, gives the value to store for a configured column. Subclasses rewrite values;
// get() is the DataObject being populated.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import java.util.Properties;

public class SQLDynamicValueHandler {
    private DataObject dataObject;

    public void set(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    public DataObject get() {
        return dataObject;
    }

    /** The value to store for the column; by default the configured value itself. */
    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue)
            throws DynamicValueHandlingException {
        return columnValue;
    }
}
