/*
 * Rewrites each connector's ports after the base transform of a workflow. For every connector it
 * finds the source and target statements among the workflow's statements. It then stores
 * module-specific transformed values under "source"."source_port" and "target"."target_port". This
 * needs both "statements" and "connectors"; any failure becomes an SDPAPIException with code 4004.
 * An "ALLOWED_STAGES_CONFIG" entry in additionalInfo is copied to "allowed_stages_config".
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class WorkflowTransformer extends EntityTransformer {

	public WorkflowTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {				
		super.transformEntityJSON(entityJSON,listInfo,additionalInfo, navInfo);
		WorkflowBean workflow = (WorkflowBean) entityJSON;

		if (workflow.has("statements") && workflow.has("connectors")) {
			try {
				String module = WorkflowUtil.getModule(workflow);
				// The statement list is built once and searched for every connector's source and
				// target.
				List<StatementBean> statements = WorkflowUtil.getStatements(workflow);
				JSONArray connectors = workflow.getJSONArray("connectors");

				for (int i = 0; i < connectors.length(); i++) {
					ConnectorBean connector = (ConnectorBean) connectors.getJSONObject(i);
					// The cast connector is used only for the lookups; the writes go through
					// connectors.getJSONObject(i), the same element.
					connectors.getJSONObject(i).getJSONObject("source").put("source_port", WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(WorkflowUtil.getSourceStatement(connector, statements), WorkflowUtil.getSourcePort(connector)));
					connectors.getJSONObject(i).getJSONObject("target").put("target_port", WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(WorkflowUtil.getTargetStatement(connector, statements), WorkflowUtil.getTargetPort(connector)));
				}
			} catch (Exception ex) {
				throw new SDPAPIException(ex.getMessage(), 4004);
			}
		}

		// Only the key's presence decides; whatever it maps to is copied as is.
		if (additionalInfo != null && !additionalInfo.isEmpty() && additionalInfo.containsKey("ALLOWED_STAGES_CONFIG")) {
			workflow.put("allowed_stages_config", additionalInfo.get("ALLOWED_STAGES_CONFIG"));
		}
	}
}
