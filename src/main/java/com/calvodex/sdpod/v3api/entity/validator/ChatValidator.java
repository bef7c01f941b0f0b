/*
 * Validates chat add and update API requests and fills in server-side fields on the request bean
 * before handing it to the default entity validation. Updates first require the caller to be an
 * active user of the chat, and then both operations require SDP chat to be enabled. Requesters who
 * add a chat pass global, user-group, site, chat-limit, operational-hours, request and
 * support-group checks, and the code sets their status and site. Technicians who add a chat get
 * the chat entity type chosen from which of technician, request_chat_association, group or channel
 * they sent, with entity_id, title, status and last message time filled in. A failed rule ends the
 * call with an SDPAPIException.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat-specific rules and bean edits run first, and then the result of the parent validation
 * is returned, unless a rule has already thrown.
 */
public class ChatValidator extends DefaultEntityValidator
{
	private static Logger logger = Logger.getLogger(ChatValidator.class.getName());
	/**
	 * These three fields are reassigned from their singletons at the start of every validate call,
	 * so they stay null until the first call and are shared by any later calls on the same
	 * instance.
	 */
	private ServiceDeskUtil sdUtil = null;
	private NotificationUtil notifUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;

	public ChatValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception 
	{
		EntityOperation operation = req.operation;
		boolean is_valid = true;

		Long userId = req.userId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		techUtil = TechnicianAvailabilityUtil.getInstance();
		String userType = sdUtil.getUserType();

		// For updates, the request's entity id is the chat id, so a caller who is not an active
		// user of that chat is rejected before any feature setting is checked.
		if(EntityOperation.UPDATE.equals(operation))
		{
			Long chatId = req.entityId;
			if(!chatUtil.isActiveChatUser(chatId, userId))
			{
				throw new com.calvodex.sdpod.v3api.SDPAPIException(4002);
		    }
		}

		if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))
		{
			/** 
			 * # Chat enabled for SDP or not.
			 */
			if(!chatUtil.getIsSDPChatEnabled())
			{
				throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.disabled.message", 4020);
			}
			
			// For requesters, the global, user-group and site checks run for both add and update,
			// in that order, and the first one that fails decides the message.
			if("Requester".equals(userType))
			{
				// Global Chat Setting for requester
				boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
				if(!isRequesterChatEnabled)
				{
					throw new com.calvodex.sdpod.v3api.SDPAPIException("api.requester.chat.disabled.message", 4020);
				}

				// Chat enabled for static User group.
				boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
				if(!isChatEnabledForRequester)
				{
					throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.user.disabled.message", 4020);
				}

				// Chat enabled for requester site
				Long siteId = sdUtil.getRequesterSite(userId);
				boolean is_chat_enabled_for_site = chatUtil.isChatEnabledForTheSite(siteId);
				if(!is_chat_enabled_for_site)
				{
					throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.site.disabled.message", 4020);
				}

				if(EntityOperation.ADD.equals(operation))
				{
					// Chat Limit for requester
					if(!chatUtil.isRequesterAllowedToInitChat(userId, null))
					{
						throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.maximum.count.warning.message", 4020);
					}

					JSONObject inputDataObject = new JSONObject();

					// inputDataObject is the same object as currentBean, so later put and remove
					// calls on currentBean also change what the has checks on inputDataObject see.
					inputDataObject = (JSONObject)currentBean;

					/**
					 * Requesters may not pass a title for the chat.
					 */
					if(inputDataObject.has("title"))
					{
						throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
					}

					Long workorderId = null;

					// The request id is read from request_chat_association.request.id; org.json
					// getJSONObject and getLong throw if any level is missing, so an incomplete
					// association fails here.
					if(inputDataObject.has("request_chat_association"))
					{		
						workorderId = inputDataObject.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");

						if(workorderId != null)
						{
							currentBean.put("entity_id", workorderId);
						}					
					}

					/**
					 * we are not allowing requesters to initiate chat
					 * outside the branch/site's operational hours.
					 */
					if(!ChatUtil.getInstance().isChatEnabledInOperationalHours(siteId))
					{
						throw new  com.calvodex.sdpod.v3api.SDPAPIException("api.request.chat.disabled.ophours.message", 4020);
					}

					boolean is_new_req_chat_enabled = chatUtil.getIsNewReqChatEnabled();

					// A chat with no linked request counts as a new-request chat and is allowed
					// only when that setting is on, so a requester who sends no association while
					// the setting is off is rejected.
					if(!is_new_req_chat_enabled && workorderId==null)
					{
						throw new com.calvodex.sdpod.v3api.SDPAPIException("api.new.request.chat.disabled.message", 4020);
					}

					boolean is_user_wo_permitted = true;

					// A chat linked to a request needs three things: the requester must be allowed
					// on that request, a message must be sent, and if the request's status id
					// equals the Closed status id, closed-request chat must be enabled.
					if(workorderId != null)
					{
						is_user_wo_permitted = chatUtil.isUserAllowedForWorkOrder(userId, workorderId);

						if(!is_user_wo_permitted)
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.user.workorder.warning.message", 4020);
						}

						if(!inputDataObject.has("message"))
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
						}

						if(WorkOrderUtil.getInstance().getWorkOrderStatus(workorderId.toString())!=null)
						{
							// The stored status is parsed as a number before the comparison, so a
							// status string that is not numeric would throw NumberFormatException
							// here.
							long statusIDWorkorder= Long.parseLong(WorkOrderUtil.getInstance().getWorkOrderStatus(workorderId.toString()));  
							long statusIDClosedReq = HdServiceDeskUtil.getInstance().getStatusID("Closed");
							if(statusIDWorkorder == statusIDClosedReq)
							{
								if(!chatUtil.getIsClosedReqChatEnabled()){
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.request.closed.chat.request.disabled.message", 4020);
								}
							}
						}
					}
					
					boolean is_user_allowed_in_group = true;
					Long groupId = null;

					// The chosen support group must be open to requesters of the requester's site,
					// and chat must also be enabled for that group.
					if(inputDataObject.has("group"))
					{
						groupId = inputDataObject.getJSONObject("group").getLong("id");

						is_user_allowed_in_group = chatUtil.isRequesterAllowedInGroup(siteId, groupId);

						if(!is_user_allowed_in_group)
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.group.warning.message", 4020);
						}
						else
						{
							if(!chatUtil.isChatEnabledForTheGroup(groupId))
							{
								throw new com.calvodex.sdpod.v3api.SDPAPIException(4002);
							}
						}
					}

					// The support-group mandate only applies to chats that are not linked to a
					// request.
					if(workorderId == null)
					{
						boolean is_supportgroup_mandate = chatUtil.isSupportGroupMandate();
						
						if(is_supportgroup_mandate && groupId==null)
						{
							throw new  com.calvodex.sdpod.v3api.SDPAPIException("api.chat.support.group.mandate", 4020);
						}

						if(inputDataObject.has("title"))
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
						}
					}


					// Requesters may not send entity, technician or status; of these, the server
					// sets status to the unpicked status id just below.
					if(inputDataObject.has("entity") || inputDataObject.has("technician") || inputDataObject.has("status"))
					{
						throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
					}

					if(!inputDataObject.has("status"))
					{						
						currentBean.put("status", chatUtil.getChatStatusID("unpicked"));
					}

					// site of the requester, when one is set
					if(siteId != null && siteId!=-1)
					{
						currentBean.put("site", siteId);	
					}	
				}
			}

			else if("Technician".equals(userType))
			{
				if(EntityOperation.ADD.equals(operation))
				{
					// Global Chat Setting for technician
					boolean isTechChatEnabled = chatUtil.isTechnicianChatEnabled();

					JSONObject inputDataObject = new JSONObject();
					inputDataObject = (JSONObject)currentBean;					
					// Chat with another technician
					if(inputDataObject.has("technician") && inputDataObject.getJSONObject("technician") != null)
					{
						if(!isTechChatEnabled)
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.tech.chat.disabled.message", 4020);
						}

						// When technician.id is null this block is skipped and no entity is set
						// here.
						if(!inputDataObject.getJSONObject("technician").isNull("id"))
						{
							long techid = inputDataObject.getJSONObject("technician").getLong("id");
							
							// The target must be a technician by user type and must also appear in
							// the map of technicians that have a login.
							if(!"Technician".equals(sdUtil.getUserType(techid)))
							{
								throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.operation.not.allowed", 4020);
							}
							
							LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
							if(!usersMap.containsKey(techid))
							{
								throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
							}

							// If chat_id is sent, the chat becomes a fluid group chat:
							// technician_list is made of the new technician followed by each user
							// of the existing chat, and the single technician key is removed. For
							// example, users "5" and "7" plus technician {id:9} give
							// [{id:9},{id:"5"},{id:"7"}].
							if(inputDataObject.has("chat_id")) // Group chat with the users of an existing chat
							{
								currentBean.put("entity", chatUtil.getChatEntityNumber("fluid_group_chat"));
								long chatId = inputDataObject.getLong("chat_id");
								ArrayList UsersForExistingChat = chatUtil.getChatUsers(chatId);
								if(!chatUtil.isActiveChatUser(chatId, userId))
								{
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.operation.not.allowed",4020);
							   	}
								JSONArray techlist = new JSONArray();
								techlist.put(inputDataObject.getJSONObject("technician"));

								int usersSize = UsersForExistingChat.size();
								for(int i=0; i<usersSize; i++)
								{
									 String chatUserId = (String)UsersForExistingChat.get(i);
									 JSONObject techIdJson = new JSONObject();
									 techIdJson.put("id", chatUserId);
									 techlist.put(techIdJson);
								}
									
								currentBean.put("technician_list", techlist);
								currentBean.remove("technician");
							}	
							else // One-To-One chat
							{
								currentBean.put("entity", chatUtil.getChatEntityNumber("technician_chat"));
							}
						}
					}

					// Multiusers chat or TR chat from request
					if(inputDataObject.has("request_chat_association") && inputDataObject.getJSONObject("request_chat_association") != null)
					{
						Long workorderId = null;						
						workorderId = inputDataObject.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
                        boolean is_tech_has_access = HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && WorkOrderUtil.getInstance().checkUserAccessPersmission(workorderId) ? true:false;  
						if(!is_tech_has_access)                     
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.validation.unauthorised", 4020);
						}
	
						if(workorderId != null)
						{
							currentBean.put("entity_id", workorderId);
						}
						
						// Collaborators chat or TR-Chat, unless the entity is given
						if(!inputDataObject.has("entity"))
						{
							if(inputDataObject.has("technician_list"))
							{
								if(!isTechChatEnabled)
								{
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.tech.chat.disabled.message", 4020);
								}

								// Each listed id must belong to a technician who has a login, and
								// later repeats are removed from the sent array in place. For
								// example, [{id:3},{id:4},{id:3}] becomes [{id:3},{id:4}].
								JSONArray techList = inputDataObject.getJSONArray("technician_list");
    			                Iterator<Object> iterator = techList.iterator();
    			                ArrayList collabs = new ArrayList<>();	
								LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();	
								
								while (iterator.hasNext()) 
								{
									JSONObject technicianJson = new JSONObject(iterator.next().toString());
									long tech_id = technicianJson.getLong("id");
									if(!usersMap.containsKey(tech_id))
									{
										throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
									}
									if(collabs.contains(tech_id)) 
									{
										iterator.remove();
									}
									else 
									{
										collabs.add(tech_id);
									}
								}

            					// Collaborators chat needs its own setting to be on and the caller
            					// to be permitted on the request.
            					boolean isCollaboratorsChatEnabled = chatUtil.isCollaboratorsChatEnabled();
								if(!isCollaboratorsChatEnabled)
								{
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.collaborators.chat.disabled.message", 4001);
								}
            					if(!chatUtil.isUserPermittedInEntity("collaborators_chat", userId, workorderId))
								{
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.operation.not.allowed",4020);
							   	}
								currentBean.put("entity", chatUtil.getChatEntityNumber("collaborators_chat"));              					
            				}
							else
							{
								// Tech-Req chat
								currentBean.put("entity", chatUtil.getChatEntityNumber("tech_req_chat"));
								long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
								
								if(userId.equals(requesterId)){
									throw new com.calvodex.sdpod.v3api.SDPAPIException("common.chat.self.chat.error",4001);
								}
								Object userLoginName = sdUtil.getLoginNameFor(requesterId);
								if(userLoginName==null){
									throw new com.calvodex.sdpod.v3api.SDPAPIException("common.chat.no.login.exists",4001);
								}
								if(!chatUtil.isChatEnabled(requesterId, sdUtil.getUserType(requesterId)) && !sdUtil.isTechnicianCheck(requesterId)){
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.user.chat.disabled.message",4001);
								}
							}							
						}			
					}

					// support group chat
					if(inputDataObject.has("group") && inputDataObject.getJSONObject("group") != null)
					{
						if(!isTechChatEnabled)
						{
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.tech.chat.disabled.message", 4020);
						}

						if(!inputDataObject.getJSONObject("group").isNull("id"))
						{
							long groupId = inputDataObject.getJSONObject("group").getLong("id");
							if(!chatUtil.isUserPermittedInEntity("support_group_chat",userId,groupId)){
								throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.operation.not.allowed",4020);
							}					
							if(!inputDataObject.has("entity")){
								currentBean.put("entity", chatUtil.getChatEntityNumber("support_group_chat"));
								currentBean.remove("group");
							}
							if(!inputDataObject.has("entity_id")){
								currentBean.put("entity_id", groupId);
							}

							// The group's row is looked up by QUEUEID in the cached
							// QueueDefinition data to build a default title from the queue name
							// and, if the queue has a site, the site name. For example, queue
							// Network in site East gives "Network, East".
							DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
							Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),groupId,0);
							Row queueRow = queueObj.getRow("QueueDefinition",crit);
							Long siteId = (Long) queueRow.get("SITEID");
							String title = (String)queueRow.get("QUEUENAME");
							if (siteId != null) {
								title = title+", "+sdUtil.getSiteName(siteId);
							}
							if(!inputDataObject.has("title")){
								currentBean.put("title",title);
							}
						}
					}		
					
					// Public and private channel chat
					if(inputDataObject.has("channel") && inputDataObject.getJSONObject("channel") != null && !inputDataObject.getJSONObject("channel").isNull("id"))
					{
						long channelId = inputDataObject.getJSONObject("channel").getLong("id");
						if(!chatUtil.isUserPermittedInEntity("channel",userId,channelId)){
							throw new com.calvodex.sdpod.v3api.SDPAPIException("api.chat.operation.not.allowed",4020);
						}					
						if(!inputDataObject.has("entity")){
							currentBean.put("entity", chatUtil.getChatEntityNumber("channel"));
							currentBean.remove("channel");
						}
						if(!inputDataObject.has("entity_id")){
							currentBean.put("entity_id", channelId);
						}
                        if(!inputDataObject.getJSONObject("channel").isNull("name")){
                            currentBean.put("title", inputDataObject.getJSONObject("channel").getString("name"));
                        }
					}

					// Technicians may not send status; the server sets it to the ongoing status
					// id.
					if(inputDataObject.has("status"))
					{
						throw new com.calvodex.sdpod.v3api.SDPAPIException(4001);
					}

					if(!inputDataObject.has("status"))
					{						
						currentBean.put("status", chatUtil.getChatStatusID("ongoing"));
					}

					// On every technician add, last_mesg_time is set to the current epoch time in
					// milliseconds.
					currentBean.put("last_mesg_time", System.currentTimeMillis());
				}
			}
		}

		// After the chat rules and bean edits, the parent validation decides the return value.
		return super.validate(diff, currentBean, req);
	}
}
