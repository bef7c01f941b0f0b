/*
 * Trains ticket-prediction models and maintains the semicolon-delimited dataset files they learn
 * from. A static initializer points the ML library at a ZIA folder under the server root when the
 * class loads, and getInstance hands out one shared handler. train picks a path by action name.
 * Reopen prediction and non-fastText runs go through trainWVCSModel. Approval prediction rebuilds
 * label data and records history through createHistory and updateTrainingDetails. fastText
 * creation falls back to WVCS when it throws. addEntries and deleteEntries edit the custom dataset
 * file chosen by action and language, and deleteOldModels prunes training rows and output folders
 * beyond a configured limit.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.nlp.signatureremoval.SignatureRemovalExecutor;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.api.train.Trainer;
import com.zlabs.ml.wrapper.api.train.TrainerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBaseHandler{    
    /**
     * Shared handler, created on the first getInstance call and reused afterwards.
     */
    private static ZiaBaseHandler handler = null;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ZiaBaseHandler.class.getName());
    /**
     * Base folder for the ML configuration, for datasets (dataset/ and dataset/approval/) and for
     * model output under output/; it is computed once, at class load, from the server root
     * directory.
     */
    private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir()+java.io.File.separator+"ZIA";
    private static final String DELIMITER = ";";     
    static{
        // mlservice.dir is set to the same folder that is passed to MLConf.init; a failing init is
        // only logged, so the class still loads.
        System.setProperty("mlservice.dir", APPHOMENAME);
        try{
            com.zlabs.ml.wrapper.conf.MLConf.init(APPHOMENAME, false);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    public static ZiaBaseHandler getInstance() throws Exception{
        logger.entering("ZiaBaseHandler","getInstance()");
        if(handler == null){
            handler = new ZiaBaseHandler();
        }  
        logger.exiting("ZiaBaseHandler","getInstance()");
        return handler;
    }
    public String train(TrainingParameter trParams) throws Exception{ //NO I18N
        // The lock is on the class, so two train calls never run at the same time, even through
        // different handler instances.
        synchronized(ZiaBaseHandler.class){
            String corpusPath = trParams.getCorpusPath();
            trParams.getStopWordsPath();
            logger.log(Level.INFO,"corpus path::{0}",corpusPath); //NO I18N
            long startTime = System.currentTimeMillis();

        String modelID = "";
        String actionName = trParams.getActionName();
        // Action names are compared case-insensitively; any action other than reopen or approval
        // prediction falls to the category/template branch below.
        if(actionName.equalsIgnoreCase("reopenprediction")){
            modelID = trainWVCSModel(trParams);            
        }else if(actionName.equalsIgnoreCase("approvalprediction")){
            TrainingDetail historyDetails = new TrainingDetail();
            try{
            // The default label count comes back from constructDefaultLabelData and sizes the
            // record range in the startup and restore cases below.
            int total_data_size = com.calvodex.servicedesk.sdpai.utils.ApprovalPrediction.getInstance().constructDefaultLabelData();
            int customDataCount = trParams.getCustomDataCount();
                historyDetails =createHistory(trParams);
                // Startup merges default and custom rows, so 500 default and 20 custom give the
                // range 0..520; restore-default uses the default rows only; any other run applies
                // just the custom diff over the range 0..customCount.
                if(trParams.isStartUp()){
                    trParams.setRowCount(total_data_size+customDataCount);
                    trParams.setFirstRecord(0l);
                    trParams.setLastRecord(total_data_size+customDataCount); 
                    com.calvodex.servicedesk.sdpai.utils.ApprovalPrediction.getInstance().mergeDefaultCustomLabelData(true,true); //NO I18N
                }else if(trParams.isRestoreDefault()){
                    trParams.setRowCount(total_data_size);
                    trParams.setFirstRecord(0l);
                    trParams.setLastRecord(total_data_size);                    
                    com.calvodex.servicedesk.sdpai.utils.ApprovalPrediction.getInstance().mergeDefaultCustomLabelData(false,true); //NO I18N
                }else{
                    trParams.setRowCount(customDataCount);
                    trParams.setFirstRecord(new Long("0"));
                    trParams.setLastRecord(customDataCount);
                    com.calvodex.servicedesk.sdpai.utils.ApprovalPrediction.getInstance().updateCustomLabelData(trParams.getCustomDatasetDiff());
                }
                updateTrainingDetails(historyDetails, trParams);
            }catch(Throwable ex){
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                historyDetails.setStatus("FAILED");
                updateTrainingDetails(historyDetails, trParams);
            }
        }else{
            // Every action here other than categoryprediction is treated as template prediction,
            // and that label becomes fastText's output column.
            String outputColumn = trParams.getActionName().equalsIgnoreCase("categoryprediction") ? "category" : "template"; //NO I18N
            
            if(trParams.getAlgorithm().equals("FASTTEXT")){
                org.json.JSONObject algorithmParamsJson = new org.json.JSONObject();
                algorithmParamsJson.put("outputCol", outputColumn); //NO I18N
                        AlgorithmParameters algorithmParams = new com.zlabs.ml.nlp.fasttext.FasttextParameters(algorithmParamsJson);

                com.zlabs.ml.wrapper.api.data.Data data = new com.zlabs.ml.wrapper.api.data.SimpleTextData(trParams.getCorpusPath());                  
                
                com.zlabs.ml.wrapper.api.algorithm.Algorithm algorithm = com.zlabs.ml.wrapper.api.algorithm.Algorithm.getAlgorithm("fasttext"); //NO I18N
                
                // "create" trains a new model and takes its id from the response; any other
                // operation updates the model named by trParams' model id in place and returns
                // that same id.
                if(trParams.getOperation().equalsIgnoreCase("create")){
                                    com.zlabs.ml.wrapper.api.ModelKey modelKey = new com.zlabs.ml.wrapper.api.ModelKey(algorithm);
                                    com.zlabs.ml.wrapper.api.train.TrainerParameters trainerParams = new com.zlabs.ml.wrapper.api.train.TrainerParameters(data, modelKey);
                                    com.zlabs.ml.wrapper.api.train.Trainer trainer = com.zlabs.ml.wrapper.api.train.Trainer.getTrainer(algorithm);
                                    try{
                                        // The response must carry modelId and Accuracy; a missing
                                        // key throws a JSONException, and that also lands in the
                                        // WVCS fallback below.
                                        JSONObject response = trainer.train(trainerParams, algorithmParams,com.zlabs.ml.wrapper.api.Storage.STRATUS );
                                        modelID =  response.getString("modelId"); //NO I18N
                                        double accuracy = response.getDouble("Accuracy"); //NO I18N
                                        logger.log(Level.INFO, "accuracy::{0}", accuracy);
                                    }catch(Throwable t){
                                        // fall back to a WVCS model when fasttext training fails
                                        logger.log(Level.SEVERE, t.getMessage(), t);                                        
                                        // deleteDatasetFile runs before the algorithm is switched,
                                        // because it only removes the copy under output/ while the
                                        // algorithm is still FASTTEXT. The parameters then say
                                        // WVCS before AIFileUtil writes a fresh data file, whose
                                        // path becomes the corpus for trainWVCSModel.
                                        deleteDatasetFile(trParams);
                                        trParams.setAlgorithm("WVCS"); //NO I18N
                                        File file = AIFileUtil.writeDataIntoFile(trParams);
                                        trParams.setCorpusPath(file.getPath());                                        
                                        modelID = trainWVCSModel(trParams); 
                                    }
                 
                }else{
                    //For update version
                    com.zlabs.ml.wrapper.api.ModelKey modelKey = new com.zlabs.ml.wrapper.api.ModelKey(algorithm, null, trParams.getModelID());
                    com.zlabs.ml.wrapper.api.train.TrainerParameters trainerParams = new com.zlabs.ml.wrapper.api.train.TrainerParameters(data, modelKey);
                    com.zlabs.ml.wrapper.api.train.Trainer trainer = com.zlabs.ml.wrapper.api.train.Trainer.getTrainer(algorithm);
                    // The update path has no fallback; any failure here propagates out of train.
                    org.json.JSONObject response = trainer.update(trainerParams, algorithmParams,com.zlabs.ml.wrapper.api.UpdateType.INPLACE,com.zlabs.ml.wrapper.api.Storage.STRATUS );
                    modelID = trParams.getModelID();
                    double accuracy = response.getDouble("Accuracy"); //NO I18N
                     logger.log(Level.INFO, "accuracy::{0}", accuracy);
                }
            }else{
                // Category and template prediction with any algorithm other than FASTTEXT train
                // through WVCS.
                modelID = trainWVCSModel(trParams);
            }
        }
        long endTime = System.currentTimeMillis();
        logger.log(Level.INFO,"modelID::{0}",modelID); //NO I18N
        // Integer division truncates, so a run of 1999 ms is logged as 1 sec.
        logger.log(Level.INFO,"Time taken for training ::{0} sec",((endTime-startTime)/1000)); //NO I18N
        return modelID;
        }
    }
    /**
     * Copies the module id, job id, row count, first and last record, user and operation into a
     * history parameter, then lets AIUtil create the record for the action. The values are read at
     * call time, so later changes to trainingParameter are not reflected in the record.
     */
    public static TrainingDetail createHistory(TrainingParameter trainingParameter) throws Exception{
        TrainingHistoryParameter historyParams = new TrainingHistoryParameter();
        AIModule aimodule = trainingParameter.getAimodule();
        TrainingJob job = trainingParameter.getJob();
        historyParams.setModuleId(aimodule.getId()).setJobId(job.getId()).setRecordCount(trainingParameter.getRowCount()).setFirstRecord(trainingParameter.getFirstRecord())
                     .setLastRecord(trainingParameter.getLastRecord()).setUserId(trainingParameter.getUserID()).setOperation(trainingParameter.getOperation());
        return AIUtil.createHistory(historyParams, trainingParameter.getActionName());
    }
      /**
       * The training record is written back only for failed runs or for category/template
       * prediction. A completed create then adds the accuracy schedule plus an update schedule:
       * the periodic one for approval and reopen prediction, the daily one for all others.
       * Exceptions are only logged.
       */
      public static void updateTrainingDetails(TrainingDetail training,TrainingParameter trainingParameter){
            try{        
                String actionName = trainingParameter.getActionName();
                if(training.getStatus().equalsIgnoreCase("FAILED") || actionName.equalsIgnoreCase("categoryprediction") || actionName.equalsIgnoreCase("templateprediction")){
                SDPAPIUtil.invokeUpdateAPI("zia_training_detail", training.getId(), null , training, trainingParameter.getUserID(), true, true, false, false,null,false, false); //NO I18N
                }
                String trainingStatus = training.getStatus();
                logger.log(Level.FINE,"trainingstatus after::{0}",trainingStatus);
                if(trainingStatus.equalsIgnoreCase("completed") && trainingParameter.getOperation().equalsIgnoreCase("create")){
                    logger.log(Level.INFO,"next to start accuracy and update schedule");
                    com.calvodex.servicedesk.sdpai.utils.TrainingScheduler.addAIAccuracySchedule();
                    if(trainingParameter.getActionName().equalsIgnoreCase("approvalprediction") || trainingParameter.getActionName().equalsIgnoreCase("reopenprediction")){
                        com.calvodex.servicedesk.sdpai.utils.TrainingScheduler.addAIUpdateSchedule();
                    }else{
                        com.calvodex.servicedesk.sdpai.utils.TrainingScheduler.addAIDailyUpdateSchedule();
                    }
                    }
            }catch(Exception ex){
                logger.log(Level.SEVERE,ex.getMessage());
            }
    }
    /**
     * Writes entries into the custom dataset with a label prefix: label_1 becomes "1;", label_2
     * becomes "0;" and label_3 becomes "2;". Any other forData value writes no entry. With append
     * false, the file is rewritten from scratch.
     */
    public void addEntries(org.json.JSONArray addedData,String forData,String action,String languageChosen,boolean append){
        logger.log(Level.FINE,"==== add process started for ==== {0}::addedentries::{1}::for action::{2}",new Object[]{forData,addedData,action}); //NO I18N

                // The path is dataset/, plus approval/ for approval prediction, then the file name
                // AIUtil derives from the action, "custom" and the language.
                String filePath = APPHOMENAME+File.separator+"dataset"+File.separator; //NO I18N 
                if(action.equalsIgnoreCase("approvalprediction")){ //NO I18N
                    filePath = filePath+"approval"+File.separator; //NO I18N
                }
                String fileName = com.calvodex.servicedesk.sdpai.utils.AIUtil.getDatasetFileName(action, "custom", languageChosen); //NO I18N
                filePath = filePath+fileName; //NO I18N
                // When overwriting verified-emailapproval, only entries whose text already appears
                // after the first ';' of an existing line are kept; the rest are logged and
                // removed. If reading or splitting throws, the error is logged and the remaining
                // entries go unchecked.
                if(!append && languageChosen.equalsIgnoreCase("verified-emailapproval")){ //NO I18N
                try{
                    List<String> existingEmailDataset = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(filePath)); //NO I18N
                    java.util.Set<String> cleanedEmailDataset = new java.util.HashSet<>(); //NO I18N
                    for (String line : existingEmailDataset){
                        cleanedEmailDataset.add(line.split(";")[1]); //NO I18N
                    }
                    // only entries already present in the verified dataset may be written
                    for (int i = 0; i < addedData.length(); i++) {
                        if (!cleanedEmailDataset.contains(addedData.get(i))) {
                            logger.log(java.util.logging.Level.SEVERE, "MLAP:: Can not add / update data through servlet call for verified-emailapproval.csv file!"); //NO I18N
                            addedData.remove(i);
                            // Stepping the index back after a removal keeps it on the element that
                            // slid into the removed slot.
                            i--;
                        }
                    }
                }catch(Exception e){ 
                    logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
                }
                }
                // Opening with append false truncates the file at once, so the length check below
                // only sees entries this loop has already flushed.
                try(BufferedWriter brWriter = new BufferedWriter(new FileWriter((new File(filePath)),append))){
                        for(int i=0;i<addedData.length();i++){
                            String data = addedData.getString(i);
                            // A fresh File re-reads the on-disk length, so a separator goes before
                            // every entry once the file holds more than one character. The flush
                            // after each entry is what makes that length current. For example, on
                            // an empty file "abc" writes "1;abc", and "def" then writes "\n1;def",
                            // so the file never ends with a newline.
                            if((new File(filePath)).length() > 1){
                                brWriter.write("\n");
                            }
                            if(forData.equals("label_1")){
                                    brWriter.write("1;"+data); //NO I18N
                                    brWriter.flush();
                            }
                            else if(forData.equals("label_2")){
                                    brWriter.write("0;"+data); //NO I18N
                                    brWriter.flush();
                            }
                            
                            else if(forData.equals("label_3")){
                                    brWriter.write("2;"+data); //NO I18N
                                    brWriter.flush();
                            }
                            
                            
                        }
                }catch(Exception e){
                }
    }

/**
 * Appends the strings exactly as given, with no label prefix, to the same custom dataset path. A
 * newline goes before each entry once the file is non-empty, and the flush after each write keeps
 * the length check current.
 */
public void addEntries(JSONArray addedData, String action, String language,boolean isUpdateSchedule) {
        String filePath = APPHOMENAME + File.separator + "dataset" + File.separator;  //No I18N
        if (action.equalsIgnoreCase("approvalprediction")) {  //No I18N
            filePath = filePath + "approval" + File.separator;
        }
        String fileName = AIUtil.getDatasetFileName(action, "custom", language);
        filePath = filePath + fileName;
        File fileObj = new File(filePath);
        try (BufferedWriter brWriter = new BufferedWriter(new FileWriter(filePath, true))) {
            for (int i = 0; i < addedData.length(); i++) {
                String data = addedData.getString(i);
                if (fileObj.length() > 1) {
                    brWriter.write("\n" + data);
                    brWriter.flush();
                } else {
                    brWriter.write(data);
                    brWriter.flush();
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Rewrites the custom dataset, keeping only lines whose second character is ';' and whose
     * trimmed text after it does not occur anywhere in the JSON text of delEntries. Blank lines
     * and lines with a longer label are dropped. The match is by substring, so with ["printer
     * jam"] both "1;printer jam" and "0;jam" are removed.
     */
    public void deleteEntries(JSONArray delEntries,String action,String language){
        logger.log(Level.FINE,"==== delete process started for ==== {0}::for action::{1}",new Object[]{delEntries,action}); //NO I18N
        String deletedStr = delEntries.toString();
        try{
                String filePath = APPHOMENAME+File.separator+"dataset"+File.separator; //NO I18N 
                 if(action.equalsIgnoreCase("approvalprediction")){ //NO I18N
                    filePath = filePath+"approval"+File.separator; //NO I18N
                }
                String fileName = com.calvodex.servicedesk.sdpai.utils.AIUtil.getDatasetFileName(action, "custom", language); //NO I18N
                filePath = filePath+fileName; //NO I18N
                File inputFile = new File(filePath);
                FileReader fr = new FileReader(new File(filePath));
                BufferedReader br = new BufferedReader(fr);
                List datalist = new ArrayList();
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (!line.trim().equals("") && line.charAt(1)==';') {                        
                        // Only the text up to the next ';' is compared against the deleted
                        // entries.
                        String line1 = line.split(";")[1];                      
                        if (!deletedStr.contains(line1.trim()))   
                            datalist.add(line);
                    } 
                }
                // Opening the writer truncates the file. Every line but the last gets a line
                // break, matching the separator rule addEntries uses.
                PrintWriter pw = new PrintWriter(new FileWriter(inputFile));                
                    for (int i = 0; i < datalist.size(); i++) {      
                        String str = (String)datalist.get(i);
                        if(i == datalist.size()-1){
                             pw.print(str);
                        }else{
                          pw.println(str);
                        }                            
                        pw.flush();
                    }
                pw.close();
                br.close();
                fr.close();
                // A dataset left empty is deleted, so "no custom data" shows up as a missing file;
                // a later call here then logs a FileNotFoundException.
                if(inputFile.length() == 0){
                    inputFile.delete();
                }
                                
        }catch(java.io.FileNotFoundException ex){
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
        }catch(java.io.IOException ex){
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);           
        }   
    }
    /**
     * Keeps the newest max_models models of the module, by descending ID, and collects the
     * training and model ids of all older ones. With a limit of 3 and IDs 9, 7, 5, 2, only ID 2's
     * training detail rows and output folder are removed. max_models must parse as an int, or a
     * NumberFormatException is thrown.
     */
    public void deleteOldModels(com.calvodex.sdpod.v3api.bean.AIModule aimodule) throws Exception {
        logger.log(Level.INFO, "inside delete oldmodels::{0}",aimodule.getId()); // NO I18N
        int maxModels = Integer.valueOf(AIUtil.getAIProperty("max_models"));

        java.util.ArrayList trainingIDList = new java.util.ArrayList();
        java.util.ArrayList<String> modelList = new java.util.ArrayList<String>();
        
        com.adventnet.ds.query.SelectQuery sqlImpl = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AI_ZIAModel")); //NO I18N
        sqlImpl.addSelectColumn(com.adventnet.ds.query.Column.getColumn("AI_ZIAModel", "ID")); //NO I18N
        sqlImpl.addSelectColumn(com.adventnet.ds.query.Column.getColumn("AI_ZIAModel", "MODELID")); //NO I18N
        sqlImpl.addSelectColumn(com.adventnet.ds.query.Column.getColumn("AI_ZIAModel", "TRAININGID")); //NO I18N
        
        com.adventnet.ds.query.SortColumn sc = new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("AI_ZIAModel", "ID"),false);
        sqlImpl.addSortColumn(sc);
        
        com.adventnet.ds.query.Criteria moduleCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AI_ZIAModel", "MODULEID"), aimodule.getId(), 0);//NO I18N
        
        sqlImpl.setCriteria(moduleCri);
        com.adventnet.persistence.DataObject dobj = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().get(sqlImpl);
        int rowCount = 0;
        if(dobj.containsTable("AI_ZIAModel")){
            java.util.Iterator itr = dobj.getRows("AI_ZIAModel");
            while (itr.hasNext()) {
                com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) itr.next();
                rowCount++;
                if (rowCount > maxModels) {
                    Long trainingId = (Long) row.get("TRAININGID");
                    trainingIDList.add(trainingId);
                    String model = (String)row.get("MODELID");
                    modelList.add(model);
                }
            }
        }
        logger.log(Level.INFO,"trainingID List::{0}::modellist::{1}",new Object[]{trainingIDList, modelList});
        com.adventnet.ds.query.Criteria delCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingIDList.toArray(), 8);
        com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().delete(delCri);
        java.io.File outputDir = new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "output");
        java.io.File[] files = outputDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Only entries under output whose name equals a pruned model id are removed.
            if (modelList.contains(files[i].getName())) {
                recursiveDelete(files[i]);
            }
        }
    }
    
    /**
     * Depth-first delete: children go before their parent, because File.delete removes a directory
     * only when it is empty. A missing path returns at once.
     */
    public void recursiveDelete(File file)
    {
        //to end the recursive loop
        if (!file.exists()) {
            return;
        }
        //if directory, go inside and call recursively
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                //call recursively
                recursiveDelete(f);
            }
        }
        //call delete to delete files and empty directory
        file.delete();
        logger.log(Level.INFO,"Deleted file/folder: " + file.getAbsolutePath());
    }
    
    /**
     * Deletes the corpus file. For FASTTEXT with a model id, it also deletes the same-named file
     * under output/<modelId>/, so it must run while the algorithm is still FASTTEXT.
     */
    public void deleteDatasetFile(TrainingParameter trainingParameter){
        File datasetFile = new File(trainingParameter.getCorpusPath());
        datasetFile.delete();
        if(trainingParameter.getModelID() != null && trainingParameter.getAlgorithm().equals("FASTTEXT")){
           datasetFile = new File(APPHOMENAME + File.separator
                    +"output" + File.separator+trainingParameter.getModelID() + File.separator+datasetFile.getName());
        datasetFile.delete();
      
        }
    }
    
 /**
  * Trains or updates a wvcsnlp model. Reopen prediction always creates, with 3 nearest neighbours
  * and the use case "default". Category and template prediction use 15 neighbours and their own
  * use case, and update only when the operation equals "update" exactly, case-sensitively. Create
  * passes trainFile; update passes updateFile with the existing model id. Both return the modelId
  * from the result.
  */
 private String trainWVCSModel(TrainingParameter trParams) throws Exception {
        Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp"); //NO I18N
        String operation = "create";
        String useCaseName = "default";
        Integer nearestNeighbour = 3;
        Trainer trainer = Trainer.getTrainer(algorithm);
        JSONObject dataJson = new JSONObject();
        if(trParams.getActionName().equalsIgnoreCase("categoryprediction") || trParams.getActionName().equalsIgnoreCase("templateprediction")){ //NO I18N
            nearestNeighbour = 15;
        useCaseName = trParams.getActionName().equalsIgnoreCase("categoryprediction") ? "category" : "template"; //NO I18N
        if(trParams.getOperation().equals("update")){ //NO I18N
            operation = trParams.getOperation();
        }
        }
        WVCSNLPParameters brpParams = new WVCSNLPParameters();
        brpParams.setNearestNeighbours(nearestNeighbour);
        brpParams.setUsecaseName(useCaseName);
        String modelID;
        
        if(operation.equals("create")){ //NO I18N
            dataJson.put("trainFile", trParams.getCorpusPath()); //NO I18N
            dataJson.put("method", Method.TRAIN); //NO I18N            
            WVCSData jsonData = new WVCSData(dataJson);
            TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123")); //NO I18N
            JSONObject result = trainer.train(tp, brpParams, Storage.STRATUS);
            modelID = result.getString("modelId"); //NO I18N
        }else{
            dataJson.put("updateFile", trParams.getCorpusPath()); //NO I18N
            dataJson.put("method", Method.UPDATE); //NO I18N
            WVCSData jsonData = new WVCSData(dataJson);
            TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123", trParams.getModelID())); //NO I18N
            JSONObject result = trainer.update(tp, brpParams, UpdateType.INPLACE, Storage.STRATUS);
            modelID  = result.getString("modelId"); //NO I18N
        }
        return modelID;
    }

    /**
     * Returns the mail content with its signature removed, or null when the result is empty or
     * runModel throws.
     */
    public String signatureRemovalAPI(String mailContent){
        String signRemovedContent = null;
        try{
            signRemovedContent = SignatureRemovalExecutor.runModel(mailContent);
            // an empty result is reported as no content
            if(signRemovedContent.isEmpty()){
                signRemovedContent = null;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return signRemovedContent;
    }
}
