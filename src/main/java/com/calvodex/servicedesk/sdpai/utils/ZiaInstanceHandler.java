package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import org.json.JSONObject;

/** A Zia prediction (one action): trains its model and answers queries with it. */
public interface ZiaInstanceHandler {

	/** Trains or updates the model; returns the model id, or null when nothing was trained. */
	String trainData(TrainingParameter trParams) throws Exception;

	/** Predicts for the query text; the answer holds at least "prediction". */
	JSONObject queryData(QueryParameter qrParams) throws Exception;
}
