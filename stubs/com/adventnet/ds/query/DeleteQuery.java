// Stand-in for the persistence framework's DeleteQuery: deletes the rows of one table matching a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
