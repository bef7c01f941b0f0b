/*
 * Serves the AJAX calls behind the AI prediction settings and suggestions, choosing a branch by
 * the command request parameter. doGet runs a prediction on text and returns a stored dataset.
 * doPost switches a prediction module on or off, saves edited or restored training data, records a
 * technician's verdict on a prediction, handles discard and remind-later on suggestions, and
 * switches the bot on or off. Each branch writes its own small JSON or plain-text body and catches
 * its own exceptions, so most failures show up only in the log. The two verification helpers check
 * the caller's role and record scope, stamp the prediction row as verified once, and hand back a
 * result that doPost turns into history and notification entries.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the shared logger, so one servlet instance can serve concurrent
 * requests; all per-request data lives in locals.
 */
public class AIAjaxServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AIAjaxServlet.class.getName());

	/**
	 * Handles read-side commands. getQueryResult runs a prediction on the testdata text and maps
	 * the raw label to localized text; getData returns the stored dataset for an action as a JSON
	 * download. Any other command, including a missing one, falls through to the localized
	 * not-supported failure.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "command in doget::{0}", commandStr);
		if ((commandStr != null) && (commandStr.equalsIgnoreCase("getQueryResult"))) {
			try {
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				logger.log(Level.INFO, "inside getQueryresult");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				String queryStr = request.getParameter("testdata");
				String actionVar = request.getParameter("action");
				JSONObject status = new JSONObject();
				// Prerequisite checks fill status only on failure or warning. An empty status
				// object is the signal that the query may run, so each later step first tests
				// status.isEmpty().
				if (!AIUtil.isAIConfigurationsInitialized()) {
					status.put("status", "failure");
					status.put("message", bnd.getString("zia.prerequisite.enable.msg"));
				}
				// The isEmpty test short-circuits, so action is only read here once configuration
				// is initialized. A request without action then throws, and the catch only logs
				// it.
				if (status.isEmpty() && actionVar.equalsIgnoreCase("approvalprediction")) {
					if (!AIUtil.isMLAPInitialized()) {
						status.put("status", "failure");
						status.put("message", bnd.getString("zia.prerequisite.enableapproval.msg"));
					} else {
						// When no backup model exists for approval prediction, initial training is
						// started and the caller gets a warning with no prediction on this
						// request.
						if (AIUtil.isBackupModelNotAvailable(actionVar)) {
							TrainingParameter trainingParameter = new TrainingParameter();
							trainingParameter.setActionName("approvalprediction");
							trainingParameter.setInitialTraining(true);
							AIUtil.traincustomizedData(trainingParameter, false);
							status.put("status", "warning");
							status.put("message", bnd.getString("zia.train.inprogress"));
						}
					}
				}
				if (status.isEmpty()) {
					QueryParameter qrParam = new QueryParameter();
					qrParam.setQueryString(queryStr).setActionName(actionVar).setHtmlContentFlag(false);
					// queryData returns a JSON whose prediction field holds the raw label that is
					// compared below, for example Approve or Retain Closure.
					String action = ZiaOperationHandler.getInstance().queryData(qrParam).getString("prediction");
					// Raw labels are compared ignoring case and turned into localized text; a
					// label outside the known set becomes the unknown-prediction text. Actions
					// other than approval and reopen pass the raw label through unchanged.
					if (actionVar.equalsIgnoreCase("approvalprediction")) {
						if (action.equalsIgnoreCase("Approve")) {
							action = bnd.getString("sdp.purchase.status.approved");
						} else if (action.equalsIgnoreCase("Reject")) {
							action = bnd.getString("sdp.purchase.status.rejected");
						} else if (action.equalsIgnoreCase("Need Clarification")) {
							action = bnd.getString("sdp.approve.needclarification");
						} else {
							action = bnd.getString("zia.prediction.unknown");
						}
					} else if (actionVar.equalsIgnoreCase("reopenprediction")) {
						if (action.equalsIgnoreCase("Reopen")) {
							action = bnd.getString("zia.reopen.label");
						} else if (action.equalsIgnoreCase("Retain Closure")) {
							action = bnd.getString("zia.notreopen.label");
						} else {
							action = bnd.getString("zia.prediction.unknown");
						}
					}
					PrintWriter out = response.getWriter();
					// The success body has a fixed shape holding only status and the localized
					// action text.
					out.print("{\"status\" :\"success\", \"action\":\"" + action + "\"}");
				} else {
					PrintWriter out = response.getWriter();
					// Failure and warning replies echo the status object built above, with its
					// status and message keys.
					out.print(status);
					out.close();
				}
			} catch (Exception e) {
				// Errors are only logged, so the client gets whatever was written before the
				// failure, often an empty text/plain body.
				logger.log(Level.SEVERE, "Exception in getQueryResult", e);
			}
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("getData"))) {
			try {
				logger.log(Level.INFO, "inside getdata");
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename=prediction_data.json");
				response.setCharacterEncoding("UTF-8");
				String actionName = request.getParameter("action");
				// The defaults describe an action that is already enabled and has balanced data.
				// Only reopenprediction looks up the real flags.
				Boolean isNotYetEnabled = false;
				Boolean isBalanced = true;
				if (actionName.equalsIgnoreCase("reopenprediction")) {
					isNotYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
					// BALANCED_REOPEN is stored as text. Boolean.valueOf gives true only for
					// "true", ignoring case, so any other stored value reads as unbalanced.
					if (AIUtil.getAIProperty("BALANCED_REOPEN") != null) {
						isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
					}
				}
				JSONObject dataJSON = new JSONObject();
				// dataset holds whatever AIUtil.getDataToDisplay returns for the action; a missing
				// action parameter has already thrown at the equalsIgnoreCase above.
				dataJSON.put("dataset", AIUtil.getDataToDisplay(actionName));
				logger.log(Level.FINE, "datajson::{0}", dataJSON);
				dataJSON.put("status", "success");
				dataJSON.put("not_yet_enabled", isNotYetEnabled);
				dataJSON.put("is_balanced", isBalanced);
				PrintWriter out = response.getWriter();
				out.print(dataJSON);
				out.close();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in getData", e);
			}
		} else {
			// Fallback for unknown commands. The bundle here is built from the request rather than
			// the user id, and any error while writing is swallowed.
			try {
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
				response.setCharacterEncoding("UTF-8");
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString(
						"sdp.api.errormessage.operation.notsupported"));
				PrintWriter out = response.getWriter();
				out.print(status);
				out.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Handles write-side commands. Each branch checks prerequisites and portal state, makes its
	 * change, records an audit or history entry where needed, and writes a JSON or plain-text
	 * status body.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "in AIAjaxServlet doPost command: {0}", commandStr);
		if ((commandStr != null) && (commandStr.equalsIgnoreCase("updatePrediction"))) {
			try {
				TrainingParameter trParams  = new TrainingParameter();
				logger.log(Level.INFO, "inside prediction edit");
				String actionName = request.getParameter("actionname");
				trParams.setActionName(actionName).setLabel1JSON(null).setLabel2JSON(null);
				// Read before the module row is toggled, so the branches below see the state as it
				// was when the request arrived.
				Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
				SDResourceBundle bnd = new SDResourceBundle(request);
				Long moduleId = null, portalId = null;
				String action = "", succMsg = "", displayName = "", status = "success";
				// Criteria comparison code 0 is an equality match; the same form is used for every
				// lookup in this file.
				Criteria modCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionName, 0);
				DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", modCri);
				// If no module row matches the action name, no response body is written at all.
				if (!moduleDO.isEmpty()) {
					Row modRow = moduleDO.getFirstRow("AI_Module");
					moduleId = (Long) modRow.get("MODULEID");
					portalId = (Long) modRow.get("HELPDESKID");
					Boolean isEnabled = (Boolean) modRow.get("ACTION_ENABLED");
					// Retired or license-expired portals may not change settings. They get the
					// restricted-portal message, and no audit entry is written.
					if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
						// The command toggles: an enabled module is disabled at once, while a
						// disabled one is enabled only after the prerequisite checks pass.
						if (isEnabled) {
							modRow.set("ACTION_ENABLED", false);
							// updateRow marks the changed row inside the DataObject and update
							// persists that DataObject. Both calls are needed for the flag to
							// reach storage.
							moduleDO.updateRow(modRow);
							ResourcesUtil.getInstance().update(moduleDO);
							action = "prediction_disabled";
							if ("approvalprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.approval.label");
								// Disabling approval prediction also turns off the acknowledgement
								// notification, unless the platform-level approval_prediction use
								// case is still enabled.
								if(!PlatformAIUtil.isUseCaseEnabled("approval_prediction")){
									AIUtil.disableApprovalAcknowledgementNotification();
								}
							} else if ("reopenprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.reopen.label");
							} else if ("categoryprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.category.label");
							} else {
								displayName = bnd.getString("zia.template.label");
							}
							// The disabled message takes the display name as its only argument.
							succMsg = bnd.getString("ziaconfig.prediction.disabled", new Object[] { displayName });
						} else {
							// When enabling, the general prerequisite and the approval-specific
							// one are checked before the row is touched, so a failure leaves the
							// module disabled.
							if (!AIUtil.isAIConfigurationsInitialized()) {
								status = "failure";
								succMsg = bnd.getString("zia.prerequisite.enable.msg");
							} else if ("approvalprediction".equalsIgnoreCase(actionName)
									&& !AIUtil.isMLAPInitialized()) {
								status = "failure";
								succMsg = bnd.getString("zia.prerequisite.enableapproval.msg");
							} else {
								// The module bean is loaded before the flag is set; its action
								// decides which training path runs below.
								AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
								modRow.set("ACTION_ENABLED", true);
								moduleDO.updateRow(modRow);
								ResourcesUtil.getInstance().update(moduleDO);
								// minLimit stays 0 unless the dataset check reports failure. It is
								// then shown in the warning message.
								Long minLimit = 0L;
								// Reopen prediction trains a default model when the action has not
								// been enabled before, or starts training again when no backup
								// model exists.
								if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
									if (notYetEnabled) {
										logger.log(Level.INFO, "Training not yet enabled.Start to train default data");
										trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
												.setUserID(HdServiceDeskUtil.getInstance().getUserId());
										ZiaOperationHandler.getInstance().trainData(trParams);
									} else if (AIUtil.isBackupModelNotAvailable(actionName)) {
										logger.log(Level.INFO,
												"Trained model is not available. Start to train default/custom model");
										trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
												.setUserID(HdServiceDeskUtil.getInstance().getUserId());
										// For reopen, the training started after a missing backup
										// runs with initial training turned off.
										if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
											trParams.setInitialTraining(false);
										}
										ZiaOperationHandler.getInstance().trainData(trParams);
									}
								} else if (aiModule.getAction().equalsIgnoreCase("categoryprediction")
										|| aiModule.getAction().equalsIgnoreCase("templateprediction")) {
									trParams.setAimodule(aiModule).setOperation("create")
											.setUserID(HdServiceDeskUtil.getInstance().getUserId());
									// Category and template prediction first check the training
									// dataset. A failure result carries minLimit and turns status
									// into warning, and on a first enable it also adds the daily
									// update schedule.
									JSONObject result = AIUtil.getTrainingDataset(trParams, false);
									if (result.getString("status").equals("failure")) {
										if (notYetEnabled) {
											TrainingScheduler.addAIDailyUpdateSchedule();
										}
										status = "warning";
										minLimit = result.getLong("minLimit");
									} else {
										// With enough data, a training schedule is added for the
										// module's job when one exists. success-notify later picks
										// the notify message and is then turned back into plain
										// success.
										Long jobId = AIUtil.getTrainingJobID(moduleId);
										if (jobId != null) {
											AIConfigUtil.addTrainingSchedule(jobId,
													"AIUserTrainingSchedule");
										}
										status = "success-notify";
									}
								} else if (aiModule.getAction().equalsIgnoreCase("approvalprediction")) {
									// Approval prediction starts initial training only when no
									// backup model exists, and on a first enable it stores
									// approval_prediction_enabled_once as true.
									if (AIUtil.isBackupModelNotAvailable("approvalprediction")) {
										TrainingParameter trainingParameter = new TrainingParameter();
										trainingParameter.setActionName("approvalprediction");
										trainingParameter.setInitialTraining(true);
										AIUtil.traincustomizedData(trainingParameter, false);
									}
									if(AIUtil.isZiaActionNotYetEnabled("approvalprediction")) {
										AIUtil.setAIProperty("approval_prediction_enabled_once","true");
										logger.log(Level.INFO, "Configuring approval_prediction_enabled_once as \"True\"");
									}
								}
								action = "prediction_enabled";
								if ("approvalprediction".equalsIgnoreCase(actionName)) {
									displayName = bnd.getString("zia.approval.label");
								} else if ("reopenprediction".equalsIgnoreCase(actionName)) {
									displayName = bnd.getString("zia.reopen.label");
								} else if ("categoryprediction".equalsIgnoreCase(actionName)) {
									displayName = bnd.getString("zia.category.label");
								} else {
									displayName = bnd.getString("zia.template.label");
								}
								// Example: enabling category prediction with too little data gives
								// status warning and the warning message built from the display
								// name and minLimit; the client sees warning as the status.
								if ("warning".equals(status)) {
									succMsg = bnd.getString("zia.training.warning",
											new Object[] { displayName, minLimit });
								} else if ("success-notify".equals(status)) {
									succMsg = bnd.getString("zia.training.notify", new Object[] { displayName });
									status = "success";
								} else {
									succMsg = bnd.getString("ziaconfig.prediction.enabled",
											new Object[] { displayName });
								}
							}
						}
						// The audit entry is written on every path for an allowed portal, with
						// operation prediction_enabled, prediction_disabled, or an empty string
						// when a prerequisite check stopped the enable.
						HashMap<String, Object> auditMap = new HashMap<>();
						auditMap.put("entityId", moduleId);
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation", action);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(
								(List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
					} else {
						succMsg = bnd.getString("mdh.restricted.portals.cud.msg");
						status = "failure";
					}
					// The reply carries status, which is success, warning or failure, and the
					// localized message.
					response.setContentType("text/json");
					response.setHeader("Content-disposition", "attachment; filename=prediction_action.json");
					PrintWriter out = response.getWriter();
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("status", status);
					responseJSON.put("message", succMsg);
					out.print(responseJSON);
					out.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in updatePrediction", e);
			}
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("updateTechVerification"))) {
			// Records a technician's thumbs up or thumbs down on one stored prediction, identified
			// by ziaid.
			try {
				logger.log(Level.INFO, "inside updatetech verification");
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject verifiedJSON = new JSONObject();
				String prediction = "";
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename=tech_verification.json");
				response.setCharacterEncoding("UTF-8");
				String verifiedAs = request.getParameter("verifiedas");
				// ziaid must be numeric. A missing or malformed value throws, and the request ends
				// with only a log entry.
				Long ziaId = Long.valueOf(request.getParameter("ziaid"));
				String fromModule = request.getParameter("frommodule");
				String action = request.getParameter("action");
				String verifiedAction = request.getParameter("verified_action");
				// Only approval and reopen are dispatched. For any other action verifiedJSON stays
				// an empty object, reading statusmsg throws, and the request ends in the catch.
				if ("approvalprediction".equalsIgnoreCase(action)) {
					verifiedJSON = addApprovalVerification(ziaId, verifiedAs, verifiedAction);
				} else if ("reopenprediction".equalsIgnoreCase(action)) {
					verifiedJSON = addReopenVerification(ziaId, verifiedAs);
				}
				// Only a fresh verification, with statusmsg success, writes history and notifies.
				// An unauthorized or alreadyverified result is only reported back, and a null
				// result from an unknown id skips this block.
				if (verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")) {
					if (verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")) {
						prediction = bnd.getString("sdp.purchase.status.approved");
					} else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")) {
						prediction = bnd.getString("sdp.purchase.status.rejected");
					} else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Need Clarification")) {
						prediction = bnd.getString("sdp.approve.needclarification");
					} else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")) {
						prediction = bnd.getString("zia.reopen.label");
					} else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")) {
						prediction = bnd.getString("zia.notreopen.label");
					} else {
						prediction = bnd.getString("zia.prediction.unknown");
					}
					// The history text treats any value other than valid, ignoring case, as an
					// invalid prediction.
					if (verifiedAs.equalsIgnoreCase("valid")) {
						verifiedAs = bnd.getString("zia.history.validprediction");
					} else {
						verifiedAs = bnd.getString("zia.history.invalidprediction");
					}
					// verifiedAction is translated only for approval. The switch is case-sensitive
					// and leaves unknown values as they are.
					if ("approvalprediction".equalsIgnoreCase(action) && verifiedAction != null) {
						switch (verifiedAction) {
						case "Approve":
							verifiedAction = bnd.getString("approval.approve");
							break;
						case "Reject":
							verifiedAction = bnd.getString("approval.reject");
							break;
						case "Need Clarification":
							verifiedAction = bnd.getString("sdp.approve.needclarification");
							break;
						default:
							break;
						}
					}
					// The history entry always uses operation APPROVAL_VERIFIED, reopen
					// verifications included.
					JSONObject appHistoryJSON = new JSONObject();
					appHistoryJSON.put("module", verifiedJSON.getString("module"));
					appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
					appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
					appHistoryJSON.put("prediction", prediction);
					appHistoryJSON.put("verifiedas", verifiedAs);
					appHistoryJSON.put("verifiedAction", verifiedAction);
					appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
					AIUtil.updateVerificationHistory(appHistoryJSON);
					JSONObject messageJson = new JSONObject();
					messageJson.put("entityid", verifiedJSON.getLong("entityid"));
					messageJson.put("module", verifiedJSON.getString("module"));
					messageJson.put("zia_approval_id", request.getParameter("ziaid"));
					messageJson.put("from_module", fromModule);
					messageJson.put("action", action);
					// The notification sent to logged-in technicians carries the raw ziaid
					// parameter along with the entity, module, source module and action.
					AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");
				}
				// The reply echoes the helper's message and status, so unauthorized and
				// alreadyverified outcomes reach the client as status values.
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("message", verifiedJSON.getString("msg"));
				responseJSON.put("status", verifiedJSON.getString("statusmsg"));
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in updateTechVerification", e);
			}
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("getModifiedData"))) {
			// Saves training data edited in the UI for approval or reopen prediction, flags
			// imbalance for reopen, and records the change.
			try {
				TrainingParameter trParams = new TrainingParameter();
				logger.log(Level.INFO, "inside appdata ::");
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename=modified_data.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				JSONObject resultObj = new JSONObject();
				String message = "";
				String action = request.getParameter("action");
				trParams.setActionName(action).setLabel1JSON(null).setLabel2JSON(null);
				SDResourceBundle bnd = new SDResourceBundle(request);
				if (AIUtil.isAIConfigurationsInitialized()) {
					String successMsg = bnd.getString("approval.imbalaceddata.msg");
					// The approval module is the default; reopen swaps in the request-level module
					// and its own imbalance message.
					AIModule aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
					if ("reopenprediction".equals(action)) {
						aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
						successMsg = bnd.getString("reopen.imbalaceddata.msg");
					}
					// The portal id comes from the helpdesk held in the thread-local state of the
					// current request.
					Long portalId = MDHThreadLocal.getHelpdesk();
					// Reported as not_yet_enabled; this branch never changes it, so the reply
					// always says false.
					Boolean notYetEnabled = false;
					if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
						// For reopen, a missing model is trained before the new data is processed,
						// in the same way as the enable path in updatePrediction.
						if ("reopenprediction".equals(action)) {
							
							if (AIUtil.isZiaActionNotYetEnabled(action)) {
								trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
										.setUserID(HdServiceDeskUtil.getInstance().getUserId());
								ZiaOperationHandler.getInstance().trainData(trParams);
								message = bnd.getString("zia.data.trained");
							} else if (AIUtil.isBackupModelNotAvailable(action)) {
								trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
										.setUserID(HdServiceDeskUtil.getInstance().getUserId());
								if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
									trParams.setInitialTraining(false);
								}
								ZiaOperationHandler.getInstance().trainData(trParams);
							}
						}
						String fromVal = request.getParameter("fromVal");
						Boolean isDataCustomized = true;
						Boolean isBalancedData = true;
						boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();
						// customData must be a JSON object string. A missing or malformed
						// parameter throws, and the error is only printed.
						JSONObject customDataset = new JSONObject(request.getParameter("customData"));
						if(action.equalsIgnoreCase("approvalprediction")) {
							// Without a localization license only the English dataset is kept.
							// With one, languages outside MLAP_SUPPORTED_LANGUAGES are dropped,
							// but the verified-emailapproval entry is always kept.
							if (!multiLingualLicense) {
								if (customDataset.has("English")) {
									customDataset = new JSONObject().put("English", customDataset.get("English"));
								} else {
									customDataset = new JSONObject();
								}
							} else {
								// Keys are copied into a separate set so entries can be removed
								// from customDataset while the loop runs.
								HashSet<String> customLanguages = new HashSet<String>(customDataset.keySet());
								customLanguages.remove("verified-emailapproval");
								Collection<String> MLAPSupportedLanguages = AIConstants.MLAP_SUPPORTED_LANGUAGES.values();
								for (String lang : customLanguages) {
									if (!MLAPSupportedLanguages.contains(lang)) {
										customDataset.remove(lang);
									}
								}
							}
							trParams.setCustomDataset(customDataset);
							// The diff against the stored dataset decides whether anything
							// changed. An empty diff makes the save report no changes, though
							// training is still called with the full dataset.
							JSONObject customDatasetDiff = AIUtil.getDiffBasedCustomDataset(action, customDataset);
							trParams.setCustomDatasetDiff(customDatasetDiff);
							isDataCustomized = !(customDatasetDiff.isEmpty());
							AIUtil.traincustomizedData(trParams, true);
						} else if (action.equalsIgnoreCase("reopenprediction")) {
							// Reopen data arrives as two arrays under english: label_1 values
							// become keys with value 1, and label_2 values become keys with value
							// 0.
							JSONObject label1JSON = new JSONObject();
							JSONObject label2JSON = new JSONObject();
							JSONObject newData = new JSONObject();
							JSONArray label1Data = customDataset.getJSONObject("english").getJSONArray("label_1");
							JSONArray label2Data = customDataset.getJSONObject("english").getJSONArray("label_2");
							Long label1Count = 0L;
							Long label2Count = 0L;
							Long datacount = 0L;
							// Blank entries are skipped and repeated values collapse into one key.
							// label1Count stays 0 and datacount is at least 1 when compared, so
							// the count test always passes. Example: ["a"," ","a"] gives
							// {"a":"1"}.
							for (int i = 0; i < label1Data.length(); i++) {
								String dataval = label1Data.getString(i);
								Long l = datacount;
								datacount = datacount + 1L;
								if ((!dataval.trim().equals("")) && (datacount > label1Count)) {
									label1JSON.put(dataval, "1");
								}
							}
							datacount = 0L;
							for (int i = 0; i < label2Data.length(); i++) {
								String dataval = label2Data.getString(i);
								Long l = datacount;
								datacount = datacount + 1L;
								if ((!dataval.trim().equals("")) && (datacount > label2Count)) {
									label2JSON.put(dataval, "0");
								}
							}
							// Balance is judged on the de-duplicated maps. A balanced result
							// deletes the stored flag, and an unbalanced one stores false.
							isBalancedData = AIUtil.isBalancedData(label1JSON, label2JSON);
							logger.log(Level.INFO, "isBalancedData::{0}", isBalancedData);
							if (isBalancedData) {
								AIUtil.setDataBalancedStatus("delete", action);
							} else {
								AIUtil.setDataBalancedStatus(isBalancedData.toString(), action);
							}
							newData.put("label_1", label1JSON);
							newData.put("label_2", label2JSON);
							newData.put("action", action);
							logger.log(Level.FINE,"label 1 data::{0}::label 2 data::{1}", new Object[] { label1JSON, label2JSON });
							// The boolean result decides, like the approval diff above, whether
							// the save counts as a change.
							isDataCustomized = AIUtil.processDataFromWizard(newData);
						}
						if (isDataCustomized) {
							// fromVal selects the record kind. The configuration page gets a
							// module audit entry; any other source gets a system log line and an
							// application-setting audit entry.
							if (fromVal.equalsIgnoreCase("ziaconfiguration")) {
								HashMap<String, Object> auditMap = new HashMap<>();
								auditMap.put("entityId", aiModule.getId());
								auditMap.put("module", "ziaconfigurations");
								auditMap.put("operation", "data_customized");
								AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(
										(List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
							} else {
								String mess = "Data set for Zia's approval prediction is updated";
								ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
								HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
								ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
								fieldDiffArrayList.add(new FieldDiff("zia_approval_training_completed", null, Boolean.valueOf(true)));
								AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
							}
							message = bnd.getString("zia.savedata.successmsg");
							// An unbalanced reopen dataset replaces the generic saved message with
							// the imbalance message chosen above. Approval data always counts as
							// balanced here.
							if (!isBalancedData) {
								message = successMsg;
							}
						} else {
							message = bnd.getString("sdp.common.nochangestosave");
						}
						// is_app_balanced is read back from the stored BALANCED_REOPEN property
						// rather than taken from isBalancedData.
						Boolean isAppBalanced = true;
						if ("reopenprediction".equalsIgnoreCase(action)
								&& AIUtil.getAIProperty("BALANCED_REOPEN") != null) {
							isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
						}
						resultObj.put("status", "success");
						resultObj.put("message", message);
						resultObj.put("not_yet_enabled", notYetEnabled);
						resultObj.put("is_app_balanced", isAppBalanced);
					} else {
						message = bnd.getString("mdh.restricted.portals.cud.msg");
						resultObj.put("status", "failure");
						resultObj.put("message", message);
					}
					out.print(resultObj);
					out.close();
				} else {
					message = bnd.getString("zia.prerequisite.enable.msg");
					resultObj.put("status", "failure");
					resultObj.put("message", message);
					out.print(resultObj);
					out.close();
				}
			} catch (Exception e) {
				// Failures here go to standard error rather than the logger, and no failure body
				// is written.
				e.printStackTrace();
			}
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("restoreDefaultData"))) {
			// Discards custom training data for an action, restores the defaults, and starts
			// training again on the module's existing job.
			logger.log(Level.INFO, "inside restoreDefaultData");
			TrainingParameter trParams = new TrainingParameter();
			String fromVal = request.getParameter("fromVal");
			String actionName = request.getParameter("action");
			trParams.setActionName(actionName).setLabel1JSON(null).setLabel2JSON(null).setRestoreDefault(true);
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// The writer is obtained outside the try so the catch can still report failure; it is
			// closed after both paths.
			PrintWriter out = response.getWriter();
			try {
				Long currentPortal = MDHThreadLocal.getHelpdesk();
				if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
					// Stays an empty bean for actions other than approval and reopen.
					AIModule aimodule = new AIModule();
				
					String customFilePath = null;
					if("approvalprediction".equalsIgnoreCase(actionName)) {
						String datasetPath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator
								+ "ZIA" + File.separator + "dataset" + File.separator
								+ "approval" + File.separator;
						String fileName = null;
						// Each supported language file and the verified-emailapproval file are
						// deleted. File.delete returns false for a missing file, so absent files
						// are passed over.
						for (String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES.values()) {
							fileName = AIUtil.getDatasetFileName(actionName, "custom", lang);
							customFilePath = datasetPath + fileName;
							(new File(customFilePath)).delete();
						}
						fileName = AIUtil.getDatasetFileName(actionName, "custom", "verified-emailapproval");
						customFilePath = datasetPath + fileName;
						(new File(customFilePath)).delete();
						aimodule = AIModuleDAO.getInstance().getModule("general",
								"approvalprediction");
					} else if ("reopenprediction".equalsIgnoreCase(actionName)) {
						// Reopen restores by overwriting the custom file with a copy of
						// default-reopen.csv, whereas approval only deletes its custom files.
						String fileName = AIUtil.getDatasetFileName(actionName, "custom", "english");
						String defaultFilePath;
						customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA"
								+ File.separator + "dataset" + File.separator + fileName;
						defaultFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA"
								+ File.separator + "dataset" + File.separator + "default-reopen.csv";
						(new File(customFilePath)).delete();
						FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
						aimodule = AIModuleDAO.getInstance().getModule("request",
								"reopenprediction");
					}
					
					// Clears the stored imbalance flag for reopen, since the default data replaces
					// the data it was judged on.
					if (actionName.equals("reopenprediction")) {
						AIUtil.setDataBalancedStatus("delete", actionName);
					}
					// The module's existing training job is fetched through the API and passed
					// with operation update, so training reuses that job.
					Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId,
							EntityOperation.GET, null, null, Boolean.valueOf(false), null);
					TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
					trParams.setJob(trainingJob);
					trParams.setAimodule(aimodule).setOperation("update")
							.setUserID(HdServiceDeskUtil.getInstance().getUserId());
					ZiaOperationHandler.getInstance().trainData(trParams);
					// Same split as the data save: the configuration page gets a module audit
					// entry, any other source a system log line and an application-setting audit
					// entry.
					if (fromVal.equalsIgnoreCase("ziaconfiguration")) {
						HashMap<String, Object> auditMap = new HashMap<>();
						auditMap.put("entityId", aimodule.getId());
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation", "data_restored");
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(
								(List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
					} else {
						String mess = "Default data set is restored for Zia's approval prediction";
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
						HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
						fieldDiffArrayList.add(new FieldDiff("zia_approval_training_data_restored", null, Boolean.valueOf(true)));
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(
								fieldDiffArrayList, null, paramMap);
					}
					// Plain-text body whose status is success, retiredportal, or failure from the
					// catch.
					out.print("{\"status\" :\"success\"}");
				} else {
					out.print("{\"status\" :\"retiredportal\"}");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in restoreDefaultData", e);
				out.print("{\"status\" :\"failure\"}");
			}
			out.close();
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("discardZiaSuggestion"))) {
			try {
				logger.log(Level.INFO, " Action : discardAISuggestion ");
				// woId must be numeric. A bad value throws before any body is written, and the
				// catch only logs it.
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				String tempId = request.getParameter("tempId");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if (AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action)
						.put("rejectedTempID", tempId))) {
					AIUtil.discardAISuggestion(woId, action, tempId);
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(400);
					out.print("{\"status\" :\"failure\"}");
				}
				out.close();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in discardZiaSuggestion", e);
			}
		} else if ((commandStr != null) && (commandStr.equalsIgnoreCase("remindLaterZiaSuggestion"))) {
			try {
				logger.log(Level.INFO, " Action : remindLaterZiaSuggestion ");
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if (AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action))) {
					AIUtil.updateRemaindLaterCache(woId,HdServiceDeskUtil.getInstance().getUserId());
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(400);
					out.print("{\"status\" :\"failure\"}");
				}
				out.close();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in remindLaterZiaSuggestion", e);
			}
		} else if ("enable_bot".equalsIgnoreCase(commandStr) || "disable_bot".equalsIgnoreCase(commandStr)) {
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=zia_toggle.json");
			// finally closes the writer whether the update succeeds or throws; a failure also sets
			// status 400.
			try {
				ZiaBotUtil.updateZiaBotStatus(commandStr);
				out.print(new JSONObject().put("status", "success"));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception in enable_bot/disable_bot", ex);
				response.setStatus(400);
				out.print(new JSONObject().put("status", "failure"));
			}finally {
				out.close();
			}
		}  else  {
			// Fallback for unknown or missing commands, the same as in doGet; errors while writing
			// are swallowed.
			try {
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				PrintWriter out = response.getWriter();
				out.print(status);
				out.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Marks one approval prediction as verified by the current user. It returns null when no row
	 * has the id, a msg and statusmsg pair when the role, scope or module check fails, and
	 * otherwise msg, statusmsg, content, prediction, entityid and module. Filtering on an empty
	 * VERIFIEDBY makes the first verdict win: a later call finds no unverified row and names the
	 * earlier verifier.
	 */
	public JSONObject addApprovalVerification(Long ziaId, String verifiedAs, String verifiedAction) throws Exception {
		JSONObject returnJSON = null;
		Long entityId = null;
		String module = null, content = null, prediction = null, msg = null, statusMsg = null;
		// roleMap ties each stored MODULE value to the view role it needs. The lookup is
		// case-sensitive, so the stored value must match a key exactly.
		HashMap<String, String> roleMap = new HashMap<>(4);
		roleMap.put("Request", "ViewRequests");
		roleMap.put("Change", "ViewChanges");
		roleMap.put("Release", "ViewReleases");
		roleMap.put("PurchaseOrder", "ViewPurchaseOrder");
		roleMap.put("PurchaseRequest", "ViewPR");
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Equality on the prediction id loads at most the matching row into ziaDO.
		Criteria cri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaId, 0);
		DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", cri);
		if (!ziaDO.isEmpty()) {
			// Matches only rows that have not been verified yet
			Criteria cri1 = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
			Row row = ziaDO.getRow("ZIA_ApprovalPrediction");
			module = (String) row.get("MODULE");
			// The role check runs before any record-level scoping.
			if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module)))
			{
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
                        .put("statusmsg", "unauthorized");
			}
			else if (module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
				entityId = (Long) row.get("WORKORDERID");
				SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
				query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0));
				WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
				DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if(dataObject.isEmpty()) {
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
	                        .put("statusmsg", "unauthorized");
				}
			} else if (module.equalsIgnoreCase("change") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				entityId = (Long) row.get("CHANGEID");
				SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
				query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
				Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null,
						Boolean.valueOf(true), userId);
				query.setCriteria(
						new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, 0).and(siteAndGroupCrit));
				DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if (dataObject.isEmpty())
				{
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
							.put("statusmsg", "unauthorized");
				}
			}else if (module.equalsIgnoreCase("release") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				entityId = (Long) row.get("RELEASEID");
				SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
				query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
				query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityId, 0));
				ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
				DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if(dataObject.isEmpty())
					{
						return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
								.put("statusmsg", "unauthorized");
					}
			} else {
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error"))
							.put("statusmsg", "Module of the notification which is trying to verify is not enabled");
				}
				if (module.equalsIgnoreCase("purchaseorder")) {
					entityId = (Long) row.get("PURCHASEORDERID");
				} else if (module.equalsIgnoreCase("purchaserequest")) {
					entityId = (Long) row.get("PURCHASEREQUESTID");
				}
			}
			// content and prediction are read from the first row before row is replaced by the
			// filtered lookup.
			content = (String) row.get("MAILCONTENT");
			prediction = (String) row.get("PREDICTION");
			// Returns null when the row already has VERIFIEDBY set, which selects the
			// already-verified branch.
			row = ziaDO.getRow("ZIA_ApprovalPrediction", cri1);
			if (row != null) {
				row.set("VERIFIEDBY", userId);
				row.set("VERIFIEDON", Long.valueOf(System.currentTimeMillis()));
				// Only the exact lowercase invalid marks the prediction wrong and stores the
				// corrected action id; ISVALID is left unchanged for other verdicts.
				if (verifiedAs.equals("invalid")) {
					row.set("ISVALID", Boolean.FALSE);
					row.set("VERIFIED_ACTION", AIUtil.getApprovalActionId(verifiedAction));
					// update_schedule_interval must hold an integer string, which is shown in the
					// thumbs-down message; a missing or non-numeric value throws.
					int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
					msg = bnd.getString("zianotification.thumpsdown.message", new Object[] { Integer.valueOf(interval) });
					statusMsg = "success";
				} else {
					msg = bnd.getString("zianotification.thumpsup.message");
					statusMsg = "success";
				}

				// The row is persisted before the cached notification for this id is deleted from
				// the parent cache.
				ziaDO.updateRow(row);
				ResourcesUtil.getInstance().update(ziaDO);
				AIUtil.deleteApprovalNotificationFromParentCache(ziaId.longValue());
			} else {
				row = ziaDO.getRow("ZIA_ApprovalPrediction");
				Long oldUserId = (Long) row.get("VERIFIEDBY");
				String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
				// The earlier verifier's name is HTML-encoded before it is placed in the localized
				// message.
				msg = bnd.getString("zianotification.alreadyverified",
						new Object[] { XSSEncoder.getInstance().encodeHTML(oldUserName) });
				statusMsg = "alreadyverified";
			}
			// entityid may be null when a purchase-side module matches neither purchaseorder nor
			// purchaserequest.
			returnJSON = new JSONObject();
			returnJSON.put("msg", msg);
			returnJSON.put("statusmsg", statusMsg);
			returnJSON.put("content", content);
			returnJSON.put("prediction", prediction);
			returnJSON.put("entityid", entityId);
			returnJSON.put("module", module);
		}
		return returnJSON;
	}

	/**
	 * Same flow as addApprovalVerification, for reopen predictions on requests. Requests module
	 * enablement and the ViewRequests role are checked before the row is read, then request
	 * scoping on the WorkOrder must return the record. It returns null for an unknown id, stores
	 * no corrected action and does not touch the notification cache.
	 */
	public JSONObject addReopenVerification(Long ziaId, String verifiedAs) throws Exception {
		JSONObject returnJSON = null;
		Long entityId = null;
		String module = null, content = null, prediction = null, msg = null, statusMsg = null;
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Requests"))
		{
			return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error"))
					.put("statusmsg", "Module of the notification which is trying to verify is not enabled");
		}
		if (!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
					.put("statusmsg", "unauthorized");
		}
		Criteria cri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaId, 0);
		DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", cri);
		if (!ziaDO.isEmpty()) {
			// Matches only rows that have not been verified yet
			Criteria cri1 = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
			Row row = ziaDO.getRow("ZIA_ReopenPrediction");
			entityId = (Long) row.get("WORKORDERID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),entityId,0));
            WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
            DataObject dataObject = ResourcesUtil.getInstance().get(query);
            if(dataObject.isEmpty()) {
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
                        .put("statusmsg", "unauthorized");
            }
			content = (String) row.get("MAILCONTENT");
			prediction = (String) row.get("PREDICTION");
			// A null here means someone has already verified this row, which leads to the
			// already-verified message.
			row = ziaDO.getRow("ZIA_ReopenPrediction", cri1);
			if (row != null) {
				row.set("VERIFIEDBY", userId);
				row.set("VERIFIEDON", Long.valueOf(System.currentTimeMillis()));
				// Only the exact lowercase invalid sets ISVALID to false; the interval property
				// must parse as an integer.
				if (verifiedAs.equals("invalid")) {
					row.set("ISVALID", Boolean.FALSE);
					int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
					msg = bnd.getString("zianotification.thumpsdown.message", new Object[] { Integer.valueOf(interval) });
					statusMsg = "success";
				} else {
					msg = bnd.getString("zianotification.thumpsup.message");
					statusMsg = "success";
				}
				ziaDO.updateRow(row);
				ResourcesUtil.getInstance().update(ziaDO);
			} else {
				row = ziaDO.getRow("ZIA_ReopenPrediction");
				Long oldUserId = (Long) row.get("VERIFIEDBY");
				String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
				msg = bnd.getString("zianotification.alreadyverified",
						new Object[] { XSSEncoder.getInstance().encodeHTML(oldUserName) });
				statusMsg = "alreadyverified";
			}
			returnJSON = new JSONObject();
			returnJSON.put("msg", msg);
			returnJSON.put("statusmsg", statusMsg);
			returnJSON.put("content", content);
			returnJSON.put("prediction", prediction);
			returnJSON.put("entityid", entityId);
			// The module is fixed to Request rather than read from the row.
			returnJSON.put("module", "Request");
		}
		return returnJSON;
	}
}
