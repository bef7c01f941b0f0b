/*
 * Validates an add or update of a record against its entity's field metadata, and is the base that
 * entity-specific validators override. validateAndPreProcess resolves references, turns one-to-one
 * child objects into beans, then calls validate. validate runs preProcess, which may rewrite the
 * bean, and then doFieldValidation, which runs each given or changed key through the lock,
 * mandatory and checkValue rules. A null change map means an add throughout. Errors are
 * SDPAPIException: 4001 for a bad field value, 4012 for missing mandatory fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the input of an add or update against the entity metadata: known fields, value types, lengths,
 * allowed values, read-only and non-editable fields, mandatory fields on add (not cleared on update), and
 * references that name an existing record (a reference given by name gets its id filled in).
 */
public class DefaultEntityValidator {
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/** Validates the fields that differ (diff) of the record being written (currentBean). */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The skip also bypasses preProcess, so a subclass's rewriting of the bean does not happen
		// either.
		if (apiRequest != null && apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		// preProcess is handed the write's changes: on add, every given field
		preProcess(diff == null ? EntityBeanUtil.getDiff(null, currentBean) : diff, currentBean);
		// doFieldValidation gets the original map, null on add, so it can still tell add from
		// update when there is no request.
		return doFieldValidation(diff, apiRequest, currentBean);
	}

