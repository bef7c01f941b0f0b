/*
 * Limits the task templates a parent template may reference to those of its own module or of
 * "general", and removes inline description images when a task template is deleted. The module is
 * the part of the entity name before the first underscore. The allowed-values criteria of the
 * task_template reference are ANDed with a module condition built from it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Handler of the task templates carried by a parent template (a request template, change
 * template ...). Only task templates made for the parent's module (or for any module,
 * "general") may be chosen, and deleting one removes its inline images.
 */
public class TaskTemplateHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(TaskTemplateHandler.class.getName());
	/** Table of the inline images of a task template's description. */
	private static final String IMAGES_TABLE = "TaskTemplateDetailImages";

	public TaskTemplateHandler(Entity entity) {
		super(entity);
	}

	/** The field of the bean naming the parent template: the first reference field whose name ends in "_template". */
	public String getParentTemplateFieldName(EntityBeanObject bean) {
		// Fields are scanned in the entity's order and the first match wins; with a null bean,
		// presence in the bean is not required.
		for (Field field : entity.getFields()) {
			if (field.getName().endsWith("_template") && field.getRefEntityName() != null && (bean == null || bean.has(field.getName()))) {
				return field.getName();
			}
		}
		return null;
	}

	/** Modules whose task templates may be used: "general" and the module the entity belongs to ("request" for "request_task_template"). */
	protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
		String name = (referringEntity != null ? referringEntity : entity).getName();
		// A name is cut only when it has an underscore after its first character.
		// "request_task_template" gives {"general","request"}, while "_x" or "tasks" keep the
		// whole name.
		int cut = name.indexOf('_');
		return new String[]{"general", cut > 0 ? name.substring(0, cut) : name};
	}

	/** Task templates offered as values are those made for an allowed module. */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		Field moduleField = referEnt == null ? null : referEnt.getFieldByName("entity");
		// Only the task_template entity with a column-backed entity field gets the module
		// condition; other references keep the default criteria.
		if ("task_template".equals(referEnt == null ? null : referEnt.getName()) && moduleField != null && moduleField.getColumnName() != null) {
			// comparator 8: value in list
			Criteria modules = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), getAllowedTemplateModules(apiRequest, entity), 8);
			criteria = criteria == null ? modules : criteria.and(modules);
		}
		return criteria;
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The key is taken from the data object before the default delete runs; without a key, no
		// images are removed.
		Object id = entityDO.getFirstValue(getTableName(), getKeyColumn());
		super.handleDelete(entityDO, apiRequest, entityJSON);
		if (id != null) {
			markAssociatedFilesAsDeleted(toLong(id), entity);
		}
	}

	/** Removes the inline images stored for the task template. */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		// Rows of the images table with this template's TEMPLATEID are deleted and their count is
		// logged at FINE; the entity parameter is used only in the log.
		int removed = DataAccess.delete(new Criteria(Column.getColumn(IMAGES_TABLE, "TEMPLATEID"), id, 0));
		LOGGER.log(Level.FINE, "{0} inline images of {1} {2} removed", new Object[]{removed, entity.getName(), id});
	}
}
