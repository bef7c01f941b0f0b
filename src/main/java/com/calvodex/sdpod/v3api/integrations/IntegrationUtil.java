/*
 * Stores integration services and their actions, and runs an action as an HTTP call to an outside
 * server. Writes pass configurations through encrypt and reads pass them through decrypt. Both use
 * transformSecrets, which changes only the paths listed in encrypt_me and uses the key from
 * secretKey. The single instance from getInstance holds that key once it has been loaded.
 * executeAction reads an action through the same decrypting path, merges the caller's extras over
 * the stored request settings, and returns the status code with the parsed answer.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integration services (outside products and gateways such as an SMS provider) and their actions.
 * A service has a name, an enabled flag and a configuration; each action holds the request
 * configuration (url, method, url_params, request_headers, request_payload, auth_details) used to
 * call the outside server. Values listed in a configuration's "encrypt_me" (dotted paths) are
 * stored encrypted.
 * Tables: IntegrationService (ID, NAME, IS_ENABLED, CONFIGURATION) and IntegrationAction (ID,
 * SERVICEID, NAME, REQUEST_CONFIGS); IntegrationSecret (ID, SECRET) keeps the encryption key.
 */
public class IntegrationUtil {

	private static final Logger LOGGER = Logger.getLogger(IntegrationUtil.class.getName());
	private static final String SERVICE = "IntegrationService";
	private static final String ACTION = "IntegrationAction";
	private static final String SECRET = "IntegrationSecret";
	/**
	 * The prefix marks a value that is already encrypted, so a second encrypt leaves it alone and
	 * decrypt skips plain values.
	 */
	private static final String ENCRYPTED_PREFIX = "enc:";
	private static final int TIMEOUT_MILLIS = 30000;
	private static IntegrationUtil instance;
	/**
	 * Loaded or created on the first secretKey call, then reused for the life of the instance.
	 */
	private byte[] key;

	/**
	 * Synchronized, so two threads calling together still get one instance and therefore one
	 * cached key.
	 */
	public static synchronized IntegrationUtil getInstance() {
		if (instance == null) {
			instance = new IntegrationUtil();
		}
		return instance;
	}

	// ---------------------------------------------------------------- services

