/*
 * Before a resource section is placed on a request template, checks that none of its questions are
 * already on that template. The template id comes from the navigation parent, and its form is
 * built from the cached template list. ResourceQuestionUtil validates against that form. When the
 * form's transient map then holds duplicate question names, the failure becomes a 4004 refusal;
 * otherwise the validator's own exception is rethrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource sections placed on a request template (template_resource_section): before the section
 * is added, the template's form is loaded from the template cache and the section's questions are
 * checked against the questions the template already holds (ResourceQuestionUtil); a question the
 * template has already refuses the section with 4004 naming the questions.
 */
public class TemplateResourceSectionListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(TemplateResourceSectionListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD) {
			return;
		}
		Long templateId = event.request.navigationInfo.getParentId();
		Long sectionId = event.new_beanobj.getReferEntityID("resource_section");
		RequestTemplateForm form = loadTemplateForm(templateId);
		try {
			ResourceQuestionUtil.getInstance().validateQuestionConflictInAssociatedTemplates(sectionId, templateId, form, null);
		} catch (SDPAPIException e) {
			// A failure with no duplicate names in the transient map is rethrown unchanged.
			Object names = form.getTransientMap() == null ? null : form.getTransientMap().get("duplicateQuestionNames");
			if (names == null) {
				throw e;
			}
			LOGGER.log(Level.INFO, "Section {0} not placed on template {1}: questions {2} are there already", new Object[]{sectionId, form.getTempName(), names});
			// Names are joined with ", ", so ["Laptop", "Monitor"] gives "Laptop, Monitor". The
			// message key is read from the same transient map under I18NKey.
			throw new SDPAPIException((String) form.getTransientMap().get("I18NKey"), new Object[]{String.join(", ", (List<String>) names)}, 4004, "resource_section");
		}
	}

	/** The template's form from the cached templates (RequestTemplateCacheUtil); 4007 for no live template. */
	static RequestTemplateForm loadTemplateForm(Long templateId) throws Exception {
		Row row = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(false).getRow("RequestTemplate_List",
				new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		if (row == null) {
			throw new SDPAPIException(4007, "request_template");
		}
		RequestTemplateForm form = new RequestTemplateForm();
		form.setTemplateId(templateId);
		form.setTempName((String) row.get("TEMPLATENAME"));
		// A present SERVICEID sets the service category id, parsed from its text, and sets the
		// template type to true. A null SERVICEID leaves the category null and the type false.
		form.setServiceCategoryId(row.get("SERVICEID") == null ? null : Long.valueOf(row.get("SERVICEID").toString()));
		form.setTemplateType(row.get("SERVICEID") != null);
		form.setInactiveResourcesState(Boolean.TRUE);
		return form;
	}
}
