/*
 * Holds the settings for one AI training run in a mutable object that callers fill in and pass
 * along. Most setters return this, so calls can be chained, for example new
 * TrainingParameter().setRowCount(500).setFirstRecord(1). The setters for the model id, algorithm,
 * data list, custom dataset fields and the startup, schedule and restore flags return void, so
 * they end a chain. Every field starts with a usable default: zero counts, false flags, null
 * strings, empty JSON objects and list, and fresh AIModule and TrainingJob beans. Getters return
 * the stored object itself, so changing a returned JSON or list changes this holder too.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrainingParameter {

    /**
     * Package-private and false by default; outside the package it is read with
     * isInitialTraining() and changed with setInitialTraining.
     */
    boolean isInitialTraining = false;

    public long getRowCount() {
        return rowCount;
    }

    public TrainingParameter setRowCount(long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    /**
     * Starts at 0, so a holder where setRowCount is never called asks for zero rows.
     */
    long rowCount = 0;

    public long getFirstRecord() {
        return firstRecord;
    }

    public TrainingParameter setFirstRecord(long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    /**
     * firstRecord and lastRecord both start at 0, and nothing here checks that firstRecord is not
     * greater than lastRecord.
     */
    long firstRecord = 0;

    public long getLastRecord() {
        return lastRecord;
    }

    public TrainingParameter setLastRecord(long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    long lastRecord = 0;

    public Long getUserID() {
        return userID;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    /**
     * A boxed Long that defaults to 0L, so getUserID returns null only after setUserID(null).
     */
    Long userID = 0L;

    public String getOperation() {
        return operation;
    }

    public TrainingParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    String operation = null;
    /**
     * Both label objects start empty rather than null; their setters store whatever is passed,
     * null included.
     */
    JSONObject label1JSON = new JSONObject();
    JSONObject label2JSON = new JSONObject();

    public AIModule getAimodule() {
        return aimodule;
    }

    public TrainingParameter setAimodule(AIModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    /**
     * Created eagerly, so getAimodule never returns null until it is replaced through setAimodule.
     */
    AIModule aimodule = new AIModule();

    public TrainingJob getJob() {
        return job;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    /**
     * Also created eagerly, so callers can set values on getJob() without creating a bean first.
     */
    TrainingJob job = new TrainingJob();

    public String getCorpusPath() {
        return corpusPath;
    }

    public TrainingParameter setCorpusPath(String corpusPath) {
        this.corpusPath = corpusPath;
        return this;
    }

    String corpusPath = null;

    public String getStopWordsPath() {
        return stopWordsPath;
    }

    public TrainingParameter setStopWordsPath(String stopWordsPath) {
        this.stopWordsPath = stopWordsPath;
        return this;
    }

    String stopWordsPath = null;

    public String getActionName() {
        return actionName;
    }

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    String actionName = null;

    public boolean isInitialTraining() {
        return isInitialTraining;
    }

    public TrainingParameter setInitialTraining(boolean initialTraining) {
        isInitialTraining = initialTraining;
        return this;
    }

    public JSONObject getLabel1JSON() {
        return label1JSON;
    }

    /**
     * The argument is stored as label1JSON whatever its parameter name suggests; the object passed
     * in is kept, not copied.
     */
    public TrainingParameter setLabel1JSON(JSONObject positiveJSON) {
        this.label1JSON = positiveJSON;
        return this;
    }

    public JSONObject getLabel2JSON() {
        return label2JSON;
    }

    public TrainingParameter setLabel2JSON(JSONObject label2JSON) {
        this.label2JSON = label2JSON;
        return this;
    }

    /**
     * From here on the setters return void, so unlike the fields above they cannot be chained.
     */
    String modelID=null;
    public String getModelID() {
        return this.modelID;
    }
    public void setModelID(String modelID) {
        this.modelID=modelID;
    }

    private String algorithm = null;
    /**
     * A raw List, so element types are not checked when items are added or read.
     */
    private List dataList = new ArrayList();

    public String getAlgorithm()
    {
        return this.algorithm;
    }

    public void setAlgorithm(String algo)
    {
        this.algorithm=algo;
    }

    public List getDataList()
    {
        return this.dataList;
    }

    public void setDataList(List dataList)
    {
        this.dataList=dataList;
    }

    private JSONObject customDataset = new JSONObject();

    public void setCustomDataset(JSONObject jsonObject) { this.customDataset = jsonObject; }

    public JSONObject getCustomDataset() { return this.customDataset; }

    /**
     * Defaults to 0 and is set on its own; nothing here derives it from the size of customDataset.
     */
    int customDataCount;

    public void setCustomDataCount(int counts) { this.customDataCount = counts; }

    public int getCustomDataCount() { return this.customDataCount; }

    private boolean updateSchedule = false;

    public void setUpdateSchedule(boolean isUpdate) { this.updateSchedule = isUpdate; }

    public boolean isUpdateSchedule() { return this.updateSchedule; }

    /**
     * Kept apart from customDataset, so setting one leaves the other unchanged.
     */
    private JSONObject customDatasetDiff = new JSONObject();

    public void setCustomDatasetDiff(JSONObject jsonObject) { this.customDatasetDiff = jsonObject; }

    public JSONObject getCustomDatasetDiff() { return this.customDatasetDiff; }

    private boolean isStartUp = false;

    public void setStartUp(boolean isStartUp) { this.isStartUp = isStartUp; }

    public boolean isStartUp() { return this.isStartUp; }

    private boolean isRestoreDefault = false;

    public void setRestoreDefault(boolean isRestore) { this.isRestoreDefault = isRestore; }

    public boolean isRestoreDefault() { return this.isRestoreDefault; }

}
