/*
 * Gathers the Zia helpers used by the settings, dataset, training and notification code. Settings
 * are name-value rows that are read, upserted and deleted by name. Every dataset path goes through
 * datasetDir, which first makes sure the default datasets are written for the current server home,
 * so any dataset read can trigger that one-time write. Training runs are queued on one background
 * thread, which stores a status property and notifies users before and after each run. Approval
 * notifications sit in two maps linked by prediction id and remind-later marks in a third, all
 * held only in memory.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zia helpers. Settings live in AI_Properties (NAME, VALUE). Datasets are files under
 * <server home>/ZIA/dataset (approval prediction in its "approval" folder), one record a line as
 * "label;text" (approval labels 1 Approve, 0 Reject, 2 Need Clarification, shown as label_1,
 * label_2, label_3; reopen 1 Reopen, 0 Retain Closure), named
 * <default|custom>-<approval|reopen>[-<language>].csv; the approval default set is
 * approval/default-emailapproval.csv. Trained model
 * outputs are folders <server home>/ZIA/output/<model id>. Approval-prediction notifications and
 * remind-later marks are kept in memory.
 */
public final class AIUtil {

	private static final Logger logger = Logger.getLogger(AIUtil.class.getName());
	private static final String PROPS = "AI_Properties";
	/**
	 * One worker thread runs training jobs one after another, in the order they are submitted.
	 * Being a daemon, it does not keep the process alive on shutdown.
	 */
	private static final ExecutorService TRAINER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "zia-training");
		t.setDaemon(true);
		return t;
	});
	/** Approval prediction id to {"module", "entity_id", "action_date"}. */
	private static final Map<Long, JSONObject> PARENT_CACHE = new ConcurrentHashMap<>();
	/** "<module>_<entity id>" to the approval prediction ids of that entity. */
	private static final Map<String, Set<Long>> CHILD_CACHE = new ConcurrentHashMap<>();
	/** "<request id>_<user id>" to the time the user asked to be reminded later. */
	private static final Map<String, Long> REMIND_LATER = new ConcurrentHashMap<>();
	/** The server home the default datasets were last written to. */
	private static volatile String datasetsHome;
	/**
	 * A label's position plus one is its approval action id; see getApprovalActionId.
	 */
	private static final List<String> APPROVAL_LABELS = Arrays.asList("Approve", "Reject", "Need Clarification");

	private AIUtil() {
	}

	private static String home() {
		return ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA";
	}

	// ---- settings ----

	public static String getAIProperty(String name) throws Exception {
		Row r = DataAccessUtil.getInstance().getFirstRow(PROPS, DataAccessUtil.eq(PROPS, "NAME", name));
		// When several rows share the name only the first is read. A row whose VALUE is null reads
		// as absent.
		return r == null || r.get("VALUE") == null ? null : String.valueOf(r.get("VALUE"));
	}

	public static void setAIProperty(String name, String value) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(PROPS, DataAccessUtil.eq(PROPS, "NAME", name));
		// Upsert: the first row found by the name is updated, or else a new row is added.
		if (dobj.containsTable(PROPS)) {
			Row r = dobj.getFirstRow(PROPS);
			r.set("VALUE", value);
			dobj.updateRow(r);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			Row r = new Row(PROPS);
			r.set("NAME", name);
			r.set("VALUE", value);
			dobj.addRow(r);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	private static void deleteAIProperty(String name) throws Exception {
		// Removes every row with the name.
		DataAccessUtil.getInstance().delete(DataAccessUtil.eq(PROPS, "NAME", name));
	}

	private static String shortName(String action) {
		// For example, "ApprovalPrediction" gives "approval". This short name keys the status,
		// balance and enabled-once properties and the dataset file names.
		return action.toLowerCase().replace("prediction", "");
	}

	/** True until the action has been enabled once (property "<short>_prediction_enabled_once"). */
	public static Boolean isZiaActionNotYetEnabled(String action) throws Exception {
		// A missing property counts as not yet enabled.
		return !"true".equalsIgnoreCase(getAIProperty(shortName(action) + "_prediction_enabled_once"));
	}

	/** "delete" forgets the balance mark of the action's data; any other value is stored as BALANCED_<SHORT>. */
	public static void setDataBalancedStatus(String status, String action) throws Exception {
		// For example, action "reopenprediction" gives the key BALANCED_REOPEN.
		String key = "BALANCED_" + shortName(action).toUpperCase();
		if ("delete".equalsIgnoreCase(status)) {
			deleteAIProperty(key);
		} else {
			setAIProperty(key, status);
		}
	}

	/** Zia is set up once its modules exist. */
	public static boolean isAIConfigurationsInitialized() throws Exception {
		return !getZIAModuleDO().isEmpty();
	}

	/** Approval prediction is set up once its default dataset (csv, or the properties it is built from) is in place. */
	public static boolean isMLAPInitialized() {
		File dir = datasetDir("approvalprediction");
		// Reaching datasetDir may itself write the default datasets first, so the call this check
		// makes can turn its own answer true.
		return new File(dir, "default-emailapproval.csv").isFile() || new File(dir, "default-emailapproval.properties").isFile();
	}

	/**
	 * Writes the default datasets kept in the store (AI_DefaultDataset: ACTIONNAME, LABEL, TEXT) as
	 * the files the predictions train from, where a file is not there yet: dataset/default-reopen.csv
	 * and dataset/approval/default-emailapproval.csv.
	 */
	/** Writes the default datasets once per server home, on first use of Zia. */
	static void ensureDefaultDatasets() {
		String home = home();
		if (!home.equals(datasetsHome)) {
			// The marker is set before writing because writing resolves files through datasetDir,
			// which calls back into this method. The marker makes that nested call return at once.
			// On failure the marker is cleared, so the next dataset access tries again.
			datasetsHome = home;
			try {
				writeDefaultDatasets();
			} catch (Exception e) {
				datasetsHome = null;
				logger.log(Level.SEVERE, "Default Zia datasets not written", e);
			}
		}
	}

	private static void writeDefaultDatasets() throws Exception {
		Map<String, List<String>> byAction = new LinkedHashMap<>();
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_DefaultDataset", null), "AI_DefaultDataset")) {
			// Rows are grouped by action name in first-seen order, each record as "LABEL;TEXT",
			// the form the dataset readers keep.
			byAction.computeIfAbsent(String.valueOf(r.get("ACTIONNAME")), k -> new ArrayList<>()).add(r.get("LABEL") + ";" + r.get("TEXT"));
		}
		for (Map.Entry<String, List<String>> e : byAction.entrySet()) {
			File f = dataset(e.getKey(), "default", "english");
			// An existing file, default or edited, is never overwritten.
			if (!f.isFile()) {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), String.join("\n", e.getValue()).getBytes(StandardCharsets.UTF_8));
				logger.log(Level.INFO, "Default dataset {0} written ({1} records)", new Object[]{f, e.getValue().size()});
			}
		}
	}

	public static DataObject getZIAModuleDO() throws Exception {
		return DataAccessUtil.getInstance().get("AI_Module", null);
	}

	/** The locales approval prediction supports (setting "zia_supported_languages", comma separated; default en_US). */
	public static ArrayList<String> getZiaSupportedLanguages() throws Exception {
		String value = getAIProperty("zia_supported_languages");
		ArrayList<String> list = new ArrayList<>();
		// A missing setting means en_US, but a blank one yields an empty list. For example, "
		// en_US, fr_FR,," gives [en_US, fr_FR].
		for (String s : (value == null ? "en_US" : value).split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	// ---- datasets ----

	private static File datasetDir(String action) {
		ensureDefaultDatasets();
		File dir = new File(home(), "dataset");
		// Approval prediction keeps its files in a subfolder; every other action shares the
		// dataset folder.
		return "approvalprediction".equalsIgnoreCase(action) ? new File(dir, "approval") : dir;
	}

	/** e.g. ("reopenprediction", "custom", "english") -> "custom-reopen.csv", ("approvalprediction", "custom", "French") -> "custom-approval-french.csv". */
	public static String getDatasetFileName(String action, String type, String language) {
		// A null language counts as english, and english files carry no language suffix.
		String lang = language == null ? "english" : language.toLowerCase();
		return type.toLowerCase() + "-" + shortName(action) + ("english".equals(lang) ? "" : "-" + lang) + ".csv";
	}

	private static List<String> lines(File f) throws Exception {
		if (!f.isFile()) {
			return new ArrayList<>();
		}
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// Only lines with a one-character label, a ';' and some text are records. "1;Please
			// approve" is kept, while "10;x", "label;text" and "1;" are skipped.
			if (l.length() > 2 && l.charAt(1) == ';') {
				out.add(l);
			}
		}
		return out;
	}

	private static File dataset(String action, String type, String language) {
		File custom = new File(datasetDir(action), getDatasetFileName(action, type, language));
		// A custom dataset that was never written falls back to the default one of the same
		// language.
		if ("custom".equals(type) && !custom.isFile()) {
			return dataset(action, "default", language);
		}
		// The English default approval set has its own name. ("approvalprediction", "custom",
		// "english") with no custom file ends at approval/default-emailapproval.csv, while other
		// languages keep their computed default name.
		if ("approvalprediction".equalsIgnoreCase(action) && "default-approval.csv".equals(custom.getName())) {
			return new File(datasetDir(action), "default-emailapproval.csv");
		}
		return custom;
	}

	private static String labelChar(String action, String labelKey) {
		// Wizard label keys map to stored characters: label_1 to 1, label_2 to 0, and any other
		// number to 2. A key not ending in a number throws NumberFormatException.
		int n = Integer.parseInt(labelKey.substring("label_".length()));
		return n == 1 ? "1" : n == 2 ? "0" : "2";
	}

	private static String labelKey(String action, char c) {
		// The reverse of labelChar, with every character other than 1 and 0 read as label_3.
		return c == '1' ? "label_1" : c == '0' ? "label_2" : "label_3";
	}

	/** Records in the action's dataset ("default" or "custom"). */
	public static Long getTrainingRecordCount(String action, String type) throws Exception {
		// Always counts the English file. For "custom" that is the default set when no custom file
		// exists.
		return (long) lines(dataset(action, type, "english")).size();
	}

	/** The custom dataset by language: {"english": {"label_1": [texts], "label_2": [...]}}. */
	public static JSONObject getDataToDisplay(String action) throws Exception {
		JSONObject out = new JSONObject();
		List<String> langs = new ArrayList<>();
		langs.add("english");
		// Other languages are listed only for approval prediction, by the names the locale map
		// gives the supported locales. Names already listed are skipped.
		if ("approvalprediction".equalsIgnoreCase(action)) {
			for (String l : getZiaSupportedLanguages()) {
				String name = AIConstants.MLAP_SUPPORTED_LANGUAGES.get(l);
				if (name != null && !langs.contains(name.toLowerCase())) {
					langs.add(name.toLowerCase());
				}
			}
		}
		for (String lang : langs) {
			JSONObject byLabel = new JSONObject();
			// Through the fallback, a language without a custom file shows its default records.
			// The substring drops the label character and ';'.
			for (String l : lines(dataset(action, "custom", lang))) {
				String key = labelKey(action, l.charAt(0));
				if (!byLabel.has(key)) {
					byLabel.put(key, new JSONArray());
				}
				byLabel.getJSONArray(key).put(l.substring(2));
			}
			out.put(lang, byLabel);
		}
		return out;
	}

	/** Per language and label, the texts added to and deleted from the stored custom dataset. */
	public static JSONObject getDiffBasedCustomDataset(String action, JSONObject customDataset) throws Exception {
		JSONObject diff = new JSONObject();
		for (String lang : customDataset.keySet()) {
			JSONObject given = customDataset.getJSONObject(lang);
			Map<String, Set<String>> stored = new HashMap<>();
			for (String l : lines(dataset(action, "custom", lang))) {
				// Stored texts are grouped by label in sets, so repeated lines count once.
				stored.computeIfAbsent(labelKey(action, l.charAt(0)), k -> new LinkedHashSet<>()).add(l.substring(2));
			}
			JSONObject langDiff = new JSONObject();
			Set<String> labels = new LinkedHashSet<>(given.keySet());
			// Labels from both sides are compared, so a label missing from the given data has all
			// its stored texts reported as deleted.
			labels.addAll(stored.keySet());
			for (String label : labels) {
				Set<String> now = new LinkedHashSet<>();
				JSONArray arr = given.optJSONArray(label);
				for (int i = 0; arr != null && i < arr.length(); i++) {
					if (!arr.getString(i).trim().isEmpty()) {
						now.add(arr.getString(i).trim());
					}
				}
				Set<String> before = stored.getOrDefault(label, new LinkedHashSet<>());
				JSONArray added = new JSONArray();
				JSONArray deleted = new JSONArray();
				now.stream().filter(t -> !before.contains(t)).forEach(added::put);
				// For example, stored label_1 {a, b} and given [b, c, " "] give added [c] and
				// deleted [a]. Labels and languages with no change are left out.
				before.stream().filter(t -> !now.contains(t)).forEach(deleted::put);
				if (!added.isEmpty() || !deleted.isEmpty()) {
					langDiff.put(label, new JSONObject().put("added", added).put("deleted", deleted));
				}
			}
			if (!langDiff.isEmpty()) {
				diff.put(lang, langDiff);
			}
		}
		return diff;
	}

	/**
	 * Writes the wizard's data ({"label_1": {text: label}, "label_2": {...}, "action"}) as the
	 * action's custom dataset; false when it equals the stored one.
	 */
	public static Boolean processDataFromWizard(JSONObject newData) throws Exception {
		String action = newData.getString("action");
		List<String> out = new ArrayList<>();
		for (String label : new String[]{"label_1", "label_2", "label_3"}) {
			JSONObject texts = newData.optJSONObject(label);
			if (texts == null) {
				continue;
			}
			for (String text : texts.keySet()) {
				// Only the keys of each label object are used as texts. Line breaks become spaces
				// so each text stays one record line.
				out.add(labelChar(action, label) + ";" + text.replace('\n', ' ').trim());
			}
		}
		// The wizard always writes the English custom file.
		File f = new File(datasetDir(action), getDatasetFileName(action, "custom", "english"));
		// The lists are compared as sets, so order and duplicates do not count. A missing file
		// reads as no lines, so the isFile check lets an empty wizard still create the file when
		// none exists.
		if (new LinkedHashSet<>(lines(f)).equals(new LinkedHashSet<>(out)) && f.isFile()) {
			return Boolean.FALSE;
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", out).getBytes(StandardCharsets.UTF_8));
		return Boolean.TRUE;
	}

	/** Balanced when the smaller label has at least 40% of the records of the larger one. */
	public static Boolean isBalancedData(JSONObject label1, JSONObject label2) {
		int a = label1.length();
		int b = label2.length();
		if (a == 0 || b == 0) {
			return Boolean.FALSE;
		}
		// For example, 10 and 4 records give 4 >= 4.0, which is balanced; 10 and 3 is not. A label
		// with no records is never balanced.
		return Math.min(a, b) >= 0.4 * Math.max(a, b);
	}

	// ---- training ----

	/** FASTTEXT for category and template prediction, WVCS for the text predictions and for updates of WVCS models. */
	public static String getAlgorithm(String operation, String action) {
		// Any action other than these two gets WVCS, whatever the operation.
		if ("categoryprediction".equalsIgnoreCase(action) || "templateprediction".equalsIgnoreCase(action)) {
			return "FASTTEXT";
		}
		return "WVCS";
	}

	/** The training job of the module (zia_training_job), or null. */
	public static Long getTrainingJobID(Long moduleId) throws Exception {
		// Only the first 1000 jobs are fetched, and the first job whose module matches is
		// returned.
		JSONArray jobs = SDPAPIUtil.getJSONArrayForEntity("zia_training_job", new JSONObject().put("row_count", 1000), null, true, true);
		for (int i = 0; i < jobs.length(); i++) {
			JSONObject j = jobs.getJSONObject(i);
			// The list may hold plain JSON objects, which are turned into training-job beans
			// before the module is read.
			TrainingJob job = j instanceof TrainingJob ? (TrainingJob) j : (TrainingJob) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_job"), j);
			if (moduleId != null && moduleId.equals(job.getModule())) {
				return job.getId();
			}
		}
		return null;
	}

	public static boolean modelAvailable(String action, Long moduleId) throws Exception {
		ZIAModel model = ZIAModelDAO.getInstance().getActiveModel(moduleId);
		// Both the active model row and its output folder under ZIA/output must exist.
		return model != null && model.getModelId() != null && new File(home(), "output" + File.separator + model.getModelId()).exists();
	}

	/** True when the action has no trained model whose output is on disk. */
	public static boolean isBackupModelNotAvailable(String action) throws Exception {
		if ("approvalprediction".equalsIgnoreCase(action)) {
			// approval prediction's model is the merged label data it holds per portal
			return !ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(com.calvodex.mdh.MDHThreadLocal.getHelpdesk());
		}
		// Other actions look up their module by action name and need a model whose output is on
		// disk. No module also means no model.
		Row module = DataAccessUtil.getInstance().getFirstRow("AI_Module", DataAccessUtil.eq("AI_Module", "ACTIONNAME", action));
		return module == null || !modelAvailable(action, (Long) module.get("MODULEID"));
	}

	/**
	 * The records to train category or template prediction on: requests (WorkOrder TITLE and
	 * DESCRIPTION) with a category or template. {"status": "failure", "minLimit"} when fewer than
	 * the "min_limit_create" setting (default 50); else the corpus is written, its path set on
	 * trParams, and {"status": "success", "count"}.
	 */
	public static JSONObject getTrainingDataset(TrainingParameter trParams, boolean isUpdate) throws Exception {
		// The action comes from the module bean when it has one, and otherwise from the
		// parameter's own action name.
		String action = trParams.getAimodule() != null && trParams.getAimodule().getAction() != null ? trParams.getAimodule().getAction() : trParams.getActionName();
		// Category prediction labels by CATEGORYID; every other action labels by TEMPLATEID.
		String labelColumn = "categoryprediction".equalsIgnoreCase(action) ? "CATEGORYID" : "TEMPLATEID";
		List<JSONObject> data = new ArrayList<>();
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("WorkOrder", null), "WorkOrder")) {
			Object label = r.get(labelColumn);
			if (label == null) {
				continue;
			}
			// Requests without a label are skipped. The text is the title plus the description's
			// HTML, reduced to plain text by Jsoup.
			String text = (r.get("TITLE") == null ? "" : r.get("TITLE")) + " " + (r.get("DESCRIPTION") == null ? "" : org.jsoup.Jsoup.parse(String.valueOf(r.get("DESCRIPTION"))).text());
			data.add(new JSONObject().put("text", text.trim()).put("label", label));
		}
		String min = getAIProperty("min_limit_create");
		// A non-numeric setting throws NumberFormatException. For example, 30 labelled requests
		// with the default limit give {"status": "failure", "minLimit": 50, "count": 30}.
		long minLimit = min == null ? 50L : Long.parseLong(min.trim());
		if (data.size() < minLimit) {
			return new JSONObject().put("status", "failure").put("minLimit", minLimit).put("count", data.size());
		}
		trParams.setActionName(action);
		trParams.setDataList(data);
		// The whole set is one batch, with first record 0 and last record equal to the count.
		trParams.setRowCount(data.size()).setFirstRecord(0L).setLastRecord(data.size());
		// The corpus is written only once the limit is met, and after the action name and data are
		// on trParams, since the file writer reads both.
		trParams.setCorpusPath(AIFileUtil.writeDataIntoFile(trParams).getPath());
		trParams.setUpdateSchedule(isUpdate);
		return new JSONObject().put("status", "success").put("count", data.size());
	}

	/**
	 * Trains the action on its (customized) data in the background: the module of the action,
	 * the "update" operation when a model exists (else "create") and the action's training job.
	 */
	public static void traincustomizedData(TrainingParameter trParams, boolean isUpdate) throws Exception {
		String action = trParams.getActionName();
		Row moduleRow = DataAccessUtil.getInstance().getFirstRow("AI_Module", DataAccessUtil.eq("AI_Module", "ACTIONNAME", action));
		if (moduleRow == null) {
			throw new IllegalStateException("No Zia module serves " + action);
		}
		// The module is read first because the operation choice and the job lookup need its id.
		AIModule module = AIModuleDAO.getInstance().getModule((Long) moduleRow.get("MODULEID"));
		trParams.setAimodule(module).setUserID(ServiceDeskUtil.getInstance().getUserId());
		// When trParams reports an initial training, the operation is create even if a model
		// exists.
		trParams.setOperation(modelAvailable(action, module.getId()) && !trParams.isInitialTraining() ? "update" : "create");
		trParams.setUpdateSchedule(isUpdate);
		Long jobId = getTrainingJobID(module.getId());
		if (jobId != null) {
			trParams.setJob((TrainingJob) SDPAPIUtil.getEntityBeanObject("zia_training_job", jobId));
		}
		trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
		// The "training" status is stored and sent before the run is queued, so users see it while
		// the run waits for the single worker.
		updateStatusInTechSpace("training", action);
		// For approval prediction the last training detail is taken now, before the run, so the
		// worker can tell a new record from an older one.
		Row lastDetail = "approvalprediction".equalsIgnoreCase(action) ? lastTrainingDetail(module.getId()) : null;
		TRAINER.submit(() -> {
			try {
				String modelId = ZiaOperationHandler.getInstance().trainData(trParams);
				// approval prediction gives no model id: its run's result is the training detail it records
				Row detail = "approvalprediction".equalsIgnoreCase(action) ? lastTrainingDetail(module.getId()) : null;
				// A run counts as trained when it returned a model id. For approval prediction it
				// also counts when a training detail newer than the one taken before exists and
				// its status is COMPLETED. For example, TRAININGID 7 before and a COMPLETED 8
				// after gives "completed".
				boolean trained = modelId != null || detail != null && (lastDetail == null || !detail.get("TRAININGID").equals(lastDetail.get("TRAININGID")))
						&& "COMPLETED".equalsIgnoreCase(String.valueOf(detail.get("STATUS")));
				updateStatusInTechSpace(trained ? "completed" : "failure", action);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Training of " + action + " failed", e);
				try {
					updateStatusInTechSpace("failure", action);
				} catch (Exception ignored) {
					logger.log(Level.FINE, "Status not stored", ignored);
				}
			}
		});
	}

	/** The module's last recorded training run (AI_TrainingDetail), or null. */
	private static Row lastTrainingDetail(Long moduleId) throws Exception {
		Row last = null;
		for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_TrainingDetail", DataAccessUtil.eq("AI_TrainingDetail", "MODULEID", moduleId)), "AI_TrainingDetail")) {
			// The newest run is the one with the highest TRAININGID.
			if (last == null || (Long) row.get("TRAININGID") > (Long) last.get("TRAININGID")) {
				last = row;
			}
		}
		return last;
	}

	/** Stores the action's training status ("<short>_training_status") and tells the logged-in technicians. */
	public static void updateStatusInTechSpace(String status, String action) throws Exception {
		// For example, "reopenprediction" stores "reopen_training_status". The same status and
		// action are then pushed as a zia_training_status message.
		setAIProperty(shortName(action) + "_training_status", status);
		sendNotificationToLoggedInTech(new JSONObject().put("action", action).put("status", status), "zia_training_status");
	}

	/**
	 * Records a training run (zia_training_detail) as completed and returns it; the trainers rewrite
	 * it only when the run fails (status FAILED) or for category and template prediction.
	 */
	public static TrainingDetail createHistory(TrainingHistoryParameter p, String actionName) throws Exception {
		JSONObject input = new JSONObject().put("zia_training_detail", new JSONObject()
				.put("module", new JSONObject().put("id", p.getModuleId()))
				.put("job", p.getJobId() == null ? JSONObject.NULL : new JSONObject().put("id", p.getJobId()))
				.put("record_count", p.getRecordCount()).put("first_record", p.getFirstRecord()).put("last_record", p.getLastRecord())
				.put("user", p.getUserId() == null ? JSONObject.NULL : new JSONObject().put("id", p.getUserId()))
				.put("operation", p.getOperation()).put("action", actionName).put("status", "COMPLETED")
				.put("start_time", System.currentTimeMillis()));
		APIRequest req = SDPAPIUtil.invokeAddAPI("zia_training_detail", null, input, p.getUserId(), true, true, true, false, null, false, false);
		// A failed add throws, so callers never get a null detail.
		if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
			throw new IllegalStateException("Training history of " + actionName + " could not be recorded");
		}
		Object data = req.er.getData();
		if (data instanceof TrainingDetail) {
			return (TrainingDetail) data;
		}
		// The created record may come back as a plain JSON object, which is wrapped as a
		// training-detail bean.
		return (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"), (JSONObject) data);
	}

	// ---- approval prediction verification and notifications ----

	/** Approve 1, Reject 2, Need Clarification 3 (by label, any case); 0 for anything else. */
	public static Integer getApprovalActionId(String verifiedAction) {
		for (int i = 0; i < APPROVAL_LABELS.size(); i++) {
			// The input is trimmed and compared ignoring case, so " reject " gives 2. Null matches
			// no label.
			if (APPROVAL_LABELS.get(i).equalsIgnoreCase(verifiedAction == null ? null : verifiedAction.trim())) {
				return i + 1;
			}
		}
		return 0;
	}

	/** Records a technician's verification of a prediction (ZIA_VerificationHistory). */
	public static void updateVerificationHistory(JSONObject history) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row("ZIA_VerificationHistory");
		r.set("ID", null);
		// Missing keys are stored as empty strings, and a missing entity id as 0. The user and
		// time are the current ones.
		r.set("MODULE", history.optString("module"));
		r.set("ENTITYID", history.optLong("entityid"));
		r.set("MAILCONTENT", history.optString("mailcontent"));
		r.set("PREDICTION", history.optString("prediction"));
		r.set("VERIFIEDAS", history.optString("verifiedas"));
		r.set("VERIFIEDACTION", history.optString("verifiedAction"));
		r.set("OPERATION", history.optString("operation"));
		r.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		r.set("VERIFIEDON", System.currentTimeMillis());
		dobj.addRow(r);
		DataAccessUtil.getInstance().add(dobj);
	}

	/** Queues a message of the type for every technician connected to notifications. */
	public static void sendNotificationToLoggedInTech(JSONObject message, String type) {
		for (Object user : NotificationUtil.getInstance().getLoggedInUsers()) {
			// Every user the notification service lists as logged in is sent the message text
			// under the given type.
			NotificationServlet.sendUserMessage(String.valueOf(user), new Message(message.toString(), 60_000L, type, "zia", type, null));
		}
	}

	public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) {
		// Entries are keyed by prediction id, and a second add with the same id replaces the
		// first.
		PARENT_CACHE.put(zapId, new JSONObject().put("module", module).put("entity_id", entityId).put("action_date", actionDate));
	}

	public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) {
		// Keys use the lowercased module, so "Request" and "request" share a set. The set is a
		// concurrent one, so ids can be added and removed from several threads.
		CHILD_CACHE.computeIfAbsent(module.toLowerCase() + "_" + entityId, k -> ConcurrentHashMap.newKeySet()).add(zapId);
	}

	/** Forgets a verified prediction in both caches. */
	public static void deleteApprovalNotificationFromParentCache(long zapId) {
		JSONObject entry = PARENT_CACHE.remove(zapId);
		if (entry != null) {
			// The child key is rebuilt the same way as on add, from the parent entry's module and
			// entity id.
			Set<Long> ids = CHILD_CACHE.get(entry.getString("module").toLowerCase() + "_" + entry.getLong("entity_id"));
			if (ids != null) {
				ids.remove(zapId);
			}
		}
	}

	/** Stops approval acknowledgements: pending notifications are dropped and the setting is turned off. */
	public static void disableApprovalAcknowledgementNotification() throws Exception {
		// Both caches are emptied before the setting is stored, so a failing store still leaves no
		// pending notifications.
		PARENT_CACHE.clear();
		CHILD_CACHE.clear();
		setAIProperty("approval_acknowledgement_notification", "false");
	}

	// ---- request suggestions ----

	/**
	 * A suggestion on a request can be acted on when the request exists, is open (no
	 * COMPLETEDTIME), the user is a technician and was not already reminded-later; a rejected
	 * template must not be the request's own template.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject data) throws Exception {
		// A missing woID reads as 0 through optLong.
		Long woId = data.optLong("woID");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Row wo = DataAccessUtil.getInstance().getFirstRow("WorkOrder", DataAccessUtil.eq("WorkOrder", "WORKORDERID", woId));
		if (wo == null || wo.get("COMPLETEDTIME") != null || userId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			return false;
		}
		String rejected = data.optString("rejectedTempID", null);
		// The rejected template is compared as text with the request's TEMPLATEID, so rejected "5"
		// against template 5 gives false. Without a rejected template the suggestion can be acted
		// on.
		return rejected == null || !rejected.equals(String.valueOf(wo.get("TEMPLATEID")));
	}

	/** Records that the user turned the suggestion down (ZIA_WO_DiscardDetail). */
	public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row("ZIA_WO_DiscardDetail");
		r.set("ID", null);
		r.set("WORKORDERID", woId);
		r.set("ACTION", action);
		// A blank template id is stored as null. A non-numeric one throws before anything is
		// stored.
		r.set("TEMPLATEID", tempId == null || tempId.isEmpty() ? null : Long.valueOf(tempId));
		r.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		r.set("DISCARDEDTIME", System.currentTimeMillis());
		dobj.addRow(r);
		DataAccessUtil.getInstance().add(dobj);
		// Turning the suggestion down also drops the user's remind-later mark for that request.
		REMIND_LATER.remove(woId + "_" + ServiceDeskUtil.getInstance().getUserId());
	}

	public static void updateRemaindLaterCache(Long woId, Long userId) {
		// The key joins the request and user ids as discardAISuggestion does, and a new mark
		// replaces the old time.
		REMIND_LATER.put(woId + "_" + userId, System.currentTimeMillis());
	}
}
