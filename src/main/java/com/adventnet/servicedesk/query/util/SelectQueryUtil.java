/*
 * Turns a select query into a Swing TableModel by handing it to CVTableModelImpl, through one
 * shared instance that keeps no state between calls.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import javax.swing.table.TableModel;

/** Runs select queries into table models (rows and columns of values, aggregates included). */
public class SelectQueryUtil {
    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    public TableModel getTableModel(SelectQuery query) throws DataAccessException {
        return new CVTableModelImpl(query);
    }
}
