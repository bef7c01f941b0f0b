/*
 * Completes a workflow's references that are given by id alone. The raw value is first rewritten
 * to {"id": n} in the bean itself. The base lookup then yields the reference bean, and its missing
 * keys are filled from APIFrameworkUtil.getRefEntityPartialData.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bean of a workflow; its statements and connectors are kept by WorkflowUtil as transient values.
 */
public class WorkflowBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(WorkflowBean.class.getName());

	public WorkflowBean() {
	}

	public WorkflowBean(Entity entity) {
		super(entity);
	}

	/**
	 * The referred record under key. A reference given by id alone, as in an add's input
	 * ({"module": {"id": 1}}, {"module": {"id": "1"}}, {"module": 1} or {"module": "1"}), is completed from the referred record, so that its
	 * name (e.g. the module a workflow belongs to) can be read before the input is validated. A name given beside the
	 * id is the referred record's: {"id": 1, "name": "problem"} names the change module.
	 */
	@Override
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		Entity entity = getBeanEntity();
		Field field = entity == null ? null : entity.getFieldByName(key);
		// Only a number or an all-digit string is rewritten, and only under a field that refers to
		// an entity and never on a read-only bean; e.g. "module": "7" becomes "module": {"id": 7}.
		// A Number such as 1.5, or digits past the long range, makes Long.valueOf throw out of the
		// method.
		if ((value instanceof Number || value instanceof String && ((String) value).matches("\\d+")) && field != null && field.getRefEntity() != null && !isReadOnly()) {
			put(key, new JSONObject().put("id", Long.valueOf(value.toString())));
		}
		EntityBeanObject ref = super.getEntityBeanObject(key);
		if (ref != null && field != null && field.getRefEntity() != null && String.valueOf(ref.opt("id")).matches("\\d+") && !ref.isReadOnly()) {
			try {
				JSONObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ref.getId());
				for (String k : partial == null ? java.util.Collections.<String>emptySet() : partial.keySet()) {
					// Keys already on the reference are kept and only gaps are filled. name is the
					// one key always overwritten.
					if (!ref.has(k) || "name".equals(k)) {
						ref.put(k, partial.get(k));
					}
				}
			} catch (Exception e) {
				// A failed lookup is logged at FINE, and the reference is returned as it stood.
				LOGGER.log(Level.FINE, "Reference " + key + " of a workflow not resolved", e);
			}
		}
		return ref;
	}
}
