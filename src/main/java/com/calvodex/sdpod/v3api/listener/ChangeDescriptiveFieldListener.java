/*
 * Adjusts change descriptive fields (plans) while a change is bulk-closed, and re-runs change
 * workflow after a direct descriptive-field update. beforeDBEvent acts only for a sub-request
 * whose parent request carries the "fromChangeBulkClose" transient value. For those, it resets the
 * request path and then runs the attachment step and the inline-image step in that order. The
 * parent request's transient values act as state shared across sibling sub-requests: one flag asks
 * for attachments to be copied, and a cache holds rewritten inline image URLs. afterDBEvent
 * rebuilds the parent change JSON and runs workflow statements on it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDescriptiveFieldListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(ChangeDescriptiveFieldListener.class.getName());
    
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Reads the request from the thread's API context rather than from the event.
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
            APIRequest parentReq = null;
            if (apiRequest.isSubRequest()) {
                parentReq = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                if (parentReq != null && parentReq.getTransientValue("fromChangeBulkClose") != null) {
                    NavigationInfo nav = apiRequest.navigationInfo;
                    // If the parent's plural name is "changes" and its id is 42, the path becomes
                    // "/changes/42/descriptive_fields".
                    String path = "/"+nav.getParentEntity().getPluralName()+"/"+nav.getParentId()+"/"+"descriptive_fields";
                    apiRequest.reqPath = path; 

                    handleAttachmentCopy(event, parentReq, apiRequest); // handling attachments
                    // Must run after the attachment step, because it overwrites reqPath again with
                    // the entity id appended.
                    handleInlineImages(event, parentReq, apiRequest); // handling inlineImages
                }
            }
        } catch (Exception exp) {
            throw exp;
        }
    }

    @SuppressWarnings("unchecked")
    private void handleAttachmentCopy(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception {
        try {
            if (event.differingValues.containsKey("attachments")) {
                // Both diff values are cast to JSONArray, so an attachments diff holding anything
                // else fails here.
                JSONArray oldAttachmentsInDiff = (JSONArray) event.differingValues.get("attachments").getOldValue();
                JSONArray newAttachmentsInDiff = (JSONArray) event.differingValues.get("attachments").getNewValue();
                // The limit comes from the first tuple property of the change_descriptive_field
                // "attachments" field.
                Long maxAttachmentLimt = ((TupleProperty) EntityFields.getFieldByName(Entity.getByName("change_descriptive_field"), "attachments").getTuplePropertyList().get(0)).getMaximumLimit();

                // Old and new counts are added because both sets are kept later. With a limit of
                // 10, 4 old plus 7 new gives 11, which throws.
                if (oldAttachmentsInDiff.length() + newAttachmentsInDiff.length() > maxAttachmentLimt) {
                    throw new SDPAPIException("sdp.attachment.max.file.length", maxAttachmentLimt, apiRequest.entity.getErrorCode("tuple_properties").intValue(), "attachments");
                }

                // Copying happens only when the parent request asks for it. Otherwise the new
                // attachments keep their given ids.
                if (parentReq.getTransientValue("copyAttachments") != null) {
                    LOGGER.log(Level.INFO,"Copying Bulk Close Change Operation for Status name");
                    ArrayList<Long> attachmentIds = new ArrayList<>();
                    for (Object attachmentObj : newAttachmentsInDiff) {
                        JSONObject att = (JSONObject) attachmentObj;
                        attachmentIds.add(att.getLong("id"));
                    }

                    APIResult copyAttachments = AttachmentUtil.getInstance().handleAttachments(attachmentIds, event.getNavigationInfo(), event.getEntity(), null, APIContext.getLoggedInUserId(), "attachments");

                    // A failed copy is only logged. Processing goes on and the new attachments
                    // keep their original ids.
                    if (copyAttachments.er.getFinalStatus() == MessageType.FAILED) {
                        LOGGER.log(Level.SEVERE, "Error while copying attachments to change:close details: "+ copyAttachments.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                    } else {
                        JSONArray newAttachments = new JSONArray();
                        if(copyAttachments.er.getData() != null){
                            // A single copied object is wrapped into a one-element array, so the
                            // loop below handles one or many results the same way.
                            JSONArray copiedAttachments = copyAttachments.er.getData() instanceof JSONObject ? new JSONArray().put(copyAttachments.er.getData()) : new JSONArray(copyAttachments.er.getData());
                            newAttachments.putAll(copiedAttachments);                        
                        }
                        // Mapping is by position: the i-th copied id replaces the id of the i-th
                        // new attachment in the diff, so the copy result must keep the input
                        // order.
                        for (int attIdx = 0; attIdx < newAttachments.length(); attIdx++) {
                            Long newAttId = ((JSONObject) newAttachments.get(attIdx)).getLong("id");
                            ((JSONObject) newAttachmentsInDiff.get(attIdx)).put("id", newAttId);
                        }
                    }
                }
                //old and new attachments are both kept after bulk close of change.
                for(Object attachmentObj : oldAttachmentsInDiff){
                    JSONObject att = (JSONObject)attachmentObj;
                    // Appends each old attachment after the new ones in the diff's new value, so
                    // the saved list holds both.
                    newAttachmentsInDiff.put(att);
                }
            }
        } catch (Exception ex) {
            // Logged and rethrown, so the save fails instead of going ahead half-done.
            LOGGER.log(Level.SEVERE,"Exception while handling Attachment in Change Bulk Close",ex);
            throw ex;
        }
    }

    private void handleInlineImages(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception {
        try {
            // Only runs when the description changed. Other updates leave inline images alone.
            if (event.differingValues.containsKey("description")) {
                NavigationInfo nav = apiRequest.navigationInfo;
                // Unlike the path set earlier, this one ends in the entity id, e.g.
                // "/changes/42/descriptive_fields/7".
                String path = "/"+nav.getParentEntity().getPluralName()+"/"+nav.getParentId()+"/"+"descriptive_fields"+"/"+apiRequest.entityId;
                apiRequest.reqPath = path;
                String content = (String) event.differingValues.get("description").getNewValue();
                Map<String, String> inlineURLs = new HashMap<>();
                HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);
                for (Map.Entry<String, String> URLs : inlineURLs.entrySet()) {
                    String imageUrl = URLs.getKey();
                    // The media id is the last URL segment. A non-numeric segment throws
                    // NumberFormatException, which the catch below logs and rethrows.
                    Long mediaId = Long.valueOf(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
                    // The cache key is per media id on the parent request, so sibling sub-requests
                    // in the same bulk close reuse the URL stored by the first one that saw that
                    // image.
                    if (parentReq.getTransientValue("copyInlineImageUrl_" + mediaId) != null) {
                        content = StringUtils.replace(content, imageUrl, (String) parentReq.getTransientValue("copyInlineImageUrl_" + mediaId));
                    } else {
                        // The first occurrence points at the path without the entity id, e.g.
                        // "/api/v3/changes/42/descriptive_fields/images/5". Later siblings get the
                        // cached form "/api/v3/changes/42/descriptive_fields/7/images/5".
                        content = StringUtils.replace(content, imageUrl, "/api/v3"+path.substring(0,path.lastIndexOf('/'))+"/images/"+mediaId);
                        parentReq.setTransientValue("copyInlineImageUrl_" + mediaId, "/api/v3"+path+"/images/"+mediaId);
                    }
                    // The bean is rewritten after each replacement, so it always holds the content
                    // with every URL replaced so far.
                    event.new_beanobj.put("description", content);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while handling Inlineimage in Change Bulk Close",ex);
            throw ex;
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        // Only top-level updates of change_descriptive_field trigger this. Sub-requests, such as
        // those made during a bulk close, are skipped.
        if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.entity.getName().equals("change_descriptive_field") && !apiRequest.isSubRequest()){
            // Clears the PARENT_CHANGE_JSON transient value before the parent change JSON is
            // fetched again.
            apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);
            JSONObject parentJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest,null, true);
            // The parent change JSON is cast to EntityBeanObject before the workflow statements
            // run on it.
            WorkflowProcessor.getInstance().exectuteStatements( (EntityBeanObject) parentJSON,false,false, false);
        }
    }

}