	/** Adds the service, or replaces the stored one of that id (or name), together with its actions. Returns its id. */
	public Long saveServiceDetails(JSONObject service, Long serviceId) throws Exception {
		// getString throws when the name is missing, so nothing is stored for a service without a
		// name.
		String name = service.getString("name");
		if (serviceId == null) {
			// Without an id, a stored service of the same name is replaced instead of a second one
			// being added.
			serviceId = getServiceID(name);
		}
		DataObject serviceDO = serviceId == null ? DataAccess.constructDataObject() : DataAccess.get(SERVICE, byId(SERVICE, serviceId));
		Row row = serviceId == null ? new Row(SERVICE) : serviceDO.getFirstRow(SERVICE);
		row.set("NAME", name);
		// isEnabled is preferred over is_enabled; when neither is given the service is enabled.
		row.set("IS_ENABLED", service.optBoolean("isEnabled", service.optBoolean("is_enabled", true)));
		JSONObject configuration = service.optJSONObject("configuration");
		// Encryption changes the JSON in place, so it works on a copy and the caller's
		// configuration stays readable.
		row.set("CONFIGURATION", configuration == null ? null : encrypt(new JSONObject(configuration.toString())).toString());
		if (serviceId == null) {
			serviceDO.addRow(row);
			serviceDO = DataAccess.add(serviceDO);
			// The added object carries the generated ID, which the actions below need as their
			// SERVICEID.
			serviceId = toLong(serviceDO.getFirstValue(SERVICE, "ID"));
		} else {
			serviceDO.updateRow(row);
			DataAccess.update(serviceDO);
			// Every stored action of the service is deleted here and only the input's actions are
			// added back, so an update without actions leaves the service with none.
			DataAccess.delete(new Criteria(Column.getColumn(ACTION, "SERVICEID"), serviceId, 0));
		}
		JSONArray actions = service.optJSONArray("actions");
		if (actions != null && actions.length() > 0) {
			DataObject actionDO = DataAccess.constructDataObject();
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				Row actionRow = new Row(ACTION);
				actionRow.set("SERVICEID", serviceId);
				actionRow.set("NAME", action.getString("name"));
				JSONObject requestConfigs = action.optJSONObject("request_configs");
				// An action without request_configs is stored as "{}", so actionJSON and
				// executeAction always find an object.
				actionRow.set("REQUEST_CONFIGS", encrypt(requestConfigs == null ? new JSONObject() : new JSONObject(requestConfigs.toString())).toString());
				actionDO.addRow(actionRow);
			}
			DataAccess.add(actionDO);
		}
		LOGGER.log(Level.INFO, "Integration service {0} saved with id {1}", new Object[]{name, serviceId});
		return serviceId;
	}

	public void deleteService(Long serviceId) throws Exception {
		// Actions go first, so no action is left pointing at a deleted service.
		DataAccess.delete(new Criteria(Column.getColumn(ACTION, "SERVICEID"), serviceId, 0));
		DataAccess.delete(byId(SERVICE, serviceId));
	}

	/** Id of the service of that name (case ignored), or null. */
	public Long getServiceID(String serviceName) throws Exception {
		Row row = serviceRow(serviceName);
		return row == null ? null : toLong(row.get("ID"));
	}

	/** Id of the service the action belongs to, or null. */
	public Long getServiceID(Long actionId) throws Exception {
		Row row = firstRow(ACTION, byId(ACTION, actionId));
		return row == null ? null : toLong(row.get("SERVICEID"));
	}

	public Long getIntegrationServiceID(String serviceName) throws Exception {
		return getServiceID(serviceName);
	}

	public String getIntegrationServiceName(Long serviceId) throws Exception {
		Row row = serviceId == null ? null : firstRow(SERVICE, byId(SERVICE, serviceId));
		return row == null ? null : (String) row.get("NAME");
	}

	/** The service of that name (id, name, isEnabled, configuration), or null when there is none. */
	public JSONObject getIntegrationService(String serviceName) throws Exception {
		Row row = serviceRow(serviceName);
		return row == null ? null : serviceJSON(row);
	}

	/** The configuration of the service of that name; empty when the service or its configuration is missing. */
	public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
		JSONObject service = getIntegrationService(serviceName);
		JSONObject configuration = service == null ? null : service.optJSONObject("configuration");
		// Never null: callers can read keys from the result without a check.
		return configuration == null ? new JSONObject() : configuration;
	}

	/** The stored service with its settings and, when asked, every action with its request configuration. */
	public JSONObject getFullServiceData(Long serviceId, Boolean includeActions) throws Exception {
		Row row = serviceId == null ? null : firstRow(SERVICE, byId(SERVICE, serviceId));
		if (row == null) {
			return null;
		}
		JSONObject service = serviceJSON(row);
		// Boolean.TRUE.equals treats a null flag as false.
		if (Boolean.TRUE.equals(includeActions)) {
			JSONArray actions = new JSONArray();
			DataObject actionDO = DataAccess.get(ACTION, new Criteria(Column.getColumn(ACTION, "SERVICEID"), serviceId, 0));
			for (Iterator<Row> it = actionDO.getRows(ACTION); it.hasNext(); ) {
				actions.put(actionJSON(it.next()));
			}
			service.put("actions", actions);
		}
		return service;
	}

	// ---------------------------------------------------------------- actions

	/** Id of the action of that name (case ignored) in the service, or null. */
	public Long getActionID(String actionName, Long serviceId) throws Exception {
		DataObject actionDO = DataAccess.get(ACTION, new Criteria(Column.getColumn(ACTION, "SERVICEID"), serviceId, 0)
				.and(new Criteria(Column.getColumn(ACTION, "NAME"), actionName, 0, false)));
		return actionDO.isEmpty() ? null : toLong(actionDO.getFirstValue(ACTION, "ID"));
	}

	/** The action (id, name, service_id, request_configs with secrets readable), or null. */
	public JSONObject getFullActionDetails(Long actionId) throws Exception {
		Row row = firstRow(ACTION, byId(ACTION, actionId));
		return row == null ? null : actionJSON(row);
	}

	/** Replaces the given sections of the action's request configuration, encrypting the paths named in encrypt_me. */
	public void saveServiceActionReqConfigDetails(Long actionId, JSONObject requestConfigs) throws Exception {
		DataObject actionDO = DataAccess.get(ACTION, byId(ACTION, actionId));
		if (actionDO.isEmpty()) {
			throw new IllegalArgumentException("No integration action " + actionId);
		}
		Row row = actionDO.getFirstRow(ACTION);
		// The stored configuration is decrypted first, so the new sections merge with plain
		// values, and every encrypt_me path is encrypted again below. Sections are replaced whole,
		// not merged key by key.
		JSONObject stored = decrypt(new JSONObject((String) row.get("REQUEST_CONFIGS")));
		for (String section : requestConfigs.keySet()) {
			stored.put(section, requestConfigs.get(section));
		}
		row.set("REQUEST_CONFIGS", encrypt(stored).toString());
		actionDO.updateRow(row);
		DataAccess.update(actionDO);
	}

	/**
	 * Calls the outside server as the action describes and returns {"status_code", "data"}; data is
	 * the parsed JSON answer (the text under "text" when it is not JSON). Extra payload, url
	 * parameters and headers are added to the stored ones.
	 */
	public JSONObject executeAction(Long actionId, JSONObject payload, JSONObject urlParams, JSONObject headers, Long userId) throws Exception {
		JSONObject action = getFullActionDetails(actionId);
		if (action == null) {
			throw new IllegalArgumentException("No integration action " + actionId);
		}
		// Always present, because actionJSON puts request_configs (at least "{}") for every
		// action.
		JSONObject configs = action.getJSONObject("request_configs");
		JSONObject requestParams = configs.optJSONObject("request_params");
		String url = requestParams == null ? null : requestParams.optString("url", null);
		if (url == null || url.isEmpty()) {
			throw new IllegalStateException("Integration action " + actionId + " has no url");
		}
		// Caller parameters override stored ones of the same name.
		JSONObject params = merge(configs.optJSONObject("url_params"), urlParams);
		StringBuilder query = new StringBuilder();
		for (String name : params.keySet()) {
			// Names and values are URL-encoded as UTF-8; for example {"q": "a b", "n": 2} becomes
			// q=a+b&n=2.
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8"));
		}
		JSONObject body = merge(configs.optJSONObject("request_payload"), payload);
		// Without a stored method, a non-empty body means POST and an empty one GET; the result is
		// upper-cased so "post" also matches below.
		String method = requestParams.optString("method", body.length() > 0 ? "POST" : "GET").toUpperCase();
		// With params_in_body the url parameters go form-encoded in the body of a POST.
		boolean formBody = "POST".equals(method) && body.length() == 0 && query.length() > 0 && requestParams.optBoolean("params_in_body", false);
		// The query is joined with "&" when the url already has one, otherwise with "?".
		String target = url + (query.length() == 0 || formBody ? "" : (url.contains("?") ? "&" : "?") + query);
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		JSONObject allHeaders = merge(configs.optJSONObject("request_headers"), headers);
		for (String name : allHeaders.keySet()) {
			connection.setRequestProperty(name, String.valueOf(allHeaders.get(name)));
		}
		JSONObject auth = configs.optJSONObject("auth_details");
		// setRequestProperty replaces any Authorization header set from request_headers, so stored
		// credentials win over a given header.
		if (auth != null && auth.has("username") && !auth.isNull("password")) {
			String credentials = auth.getString("username") + ":" + auth.optString("password");
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// A GET never sends a body, even when a payload was given.
		if (!"GET".equals(method) && (body.length() > 0 || formBody)) {
			byte[] bytes = (formBody ? query.toString() : body.toString()).getBytes(StandardCharsets.UTF_8);
			connection.setDoOutput(true);
			// The header check matches the key "Content-Type" exactly, so a header spelled with
			// other casing still gets the default added.
			if (!allHeaders.has("Content-Type")) {
				connection.setRequestProperty("Content-Type", formBody ? "application/x-www-form-urlencoded" : "application/json");
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
		}
		int status = connection.getResponseCode();
		String text;
		// For status 400 and above the error stream is read; when it is null the text is empty and
		// data becomes {"text": ""}.
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			text = in == null ? "" : readAll(in);
		} finally {
			connection.disconnect();
		}
		JSONObject result = new JSONObject().put("status_code", status);
		String trimmed = text.trim();
		// The answer type is chosen from its first non-blank character; a body starting with { or
		// [ is parsed as JSON.
		if (trimmed.startsWith("{")) {
			result.put("data", new JSONObject(trimmed));
		} else if (trimmed.startsWith("[")) {
			result.put("data", new JSONArray(trimmed));
		} else {
			// The untrimmed text is kept for answers that are not JSON.
			result.put("data", new JSONObject().put("text", text));
		}
		LOGGER.log(Level.INFO, "Integration action {0} run for user {1}: HTTP {2}", new Object[]{action.optString("name"), userId, status});
		return result;
	}

	// ---------------------------------------------------------------- secrets

	/** The value encrypted (AES-GCM with this installation's key), Base64 encoded. */
	public String getEncryptedValue(String value) throws Exception {
		if (value == null) {
			return null;
		}
		// A fresh 12-byte IV for each call means the same value encrypts differently every time.
		// The output is the IV followed by the ciphertext and its 128-bit tag.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey(), "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public String getDecryptedValue(String value) throws Exception {
		if (value == null) {
			return null;
		}
		byte[] all = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are read back as the IV and the rest is decrypted; a wrong key or
		// changed bytes make doFinal throw.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey(), "AES"), new GCMParameterSpec(128, all, 0, 12));
		return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
	}

	/** The installation's key: made once at random and kept in IntegrationSecret. */
	private synchronized byte[] secretKey() throws Exception {
		if (key == null) {
			// With no criteria every secret row is read, and the first one is used as the key.
			DataObject secretDO = DataAccess.get(SECRET, (Criteria) null);
			if (!secretDO.isEmpty()) {
				key = Base64.getDecoder().decode((String) secretDO.getFirstValue(SECRET, "SECRET"));
			} else {
				// 16 random bytes give an AES-128 key, stored Base64-encoded so later runs decrypt
				// with the same key.
				byte[] fresh = new byte[16];
				new SecureRandom().nextBytes(fresh);
				Row row = new Row(SECRET);
				row.set("SECRET", Base64.getEncoder().encodeToString(fresh));
				secretDO.addRow(row);
				DataAccess.add(secretDO);
				key = fresh;
			}
		}
		return key;
	}

	/** Encrypts, in place, the values at the dotted paths listed in "encrypt_me". */
	private JSONObject encrypt(JSONObject configs) throws Exception {
		return transformSecrets(configs, true);
	}

	private JSONObject decrypt(JSONObject configs) throws Exception {
		return transformSecrets(configs, false);
	}

	private JSONObject transformSecrets(JSONObject configs, boolean encrypt) throws Exception {
		JSONArray paths = configs.optJSONArray("encrypt_me");
		for (int i = 0; paths != null && i < paths.length(); i++) {
			// A path such as "auth_details.password" walks to auth_details and changes its
			// password; a missing intermediate object or leaf is skipped.
			String[] parts = paths.getString(i).split("\\.");
			JSONObject holder = configs;
			for (int p = 0; holder != null && p < parts.length - 1; p++) {
				holder = holder.optJSONObject(parts[p]);
			}
			String last = parts[parts.length - 1];
			if (holder == null || !holder.has(last) || holder.isNull(last)) {
				continue;
			}
			// Non-string values are turned into strings before encrypting, so a number comes back
			// as a string after decrypt.
			String value = String.valueOf(holder.get(last));
			if (encrypt && !value.startsWith(ENCRYPTED_PREFIX)) {
				holder.put(last, ENCRYPTED_PREFIX + getEncryptedValue(value));
			} else if (!encrypt && value.startsWith(ENCRYPTED_PREFIX)) {
				holder.put(last, getDecryptedValue(value.substring(ENCRYPTED_PREFIX.length())));
			}
		}
		return configs;
	}

	// ---------------------------------------------------------------- helpers

	private Row serviceRow(String serviceName) throws Exception {
		return serviceName == null ? null : firstRow(SERVICE, new Criteria(Column.getColumn(SERVICE, "NAME"), serviceName, 0, false));
	}

	private JSONObject serviceJSON(Row row) throws Exception {
		Object enabled = row.get("IS_ENABLED");
		String configuration = (String) row.get("CONFIGURATION");
		return new JSONObject().put("id", toLong(row.get("ID"))).put("name", row.get("NAME"))
				.put("isEnabled", enabled == null || Boolean.parseBoolean(enabled.toString()))
				.put("configuration", configuration == null ? JSONObject.NULL : decrypt(new JSONObject(configuration)));
	}

	private JSONObject actionJSON(Row row) throws Exception {
		String configs = (String) row.get("REQUEST_CONFIGS");
		return new JSONObject().put("id", toLong(row.get("ID"))).put("name", row.get("NAME")).put("service_id", toLong(row.get("SERVICEID")))
				.put("request_configs", decrypt(configs == null ? new JSONObject() : new JSONObject(configs)));
	}

	private static Criteria byId(String table, Long id) {
		return new Criteria(Column.getColumn(table, "ID"), id, 0);
	}

	private static Row firstRow(String table, Criteria criteria) throws Exception {
		DataObject dobj = DataAccess.get(table, criteria);
		return dobj.isEmpty() ? null : dobj.getFirstRow(table);
	}

	private static JSONObject merge(JSONObject stored, JSONObject extra) {
		// A copy, so merging extras never changes the stored configuration object.
		JSONObject merged = stored == null ? new JSONObject() : new JSONObject(stored.toString());
		if (extra != null) {
			for (String name : extra.keySet()) {
				merged.put(name, extra.get(name));
			}
		}
		return merged;
	}

	private static Long toLong(Object value) {
		// Accepts a number or any value whose text is a whole number; other text throws
		// NumberFormatException.
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// Reading stops when read returns 0 or -1.
		for (int n; (n = in.read(chunk)) > 0; ) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
