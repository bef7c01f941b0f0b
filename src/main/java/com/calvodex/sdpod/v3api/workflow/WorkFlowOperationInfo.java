/*
 * Records, per workflow type, which fields a run changed and which rule ids it applied, in two
 * maps keyed by type. Inner maps and lists are created on first add. For a type never added, the
 * getters return a fresh empty collection, so writing to that result records nothing.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the workflows of one event did: the fields each workflow type changed and the rules it applied. */
public class WorkFlowOperationInfo
{
	private final Map<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>> diffs = new EnumMap<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>>(
			WorkFlowConfig.WorkFlowType.class);
	private final Map<WorkFlowConfig.WorkFlowType, List<Long>> appliedRules = new EnumMap<WorkFlowConfig.WorkFlowType, List<Long>>(
			WorkFlowConfig.WorkFlowType.class);

	public void addDifferingValue(WorkFlowConfig.WorkFlowType type, String fieldName, FieldDiff diff)
	{
		Map<String, FieldDiff> map = diffs.get(type);
		if (map == null)
		{
			map = new LinkedHashMap<String, FieldDiff>();
			diffs.put(type, map);
		}
		// A second diff for the same field replaces the first but keeps the field's original
		// position in the LinkedHashMap.
		map.put(fieldName, diff);
	}

	/** The fields changed by the given workflow type; empty when it changed none. */
	public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType type)
	{
		Map<String, FieldDiff> map = diffs.get(type);
		return map == null ? new LinkedHashMap<String, FieldDiff>() : map;
	}

	public void addAppliedRule(WorkFlowConfig.WorkFlowType type, Long ruleId)
	{
		List<Long> list = appliedRules.get(type);
		if (list == null)
		{
			list = new ArrayList<Long>();
			appliedRules.put(type, list);
		}
		// Duplicates are kept, so a rule applied twice appears twice, in order.
		list.add(ruleId);
	}

	public List<Long> getAppliedRules(WorkFlowConfig.WorkFlowType type)
	{
		List<Long> list = appliedRules.get(type);
		return list == null ? new ArrayList<Long>() : list;
	}
}
