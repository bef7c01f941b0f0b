/*
 * Builds, without running, the select query that lists request templates with their service
 * definition and its sort row.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Queries over request templates (RequestTemplate_List with its service definition and order).
 */
public class RequestTemplateQueryUtil {

    private static final RequestTemplateQueryUtil INSTANCE = new RequestTemplateQueryUtil();

    private RequestTemplateQueryUtil() {
    }

    public static RequestTemplateQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * All templates with their service definition (SERVICEID) and sort order (ServiceDefinitionSort);
     * only active (ISDELETED false) templates unless selectAll. Sorted by template name.
     */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
        // Left joins keep templates with no service definition or sort row, whose joined columns
        // come back null; the second join hangs off ServiceDefinition, so a sort row is reached
        // only through a matching definition.
        sql.addJoin(new Join("RequestTemplate_List", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("ServiceDefinition", "ServiceDefinitionSort", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        // A null selectAll counts as false, so deleted templates are excluded unless true is
        // passed.
        if (selectAll == null || !selectAll.booleanValue()) {
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        // true gives ascending order by template name.
        sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        return sql;
    }
}
