/*
 * Fetches entity data as JSON and reshapes it for a migration between what the code calls OP and
 * OD. Records come either from the in-process V3 API framework or from an internal V3 call, and
 * remote "/api/v3" endpoints are called over HTTP with an access token, optionally through a proxy
 * and optionally uploading a zip file. On top of that HTTP call sit a paged org-role reader and a
 * portal lookup. The other helpers are pure JSON or row transformations: building JSON from
 * DataObject rows, extracting valid email addresses, renaming account keys, and splitting udf
 * fields into resource answers and plain udf values. The only shared state is the lazily created
 * singleton and the static logger.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OPtoODMigrationUtil {
	
	private static OPtoODMigrationUtil instance=null;
	
	private static Logger logger = Logger.getLogger(OPtoODMigrationUtil.class.getName());
	
	private OPtoODMigrationUtil() {	
		
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the class
	 * has only static fields, so any instance behaves the same.
	 */
	public static OPtoODMigrationUtil getInstance() {
		if(instance == null) {
			instance = new OPtoODMigrationUtil();
		}
		return instance;
	}
	
	/**
	 * Only the exact, case-sensitive value "OD" selects the framework path, and that path always
	 * strips internal fields. Any other value, including null, goes to the internal V3 call, which
	 * ignores listInfoJSON.
	 */
	public JSONObject getResponseJSON(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON, JSONObject listInfoJSON, String viaAPIFramework) throws Exception {
		JSONObject responseJSON = null;
		if("OD".equals(viaAPIFramework)) {
			responseJSON = getResponseJSONViaOD(entityName, entityId, parentEntityName, parentEntityId, inputJSON, listInfoJSON, true);
		} else {
			responseJSON = getResponseJSONViaOP(entityName, entityId, parentEntityName, parentEntityId, inputJSON);
		}
		return responseJSON;
	}
	
	
	public JSONObject getResponseJSONViaOD(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON, JSONObject listInfoJSON, Boolean skipInternalFields) throws Exception {
		JSONObject output = null;
		Entity entity = Entity.getByName(entityName);
		NavigationInfo navigationInfo = null;
		InputData inputData = null;
		try {
			// A parent is used only when both its name and its id are given; the request then
			// navigates through the parent's collection field that holds this entity.
			if (parentEntityName != null && parentEntityId != null) {
				Entity parentEntity = Entity.getByName(parentEntityName);
				Field field = EntityFields.getCollectionFieldFromParentEntity(entity, parentEntity);
				navigationInfo = new NavigationInfo(parentEntity, parentEntityId, field, null);
			} 
			// With no list info and a known id, a single record is read; otherwise list mode is
			// used with listInfoJSON, which may itself be null when entityId is null too.
			if (listInfoJSON == null && entityId != null) {
				ServiceDeskUtil.getInstance();
				// An MSP license combined with the "site" entity uses the constructor without the
				// trailing true flag; every other single-record read passes it.
				if (ServiceDeskUtil.isMSPLicense() && "site".equals(entityName)) {
					inputData = new InputData(inputJSON, entity, new Long(entityId.longValue()));
				} else {
					inputData = new InputData(inputJSON, entity, new Long(entityId.longValue()), true);
				}
			} else {
				inputData = new InputData(entity, listInfoJSON);	
			}
			// The request is tagged with the transient OPTOOD_MIGRATION_FLOW marker and bypasses
			// authorization before the handler runs, so both settings must stay ahead of
			// handleAPICall.
			APIRequest apiRequest = APIRequest.getInstance(inputData,navigationInfo, true,com.calvodex.sdpod.v3api.EntityOperation.GET);
			apiRequest.setTransientValue("OPTOOD_MIGRATION_FLOW", true);
			apiRequest.requestPolicy.skipAuthorization=true;
		    APIHandler handler=apiRequest.getAPIHandler();
		    handler.handleAPICall(apiRequest);	
		    APIResult result = new APIResult(apiRequest.er);
			// Internal fields are removed from apiRequest.result only when a result exists, so a
			// null result is not touched.
			if(skipInternalFields) {
				if(apiRequest.result != null) {
					apiRequest.result.removeInternalFields(apiRequest.entity);
				}
			}
			output = result.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET);
		} catch (Exception ex) {
			// Callers get a new Exception carrying a fixed message, and the original message
			// appears only in this INFO log entry.
			logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[] {ex.getMessage()});
			throw new Exception("Error occurred while getting response json via OD FW");
		}
		return output;
	}
	
	
	public JSONObject getResponseJSONViaOP(String entityName, Long entityId, String parentEntityName, Long parentEntityId, JSONObject inputJSON) throws Exception {
		// Entries go in navigation order, parent first and then the entity itself. For example,
		// parent "request" 5 and entity "task" 9 give [{entity:request,id:5},{entity:task,id:9}];
		// entityId may be null for a list call.
		LinkedList<HashMap<String, Object>> navigationInfo = new LinkedList<>();
		HashMap<String, Object> entityNavInfo = new HashMap<>();
		if(parentEntityName != null && parentEntityId != null) {
			HashMap<String, Object> parentEntityNavInfo = new HashMap<>();
			parentEntityNavInfo.put("entity",  parentEntityName);
			parentEntityNavInfo.put("id", parentEntityId);
			navigationInfo.add(parentEntityNavInfo);
		}
		entityNavInfo.put("entity",  entityName);
		entityNavInfo.put("id", entityId);
		navigationInfo.add(entityNavInfo);
		JSONObject jsonobj = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET",navigationInfo,inputJSON);
		return jsonobj;
	}
	


	/**
	 * Returns the parsed response body, or null when any exception is thrown before the body is
	 * parsed, because every exception is caught here instead of being passed to the caller.
	 * getODOrgRolesJSON relies on that null to end its paging loop.
	 */
	public JSONObject getResponseJSON(String url, String input_data, String accessToken, String method, String file_path, boolean isFileUpload) throws Exception{
      
        JSONObject jsonObject = null;
        FileInputStream fileInputStream = null;
        
        HttpURLConnection connection = null;
        boolean isHttps = false;
		try {
			
			if(url.toLowerCase().startsWith("https:")) {
				isHttps = true;
			}
			
			URL connURL;
			// input_data is URL-encoded and appended as a query string that starts with "?", so
			// url must not already carry a query of its own.
			if (input_data != null) {
				StringBuilder urlBuilder = new StringBuilder(url);
				urlBuilder.append("?input_data=");
				urlBuilder.append(URLEncoder.encode(input_data, "UTF-8"));
				connURL = new URL(urlBuilder.toString());
				
			} else {
				connURL = new URL(url);
			}
			
			// When proxy details exist, the map must hold proxyHost, proxyPort (parsed as an int),
			// proxyUsername and proxyPassword. A missing key or a non-numeric port throws, which
			// ends up in the catch below.
			HashMap<String, String> httpProxy= HttpClientUtil.fetchProxyDetails();
			if(httpProxy != null) 
			{
				Proxy proxyname = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
				// An authenticator is installed only when both the username and the password are
				// non-empty.
				if(!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) 
				{
					Authenticator authenticator = new Authenticator() {
	
	                    protected PasswordAuthentication getPasswordAuthentication() {
	                        // Credentials are handed out only for proxy challenges, so an
	                        // authentication request from the target server receives null.
	                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
	                            return null;
	                        }
	                        return (new PasswordAuthentication(httpProxy.get("proxyUsername"), 
	                        		httpProxy.get("proxyPassword").toCharArray()));
	                    }
	                };
	                // This sets the JVM-wide default authenticator, so the proxy credentials also
	                // apply to every later proxy connection in the process.
	                Authenticator.setDefault(authenticator);
				}
				connection = (HttpURLConnection) connURL.openConnection(proxyname);
			}
			else 
			{
				connection = (HttpURLConnection) connURL.openConnection();
			}
			
	        if(isHttps){
	            connection = (HttpsURLConnection)connection;
	        }
	      
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        connection.setRequestMethod(method);
	        connection.setRequestProperty("Accept", "application/vnd.calvodex.v3+json");
	        connection.setRequestProperty("Authorization", "Zoho-oauthtoken "+accessToken);
	        // Only a 20 000 ms connect timeout is set; reads use the connection's default timeout.
	        connection.setConnectTimeout(20000);
	        // The upload body is a single multipart part named "filename" that carries the file's
	        // own name and a zip content type, followed by the raw file bytes and a closing
	        // boundary line.
	        if(isFileUpload)
	        {
	        	String charset = "UTF-8";
	        	File zipFile = new File(file_path);
	        	// The boundary is the current time in milliseconds written in hex, so it changes
	        	// with each call.
	        	String boundary = Long.toHexString(System.currentTimeMillis()); 
	        	String CRLF = "\r\n";
	        	connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	        	OutputStream output = connection.getOutputStream();
	        	PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
	        	writer.append("--" + boundary).append(CRLF);
	        	writer.append("Content-Disposition: form-data; name=\"filename\"; filename=\"" + zipFile.getName() + "\"").append(CRLF);
	        	writer.append("Content-Type: application/x-zip-compressed; charset=" + charset).append(CRLF);
	        	writer.append(CRLF).flush();
	        	fileInputStream = new FileInputStream(new File(file_path));
	    	   	int bytesAvailable = fileInputStream.available();
	    	   	// Reads are capped at 10 * 1024 * 1024 = 10 485 760 bytes per chunk, and each
	    	   	// chunk's size is taken from available() on the file stream.
	    	   	int maxBufferSize = 10 * 1024 * 1024;
	  	 		int bufferSize = Math.min(bytesAvailable, maxBufferSize);
	  	 		byte[] buffer = new byte[bufferSize];
	  	 		int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	  	 		while (bytesRead > 0) {
	  	 			output.write(buffer, 0, bufferSize);
	  	 			bytesAvailable = fileInputStream.available();
	  	 			bufferSize = Math.min(bytesAvailable, maxBufferSize);
	  	 			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	  	 		}
	  	 		output.flush();
	  	 		writer.append(CRLF).flush();
	  	 		// The closing boundary is the opening one with "--" appended, which ends the
	  	 		// multipart body before the response is read.
	  	 		writer.append("--" + boundary + "--").append(CRLF).flush();
	  	 		writer.close();
	  	 		output.close();
	        }
	        int responseCode = connection.getResponseCode();
	        InputStreamReader inputStreamReader;
	        // Status codes from 400 upward are read from the error stream, so a failed call still
	        // yields a parsed JSON body, not an exception.
	        if(responseCode < 400){
	        	inputStreamReader = new InputStreamReader(connection.getInputStream());
	        }else{
	        	inputStreamReader = new InputStreamReader(connection.getErrorStream());
	        }    
	        BufferedReader br = new BufferedReader(inputStreamReader); 
	        StringBuffer buff = new StringBuffer();
	        String str = null;
	        // Lines are joined without separators, which leaves a single JSON document intact.
	        while((str = br.readLine()) != null){
	            buff.append(str);
	        }
	        br.close();
	        jsonObject = new JSONObject(buff.toString());
	        // response_status may arrive as an object or as an array; for an array only its first
	        // element is checked.
	        JSONObject response_status = jsonObject.optJSONObject("response_status");
	        if(response_status == null)
			{
				JSONArray response_array = jsonObject.optJSONArray("response_status");
				if(response_array != null)
				{
					response_status = (JSONObject)response_array.get(0);
				}
			}
	        // Responses whose status is not "failed" are logged at FINE. Failed responses, and
	        // responses without any status, are logged at INFO.
	        if (response_status != null && !"failed".equalsIgnoreCase(response_status.optString("status"))) {
	        	logger.log(Level.FINE, "json response of sdpodmigration OD API-->{0}",new Object[] {jsonObject});
	        } else {
	        	logger.log(Level.INFO, "json response of sdpodmigration OD API-->{0}",new Object[] {jsonObject});
	        }
		} catch (SocketTimeoutException e) {
			// A timeout is logged and the method returns jsonObject, which is still null unless
			// parsing had already finished.
			logger.log(Level.SEVERE, "SocketTimeoutException while getting data from the socket.{0}", new Object[] {e.getMessage()});
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
		 // The file stream and the connection are released on every path, including after a caught
		 // exception.
		 if(fileInputStream != null)
		 {
			 try {
				fileInputStream.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		 }
		 if(connection != null) 
		 {
			 connection.disconnect();
		 }
	    }
        return jsonObject;
		
	}
	
	/**
	 * Reads every org role from the remote "/api/v3/org_roles" endpoint and returns an object
	 * keyed by role name. Each value holds orgrole_category and, when it can be derived, xpath and
	 * id.
	 */
	public JSONObject getODOrgRolesJSON(Map<String, String> odURLMap) throws Exception {
		JSONObject orgRoleFieldsJsonObj = new JSONObject();
		
		// Pages hold 100 rows, so start_index runs 1, 101, 201 and so on until list_info reports
		// has_more_rows false.
		int start_index = 1;
		Boolean has_more_rows = true;
		String url = odURLMap.get("ondemand_url");
		url = url + "/api/v3/org_roles";
		String accessToken = odURLMap.get("accessToken");
		
		while(has_more_rows) {
			String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": " + start_index + ", \"fields_required\": [\"name\", \"associated_columnname\", \"paths\" ,\"orgrole_category\"],\"get_total_count\": true}}}";
			JSONObject responseJSON = getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
						
			// A null or empty response, which the HTTP helper returns on any failure, stops the
			// loop and keeps the roles gathered so far.
			if(responseJSON != null && responseJSON.length() > 0) {				
				JSONObject list_info = (JSONObject) responseJSON.get("list_info");
				has_more_rows = list_info.getBoolean("has_more_rows");
				
				JSONArray orgRoleArray = (JSONArray) responseJSON.get("org_roles");
				for (int i = 0; i < orgRoleArray.length(); i++) {
					JSONObject orgRoleJson = (JSONObject) orgRoleArray.get(i);
					String orgRoleCategory = orgRoleJson.getJSONObject("orgrole_category").get("name").toString();
					String orgRoleId = orgRoleJson.getJSONObject("orgrole_category").get("id").toString();
					JSONObject orgRoleFieldsJSONObj = new JSONObject();
					orgRoleFieldsJSONObj.put("orgrole_category", orgRoleCategory);
					if (!orgRoleJson.isNull("paths")) {
						JSONArray orgRolePaths = orgRoleJson.getJSONArray("paths");
						String xpath = "";
						for (int j = 0; j < orgRolePaths.length(); j++) {
							JSONObject orgRolePath = (JSONObject) orgRolePaths.get(j);
							// Department and Group roles take the first path whose context is
							// "Request"; every other category takes the first path with context
							// "Requester". If no path matches, xpath stays empty.
							if (!"Department".equals(orgRoleCategory) && !"Group".equals(orgRoleCategory) ) {
								if ("Requester".equals(orgRolePath.get("context").toString())) {
									xpath = orgRolePath.get("xpath").toString();
									break;
								}
							} else if ("Request".equals(orgRolePath.get("context").toString())) {
								xpath = orgRolePath.get("xpath").toString();
								break;
							}
						}
						orgRoleFieldsJSONObj.put("xpath", xpath);
						// For example, xpath "requester.department" with category id 7 gives id
						// "requester.department.7_orgroleid"; an empty xpath gives ".7_orgroleid".
						orgRoleFieldsJSONObj.put("id", xpath + "." + orgRoleId + "_orgroleid");
					} else if ("Organization".equals(orgRoleCategory)) {
						orgRoleFieldsJSONObj.put("xpath", "orgroles." + orgRoleJson.get("associated_columnname").toString());
						orgRoleFieldsJSONObj.put("id", orgRoleId + "_orgroleid");
					}
					// Two roles with the same name leave only the one read last.
					orgRoleFieldsJsonObj.put(orgRoleJson.getString("name"), orgRoleFieldsJSONObj);
				}
				start_index += 100;
				
			} else {
				has_more_rows = false;
			}
		}
		return orgRoleFieldsJsonObj;
	}	
	
	
	
	
	/**
	 * To get OD org role name for the given OP org role name
	 * @param orgRoleName
	 * @return
	 */
	public String getODOrgRoleNameForOP(String orgRoleName) {
		String odOrgRoleName = null;
		try {
			// Joins OrgRoles to RoleDefinition on ORGROLEID = ROLEID and filters on the given role
			// name, so the first matching pair of rows decides the result.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
			sql.addJoin(new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" }, new String[] { "ROLEID" }, 1));
			sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
	    	sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
	    	sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), orgRoleName, 0));
	    	
	    	DataObject dobj = DataAccessUtil.getInstance().get(sql);
	    	Row orgRolesrow = dobj.getFirstRow("OrgRoles");
	    	Long orgRoleId = orgRolesrow.getLong("ORGROLEID");
	    	// Role ids 1 and 2 map to the fixed names "Dept Head" and "Reporting To". Any other id
	    	// takes the joined ROLENAME after it is passed through convertToODSDPSafeString.
	    	if (orgRoleId == 1) {
	    		odOrgRoleName = "Dept Head";
	    	} else if (orgRoleId == 2) {
	    		odOrgRoleName = "Reporting To";
	    	} else {
	    		DefaultEntityMigrationHandler handler=new DefaultEntityMigrationHandler();
	    		Row roleDefrow = dobj.getFirstRow("RoleDefinition");
	    		odOrgRoleName = (String) roleDefrow.get("ROLENAME");
	    		odOrgRoleName = handler.convertToODSDPSafeString(odOrgRoleName);
	    	}
		} catch(Exception e) {
			 // Any failure, such as no row matching the name, is logged and the method returns
			 // null.
			 logger.log(Level.INFO,"Exception while getting OD org role name for the given OP org role name:{0} Exception: {1}",new Object[] {orgRoleName, e.getMessage()});
		}
		return odOrgRoleName;
	}
	
	/**
	 * The file name is "PreValidationFailures_" followed by the day name, month, day, hour,
	 * minute, second, zone and year joined by underscores, then ".xls". The file sits in the
	 * relative folder built by getPreValXLSLocation.
	 */
	public static File getPreValXLSFile() {
		DateFormat df = new SimpleDateFormat("E_MMM_dd_HH_mm_ss_zzz_yyyy");
		return new File(new StringBuffer(getPreValXLSLocation()).append("PreValidationFailures").append("_" + df.format(new Date())).append(".xls").toString());
	}
	
	/**
	 * The path is relative to the process working directory: ".." then Conversion then
	 * PreValidation, ending with a separator so a file name can be appended directly.
	 */
	public static String getPreValXLSLocation()
	{
		return new StringBuffer().append("..").append(File.separator).append("Conversion").append(File.separator).append("PreValidation").append(File.separator).toString();
	}	
	
	/**
	 * Builds one JSON key per entry of fieldToColumnMap from the matching row of entityDO.
	 * jsonFieldsMap decides whether a non-null value is wrapped as a datetime object, resolved to
	 * a reference entity's partial data, or copied unchanged.
	 */
	public JSONObject getResponseJSONFromDO(DataObject entityDO, HashMap<String, String> fieldToColumnMap, HashMap<String, String> jsonFieldsMap) throws Exception{
		JSONObject entityJSON = new JSONObject();
		for (String field : fieldToColumnMap.keySet()) {
			String columnDetails = fieldToColumnMap.get(field);
			// Each map value must be "TABLE:COLUMN" and is split at its first colon. For example,
			// "Task:TITLE" reads column TITLE of table Task; a value without a colon throws
			// StringIndexOutOfBoundsException.
			int index = columnDetails.indexOf(":");
			String fieldTableName = columnDetails.substring(0, index);
			String fieldColumnName = columnDetails.substring(index + 1, columnDetails.length());
			Row fieldRow = entityDO.getRow(fieldTableName);
			Object value = fieldRow.get(fieldColumnName);
			// A jsonFieldsMap value of "datetime" turns a long such as 1700 into {"value":1700}.
			// Any other value is taken as an entity name, and the long is looked up as that
			// entity's id.
			if(jsonFieldsMap.containsKey(field) && value != null) {
				if("datetime".equals(jsonFieldsMap.get(field))) {
					JSONObject dateObj = new JSONObject();
					dateObj.put("value", (Long) value);
					entityJSON.put(field, dateObj);
				}
				else {
					JSONObject beanObj  = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(jsonFieldsMap.get(field)), (Long)value);
					entityJSON.put(field, beanObj);
				}
			}
			else {
				// With org.json, putting a null value removes the key, so a null column leaves the
				// field out of the result.
				entityJSON.put(field, value);
			}
		}
		return entityJSON;
	}
	/**
	 * Returns a new array holding the address extracted from each string element; elements with no
	 * valid address are logged and dropped.
	 */
	public JSONArray removeinvalidmailaddress(JSONArray mailArray)
	{
		JSONArray vaildadddress = new JSONArray();
		for(int i =0;i<mailArray.length();i++)
		{
			String mailAddress = validateEmailID(mailArray.getString(i));
			if(mailAddress.length() > 0)
			{
				vaildadddress.put(mailAddress);
			}
			else
			{
				logger.log(Level.WARNING, "Invalid email id removed during zip creation  id {0}", mailArray.getString(i));
			}
		}
		return vaildadddress;
	}
	
	/**
	 * Expects elements shaped like {"email_id": ...} and returns a flat array of address strings,
	 * not objects.
	 */
	public JSONArray removeInvalidMailAddressForNotifications(JSONArray mailArray)
	{
		JSONArray validAddress = new JSONArray();
		
		for (int i =0; i < mailArray.length(); i++)
		{
			JSONObject mailObj = mailArray.optJSONObject(i);
			
			// Non-object elements give null from optJSONObject, and JSONObject.NULL.equals(null)
			// is true, so those elements are skipped.
			if (!JSONObject.NULL.equals(mailObj))
			{
				String mail = mailObj.optString("email_id");
				
				// Blank or missing email_id values are skipped without a log entry; only non-blank
				// values that fail validation are logged.
				if(mail != null && !"".equals(mail.trim()))
				{
					String validatedMail = validateEmailID(mail);
					
					if(validatedMail.length() > 0)
					{
						validAddress.put(validatedMail);
					}
					else
					{
						logger.log(Level.WARNING, "Invalid mail id removed during zip creation id {0}",
							new Object[] {mail});
					}	
				}
			}
		}
		return validAddress;
	}
	
	/**
	 * Returns the first substring of the trimmed input that matches the pattern, or an empty
	 * string when nothing matches. A null input throws.
	 */
	public String validateEmailID(String searchText) {
		
		String validEmail = "";	    
	    searchText = searchText.trim();
	    String ePattern = "[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})";
	    Pattern p = Pattern.compile(ePattern);
	    Matcher matcher = p.matcher(searchText);
	    if(matcher.find())
	    {
	    	validEmail = matcher.group();
	    }
	    return validEmail;
	}
	/**
	 * Calls the remote "/api/v3/portals" endpoint with no input_data and returns its parsed body,
	 * or null on failure.
	 */
	public JSONObject getPortalInfo(String sdpODUrl, String accessToken) throws Exception {
		return getInstance().getResponseJSON(sdpODUrl + "/api/v3/portals", null, accessToken, "GET", null, false);
	}
	
	/**
	 * Walks entityJson as a guide to the shape of the data and renames matching keys inside
	 * modifiedJson, which is changed in place and returned. Nested objects and object elements of
	 * arrays are handled recursively.
	 */
	public JSONObject getModifiedAttribute(JSONObject entityJson, JSONObject modifiedJson)
	{
		Iterator iterator =entityJson.keys();
		String key = null;
		while (iterator.hasNext()) 
		{
			key = (String) iterator.next();
			JSONArray keyJSONArr= entityJson.optJSONArray(key);
			JSONObject keyJSONObj = (entityJson.optJSONObject(key));
			String modifiedKey = key;
			
			// accountudf_fields, all_accounts, account_group and account are renamed to
			// udf_fields, all_customer, customer_group and customer. The key must exist in
			// modifiedJson whenever it exists in entityJson, since get throws for a missing key.
			if(key.equals("accountudf_fields"))
			{
					if(modifiedJson != null)
					{
						modifiedJson.put("udf_fields", modifiedJson.get(key));
						modifiedJson.remove("accountudf_fields");
						modifiedKey = "udf_fields";
					}
			}
			else if(key.equals("all_accounts"))
			{
				if(modifiedJson != null)
				{
					modifiedJson.put("all_customer", modifiedJson.get(key));
					modifiedJson.remove("all_accounts");
					modifiedKey = "all_customer";
				}
			}
			
			else if(key.equals("account_group"))
			{
				if(modifiedJson != null)
				{
					modifiedJson.put("customer_group", modifiedJson.get(key));
					modifiedJson.remove("account_group");
					modifiedKey = "customer_group";
				}
			}
			else if(key.equals("account"))
			{
				if(modifiedJson != null)
				{
					modifiedJson.put("customer", modifiedJson.get(key));
					modifiedJson.remove("account");
					modifiedKey = "customer";
				}
			}
			else if(("associated_accounts").equals(key)){
				// associated_accounts is renamed to customer only when its value in entityJson is
				// not null.
				if(!entityJson.isNull("associated_accounts") && modifiedJson != null)
				{
					modifiedJson.put("customer", modifiedJson.get(key));
					modifiedJson.remove("associated_accounts");
					modifiedKey = "customer";
				}
			}
			// Nested objects are matched under the renamed key. A missing counterpart passes null,
			// which turns off renaming for that whole branch.
			if(keyJSONObj != null && modifiedJson != null)
			{
				JSONObject modifiedJSONObj = modifiedJson.optJSONObject(modifiedKey);
				getModifiedAttribute(keyJSONObj,modifiedJSONObj);
			}
			if(keyJSONArr != null) {
				JSONArray jArray= keyJSONArr;
				if(modifiedJson != null)
				{
					JSONArray modifiedJSONArr = modifiedJson.optJSONArray(key);
					if(modifiedJSONArr != null)
					{
						
						// Elements are paired by index, and only object elements recurse. When
						// modifiedJSONArr is shorter, opt returns null for the extra indexes, so
						// their subtrees are walked without any renaming.
						for (int i = 0, len = jArray.length(); i < len; ++i) {
							Object item = jArray.opt(i);
							Object modifiedItem = modifiedJSONArr.opt(i);
							if (item instanceof JSONObject) {
								JSONObject obj = (JSONObject) item;
								JSONObject modifiedObj = (JSONObject) modifiedItem;
								getModifiedAttribute(obj,modifiedObj);
							}
						}
					}
				}
			}
		}
		
		return modifiedJson;
	}  	

	/**
	 * Keeps only the name, id and cost keys of the given object, or of each object in the given array
	 * @param obj
	 */
	public Object removeAdditionalKeysInObj(Object obj){
		String requiredKeys="name,id,cost";
		if(obj instanceof JSONObject) {
			JSONObject jsonObj=(JSONObject) obj;
			Iterator iter=jsonObj.keys();
			while(iter.hasNext()) {
				String key=(String) iter.next();
				if(!requiredKeys.contains(key)) { 
					iter.remove();
				}
			}
		}else if(obj instanceof JSONArray){
			JSONArray jsonArr=(JSONArray) obj;
			// Array elements are handled one by one, which covers arrays of option objects;
			// strings, numbers and other values are returned unchanged.
			for(int index=0, arrayLength = jsonArr.length(); index<arrayLength; index++) {
				removeAdditionalKeysInObj(jsonArr.get(index));
			}
		}
		return obj;
	}
	
	/**
	 * Renames a udf key to the matching question key by replacing its prefix. For example,
	 * "udf_sline_301" becomes "qstn_text_301" and "udf_multiselect_5" becomes "qstn_check_5"; keys
	 * with no known prefix come back unchanged.
	 */
	public String getTransformedQstnAPIKey(String apiKey, String fieldType) throws Exception {

		if(apiKey.contains("udf_sline_")) {
			apiKey = StringUtils.replace(apiKey,"udf_sline","qstn_text");
		}
		else if(apiKey.contains("udf_pick_")) {
			// Pick-list keys change only for the display types "Radio" and "Pick List"
			// (case-insensitive); other types keep the udf key. fieldType must be non-null for
			// pick keys.
			if(fieldType.equalsIgnoreCase("Radio")) {
				apiKey = StringUtils.replace(apiKey,"udf_pick","qstn_radio");
			}
			else if (fieldType.equalsIgnoreCase("Pick List")) {
				apiKey = StringUtils.replace(apiKey,"udf_pick","qstn_select");
			}
		}
		else if(apiKey.contains("udf_multiselect_")) {
			apiKey = StringUtils.replace(apiKey,"udf_multiselect","qstn_check");
		}		
	
		return apiKey;
	}
	
	/**
	 * Method to tranform new form udf fields into old format . Separates Question fields and user defined fields and puts them in resourceFields and udfFields respectively
	 * @param entityData
	 * @throws Exception
	 */
	public void transformToOldUdfFormat(JSONObject entityData) throws Exception  {
		// Answers for fields in the "Resources" group collect under "res_<association>" keys, and
		// all other fields collect in oldFormUDFFields. Both are written back into entityData only
		// after every key has been processed.
		JSONObject oldFormUDFFields = new JSONObject();
		JSONObject oldFormResourcesFields = new JSONObject();
		DefaultEntityMigrationHandler handler=new DefaultEntityMigrationHandler();
		try {
			// Nothing changes when udf_fields is absent, null or empty.
			if (entityData != null && entityData.has("udf_fields") && !entityData.isNull("udf_fields") && entityData.getJSONObject("udf_fields").length()>0) {
				JSONObject newFormUDFFields = entityData.optJSONObject("udf_fields");							
				Iterator iter = newFormUDFFields.keys();
				while(iter.hasNext()) {
					String udfKey=(String) iter.next();
					// Each key is resolved against the "request" entity's fields; a key with no
					// definition is treated as a plain udf field.
					DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), udfKey); 
					if(fieldObj != null && fieldObj.getFieldGroup() != null && "Resources".equalsIgnoreCase(fieldObj.getFieldGroup())) {
						// template.id must be held as a string, because it is read with getLong
						// and also cast to String for the resource lookup.
						Long templateId = entityData.getJSONObject("template").getLong("id");
						Long resId = ServiceCatalogUtil.getInstance().getResourceId(Long.valueOf((String)entityData.getJSONObject("template").opt("id")), fieldObj.getId());
						String resourceKey = "res_"+ResourceQuestionUtil.getInstance().getAssociationForResource(resId, templateId);
						String oldQuestionKey = getTransformedQstnAPIKey(udfKey, fieldObj.getDisplayType());
						if(!oldFormResourcesFields.has(resourceKey)) {
							oldFormResourcesFields.put(resourceKey, new JSONObject());
						}	
						// Single-line answers become {"value": text}, with the text passed through
						// convertToODSDPSafeString.
						if(udfKey.contains("udf_sline_") && oldQuestionKey != null) {					    	
					    	oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, new JSONObject().put("value", newFormUDFFields.optString(udfKey) == null ? JSONObject.NULL : handler.convertToODSDPSafeString(newFormUDFFields.optString(udfKey))));
					    }
					    else if(udfKey.contains("udf_pick_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey))) {
					    	// A pick option that has a name is reduced by
					    	// removeAdditionalKeysInObj. One with only an id gets its name looked
					    	// up first, and one with neither is copied unchanged.
					    	JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);				    	
					    	if(optionJSON.has("name") && !optionJSON.isNull("name")) {
					    		oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.optJSONObject(udfKey))); 
					    	}
					    	else if(optionJSON.has("id") && !optionJSON.isNull("id")){
					    		// Options of request_option fields are read through
					    		// AdditionalFieldUtil; options of any other referenced entity come
					    		// from that entity's partial data.
					    		String name = !"request_option".equals(fieldObj.getRefEntityName()) ? (WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id")))).optString("name") : (AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id")))).optString("name");
					    		oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.optJSONObject(udfKey).put("name", handler.convertToODSDPSafeString(name))));
					    	}
					    	else {
					    		oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, newFormUDFFields.optJSONObject(udfKey)); 
					    	}
						    	
					    }
					    else if(udfKey.contains("udf_multiselect_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey)) && (newFormUDFFields.getJSONArray(udfKey).length() > 0)) {
					    	// Multi-select options are processed one by one with the same
					    	// name-or-id rule as pick options, and the question is stored only
					    	// when at least one option resulted.
					    	JSONArray modifiedOptions = new JSONArray();
						    for(int i = 0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++) {
						    	JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
						    	if(optionJSON.has("name") && !optionJSON.isNull("name")) { 	
						    		modifiedOptions.put(removeAdditionalKeysInObj(optionJSON));
						    	}
						    	else if(optionJSON.has("id") && !optionJSON.isNull("id")) {
						    		String name = !"request_option".equals(fieldObj.getRefEntityName()) ? (WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id")))).optString("name") : (AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id")))).optString("name");
					    			modifiedOptions.put(removeAdditionalKeysInObj(optionJSON.put("name", handler.convertToODSDPSafeString(name)))); 
						    	}
						    	else {
						    		modifiedOptions.put(optionJSON);
						    	}
						    }
						    if(modifiedOptions.length() > 0) {
						    	oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, modifiedOptions);
						    }
					    }
					    else if(oldQuestionKey != null) {
					    	// A null pick or multi-select value ends up here. optJSONObject
					    	// returns null, which org.json drops, so the resource object stays
					    	// empty and is removed below.
					    	oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, newFormUDFFields.optJSONObject(udfKey));
					    }
					    else if(udfKey.contains("udf_sline_")) {
					    	 oldFormUDFFields.put(udfKey, new JSONObject().put("value", newFormUDFFields.opt(udfKey) == null ? JSONObject.NULL : newFormUDFFields.opt(udfKey)));
					    }
					    else if(newFormUDFFields.opt(udfKey) instanceof JSONObject) {
					    	oldFormUDFFields.put(udfKey, removeAdditionalKeysInObj(newFormUDFFields.getJSONObject(udfKey)));
					    }
					    else if(newFormUDFFields.opt(udfKey) instanceof JSONArray) {
						    JSONArray jsonArray = new JSONArray();
						    for(int index=0, arrLength = newFormUDFFields.getJSONArray(udfKey).length(); index < arrLength; index++) {
						        jsonArray.put(newFormUDFFields.getJSONArray(udfKey).opt(index) == null ? JSONObject.NULL : removeAdditionalKeysInObj(newFormUDFFields.getJSONArray(udfKey).getJSONObject(index)));
						    }
						    oldFormUDFFields.put(udfKey, jsonArray);
						}
					    else {
					   	 	oldFormUDFFields.put(udfKey, newFormUDFFields.opt(udfKey));
				    	}
					    // Resource groups that received no answer for this key are removed, so no
					    // empty "res_" object is left in the output.
					    if(oldFormResourcesFields.opt(resourceKey) instanceof JSONObject && oldFormResourcesFields.getJSONObject(resourceKey).isEmpty()) {
					    	oldFormResourcesFields.remove(resourceKey);
					    }
					}
					else {
						// For plain pick fields, the name is made safe and the whole option object
						// is kept. An id-only option becomes {name, id} with the name taken from
						// request_option, and an option with neither is not stored.
						if(udfKey.contains("udf_pick_") && !newFormUDFFields.isNull(udfKey)) {
					    	JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);				    	
					    	if(optionJSON.has("name") && !optionJSON.isNull("name")) {
					    		optionJSON = optionJSON.put("name", handler.convertToODSDPSafeString(optionJSON.optString("name")));
					    	    oldFormUDFFields.put(udfKey, optionJSON); 
					    	}
					    	else if(optionJSON.has("id") && !optionJSON.isNull("id")){
					    		String name = handler.convertToODSDPSafeString((AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), optionJSON.optLong(("id")))).optString("name"));
					    		oldFormUDFFields.put(udfKey, new JSONObject().put("name", name).put("id", optionJSON.opt("id")));
					    	}				    	
					    }
						else if(udfKey.contains("udf_multiselect") && !newFormUDFFields.isNull(udfKey) && (newFormUDFFields.getJSONArray(udfKey).length() > 0))   {
					    	// Plain multi-select fields become an array of safe name strings, not
					    	// option objects, and are stored only when the array is not empty.
					    	JSONArray modifiedOptions = new JSONArray();
						    for(int i = 0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++) {
						    	JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
						    	if(optionJSON.has("name") && !optionJSON.isNull("name")) {
						    		modifiedOptions.put(handler.convertToODSDPSafeString(optionJSON.optString("name")));
						    	}
						    	else if(optionJSON.has("id") && !optionJSON.isNull("id")) {
						    		modifiedOptions.put(handler.convertToODSDPSafeString(AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id"))).optString("name")));
						    	}
						    }
						    if(modifiedOptions.length() > 0) {
						    	oldFormUDFFields.put(udfKey, modifiedOptions);
						    }
						}
						else {
							// Every other plain field, including explicit nulls, is copied
							// unchanged.
							oldFormUDFFields.put(udfKey, newFormUDFFields.opt(udfKey));
						}
					}
				}	
				// The original udf_fields is replaced, and a "resources" key is always written,
				// even when it is empty.
				entityData.remove("udf_fields");
				entityData.put("resources", oldFormResourcesFields);
				entityData.put("udf_fields", oldFormUDFFields);
			}
		}
		catch(Exception e) {
			// The error is logged and printed, then rethrown unchanged to the caller.
			logger.log(Level.SEVERE, "Exception occurred while separating new udf fields to old format (separating udf and resource fields)");
			e.printStackTrace();
			throw e;
		}
	}
	
	
	
}
