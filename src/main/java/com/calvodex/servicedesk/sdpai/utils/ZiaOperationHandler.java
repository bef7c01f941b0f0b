/*
 * Dispatches Zia training and query calls by action name to the matching singleton prediction
 * handler. getInstance returns the one dispatcher, built eagerly. getHandler makes sure the
 * default datasets exist before every lookup, and trainData and queryData delegate to it, with
 * trainData also logging the outcome.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Sends training and query calls to the prediction that serves the action named in them. */
public class ZiaOperationHandler {

	private static final Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());
	private static final ZiaOperationHandler INSTANCE = new ZiaOperationHandler();

	private ZiaOperationHandler() {
	}

	public static ZiaOperationHandler getInstance() {
		return INSTANCE;
	}

	/** The prediction of an action ("approvalprediction", "reopenprediction"). */
	public ZiaInstanceHandler getHandler(String actionName) throws Exception {
		if (actionName == null) {
			throw new IllegalArgumentException("No Zia action given");
		}
		AIUtil.ensureDefaultDatasets();
		// The name is lower-cased before it is compared with the AIConstants action names.
		switch (actionName.toLowerCase()) {
			case AIConstants.ACTION_APPROVAL_PREDICTION:
				return ApprovalPrediction.getInstance();
			case AIConstants.ACTION_REOPEN_PREDICTION:
				return ReopenPrediction.getInstance();
			default:
				throw new IllegalArgumentException("No Zia prediction serves the action " + actionName);
		}
	}

	/** Trains the action's model; the new model id is also set on trParams. */
	public String trainData(TrainingParameter trParams) throws Exception {
		String modelId = getHandler(trParams.getActionName()).trainData(trParams);
		logger.log(Level.INFO, "Training of {0} ({1}) gave model {2}", new Object[]{trParams.getActionName(), trParams.getOperation(), modelId});
		// A null result leaves any model id already on trParams untouched.
		if (modelId != null) {
			trParams.setModelID(modelId);
		}
		return modelId;
	}

	/**
	 * Unlike trainData, this neither logs nor changes the parameters, and handler failures reach
	 * the caller.
	 */
	public JSONObject queryData(QueryParameter qrParams) throws Exception {
		return getHandler(qrParams.getActionName()).queryData(qrParams);
	}
}
