/*
 * Resolves a ZIA training job and runs the training that fits it. handleTrainingJob takes a job
 * id, either directly or from a scheduled task via getTaskDetails. It fetches the job through the
 * v3 API, loads the job's module, and binds that module's portal to the thread. It then sends the
 * job to doUserInitiatedTraining or doDefaultModuleTraining. Both build a TrainingParameter and
 * pass it to ZiaOperationHandler.trainData. The helpdesk thread-local is always cleared
 * afterwards, even when the job lookup or training fails.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AITrainingUtil {

	/**
	 * Lazily created singleton; every method in the class is static, so the instance carries no
	 * state.
	 */
	private static AITrainingUtil aiUtil = null;
	private static Logger logger = Logger.getLogger(AITrainingUtil.class.getName());

	public static AITrainingUtil getInstance() throws Exception {
		logger.entering("AITrainingUtil", "getInstance()");
		if (aiUtil == null) {
			aiUtil = new AITrainingUtil();
		}
		logger.exiting("AITrainingUtil", "getInstance()");
		return aiUtil;
	}

	/**
	 * Always returns a map with the keys JOB_ID, USER_ID and SCHEDULE_NAME; a value stays null
	 * when its row is missing. Any exception is printed and swallowed, so values found before the
	 * failure are kept: a job id read before a failed schedule lookup is still returned.
	 */
	private static HashMap getTaskDetails(TaskContext context) {
		HashMap taskMap = new HashMap(3);
		Long jobId = null;
		Long userId = null;
		String scheduleName = null;

		try {
			DataObject taskDO = context.getTaskInputDO();
			if (taskDO.containsTable("Task_Input")) {
				// The task instance id is the join key from the scheduler's task input to the
				// AI_Task_Input row holding the job and user.
				Long taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
				DataObject jobDO = DataAccessUtil.getInstance().get("AI_Task_Input",
						new Criteria(Column.getColumn("AI_Task_Input", "INSTANCE_ID"), taskID, 0));
				if (jobDO.containsTable("AI_Task_Input")) {
					jobId = (Long) jobDO.getFirstValue("AI_Task_Input", "JOBID");
					userId = (Long) jobDO.getFirstValue("AI_Task_Input", "USERID");
				}
			}
			// The schedule name read here is what later picks the user-initiated or default
			// training route.
			if (context.getScheduleID() != null) {
				DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule",
						new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), context.getScheduleID(), 0));

				if (scheduleDO.containsTable("Schedule")) {
					scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		taskMap.put("JOB_ID", jobId);
		taskMap.put("USER_ID", userId);
		taskMap.put("SCHEDULE_NAME", scheduleName);
		logger.log(Level.INFO, "Task Map : {0}", taskMap);
		return taskMap;
	}

	/**
	 * A job id that the API cannot resolve raises an exception. This exception, and any other, is
	 * logged only by its message and never rethrown, so callers cannot tell success from failure.
	 */
	public static void handleTrainingJob(Long jobId, Long userId, String scheduleName, String operation) {
		logger.log(Level.FINE, "handletrainingjob::operation::{0}", new Object[] { operation });
		try {
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null,
					null, Boolean.valueOf(false), null);
			TrainingJob job = (TrainingJob) apiRequest.er.getData();
			logger.log(Level.FINE, "job details::{0}", job);
			if (job == null) {
				throw new Exception("Invalid job Id : " + jobId);
			}
			logger.log(Level.FINE, "module::{0}", job.getModule());
			AIModule aimodule = AIModuleDAO.getInstance().getModule(job.getModule());

			// Binds the module's portal to this thread before either training path runs; the
			// finally block undoes it so the thread does not keep this portal.
			MDHThreadLocal.loadHelpdeskDetails(aimodule.getPortalId());

			// Only schedules named with the AIUserTrainingSchedule prefix take the user-initiated
			// path; a null name, as the two-argument overload passes, always falls to default
			// training.
			if ((scheduleName != null) && (scheduleName.startsWith("AIUserTrainingSchedule"))) {
				doUserInitiatedTraining(job, aimodule, operation, userId);
			} else {
				doDefaultModuleTraining(job, aimodule, operation);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		} finally {
			MDHThreadLocal.removeHelpdesk();
		}
	}

	public static void handleTrainingJob(Long jobId, String operation) {
		handleTrainingJob(jobId, null, null, operation);
	}

	/**
	 * Values missing from the task map arrive as nulls; a null job id fails at the API lookup and
	 * is only logged.
	 */
	public static void handleTrainingJob(TaskContext context, String operation) {
		HashMap taskMap = getTaskDetails(context);
		Long jobId = (Long) taskMap.get("JOB_ID");
		Long userId = (Long) taskMap.get("USER_ID");
		String scheduleName = (String) taskMap.get("SCHEDULE_NAME");
		handleTrainingJob(jobId, userId, scheduleName, operation);
	}

	/**
	 * Trains as the system user with the startup flag set. Nothing is trained for an operation
	 * other than create or update, and failures are printed rather than thrown.
	 */
	public static void doDefaultModuleTraining(TrainingJob job, AIModule aimodule, String operation) throws Exception {
		logger.log(Level.INFO, "addDefaultModuleTraining started");
		TrainingParameter trParams = new TrainingParameter();
		trParams.setJob(job);
		trParams.setAimodule(aimodule);
		trParams.setOperation(operation);
		trParams.setActionName(aimodule.getAction());
		trParams.setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
		trParams.setStartUp(true);
		logger.log(Level.FINE, "trparams::{0}", trParams);

		String modelId = null;
		try {
			if (operation.equalsIgnoreCase("create")) {
				ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel(aimodule.getId());
				logger.log(Level.INFO, "custommodel::{0}", customModel);

				// With an active model (approval prediction excepted), training runs only to
				// rebuild a model whose output is gone from disk. For example, a model id m1 is
				// checked at root/ZIA/output/m1.
				if ((customModel != null) && (!aimodule.getAction().equalsIgnoreCase("approvalprediction"))) {
					String modelString = customModel.getModelId();
					String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator
							+ "output" + File.separator + modelString;
					logger.log(Level.FINE, "custom modelpath::{0}", modelPath);
					File mfile = new File(modelPath);
					logger.log(Level.FINE, "custom modelpath::{0}::file exists::{1}",
							new Object[] { modelPath, Boolean.valueOf(mfile.exists()) });
					// Retrain only when the active model's output is missing on disk
					if (!mfile.exists()) {
						if (aimodule.getAction().equalsIgnoreCase("reopenprediction")) {
							// Reopen prediction retrains as an update with no label edits, so
							// ReopenPrediction.trainData skips its add/delete block and trains on
							// the default record count set here.
							trParams.setLabel1JSON(null).setLabel2JSON(null).setInitialTraining(false)
									.setOperation("update");
							Long recordCount = AIUtil.getTrainingRecordCount(aimodule.getAction(), "default");
							job.setRows(recordCount);
							ZiaOperationHandler.getInstance().trainData(trParams);
						} else {
							trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
							// Training is attempted only when the dataset fetch reports success;
							// otherwise the shortfall is logged and no model is built.
							JSONObject result = AIUtil.getTrainingDataset(trParams, true);
							if (result.getString("status").equals("success")) {
								ZiaOperationHandler.getInstance().trainData(trParams);
							} else {
								logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
							}
						}
					}
				} else {
					if ((!aimodule.getAction().equalsIgnoreCase("reopenprediction"))
							&& (!aimodule.getAction().equalsIgnoreCase("approvalprediction"))) {
						trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
						JSONObject result = AIUtil.getTrainingDataset(trParams, true);
						if (result.getString("status").equals("success")) {
							ZiaOperationHandler.getInstance().trainData(trParams);
						} else {
							logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
						}
					} else {
						// Initial training makes ReopenPrediction.trainData refetch the module's
						// job and train over records 0 to its row count.
						trParams.setLabel1JSON(null).setLabel2JSON(null).setInitialTraining(true);
						ZiaOperationHandler.getInstance().trainData(trParams);
					}
				}
			} else if (operation.equalsIgnoreCase("update")) {
				// An update clears both label edits before training, whatever the module's action.
				trParams.setLabel1JSON(null).setLabel2JSON(null);
				ZiaOperationHandler.getInstance().trainData(trParams);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.exiting("addDefaultModuleTraining", "completed");
	}

	/**
	 * Acts only on the exact, case-sensitive operation create, and only for category or template
	 * prediction; other actions return without training.
	 */
	public static void doUserInitiatedTraining(TrainingJob job, AIModule aimodule, String operation, Long userId) {
		logger.log(Level.INFO, "user Initiated Training started");
		try {
			if (operation.equals("create")) {
				TrainingParameter trParams = new TrainingParameter();
				trParams.setJob(job);
				trParams.setAimodule(aimodule);
				trParams.setOperation(operation);
				trParams.setActionName(aimodule.getAction());
				// A null user id, as the two-argument handleTrainingJob passes, falls back to the
				// system user.
				userId = userId == null ? HdServiceDeskUtil.getInstance().getSystemUser() : userId;
				trParams.setUserID(userId);

				if ((aimodule.getAction().equalsIgnoreCase("categoryprediction"))
						|| (aimodule.getAction().equalsIgnoreCase("templateprediction"))) {
					trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
					JSONObject result = AIUtil.getTrainingDataset(trParams, true);
					if (result.getString("status").equals("success")) {
						ZiaOperationHandler.getInstance().trainData(trParams);
						// A model id left on the parameters after trainData marks the tech-space
						// status as training; without one it is marked failure.
						if (trParams.getModelID() != null) {
							AIUtil.updateStatusInTechSpace("training", aimodule.getAction());
						} else {
							AIUtil.updateStatusInTechSpace("failure", aimodule.getAction());
						}
					} else {
						// Insufficient data is only logged; the tech-space status is not updated
						// in this case.
						logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					new StringBuilder().append("Exception occurred while training a model for ").append(aimodule.getAction())
					.append(" action").toString(),
					e);
		}
	}
}
