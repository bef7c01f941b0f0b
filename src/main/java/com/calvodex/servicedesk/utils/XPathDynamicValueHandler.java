/*
 * Resolves dynamic column values during XML-driven persistence for one case: the XPATH column of
 * EscalateToN, whose value is a JSON object naming a release or change role. getColumnValue reads
 * the role name from that JSON, resolves it to a numeric role ID through one of two private
 * lookups, and returns a JSONPath-style filter that selects the users holding that role. Each
 * lookup searches the DataObject from the inherited get() before querying the database. Every
 * other table, column or value passes through unchanged.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class XPathDynamicValueHandler extends SQLDynamicValueHandler {

	private static final String CLASS_NAME = XPathDynamicValueHandler.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	@Override
	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue)
			throws DynamicValueHandlingException {

		Object colVal = null;
	
		// The test is a substring match on the whole JSON text and the release check runs first,
		// so a value containing both keys resolves as a release role.
		if(tableName.equals("EscalateToN") && columnName.equals("XPATH") && columnValue.contains("releaseRole")){
			// getString throws if the releaseRole key is absent even though the substring was
			// found.
			JSONObject roleJSONArray = new JSONObject(columnValue);
			Long releaseRoleId = getReleaseRoleId(roleJSONArray.getString("releaseRole"));
			// An unresolved role yields null rather than an incomplete expression.
			if(releaseRoleId == null){
				return null;
			}
			// For example, a role resolved to ID 3 gives "release.roles[?(@.role.id==3)].user".
			return "release.roles[?(@.role.id=="+releaseRoleId+")].user";
		}
		else if(tableName.equals("EscalateToN") && columnName.equals("XPATH") && columnValue.contains("changeroles")){
			JSONObject roleJSONArray = new JSONObject(columnValue);
			Long changeRoleId = getChangeRoleId(roleJSONArray.getString("changeroles"));
			if(changeRoleId == null){
				return null;
			}
			// Same shape for change roles, e.g. ID 7 gives "change.roles[?(@.role.id==7)].user".
			return "change.roles[?(@.role.id=="+changeRoleId+")].user";
		}
		else{
			// Values for all other tables and columns are returned exactly as received.
			return columnValue;
		}
	}

	/**
	 * Matches on INTERNALNAME and returns null when neither source has the role or when an
	 * exception is caught and logged.
	 */
	private Long getReleaseRoleId(String internalName){
		Long releaseRoleId = null;
		try
		{
			Criteria releaseRoleCriteria = new Criteria(Column.getColumn("ReleaseRoles", "INTERNALNAME"), internalName, 0);
			// The inherited DataObject is searched first, after fillGeneratedValues, and a match
			// there is returned without querying the database.
			DataObject dob = get();
			if(dob != null){
				dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
				Long result = (Long)dob.getValue("ReleaseRoles", "ROLEID", releaseRoleCriteria);
				if(result != null){
					return result;
				}
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseRoles")); 
			sql.addSelectColumn(Column.getColumn("ReleaseRoles", "ROLEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseRoles", "INTERNALNAME"));
			sql.setCriteria(releaseRoleCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if(dataObject.containsTable("ReleaseRoles"))
            {
				// With several matching rows only the first row's ROLEID is used.
				releaseRoleId =  (Long)dataObject.getFirstValue("ReleaseRoles", "ROLEID");
            }
		}catch( Exception e){
			LOGGER.log(Level.SEVERE, "Error in retrieving releaseRoleId",e.getMessage());
		}
		return releaseRoleId;
	} 
	
	/**
	 * Same two-step search as getReleaseRoleId, but keyed on the NAME column of ChangeRoles and
	 * returning its ID column.
	 */
	private Long getChangeRoleId(String internalName){
		Long changeRoleId = null;
		try
		{
			Criteria changeRoleCriteria = new Criteria(Column.getColumn("ChangeRoles", "NAME"), internalName, 0);
			DataObject dob = get();
			if(dob != null){
				dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
				Long result = (Long)dob.getValue("ChangeRoles", "ID", changeRoleCriteria);
				if(result != null){
					return result;
				}
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles")); 
			sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID"));
			sql.addSelectColumn(Column.getColumn("ChangeRoles", "NAME"));
			sql.setCriteria(changeRoleCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if(dataObject.containsTable("ChangeRoles"))
            {
				changeRoleId =  (Long)dataObject.getFirstValue("ChangeRoles", "ID");
            }
		}catch( Exception e){
			// Logs the exception message together with the role name; null is then returned.
			LOGGER.log(Level.SEVERE, "Error in retrieving changeRoleId {0} for name {1}",new Object[]{e.getMessage(), internalName});
		}
		return changeRoleId;
	}
	
}
