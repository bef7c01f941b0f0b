/*
 * Trains and queries reopen-prediction models. trainData picks the corpus, preferring a custom
 * dataset file over the default CSV, and settles the job and record range. It applies any added or
 * deleted labelled entries under a class-wide lock, then decides whether training is needed; a
 * thread-local balance flag can veto it. When training yields a model id, it records the model,
 * updates the training history and prunes older models. queryData finds the active custom model
 * and maps query's numeric label to text. query runs a nearest-neighbour text lookup on at most
 * the first 100 characters.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReopenPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static ReopenPrediction reopenPrediction = null;
	private static Logger logger = Logger.getLogger(ReopenPrediction.class.getName());

	private static String modelID;
	private static double threshold = 70.0D;
	/**
	 * Label values that query produces: 1 means reopen, 0 means retain closure, and -1 means no
	 * prediction was made.
	 */
	private static final double POSITIVE = 1.0D;
	private static final double NEGATIVE = 0.0D;
	private static final double UNKNOWN = -1.0D;

	private static final int MAX_SENTENCES = 2;
	private static final int MAX_QUERY_LENGTH = 100;
	private static int count = 0;

	/**
	 * Built once when the class loads from the server root directory, giving
	 * root/ZIA/dataset/default-reopen.csv and root/ZIA/dataset/stopwords.txt.
	 */
	private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
	private static final String FILEPATH = APPHOMENAME + File.separator + "dataset";
	private static final String DEFAULT_REOPEN_PATH = FILEPATH + File.separator + "default-reopen.csv";
	private static final String STOP_WORDS_PATH = FILEPATH + File.separator + "stopwords.txt";

	public static ReopenPrediction getInstance() throws Exception {
		logger.entering("ReopenPrediction", "getInstance()");
		if (reopenPrediction == null) {
			reopenPrediction = new ReopenPrediction();
		}
		logger.exiting("ReopenPrediction", "getInstance()");
		return reopenPrediction;
	}

	@Override
	public String trainData(TrainingParameter trParams) throws MLException {
		String modelId = null;
		boolean isTrainingNeeded = true;
		String corpusPath = DEFAULT_REOPEN_PATH;
		String stopWordsPath = STOP_WORDS_PATH;

		trParams.setCorpusPath(corpusPath);
		trParams.setStopWordsPath(stopWordsPath);
		try {
			// Initial training ignores the job passed in and refetches the module's training job
			// through the API.
			if (trParams.isInitialTraining()) {
				Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null,
						null, Boolean.valueOf(false), null);
				TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
				trParams.setJob(trainingJob);
			}
			else if (trParams.getJob().getId() == null) {
				TrainingJob trJob = new TrainingJob();
				trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
				trJob.setRows(AIUtil.getTrainingRecordCount("reopenprediction", "custom"));
				trParams.setJob(trJob);
			}

			if (trParams.isInitialTraining()) {
				TrainingJob job = trParams.getJob();
				// The record range spans the whole job, so 250 rows gives first record 0 and last
				// record 250.
				Long rowCount = new Long(job.getRows().intValue());
				trParams.setRowCount(rowCount);
				trParams.setFirstRecord(new Long("0"));
				trParams.setLastRecord(rowCount);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in training reopen prediction process.", e);
		}

		// Prefer the custom dataset when it is present
		String fileName = AIUtil.getDatasetFileName(trParams.getActionName(), "custom", "english");
		File file = new File(FILEPATH + File.separator + fileName);
		if (file.exists()) {
			trParams.setCorpusPath(FILEPATH + File.separator + fileName);
		} else {
			logger.log(Level.INFO, "Custom dataset file::{0} does not exists. Hence training will be proceeded with default dataset", fileName);
		}

		// Label edits run only when at least one label JSON is present; a missing label counts as
		// having no entries.
		if ((trParams.getLabel1JSON() != null) || (trParams.getLabel2JSON() != null)) {
			try {
				int updated_count = 0;
				// The class lock keeps concurrent calls from editing the dataset files at the same
				// time; deletions are applied before additions.
				synchronized (ReopenPrediction.class) {
					JSONArray label_1_deletedEntries = entries(trParams.getLabel1JSON(), "deleted");
					if (label_1_deletedEntries.length() > 0) {
						updated_count += label_1_deletedEntries.length();
						deleteEntries(label_1_deletedEntries, trParams.getActionName(), "english");
						logger.log(Level.INFO, "==== label 1 data delete completed =====");
					}

					JSONArray label_2_deletedEntries = entries(trParams.getLabel2JSON(), "deleted");
					if (label_2_deletedEntries.length() > 0) {
						updated_count += label_2_deletedEntries.length();
						deleteEntries(label_2_deletedEntries, trParams.getActionName(), "english");
						logger.log(Level.INFO, "==== label 2 data delete completed =====");
					}

					JSONArray label_1_addedEntries = entries(trParams.getLabel1JSON(), "added");
					JSONArray label_2_addedEntries = entries(trParams.getLabel2JSON(), "added");

					if (label_1_addedEntries.length() > 0 || label_2_addedEntries.length() > 0) {
						if (label_1_addedEntries.length() > 0) {
							updated_count += label_1_addedEntries.length();
							addEntries(label_1_addedEntries, "label_1", trParams.getActionName(), "english", true);
							logger.log(Level.INFO, "==== label 1 data add completed =====");
						}
						if (label_2_addedEntries.length() > 0) {
							updated_count += label_2_addedEntries.length();
							addEntries(label_2_addedEntries, "label_2", trParams.getActionName(), "english", true);
							logger.log(Level.INFO, "==== label 2 data add completed =====");
						}
					}
					// Any edit restricts training to the edited entries, so 3 deletions and 2
					// additions give a range of 0 to 5. No edits means no training. An exception
					// earlier in the block leaves training needed.
					if ((label_1_deletedEntries.length() > 0 || label_2_deletedEntries.length() > 0)
							|| (label_1_addedEntries.length() > 0 || label_2_addedEntries.length() > 0)) {
						isTrainingNeeded = true;
						trParams.setRowCount(updated_count);
						trParams.setFirstRecord(new Long("0"));
						trParams.setLastRecord(updated_count);
					} else {
						isTrainingNeeded = false;
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in adding / deleting entries for reopen prediction training.", e);
			}
		}
		logger.log(Level.INFO, "istrainingneeded::{0}", Boolean.valueOf(isTrainingNeeded));
		// A zia_balanced_data flag of "false" vetoes training. It is removed so that it affects
		// only this call; other values are left in the map.
		HashMap threadLocalMap = SDPThreadLocal.get();
		if ((threadLocalMap != null) && (threadLocalMap.get("zia_balanced_data") != null)) {
			String balancedState = String.valueOf(threadLocalMap.get("zia_balanced_data"));
			if (balancedState.equals("false")) {
				isTrainingNeeded = false;
				threadLocalMap.remove("zia_balanced_data");
			}
		}
		logger.log(Level.INFO, "istrainingneeded after threadlocal check:{0}", Boolean.valueOf(isTrainingNeeded));
		if (isTrainingNeeded) {
			TrainingDetail historyDetails = null;
			try {
				logger.log(Level.INFO, "inside train block");
				AIModule aimodule = trParams.getAimodule();
				String operation = trParams.getOperation();
				// The history record is created before training so that its id can be linked to
				// the model and its status updated afterwards.
				historyDetails = createHistory(trParams);
				modelId = train(trParams);
				// A null or empty model id leaves no model record and does not update the history.
				if ((modelId != null) && (!modelId.isEmpty())) {
					ModelParameter modelParams = new ModelParameter();
					modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID())
					.setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(trParams.getActionName());

					ZIAModelDAO.getInstance().createModel(modelParams);
					updateTrainingDetails(historyDetails, trParams);
					deleteOldModels(trParams.getAimodule());
					// The first time reopen prediction produces a model, an AI property records
					// that it has been enabled once.
					if (AIUtil.isZiaActionNotYetEnabled(trParams.getActionName())) {
						AIUtil.setAIProperty("reopen_prediction_enabled_once", "true");
						logger.log(Level.INFO, "ZIA::AI_PROPERTIES reopen_prediction_enabled_once value set to true");
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				historyDetails.setStatus("FAILED");
				updateTrainingDetails(historyDetails, trParams);
			}
		}
		return modelId;
	}

	@Override
	public JSONObject queryData(QueryParameter qrParams) throws Exception {
		JSONObject resultObj = new JSONObject();
		String prediction = "Unable to predict";
		String queryString = qrParams.getQueryString();
		String customizedModelID = null;
		double result = -1.0D;

		ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction");
		if (customModel != null) {
			customizedModelID = customModel.getModelId();
		}
		logger.log(Level.INFO, "custom model::{0}", new Object[] { customizedModelID });
		result = query(queryString, customizedModelID);
		logger.log(Level.INFO, "result::{0}", result);

		if (Double.compare(result, 1.0D) == 0) {
			prediction = "Reopen";
		} else if (Double.compare(result, 0.0D) == 0) {
			prediction = "Retain Closure";
		}
		resultObj.put("prediction", prediction);
		return resultObj;
	}

	/**
	 * Trimming happens before the try block, so a null query string throws to the caller instead
	 * of returning -1.
	 */
	public double query(String queryString, String modelID) throws MLException {
		logger.log(Level.FINE, "query called with querystring::{0}", queryString);
		queryString = queryString.trim();
		double maxConfidence = 0.0D;
		double predictedLabel = -1.0D;
		// A 130-character query is cut to its first 100 characters before it is sent.
		if ((queryString.length() > 100)) {
			logger.log(Level.WARNING, "Unable to predict when query string is higher than 100 chars, Hence considering first 100 chars for prediction");
			queryString = queryString.substring(0, 100);
		}
		try {
			JSONObject dataJson = new JSONObject();
			JSONArray arr = new JSONArray();
			arr.put(queryString);
			// The query is sent as a one-element list serialized to a JSON string, with the method
			// set to QUERY.
			dataJson.put("queryList", arr.toString());
			dataJson.put("method", Method.QUERY);
			WVCSData jsonData = new WVCSData(dataJson);
			Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
			QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", modelID), jsonData);
			Query q = Query.getQuery(algorithm);
			WVCSNLPParameters params = new WVCSNLPParameters();
			// The three nearest neighbours are used, under the default use case with a distance
			// threshold of 0.75.
			params.setNearestNeighbours(3);
			params.setUsecaseName("default");
			params.setDistanceThreshold(0.75D);
			JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);
			// A missing or UNKNOWN result keeps -1; a label is read as a whole number, so it
			// compares exactly with 1 and 0 in queryData.
			if ((prediction.has("Result")) && (!"UNKNOWN".equals(prediction.getString("Result")))) {
				predictedLabel = prediction.getLong("Result");
			}
		} catch (Exception e) {
			// Errors are logged, and the caller receives -1.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		logger.log(Level.INFO, "predictionlable returned::{0}", Double.valueOf(predictedLabel));
		return predictedLabel;
	}

	/** The label's entries of the kind ("deleted" or "added"); none when the label was not given. */
	private static JSONArray entries(JSONObject label, String kind) {
		// The value under the kind key is cast to a JSONArray. A label object without that key
		// makes org.json's get throw, which trainData catches and logs.
		return label == null ? new JSONArray() : (JSONArray) label.get(kind);
	}
}
