/*
 * Serves the archived-request API entity by extending the default entity handler with
 * archive-specific reads, deletes, authorization and custom-field metadata. Reads go through
 * getEntityDO, which replaces the stored resolution and description text with the contents of HTML
 * files under the archive root. convertToJSON then adds the list of notify addresses to the bean.
 * Deletes first remove archived notification, conversation, description and resolution files,
 * inline images, history diff files and recent items, and only then call the parent delete.
 * isAuthorized runs request-specific checks and falls back to the parent. getDynamicFields merges
 * per-table cached custom fields and narrows them by request template for some convenience
 * operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedRequestHandler extends DefaultEntityHandler {
  private static Logger logger = Logger.getLogger(ArchivedRequestHandler.class.getName());

  public ArchivedRequestHandler(Entity entity) {
    super(entity);
  }

  /**
   * Builds the parent bean first. When the DataObject holds Arc_WorkOrder rows, it adds
   * email_ids_to_notify as a JSON array parsed from the first row's EMAIL_CC string; without that
   * table the bean is returned unchanged.
   */
  protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
    EntityBeanObject beanObject = super.convertToJSON(apiRequest, dobj);
    if (dobj.containsTable("Arc_WorkOrder")) {
      String emailIds = (String)dobj.getFirstValue("Arc_WorkOrder", "EMAIL_CC");
      beanObject.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
    }
    return beanObject;
  }

  /**
   * The file and side-content cleanup queries notification rows by request id, so it runs before
   * super.handleDelete is invoked.
   */
  protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
    Long woID = apiRequest.entityId;
    WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
    // With no entity id on the request, all cleanup is skipped and only the parent delete runs.
    if (woID != null) {
      deleteArchiveRelatedContentFiles(entityDO, apiRequest.entityId);
      RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "Arc_WorkOrder_Notes");
      woUtil.deleteWOInlineImgs(woID);
      // History diff files are removed for both the Request and the Resolution kind, with the same
      // true flag passed to each call.
      woUtil.deleteHistoryDiffFiles(woID, true, "Request");
      woUtil.deleteHistoryDiffFiles(woID, true, "Resolution");
      // Removes this request from the recent items of the user taken from the API context.
      ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");
    }
    super.handleDelete(entityDO, apiRequest, entityJSON);
  }

  /**
   * Each file path has the form rootDir/archive/<kind>/<getDescFolder(id)>/<id>.html, where kind
   * is arcNotification, arcConversation, arcDescription or arcResolution. getEntityDO builds its
   * read paths with the same folder scheme.
   */
  public void deleteArchiveRelatedContentFiles(DataObject dataObject, Long woID) throws Exception {
    String subDir = null;
    String targetFolderName = null;
    File file = null;
    String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
    SDArchiveUtil archiveUtil = SDArchiveUtil.getInstance();
    Long id = null;
    try {
      int start_index = 0;
      // Link rows are joined to notifications on NOTIFICATIONID, filtered on WORKORDERID against
      // woID, and fetched as a window of 500 rows.
      SelectQuery arcNotificationSql = new SelectQueryImpl(new Table("Arc_Notify_WorkOrder"));
      arcNotificationSql.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 2));
      arcNotificationSql.setCriteria(new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), woID, 0));
      arcNotificationSql.setRange(new Range(start_index, 500));
      arcNotificationSql.addSelectColumn(new Column("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
      arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "NOTIFICATIONID"));
      arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "OLD_CONV_ID"));
      arcNotificationSql.addSelectColumn(new Column("Arc_Notification", "NOTIFICATIONTYPE"));
      // Sorting on NOTIFICATIONID keeps the row order fixed between fetches, so consecutive
      // windows neither repeat nor skip notifications.
      SortColumn sc = new SortColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), true);
      arcNotificationSql.addSortColumn(sc);
      DataObject notificationDO = DataAccessUtil.getInstance().get(arcNotificationSql);
      // The check is made on the passed entity DataObject, not on the query result. If that
      // DataObject is empty, no file is deleted at all.
      if (!dataObject.isEmpty()) {
        // Page through the notifications 500 at a time
        while (!notificationDO.isEmpty()) {
          String baseDirForNotification = null;
          if (notificationDO.containsTable("Arc_Notification")) {
            Iterator itr = notificationDO.getRows("Arc_Notification");
            while (itr.hasNext()) {
              Row notificationRow = (Row)itr.next();
              // The base directory is reset for every row, so a conversation row's directory does
              // not carry over to the next row.
              baseDirForNotification = rootDir + File.separator + "arcNotification";
              id = notificationRow.getLong("NOTIFICATIONID");
              String notificationType = notificationRow.getString("NOTIFICATIONTYPE");
              // A conversation notification that has an OLD_CONV_ID is stored under
              // arcConversation and keyed by that old id. Without OLD_CONV_ID it stays under
              // arcNotification, keyed by its own notification id.
              if (notificationType.equalsIgnoreCase("conversation")) {
                Long old_id = (Long)notificationRow.get("OLD_CONV_ID");
                if (old_id != null) {
                  baseDirForNotification = rootDir + File.separator + "arcConversation";
                  id = old_id;
                } 
              } 
              subDir = archiveUtil.getDescFolder(id);
              targetFolderName = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html";
              file = new File(targetFolderName);
              // Missing files are skipped, and the boolean result of delete is not checked.
              if (file.exists())
                file.delete(); 
            } 
          } 
          // Advances the window by the page size and fetches again; an empty page ends the loop.
          // For example, 1,200 notifications are read at offsets 0, 500 and 1,000, and a fourth,
          // empty fetch stops the loop.
          start_index += 500;
          arcNotificationSql.setRange(new Range(start_index, 500));
          notificationDO = DataAccessUtil.getInstance().get(arcNotificationSql);
        } 
        // The description file and the resolution file share one subfolder, computed from the
        // request id.
        subDir = archiveUtil.getDescFolder(woID);
        String baseDir = rootDir + File.separator + "arcDescription" + File.separator + subDir + File.separator + woID.toString() + ".html";
        file = new File(baseDir);
        if (file.exists())
          file.delete(); 
        baseDir = rootDir + File.separator + "arcResolution" + File.separator + subDir + File.separator + woID.toString() + ".html";
        file = new File(baseDir);
        if (file.exists())
          file.delete(); 
      } 
    } catch (Exception e) {
      // Any failure, including a query error, stops all remaining deletions. It is only logged at
      // INFO with the request id, so the caller's delete still goes ahead.
      logger.log(Level.INFO, "Error occurred while deleting archive related content files : {0}", new Object[] { woID });
      e.printStackTrace();
    } 
  }

  /**
   * Works in two try blocks. The first handles the allowed_values operation and GETs of user media
   * reached through a request. The second handles GETs by path and role. A case neither block
   * decides goes to the parent check, and an exception in either block denies access.
   */
  public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    try {
      Long arcWorkOrderID = null;
      if (eob != null && eob.getId() != null)
        arcWorkOrderID = eob.getId(); 
      String referingField = null;
      if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equalsIgnoreCase(apiRequest.convenienceOperationName)) {
        referingField = info.referringField.getName();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
        // Access is granted only in two cases: the requester field for a technician caller, or
        // on_behalf_of for a requester caller when the feature flag is exactly "true". A parameter
        // and a request id are also required. For example, a requester asking on the requester
        // field is rejected.
        if (apiRequest.convenienceOperationParam == null || arcWorkOrderID == null || (
          !"requester".equals(referingField) || !"technician".equalsIgnoreCase(userType)) && (
          !"on_behalf_of".equals(referingField) || !"true".equals(isOboEnabled) || !"requester".equalsIgnoreCase(userType))) {
          WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField + " allowed operation is unauthorized");
          return false;
        } 
        // The parameter must parse as a user id. A non-numeric value throws, and the catch below
        // turns that into a denial. The URL is then validated against that user id.
        Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
        APIFrameworkUtil.validateURL(apiRequest.navigationInfo, info.referringField.getEntity(), new Long[] { userID });
      } else if (apiRequest.operation.equals(EntityOperation.GET) && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && "user"
        .equals(apiRequest.navigationInfo.getParentEntity().getName())) {
        // For media of a user reached through a request, the grandparent's reference field must
        // pass the same requester or on_behalf_of rules as above.
        String userRefField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
        if (arcWorkOrderID == null || (
          !"requester".equals(userRefField) || !"technician".equalsIgnoreCase(userType)) && (
          !"on_behalf_of".equals(userRefField) || !"true".equals(isOboEnabled) || !"requester".equalsIgnoreCase(userType)))
          return false; 
        // The decision is delegated to an internal allowed_values GET on the parent user entity,
        // navigated from the grandparent entity and this request id. Access is granted unless that
        // call ends with FAILED status.
        NavigationInfo navInfo = new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), arcWorkOrderID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
        APIRequest apiRequest1 = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), Boolean.valueOf(false), 
            Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(true), null, Boolean.valueOf(false));
        if (apiRequest1.result.er.getFinalStatus() != MessageType.FAILED)
          return true; 
        return false;
      } 
    } catch (Exception e) {
      WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Trying to access invalid URL");
      return false;
    } 
    try {
      String url = apiRequest.reqPath;
      if (apiRequest.operation.equals(EntityOperation.GET)) {
        // Listing all archived requests, with or without a trailing slash, depends only on the
        // SDAdmin role.
        if ("/archive_requests".equalsIgnoreCase(url) || "/archive_requests/".equalsIgnoreCase(url))
          return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); 
        // The bean's id takes precedence over the entity id from the URL.
        Long woID = null;
        if (eob != null && eob.getId() != null) {
          woID = eob.getId();
        } else {
          woID = apiRequest.entityId;
        } 
        // Every single-request GET needs the ViewRequests role, checked before any
        // request-specific rule.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
          return false; 
        if (woID != null) {
          // A non-technician fetching media or attachments of an archived notification is allowed
          // if conversation details exist for the notification id. If the notification id is null,
          // nothing is returned here and the parent check decides.
          if (apiRequest.navigationInfo != null && "archive_notification".equals(apiRequest.navigationInfo.getParentEntity().getName()) && info.referringField != null && ("media"
            .equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && 
            !HdServiceDeskUtil.getInstance().isTechnician()) {
            if (apiRequest.navigationInfo.getParentId() != null)
              return (SDArchiveWOUtil.getInstance().getRequestConversationDetails(apiRequest.navigationInfo.getParentId().toString(), !HdServiceDeskUtil.getInstance().isTechnician()).size() > 0); 
          } else {
            // In all other cases the request-level access check on woID decides, except for the
            // note-attachment case below.
            boolean isAuthorized = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
            // A non-technician reading media or attachments of an archive note must also pass a
            // second test. The note matching both this request and the note id must have ISPUBLIC
            // set, and that flag is returned as the answer.
            if (apiRequest.navigationInfo != null && isAuthorized && info.referringField != null && ("media"
              .equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && "archive_note".equals(apiRequest.navigationInfo.getParentEntity().getName()) && 
              !HdServiceDeskUtil.getInstance().isTechnician()) {
              if (apiRequest.navigationInfo.getParentId() == null)
                return false; 
              Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, 0);
              criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), apiRequest.navigationInfo.getParentId(), 0));
              return (Boolean)DBUtilities.getInstance().getResultObject("Arc_WorkOrder_Notes", criteria, "ISPUBLIC");
            } 
            return isAuthorized;
          } 
        } 
      } 
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } 
    return super.isAuthorized(info, definedRoles, eob, apiRequest);
  }

  /**
   * Requests without an API context still get the file contents. DELETE requests get the
   * DataObject straight from the parent, because the deletion path only needs the rows.
   */
  public DataObject getEntityDO(Long id) throws Exception {
    DataObject woDo = super.getEntityDO(id);
    APIRequest apiRequest = APIContext.getAPIRequest();
    if (apiRequest != null && apiRequest.operation.equals(EntityOperation.DELETE))
      return woDo; 
    Boolean movedToFile = true;
    StringBuilder resolution = null, description = null;
    FileInputStream ipDescriptionStream = null;
    try {
      String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
      // Strips directory-traversal characters from the derived folder before it is placed in a
      // file path.
      descFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(descFolder);
      try {
        String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcResolution" + File.separator + descFolder + File.separator + id.toString() + ".html";
        ipDescriptionStream = new FileInputStream(new File(resoFile));
        InputStreamReader resoReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
        BufferedReader resolutionBR = new BufferedReader(resoReader);
        // readLine drops line terminators, so the lines are joined with no separator. For example,
        // "<p>a</p>" followed by "<p>b</p>" on the next line becomes "<p>a</p><p>b</p>".
        resolution = new StringBuilder();
        String resoLine = null;
        while ((resoLine = resolutionBR.readLine()) != null)
          resolution.append(resoLine); 
        resolutionBR.close();
      } catch (Exception e) {
        // Any read failure, such as a missing file, leaves the RESOLUTION value already in the
        // DataObject untouched.
        movedToFile = false;
      } finally {
        if (ipDescriptionStream != null)
          ipDescriptionStream.close(); 
      } 
      // The column is overwritten only when the file was read fully and the DataObject holds a
      // resolution row.
      if (!woDo.isEmpty() && woDo.containsTable("Arc_RequestResolution") && movedToFile)
        woDo.set("Arc_RequestResolution", "RESOLUTION", (resolution.toString() == null) ? "" : resolution.toString()); 
      // The flag is reset so that the description read succeeds or fails independently of the
      // resolution read.
      movedToFile = true;
      try {
        String descFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + descFolder + File.separator + id.toString() + ".html";
        ipDescriptionStream = new FileInputStream(new File(descFile));
        InputStreamReader descReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
        BufferedReader descBR = new BufferedReader(descReader);
        description = new StringBuilder();
        String descLine = null;
        while ((descLine = descBR.readLine()) != null)
          description.append(descLine); 
        descBR.close();
      } catch (Exception e) {
        movedToFile = false;
      } finally {
        if (ipDescriptionStream != null)
          ipDescriptionStream.close(); 
      } 
      if (!woDo.isEmpty() && woDo.containsTable("Arc_WorkOrder") && movedToFile)
        woDo.set("Arc_WorkOrder", "DESCRIPTION", (description.toString() == null) ? "" : description.toString()); 
    } catch (Exception e) {
      e.printStackTrace();
      // Errors outside the two inner reads are printed and rethrown to the caller.
      throw e;
    } 
    return woDo;
  }

  /**
   * Merges the custom fields of every table returned by getUDFTableList. For
   * ALLOWED_VALUES_FOR_FIELDS, or for METAINFO with for=requestproperties, the merged map is then
   * passed to getAllowedTemplateUDF with the resolved template id.
   */
  public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
    logger.log(Level.FINE, "Inside getDynamicFields method");
    Map<String, Field> fields = new LinkedHashMap<>();
    APIRequest request = APIContext.getAPIRequest();
    String forStr = null;
    ArrayList<String> tableNames = RequestUDFUtil.getInstance().getUDFTableList(true, true, true, true);
    Long tempId = null;
    // The template id is resolved only when the request targets archive_request or udf_field;
    // otherwise no template filtering happens.
    if (request != null && (request.entity.equals(Entity.getByName("archive_request")) || request.entity.equals(Entity.getByName("udf_field")))) {
      Long reqId = request.entityId;
      // The request id comes from the entity id, then from the input's current entity id. For a
      // udf_field navigation with a parent, the parent id overrides both.
      if (reqId == null)
        reqId = request.inputData.getCurrentEntityID(); 
      if (request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null)
        reqId = request.navigationInfo.getParentId(); 
      WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
      if (tempId == null && woTransObj != null)
        tempId = woTransObj.getRequestTemplateId(); 
      if (reqId != null && tempId == null) {
        tempId = (Long)WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
        if (woTransObj != null)
          woTransObj.setRequestTemplateId(tempId); 
      } 
      if (tempId == null && request.convenienceOperationName != null) {
        PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
        if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
          InputData inputData = request.inputData;
          JSONObject inputJson = inputData.getInputJSON();
          if (inputJson != null) {
            JSONObject template = inputJson.optJSONObject("template");
            forStr = inputJson.optString("for");
            // optLong yields 0 when id is absent or not numeric, so tempId can be 0 rather than
            // null here.
            if (template != null)
              tempId = template.optLong("id"); 
          } 
        } 
      } 
    } 
    for (int i = 0; i < tableNames.size(); i++) {
      String tableName = tableNames.get(i);
      String cacheKey = "DynamicFields_" + tableName;
      // Field maps are cached per table name, and the cache entry is registered with ColumnAliases
      // as its table list. A cached map that is null or empty is rebuilt.
      LinkedHashMap<String, Field> dynamicFields = (LinkedHashMap)ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
      if (dynamicFields == null || dynamicFields.size() == 0) {
        dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
        ArrayList tableList = new ArrayList();
        tableList.add("ColumnAliases");
        ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
      } 
      // Tables are merged in list order, so a field name repeated in a later table replaces the
      // earlier entry.
      fields.putAll(dynamicFields);
    } 
    if (tempId != null && request != null && request.convenienceOperationName != null) {
      PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
      if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
        // getAllowedTemplateUDF receives the merged map itself, so any change it makes shows up in
        // the returned map.
        WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
      } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
        if (forStr != null && forStr.equalsIgnoreCase("requestproperties"))
          WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId()); 
      } 
    } 
    return fields;
  }

  protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
    LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
    // The first four characters of the UDF table name are dropped to get the table passed to
    // getUDFDO, so "Arc_Foo" becomes "Foo". A name shorter than four characters throws.
    String activeTableName = udfTableName.substring(4);
    DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(activeTableName);
    if (dob.containsTable("ColumnAliases")) {
      Iterator<Row> udfRows = dob.getRows("ColumnAliases");
      while (udfRows.hasNext()) {
        Row row = udfRows.next();
        // Rows in the resources field group are skipped whenever the table name contains "arc_",
        // ignoring case.
        if (row.get("FIELD_GROUP") != null && "resources".equals(row.getString("FIELD_GROUP")) && udfTableName.toLowerCase().contains("arc_"))
          continue; 
        Long id = (Long)row.get("COLUMNALIASESID");
        String fieldType = (String)row.get("FIELD_TYPE");
        CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        // The field key comes from the field type and the alias id, so different aliases map to
        // different keys.
        String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("name", name);
        fieldJson.put("type", customType.getApiType());
        fieldJson.put("display_name", (String)row.get("ALIASNAME"));
        fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
        fieldJson.put("display_type", customType.getFieldName());
        String tableName = (String)row.get("TABLENAME");
        String relTable = udfTableName;
        String columnName = (String)row.get("COLUMNNAME");
        // A decimal field with a positive precision in CONFIG_JSON gets that precision as a string
        // constraint. For example, {"precision":2} yields {"decimal":"2"}, while a zero or missing
        // precision adds no constraint.
        if (customType.equals(CustomModuleConstants.CustomFieldType.DECIMAL)) {
          String additionalAttributes = row.getString("CONFIG_JSON");
          if (!StringUtils.isEmpty(additionalAttributes)) {
            JSONObject additionalAttributesObj = new JSONObject(additionalAttributes);
            if (additionalAttributesObj.optInt("precision") > 0) {
              JSONObject constraints = new JSONObject();
              String precision = String.valueOf(additionalAttributesObj.get("precision"));
              constraints.put("decimal", precision);
              fieldJson.put("constraints", constraints);
            } 
          } 
        } 
        // The mapping joins the passed UDF table name with COLUMNNAME, for example
        // "Arc_Foo.UDF_1", rather than using the row's TABLENAME.
        fieldJson.put("relational_mapping", relTable + "." + columnName);
        DynamicField field = new DynamicField(udfHolder, fieldJson, id);
        // A duplicate name within one table replaces the earlier field, since the map is keyed by
        // name.
        dynamicFields.put(name, field);
      } 
    } 
    return dynamicFields;
  }
}
