/*
 * Holds the string constants shared by the AI code: module and action names, API entity names,
 * prediction result labels, job operations and algorithm names. It also builds two lookup maps,
 * keyed by locale, for the languages that are in both the platform's language details and
 * AIUtil.getZiaSupportedLanguages. One map holds the language name and the other holds its i18n
 * key. The maps are filled once, when the class is first loaded.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AIConstants {
    public static final String  DEFAULT_TRAINING="default training";
    public static final String MODULE_REQUEST="request";
    public static final String MODULE_GENERAL="general";
    /**
     * The ACTION_ constants and the unprefixed constants below have the same values, so a string
     * matches both forms.
     */
    public static final String ACTION_CATEGORY_PREDICTION="categoryprediction";
    public static final String ACTION_TEMPLATE_PREDICTION="templateprediction";
    public static final String ACTION_REOPEN_PREDICTION="reopenprediction";
    public static final String ACTION_APPROVAL_PREDICTION="approvalprediction";

    public static final String CATEGORY_PREDICTION="categoryprediction";
    public static final String TEMPLATE_PREDICTION="templateprediction";
    public static final String REOPEN_PREDICTION ="reopenprediction";
    public static final String APPROVAL_PREDICTION ="approvalprediction";


    public static final String ENTITY_MODULE ="zia_module";
    public static final String ENTITY_TRAINING_JOB ="zia_training_job";
    public static final String ENTITY_ZIAMODEL ="zia_model";
    public static final String ENTITY_SDPAI ="sdpai";

    /*Work Order Suggestion*/
    public static final String ENTITY_WOSUGGESTION ="zia_wo_suggestion";
    public static final String ENTITY_WODISCARDDETAILS ="zia_wo_discarddetail";
    public static final String ENTITY_TRAINING_DETAIL ="zia_training_detail";

    public static final String ENTITY_ZIAACTION ="zia_action";
    public static final String ENTITY_GETZIASCOPE ="getziascope";

    /*Approval Prediction*/
    public static final String ENTITY_APPROVALPREDICTION ="zia_approval_prediction";
    public static final String ENTITY_REOPENPREDICTION ="zia_reopen_prediction";
    
    /*Notification */
    public static final String ENTITY_APPROVAL_NOTIFICATION ="approval_notifications";
    public static final String ENTITY_REOPEN_NOTIFICATION ="reopen_notifications";

    
    /**
     * Labels stored for reopen predictions; UNKNOWN_PREDICTION is the label used when no
     * prediction can be made.
     */
    public static final String REOPEN_VALID_PREDICTION= "Reopen";
    public static final String REOPEN_NOISE_PREDICTION= "Retain Closure";
    public static final String UNKNOWN_PREDICTION= "Unable to predict";


    /**
     * Labels stored for approval predictions.
     */
    public static final String APPROVE_PREDICTION_VALUE = "Approve";
    public static final String REJECT_PREDICTION_VALUE = "Reject";
    public static final String NEED_CLARIFICATION_VALUE = "Need Clarification";

    /**
     * Job operation names, CREATE and UPDATE.
     */
    public static final String JOB_OPERATION_CREATE="CREATE";
    public static final String JOB_OPERATION_UPDATE="UPDATE";
    public static final String WVCS_ALGORITHM ="WVCS";
    public static final String FASTTEXT_ALGORITHM ="FASTTEXT";

    /**
     * Only the map references are final; the HashMaps themselves can still be changed by any code
     * that reads them.
     */
    public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES;
    public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES_I18N;
    
    /**
     * <P> Get Languages Supported by MLAP
     */
    static {
    	
    	// Created before the try block, so both maps exist even if loading fails, and are then
    	// empty or partly filled.
    	MLAP_SUPPORTED_LANGUAGES = new HashMap<>();
    	MLAP_SUPPORTED_LANGUAGES_I18N = new HashMap<>();
    	
    	try {
    		ArrayList<String> ziaSupportedLanguages=AIUtil.getZiaSupportedLanguages();
    		DataObject localeDO = I18NUtil.getInstance().getLanguageDetailsDO();
    		Iterator iterator = localeDO.getRows("LanguageDetails");
    		while(iterator.hasNext()) {
    			Row languageDetailsRow = (Row) iterator.next();
    			String locale =languageDetailsRow.getString("LOCALE");			
    			// Only locales in both sources are kept; if a locale appears in more than one row,
    			// the later row's values replace the earlier ones.
    			if(ziaSupportedLanguages.contains(locale)) {
    				// Both maps are written with the same locale keys, so a key present in one is
    				// present in the other.
    				MLAP_SUPPORTED_LANGUAGES.put(locale,languageDetailsRow.getString("LANGUAGE" ));
    				MLAP_SUPPORTED_LANGUAGES_I18N.put(locale,languageDetailsRow.getString("I18NKEY" ));
    			}
    		}
    		
    				
    	}catch(Exception e) {
    		// The error is only printed, and class loading carries on with whatever the maps hold
    		// so far.
    		e.printStackTrace();
    	}    	
    		

    }
}
