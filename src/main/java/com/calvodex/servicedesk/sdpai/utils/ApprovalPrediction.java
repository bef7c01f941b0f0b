/*
 * Classifies an approval email or sentence as approve, reject or need clarification by comparing
 * it with labelled example sentences through one shared Vectorize model. A default example set is
 * built once from per-locale properties files and is shared by all portals. Each portal,
 * identified by the helpdesk id in MDHThreadLocal, can add custom examples from CSV files or from
 * JSON diffs. Custom rows are renumbered after the default rows and merged into a per-portal map,
 * and that merged map is what queries read. constructDefaultLabelData has to run before any merge,
 * because merges copy default_label_data and offset custom keys by its size.
 */
package com.calvodex.servicedesk.sdpai.utils;

import ai.onnxruntime.OrtException;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.nlp.Vectorize;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton handler: the model files load in the constructor, and all portals share the one
 * instance, keeping their data apart in maps keyed by helpdesk id.
 */
public class ApprovalPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

    /**
     * Null until the first getInstance call creates the instance; later calls return that same
     * object.
     */
    private static ApprovalPrediction appPrediction = null;

    private static Logger logger;

    static {
        logger = Logger.getLogger(ApprovalPrediction.class.getName());
    }

    /**
     * Label codes returned by the model. 1 maps to "Approve", 0 to "Reject" and 2 to "Need
     * Clarification". The same digits prefix CSV rows as "1;", "0;" and "2;" for label_1, label_2
     * and label_3.
     */
    private static final int LABEL_1 = 1;
    private static final int LABEL_2 = 0;
    private static final int LABEL_3 = 2;
    /**
     * UNKNOWN and CONFIDENCE are what queryData reports when no label or score is obtained.
     */
    private static final int UNKNOWN = -1;
    private static final double CONFIDENCE = 0;

    /**
     * Every path below sits under the ZIA folder in the server root directory and is fixed once
     * per instance.
     */
    private final String zia_home_path = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";

    private final String multilingual_model_path = zia_home_path + File.separator + "multilingual_model";

    private final String vocab_path = multilingual_model_path + File.separator + "vocab.txt";

    private final String onnx_model_path = multilingual_model_path + File.separator + "model.onnx";

    private final String tokenizer_path = multilingual_model_path + File.separator + "tokenizer.model";

    private final String email_classifier_model_path = multilingual_model_path + File.separator + "classifier.onnx";

    private final String dataset_path = zia_home_path + File.separator + "dataset";
    private final String approval_dataset_path = dataset_path + File.separator + "approval";

    /**
     * Generated from the properties files on first use; if it already exists it is read as it is.
     */
    private final String default_emailapproval_path = approval_dataset_path + File.separator + "default-emailapproval.csv";

    private final String email_label_handler_path = dataset_path + File.separator + "email_labels.txt";

    /**
     * Row count of the default set, also used as the offset that places custom rows after the
     * default rows.
     */
    private int default_data_size = 0;

    public long getDefaultDataSize() {
        return default_data_size;
    }

    /**
     * One field for all portals, so it holds the size from the most recent default build or merge,
     * whichever portal that was for.
     */
    private int total_data_size = 0;

    /**
     * Shared by every portal and request; query methods set its word threshold before each
     * prediction because the setting persists on this object.
     */
    private Vectorize vector;

    public long getTotalDataSize() {
        return total_data_size;
    }

    /**
     * Null until constructDefaultLabelData succeeds; the null check there makes the build run only
     * once.
     */
    private Map default_label_data = null;

    /**
     * Helpdesk id to that portal's custom rows, each row a map holding at least a "sentence"
     * entry, keyed by row index.
     */
    private Map<Long, Map> portal_based_custom_label_data = new HashMap<>();

    /**
     * Helpdesk id to a sentence-to-row-key map, used to turn deleted sentences back into custom
     * row keys.
     */
    private Map<Long, Map> portal_based_sentence_vs_customdataidx = new HashMap<>();

    /**
     * Helpdesk id to default rows plus that portal's custom rows; this is the map the query
     * methods read.
     */
    private Map<Long, Map> portal_based_merged_label_data = new HashMap<>();

    /**
     * Loads the vocabulary, ONNX models, tokenizer and email-label file; any exception from
     * Vectorize propagates out of getInstance and no instance is stored.
     */
    private ApprovalPrediction() throws Exception {
        vector = new Vectorize(vocab_path, onnx_model_path, tokenizer_path, email_classifier_model_path, email_label_handler_path,false);
    }

    /**
     * Lazily creates the single instance; a failed construction leaves it null so the next call
     * tries again.
     */
    public static ApprovalPrediction getInstance() throws Exception {
        logger.entering("ApprovalPrediction", "getInstance()");
        if (appPrediction == null) {
            appPrediction = new ApprovalPrediction();
        }
        logger.exiting("ApprovalPrediction", "getInstance()");
        return appPrediction;
    }

    /**
     * Builds the default label data once and returns the total data size. If the default CSV is
     * missing it is first assembled from per-locale properties files, then vectorized.
     */
    public int constructDefaultLabelData() throws IOException, OrtException {
    	if(default_label_data == null) {
    		if(!new File(default_emailapproval_path).exists()) {
    			StringBuilder dataset = new StringBuilder();
                // Copied into a new set so the four extra locales are added without touching the
                // constant map.
                Set<String> supportedLanguagesToTrain = new HashSet<>(AIConstants.MLAP_SUPPORTED_LANGUAGES.keySet());
                supportedLanguagesToTrain.add("bs_BA");
                supportedLanguagesToTrain.add("cy_GB");
                supportedLanguagesToTrain.add("is_IS");
                supportedLanguagesToTrain.add("no_NO");
                logger.info("Total Languages to be constructed for default dataset : " + supportedLanguagesToTrain.size());
                for(String locale : supportedLanguagesToTrain) {
                	// Only en_US uses the unsuffixed file; for a locale such as de_DE the file
                	// read is default-emailapproval_de_DE.properties. Locales without a file are
                	// skipped.
                	String fileSuffix = locale.equals("en_US") ? "" : "_"+locale;
                    String defaultDatasetPropertyFile = approval_dataset_path + File.separator + "default-emailapproval"+ fileSuffix +".properties";
                    if(Files.exists(Paths.get(defaultDatasetPropertyFile))){
                    	Properties properties = new Properties();
                        try(FileInputStream fileInputStream = new FileInputStream(defaultDatasetPropertyFile)){
                            properties.load(fileInputStream);
                        }
                        // stringPropertyNames has no fixed order, so rows land in the CSV in
                        // whatever order the set yields.
                        Set<String> keys = properties.stringPropertyNames();
                    for (String key : keys) {
                        String value = properties.getProperty(key);
                        String line="";
                        // The key's last segment picks the label: a key like "reply.1" with value
                        // "Approved" becomes the row "1;Approved".
                        if (key.endsWith(".0")) {
                            line = "0"+";"+value;
                        } else if (key.endsWith(".1")) {
                            line = "1"+";"+value;
                        } else if (key.endsWith(".2")) {
                            line = "2"+";"+value;
                        }
                        // Newlines go only between rows, so the file gets no trailing newline.
                        if(dataset.length() == 0) {
                            dataset.append(line);
                        }
                        else {
                            dataset.append("\n").append(line);
                        }
                    }
                    }
                }
                // Written with UTF-8 in append mode; the file did not exist, so this creates it.
                FileUtils.writeStringToFile(new File(default_emailapproval_path), dataset.toString(), StandardCharsets.UTF_8, true);
    		}
    		// Vectorizes the CSV into row key to row map; the size of that map sets both counters.
    		default_label_data = vector.construct_fixed_set(default_emailapproval_path);
    		default_data_size = default_label_data.size();
    		total_data_size = default_data_size;
    		logger.log(Level.INFO, "MLAP:: Default label data constructed successfully. Total Data Size: " + total_data_size);
    	}
        return total_data_size;
    }

    /**
     * Rebuilds the merged data for the current portal. Optionally it clears the custom data first
     * and optionally reloads custom rows from the dataset files. Exceptions are logged, and the
     * previous merged map is then left in place.
     */
    public void mergeDefaultCustomLabelData(boolean withFiles, boolean isRestoreDefault) {

        try {
            logger.log(Level.INFO, "MLAP:: Merging default and custom label data");
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            Map mergedLabelData;
            if (isRestoreDefault){
                // Clearing runs before the file reload, so a restore combined with withFiles ends
                // up holding only what the files contain.
                restoreDefault(currentPortal);
            }
            if (withFiles) {
                constructCustomLabelDataWithFiles();
            }
            // A portal with no custom data merges as if it had an empty map, so its merged map
            // equals the default set.
            Map<Integer, Map> customLabelData = portal_based_custom_label_data.get(currentPortal);
            if(customLabelData == null){
                customLabelData = new HashMap<>();
            }
            // Custom key k lands at default_data_size + k: with 100 default rows, custom key 3
            // becomes 103.
            Integer mergedLabelDataSize = default_data_size;
            mergedLabelData = concatenateHashMaps(default_label_data, customLabelData, mergedLabelDataSize);
            total_data_size = default_data_size + customLabelData.size();
            portal_based_merged_label_data.put(currentPortal, mergedLabelData);
            logger.log(Level.INFO, "MLAP:: Merged default and custom label data successfully. Total Data Size: " + total_data_size);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in merging default and custom label data", e);

        }
    }

    /**
     * Rebuilds the current portal's custom rows from every custom dataset file. The files are
     * concatenated into one temporary CSV, which is vectorized, stored and indexed by sentence.
     */
    private void constructCustomLabelDataWithFiles() {

        Map mergedFixedSet = new HashMap<>();
        String fileName = createTempMergedCSVFile();

        // An empty name means no custom file existed, and the stored custom data is left
        // unchanged.
        if(!(fileName.isEmpty())) {
            try {
                long currentPortal = MDHThreadLocal.getHelpdesk();
                mergedFixedSet = vector.construct_fixed_set(approval_dataset_path + File.separator + fileName);
                portal_based_custom_label_data.put(currentPortal,mergedFixedSet);
                constructSentenceVsCustomDataIdx(mergedFixedSet);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "MLAP:: Error while constructing fixed set for custom dataset", e);
            }
            // Runs even when vectorizing failed, so the temporary CSV is removed in both cases.
            try {
                Files.delete(Paths.get(approval_dataset_path + File.separator + fileName));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "MLAP:: Error while deleting temporary file", e);
            }
        }
    }

    /**
     * Stores, for the current portal, a sentence-to-key index over the given custom rows,
     * replacing any earlier index.
     */
    private void constructSentenceVsCustomDataIdx(Map customLabelData) {
        long currentPortal = MDHThreadLocal.getHelpdesk();
        Map sentenceVsCustomDataIdx = new HashMap<>();
        for (Object key : customLabelData.keySet()) {
            Map value = (Map) customLabelData.get(key);
            String sentence = (String) value.get("sentence");
            // When a sentence occurs under several keys, only the key put last in the iteration is
            // kept.
            sentenceVsCustomDataIdx.put(sentence, key);
        }
        portal_based_sentence_vs_customdataidx.put(currentPortal, sentenceVsCustomDataIdx);
    }

    /**
     * Applies a per-language diff of added and deleted sentences to the current portal's custom
     * rows in memory, then refreshes the sentence index and the merged data. All deletions are
     * applied before any addition is vectorized.
     */
    public void updateCustomLabelData(JSONObject customDatasetDiff) {

        long currentPortal = MDHThreadLocal.getHelpdesk();
        // Entries removed below leave the map stored for the portal, since this is that same map
        // object.
        HashMap<Integer,Map> customLabelData = (HashMap<Integer, Map>) portal_based_custom_label_data.get(currentPortal);
        if (customLabelData == null){
            customLabelData = new HashMap<>();
        }
        // Taken before the deletions below. New rows therefore start after the highest key: with
        // keys 0..4, added rows get keys 5, 6 and so on.
        int counter = customLabelData.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
        ArrayList<String> dataToBeVectorized = new ArrayList<>();

        for (String lang : customDatasetDiff.keySet()) {
            JSONObject customDatasetDiffOfLang = customDatasetDiff.getJSONObject(lang);
            if (customDatasetDiffOfLang.has("label_1") && (customDatasetDiffOfLang.getJSONObject("label_1").has("deleted"))) {
                JSONArray label1_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_1").getJSONArray("deleted");
                for (int i = 0; i < label1_deletedEntries.length(); i++) {
                    String sentence = label1_deletedEntries.getString(i);
                    // A sentence missing from the index yields a null key, and removing null from
                    // the map removes nothing.
                    Integer key = (Integer) portal_based_sentence_vs_customdataidx.get(currentPortal).get(sentence);
                    customLabelData.remove(key);
                }
            }
            if (customDatasetDiffOfLang.has("label_2") && (customDatasetDiffOfLang.getJSONObject("label_2").has("deleted"))) {
                JSONArray label2_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_2").getJSONArray("deleted");
                for (int i = 0; i < label2_deletedEntries.length(); i++) {
                    String sentence = label2_deletedEntries.getString(i);
                    Integer key = (Integer) portal_based_sentence_vs_customdataidx.get(currentPortal).get(sentence);
                    customLabelData.remove(key);
                }
            }
            if (customDatasetDiffOfLang.has("label_3") && (customDatasetDiffOfLang.getJSONObject("label_3").has("deleted"))) {
                JSONArray label3_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_3").getJSONArray("deleted");
                for (int i = 0; i < label3_deletedEntries.length(); i++) {
                    String sentence = label3_deletedEntries.getString(i);
                    Integer key = (Integer) portal_based_sentence_vs_customdataidx.get(currentPortal).get(sentence);
                    customLabelData.remove(key);
                }
            }
            // Additions are only collected here as "label;sentence" rows; they are vectorized
            // together after the loop over languages.
            if (customDatasetDiffOfLang.has("label_1") && (customDatasetDiffOfLang.getJSONObject("label_1").has("added"))) {
                JSONArray label1_addedEntries = customDatasetDiffOfLang.getJSONObject("label_1").getJSONArray("added");
                for (int i = 0; i < label1_addedEntries.length(); i++) {
                    String sentence = label1_addedEntries.getString(i);
                    dataToBeVectorized.add("1;" + sentence);
                }
            }
            if (customDatasetDiffOfLang.has("label_2") && (customDatasetDiffOfLang.getJSONObject("label_2").has("added"))) {
                JSONArray label2_addedEntries = customDatasetDiffOfLang.getJSONObject("label_2").getJSONArray("added");
                for (int i = 0; i < label2_addedEntries.length(); i++) {
                    String sentence = label2_addedEntries.getString(i);
                    dataToBeVectorized.add("0;" + sentence);
                }
            }
            if (customDatasetDiffOfLang.has("label_3") && (customDatasetDiffOfLang.getJSONObject("label_3").has("added"))) {
                JSONArray label3_addedEntries = customDatasetDiffOfLang.getJSONObject("label_3").getJSONArray("added");
                for (int i = 0; i < label3_addedEntries.length(); i++) {
                    String sentence = label3_addedEntries.getString(i);
                    dataToBeVectorized.add("2;" + sentence);
                }
            }
        }

        if (!(dataToBeVectorized.isEmpty())) {

            try{
                // The file name carries the portal id, so concurrent portals write separate files.
                String fileName = "custom-diff-merged-emailapproval-" + currentPortal + ".csv";
                File mergedFile = new File(approval_dataset_path + File.separator + fileName);

                // One "label;sentence" row per line, the format construct_fixed_set reads for the
                // default CSV too.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(mergedFile, true))) {
                    for (String sentence : dataToBeVectorized) {
                        writer.write(sentence);
                        writer.newLine();
                    }
                }

                Map<Integer, Map> mergedDiffLabelData = vector.construct_fixed_set(approval_dataset_path + File.separator + fileName);
                // New rows start at counter, above every key present before the deletions, so
                // added rows never land on a surviving key.
                customLabelData = concatenateHashMaps(customLabelData, mergedDiffLabelData, counter);
                Files.delete(Paths.get(approval_dataset_path + File.separator + fileName));
            }
            catch (Exception e){
                logger.log(Level.SEVERE,"MLAP:: Error while updating custom label data", e);
            }
        }

        // Stored even when vectorizing the additions failed, so the deletions still take effect.
        portal_based_custom_label_data.put(currentPortal, customLabelData);
        constructSentenceVsCustomDataIdx(customLabelData);
        // Re-merges without re-reading files, so the in-memory diff is not overwritten by the
        // dataset files.
        mergeDefaultCustomLabelData(false, false);
    }

    /**
     * Returns a new map holding all of baseMap plus each toConcatMap entry moved to key counter +
     * key. If that key is already taken, the base entry wins. For example, base keys 0..9 with
     * counter 10 place toConcatMap key 0 at 10 and key 2 at 12. Neither input map is changed.
     */
    public HashMap<Integer,Map> concatenateHashMaps(Map<Integer,Map> baseMap, Map<Integer,Map> toConcatMap, int counter){

        HashMap<Integer,Map> mergedMap = new HashMap<>(baseMap);

        for (Map.Entry<Integer, Map> entry : toConcatMap.entrySet()){
            Integer key = entry.getKey();
            Integer rowIndex = counter + key;
            if (!mergedMap.containsKey(rowIndex)){
                mergedMap.put(rowIndex, entry.getValue());
            }
        }
        return mergedMap;
    }


    /**
     * Concatenates the current portal's custom dataset files into one temporary CSV in the
     * approval dataset folder and returns its name. It returns an empty string, after deleting the
     * file, when none of the source files exists.
     */
    public String createTempMergedCSVFile() {
        boolean isCustomDatasetPresent = false;
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        String mergedFileName = "custom-merged-emailapproval-" + currentPortal + ".csv";
        File mergedFile = new File(approval_dataset_path + File.separator + mergedFileName);

        // The verified-email file is appended after every language file, so its rows come last.
        String fileNameVerifiedEmail = approval_dataset_path + File.separator + AIUtil.getDatasetFileName("approvalprediction","custom","verified-emailapproval");
        boolean isVerifiedEmailFileExists = Files.exists(Paths.get(fileNameVerifiedEmail));

        try (BufferedWriter writer = new BufferedWriter( new FileWriter(mergedFile, true)) ){
            for(String language : AIConstants.MLAP_SUPPORTED_LANGUAGES.values()){
            	String fileName = approval_dataset_path + File.separator + AIUtil.getDatasetFileName("approvalprediction","custom",language);
            	if (Files.exists(Paths.get(fileName))){
                    mergeFileContents(fileName, writer);
                    isCustomDatasetPresent = true;
                }
            }

            // Write errors are only logged; a file found before the error still makes the name be
            // returned.
            if (isVerifiedEmailFileExists){
                mergeFileContents(fileNameVerifiedEmail, writer);
                isCustomDatasetPresent = true;
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"MLAP:: Error while merging custom dataset files", e);
        }

        if (isCustomDatasetPresent){
            return mergedFileName;
        }

        try {
            Files.delete(Paths.get(approval_dataset_path + File.separator + mergedFileName));
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"MLAP:: Error while deleting temporary file", e);
        }
        return "";
    }

    /**
     * Copies every line of the file to the writer; each line ends with the platform line
     * separator, whatever separator the source used.
     */
    public static void mergeFileContents(String file, BufferedWriter writer) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))){

            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
        }
    }

    /**
     * Resolves the training job, applies the custom dataset diff under a class-wide lock and then
     * calls the base handler's train. Failures at each stage are logged, and the method carries on
     * to the next stage.
     */
    @Override
    public String trainData(TrainingParameter trParams)
    {
        try {
            if(trParams.isInitialTraining()) {
                Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
                // On initial training the job is fetched through the API by the module's training
                // job id.
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
                TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
                trParams.setJob(trainingJob);
            }
            else {

                // A job without an id gets one, with rows set to total_data_size as it stands at
                // this call.
                if (trParams.getJob().getId()==null) {
                    TrainingJob trJob = new TrainingJob();
                    trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
                    trJob.setRows((long) total_data_size);
                    trParams.setJob(trJob);
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in training approval prediction process.", e);
        }

        int customDataCount = 0;
        boolean isUpdateSchedule = trParams.isUpdateSchedule();
        JSONObject customDatasetDiff = trParams.getCustomDatasetDiff();

        if (!customDatasetDiff.isEmpty()){
            try {
                // The class lock lets only one thread at a time apply a diff, across all portals.
                synchronized(ApprovalPrediction.class) {

                    for(String lang : customDatasetDiff.keySet()){

                        boolean canDataBeAdded = true;
                        boolean canDataBeDeleted = true;

                        // For the verified-email dataset, a scheduled update may only add rows and
                        // any other run may only delete them.
                        if(lang.equals("verified-emailapproval"))
                        {
                            if (isUpdateSchedule){
                                canDataBeDeleted = false;
                            }
                            else {
                                canDataBeAdded = false;
                            }
                        }

                        JSONArray dataToBeAddedWithPrefix = new JSONArray();
                        JSONArray dataToBeDeleted = new JSONArray();

                        JSONObject customDatasetDiffOfLang = customDatasetDiff.getJSONObject(lang);

                        if (customDatasetDiffOfLang.has("label_1")) {
                            if ((customDatasetDiffOfLang.getJSONObject("label_1").has("added")) && canDataBeAdded) {

                                JSONArray label1_addedEntries = customDatasetDiffOfLang.getJSONObject("label_1").getJSONArray("added");
                                // The count includes both additions and deletions that pass the
                                // checks: 3 added and 2 deleted sentences give 5.
                                customDataCount += label1_addedEntries.length();
                                for (int i = 0; i < label1_addedEntries.length() ; i++) {
                                    dataToBeAddedWithPrefix.put("1;" + label1_addedEntries.getString(i));
                                }
                            }
                            if((customDatasetDiffOfLang.getJSONObject("label_1").has("deleted")) && canDataBeDeleted){

                                JSONArray label1_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_1").getJSONArray("deleted");
                                customDataCount += label1_deletedEntries.length();
                                if (!label1_deletedEntries.isEmpty()) {
                                    dataToBeDeleted.putAll(label1_deletedEntries);
                                }
                            }
                        }

                        if (customDatasetDiffOfLang.has("label_2")) {
                            if ((customDatasetDiffOfLang.getJSONObject("label_2").has("added")) && canDataBeAdded) {

                                JSONArray label2_addedEntries = customDatasetDiffOfLang.getJSONObject("label_2").getJSONArray("added");
                                customDataCount += label2_addedEntries.length();
                                for (int i = 0; i < label2_addedEntries.length() ; i++) {
                                    dataToBeAddedWithPrefix.put("0;" + label2_addedEntries.getString(i));
                                }
                            }

                            if((customDatasetDiffOfLang.getJSONObject("label_2").has("deleted")) && canDataBeDeleted){

                                JSONArray label2_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_2").getJSONArray("deleted");
                                customDataCount += label2_deletedEntries.length();
                                if (!label2_deletedEntries.isEmpty()) {
                                    dataToBeDeleted.putAll(label2_deletedEntries);
                                }
                            }
                        }

                        if (customDatasetDiffOfLang.has("label_3")) {
                            if ((customDatasetDiffOfLang.getJSONObject("label_3").has("added")) && canDataBeAdded) {

                                JSONArray label3_addedEntries = customDatasetDiffOfLang.getJSONObject("label_3").getJSONArray("added");
                                customDataCount += label3_addedEntries.length();
                                for (int i = 0; i < label3_addedEntries.length() ; i++) {
                                    dataToBeAddedWithPrefix.put("2;" + label3_addedEntries.getString(i));
                                }
                            }
                            if((customDatasetDiffOfLang.getJSONObject("label_3").has("deleted")) && canDataBeDeleted){

                                JSONArray label3_deletedEntries = customDatasetDiffOfLang.getJSONObject("label_3").getJSONArray("deleted");
                                customDataCount += label3_deletedEntries.length();
                                if (!label3_deletedEntries.isEmpty()) {
                                    dataToBeDeleted.putAll(label3_deletedEntries);
                                }
                            }
                        }
                        // Within each language deletions run before additions, so a sentence both
                        // deleted and re-added ends up present.
                        if(!dataToBeDeleted.isEmpty()){
                            deleteEntries(dataToBeDeleted, trParams.getActionName(), lang);
                            logger.log(Level.INFO, "==== data deletion completed for {0} dataset =====", new Object[]{lang});
                        }
                        if(!dataToBeAddedWithPrefix.isEmpty()){
                            addEntries(dataToBeAddedWithPrefix, trParams.getActionName(), lang, isUpdateSchedule);
                            logger.log(Level.INFO, "==== data addition completed for {0} dataset =====", new Object[]{lang});
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in adding / deleting entries for reopen prediction training.", e);
            }
        }

        logger.log(Level.INFO, "inside train block");
        trParams.setCustomDataCount(customDataCount);
        try {
            // Runs even when the diff could not be applied, with the count reached before the
            // failure.
            ZiaBaseHandler.getInstance().train(trParams);	}
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while training Data", e);
        }
        // Always returns null; results are reported only through logging and trParams.
        return null;
    }
    
    /**
     * Builds the response for a query: a "prediction" text and a "confidence_score", plus content
     * fields for HTML input. Any Throwable is logged, and "prediction" then keeps "Unable to
     * predict".
     */
    @Override
    public JSONObject queryData(QueryParameter qrParams) throws Exception {
        JSONObject resultObj = new JSONObject();
        String prediction = "Unable to predict";
        String queryString = qrParams.getQueryString();
        Boolean htmlContentFlag = qrParams.getHtmlContentFlag();
        Integer result = UNKNOWN;
        Double confidence_score = CONFIDENCE;
        try {
            Map predictionLabel = query(queryString, htmlContentFlag);
            result = (Integer) predictionLabel.get("label");
            confidence_score = (Double)predictionLabel.get("confidence_score");
            // For HTML input the extracted email text is returned; when the model gave none, it is
            // taken from the blockquote-aware mail extraction instead.
            if(htmlContentFlag){
                String mail_content = (String)predictionLabel.get("email");
                if(mail_content == null || mail_content.isEmpty()){
                    mail_content = MailAPI.getInstance().getCurrentMailContentFromBlockquote(queryString);
                }
                // With no label the whole mail content is echoed as predicted_content; otherwise
                // the matched string from the model is used.
                if (result == UNKNOWN){
                    resultObj.put("predicted_content",mail_content);
                }
                else {
                    String predicted_string = predictionLabel.get("predicted_string").toString();
                    resultObj.put("predicted_content",predicted_string);
                }
                resultObj.put("mail_content",mail_content);
            }
            logger.log(Level.INFO, "result::{0}", result);

            // Any label value other than 1, 0 or 2 leaves "Unable to predict" in place.
            if (result == LABEL_1)
                prediction = "Approve";
            else if (result == LABEL_2)
                prediction = "Reject";
            else if (result == LABEL_3)
                prediction = "Need Clarification";
        }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Error in querying approval prediction process.", t);
        }
        resultObj.put("prediction",prediction);
        resultObj.put("confidence_score",confidence_score);
        return resultObj;
    }

    /**
     * Chooses HTML or plain-sentence prediction; both read the current portal's merged data.
     */
    public Map query(String content,Boolean htmlContentFlag){
        if (htmlContentFlag) {
            return queryHTMLContent(content);
        }
        else {
            return querySentence(content);
        }
    }

    /**
     * Predicts from an HTML email. If the current portal has no merged data, the copy constructor
     * throws, which is logged, and an empty map is returned.
     */
    public Map queryHTMLContent(String htmlContent){
        Map predictionLabel = new HashMap();
        try {
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            Map<Integer,Map> mergedLabelData = portal_based_merged_label_data.get(currentPortal);
            // The threshold is reset and the email headers are reloaded on every call, because the
            // shared Vectorize keeps whatever setting the last query left.
            vector.set_long_word_threshold(0.4);
            vector.load_email_headers(email_label_handler_path);
            // A copy is passed so the model cannot change the stored merged map.
            predictionLabel = vector.predict_status_html(htmlContent, new HashMap<>(mergedLabelData),true);

        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Error in querying HTML content.", e);
        }
        return predictionLabel;
    }

    /**
     * Predicts from a plain sentence, choosing the word threshold from its length; errors are
     * logged and give an empty map.
     */
    public Map querySentence(String content){
        Map predictionLabel = new HashMap();
        try {
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            Map<Integer,Map> mergedLabelData = portal_based_merged_label_data.get(currentPortal);
            // Texts longer than 8 characters use 0.4 and shorter ones 0.3: "ok" with length 2 gets
            // 0.3.
            if (content.length() > 8) {
                vector.set_long_word_threshold(0.4);
            }
            else {
                vector.set_long_word_threshold(0.3);
            }
            predictionLabel = vector.predict_status(content, new HashMap<>(mergedLabelData),true);

        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Error in querying sentence for Test Zia",e);
        }
        return predictionLabel;
    }

    /**
     * True only when the portal has a merged map and it holds at least one row; callers can use
     * this before querying.
     */
    public boolean isMergedLabelDataPresentForPortal(long portalId){
        return portal_based_merged_label_data.containsKey(portalId) && !portal_based_merged_label_data.get(portalId).isEmpty();
    }

    /**
     * Empties the portal's custom rows and sentence index; the merged map keeps its old rows until
     * the next merge.
     */
    public void restoreDefault(long portalId){

        portal_based_custom_label_data.put(portalId,new HashMap<>());
        portal_based_sentence_vs_customdataidx.put(portalId,new HashMap<>());
    }
}