	/** Changes the input before the field checks; the default changes nothing. */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	/** Validates a change given as the stored and the new record (for callers outside a request's flow). */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// References are resolved first, so a reference given by unique value is an {"id":...}
		// object by the time checkValue sees it.
		checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		// A one-to-one child record given inside the record becomes a bean of the child entity.
		for (Field field : entity.getFields()) {
			Object value = newBean.opt(field.getName());
			if (field.getFieldType() == FieldType.CHILD && field.getRefEntity() != null && value instanceof JSONObject) {
				if (!(value instanceof EntityBeanObject)) {
					// The conversion comes before the mandatory check, which needs a bean of the
					// child entity and casts to one.
					value = EntityBeanObject.getBeanObject(field.getRefEntity(), (JSONObject) value);
					newBean.put(field.getName(), value);
				}
				// One given to a stored record that has none is added with it: its mandatory fields are checked first, as
				// that add checks them (but the one naming this record, which the add fills).
				if (oldBean != null && oldBean.isNull(field.getName())) {
					List<String> missing = field.getRefEntity().getValidator().getMissingMandatoryFields((EntityBeanObject) value);
					missing.remove(field.getRefEntityField().getName());
					if (!missing.isEmpty()) {
						throw new SDPAPIException("api.validation.mandatory", 4012, missing);
					}
				}
			}
		}
		// On add there is no change list (null): every given field is checked, as doFieldValidation expects.
		if (!validate(oldBean == null ? null : EntityBeanUtil.getDiff(oldBean, newBean), newBean, apiRequest)) {
			// Reached only when validate returns false, which a subclass override can do; the base
			// doFieldValidation returns true or throws.
			throw new SDPAPIException(4000);
		}
	}

	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// With a request, its operation decides; without one, a null change map means ADD and any
		// map means UPDATE.
		EntityOperation oper = apiRequest != null ? apiRequest.operation : (diff == null ? EntityOperation.ADD : EntityOperation.UPDATE);
		boolean isImport = apiRequest != null && apiRequest.requestPolicy.isImport;
		for (String key : currentBean.keySet()) {
			// The id is never checked. On update only keys in the change map are checked, so
			// unchanged values pass even if they would fail now.
			if ("id".equals(key) || diff != null && !diff.containsKey(key)) {
				continue;
			}
			Field field = entity.getFieldByName(key);
			if (field == null && apiRequest != null && !apiRequest.requestPolicy.fromClient) {
				// The program's own calls may pass a rendered record; its output-only keys are not stored.
				continue;
			}
			// Reached for client calls and for calls without a request, where an unknown key is a
			// 4001 error.
			if (field == null) {
				throw new SDPAPIException("sdp.api.unknown.field", new Object[]{key}, 4001, key);
			}
			// The checks tell whether the field is locked against this value.
			if (doReadOnlyFieldCheck(field, oper, isImport, currentBean)) {
				throw new SDPAPIException("sdp.api.field.readonly", new Object[]{field.getName()}, 4001, field.getName());
			}
			if (doNonEditableCheck(field, oper, diff, currentBean)) {
				throw new SDPAPIException("sdp.api.field.noneditable", new Object[]{field.getName()}, 4001, field.getName());
			}
			// On update a mandatory field may be left out but not cleared: sending "" or null for
			// it gives 4012, naming only that key.
			if (oper == EntityOperation.UPDATE && field.isMandatory() && isBlank(currentBean, key)) {
				throw new SDPAPIException("api.validation.mandatory", 4012, List.of(key));
			}
			// Runs after the lock checks, so a locked field reports read-only or non-editable
			// rather than a bad value.
			checkValue(field, currentBean.opt(key));
		}
		// On add all mandatory fields are checked together, so the error lists every missing one,
		// including fields never sent.
		if (oper == EntityOperation.ADD) {
			List<String> missing = getMissingMandatoryFields(currentBean);
			if (!missing.isEmpty()) {
				throw new SDPAPIException("api.validation.mandatory", 4012, missing);
			}
		}
		return true;
	}

	/** The mandatory fields the record does not give (absent, null or blank). */
	public List<String> getMissingMandatoryFields(EntityBeanObject bean) {
		List<String> missing = new ArrayList<>();
		for (Field f : entity.getFields()) {
			if (f.isMandatory() && isBlank(bean, f.getName())) {
				missing.add(f.getName());
			}
		}
		return missing;
	}

	/** Whether the record gives no value for the key (absent, null or blank). */
	private static boolean isBlank(EntityBeanObject bean, String key) {
		return bean.isNull(key) || "".equals(String.valueOf(bean.opt(key)).trim());
	}

	/** A value of the field's type, within its length, among its allowed values, and of its security format. */
	protected void checkValue(Field field, Object value) throws SDPAPIException {
		if (value == null || value == JSONObject.NULL) {
			return;
		}
		FieldType type = field.getFieldType();
		// A UDF holder must be an object whose keys each name a UDF field, and each value is
		// checked against that field's own rules.
		if (field.isUDFFieldHolder()) {
			if (!(value instanceof JSONObject)) {
				throw new SDPAPIException(4001, field.getName());
			}
			for (String name : ((JSONObject) value).keySet()) {
				checkValue(UDFValueHandler.getGivenUDFField(entity, field, name), ((JSONObject) value).get(name));
			}
			return;
		}
		try {
			// The conversions below run only for the NumberFormatException they may throw; their
			// results are dropped and the bean is not changed.
			if (type == FieldType.ENTITY) {
				// A reference may be an id number or an object; a plain string, such as a name, is
				// refused here.
				if (!(value instanceof JSONObject) && !(value instanceof Number)) {
					throw new SDPAPIException(4001, field.getName());
				}
			} else if (type == FieldType.COLLECTION || type == FieldType.MULTI_SELECT) {
				if (!(value instanceof JSONArray)) {
					throw new SDPAPIException(4001, field.getName());
				}
			} else if (type == FieldType.CHILD) {
				if (!(value instanceof JSONObject)) {
					throw new SDPAPIException(4001, field.getName());
				}
			} else if (type == FieldType.DATE && value instanceof JSONObject) {
				// A date given as an object is checked through its "value": {"value":"soon"} gives
				// 4001.
				type.toColumnValue(((JSONObject) value).opt("value"));
			} else if (type == FieldType.JSON && "JSONObject".equals(field.getSecurityAttr() == null ? null : field.getSecurityAttr().optString("type")) && !(value instanceof JSONObject)) {
				throw new SDPAPIException(4001, field.getName());
			} else if (type != FieldType.JSON && !isJSONValued(field)) {
				if (value instanceof JSONObject || value instanceof JSONArray) {
					throw new SDPAPIException(4001, field.getName());
				}
				type.toColumnValue(value);
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		}
		// Length, allowed-value and email checks apply only to string values; a number on a string
		// field skips them.
		if (value instanceof String) {
			String s = (String) value;
			Integer max = field.getMaxLength();
			if (max != null && s.length() > max) {
				throw new SDPAPIException("sdp.api.value.too.long", new Object[]{max}, 4001, field.getName());
			}
			JSONArray allowed = field.getAllowedValues();
			// The string must equal one of the listed entries exactly, case included.
			if (allowed != null && !allowed.toList().contains(s)) {
				throw new SDPAPIException(4001, field.getName());
			}
			JSONObject security = field.getSecurityAttr();
			// An empty string passes the email check, so a client can clear such a field.
			if (security != null && "email".equals(security.optString("type")) && !s.isEmpty() && !EMAIL.matcher(s).matches()) {
				throw new SDPAPIException(4001, field.getName());
			}
		}
	}

	/** A field whose value is JSON (security type JSONObject or JSONArray, as workflow statement attributes). */
	private static boolean isJSONValued(Field field) {
		return field.getSecurityAttr() != null && field.getSecurityAttr().optString("type").startsWith("JSON");
	}

	/**
	 * Whether a value for the field is refused as read-only: a read-only field given by a client (not in
	 * imports; the program's own calls may fill it, as listeners do).
	 */
	protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest request = APIContext.getAPIRequest();
		// A read-only key is refused when it is present in the bean, whatever its value, for
		// client calls and for calls without a request. Imports and the program's own calls pass.
		return field.isReadOnly() && !isImport && currentBean.has(field.getName()) && (request == null || request.requestPolicy.fromClient);
	}

	/** Whether a change to the field is refused: it cannot be edited once the record exists. */
	protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// On add the map is null, so a non-editable field may be set when the record is created.
		return oper == EntityOperation.UPDATE && field.isNonEditable() && diff != null && diff.containsKey(field.getName());
	}

	/** References given by a unique value (e.g. {"name": "Open"}) get the id of that record; 4001 when none. */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		for (Field field : entity.getFields()) {
			if (field.getFieldType() != FieldType.ENTITY || field.getRefEntity() == null || !newBean.has(field.getName())) {
				continue;
			}
			Object value = newBean.opt(field.getName());
			if (value instanceof JSONObject) {
				JSONObject ref = (JSONObject) value;
				// The object is matched to an id by its unique value. A match whose partial data
				// cannot be read is refused in the same way as no match.
				Long id = APIFrameworkUtil.getIDForUniqueValue(field.getRefEntity(), ref);
				JSONObject partial = id == null ? null : APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), id);
				if (partial == null) {
					throw new SDPAPIException("sdp.api.value.not.found", new Object[]{field.getName()}, 4001, field.getName());
				}
				// The given object is filled in place. The keys the caller sent are kept, and the
				// rest are added from the stored record.
				ref.put("id", id);
				for (String k : partial.keySet()) {
					if (!ref.has(k)) {
						ref.put(k, partial.get(k));
					}
				}
			} else if (value instanceof Number) {
				Long id = ((Number) value).longValue();
				if (APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), id) == null) {
					throw new SDPAPIException("sdp.api.value.not.found", new Object[]{field.getName()}, 4001, field.getName());
				}
				// A bare id is replaced by {"id":n}, so later steps see every reference in object
				// form. Other value types are left for checkValue to refuse.
				newBean.put(field.getName(), new JSONObject().put("id", id));
			}
		}
	}

	/**
	 * Puts the metadata default ("default") of each absent user-defined field, and of each absent field that
	 * may be given, into the bean, so the validators see the record as it will be added.
	 */
	public void fillUdfDefaultValues(EntityBeanObject bean) {
		for (Field field : entity.getFields()) {
			// A field already in the bean, even as null, keeps its value. A read-only field gets a
			// default only when isDynamicField says so.
			if ((field.isDynamicField() || !field.isReadOnly()) && field.getMeta().has("default") && !bean.has(field.getName())) {
				bean.put(field.getName(), field.getMeta().get("default"));
			}
		}
	}
}
