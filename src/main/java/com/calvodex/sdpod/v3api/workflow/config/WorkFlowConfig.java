/*
 * Keeps, per module name, which workflow types run and in which phases around the database write,
 * in a static registry filled when the class loads. The static block gives "request" six types and
 * five other modules business rules before the write and custom triggers after it. Callers read a
 * config with getConfig and then ask isSupported or getWorkFlowTypes. The nested enums turn the
 * string keys used in rule JSON into constants, accepting either the key or the constant name in
 * any case.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Workflow configuration of one module: which workflow types (business rules, custom triggers,
 * timers, pre/post rules, life cycle) it runs and in which phases (before or after the DB
 * write). The nested enums name the workflow types, phases, action types and notification modes.
 */
public class WorkFlowConfig
{
	public enum WorkFlowType
	{
		BUSINESS_RULES("business_rules", "business_rule"), CUSTOM_TRIGGER("custom_trigger", "custom_trigger"),
		SIMPLE_TIMERS("simple_timers", "timer"), PRE_RULES("pre_rules", "pre_rule"), POST_RULES("post_rules", "post_rule"),
		LIFE_CYCLE("lifecycle", "lifecycle");

		public final String key;
		/** Suffix of the rule entity: module "request" + "_" + suffix = "request_business_rule". */
		public final String ruleEntitySuffix;

		WorkFlowType(String key, String ruleEntitySuffix)
		{
			this.key = key;
			this.ruleEntitySuffix = ruleEntitySuffix;
		}

		public String getRuleEntityName(String module)
		{
			return module + "_" + ruleEntitySuffix;
		}

		/** The module of a rule entity: "request" for "request_business_rule"; a name no type's suffix ends is its own module. */
		public static String getModuleOfRuleEntity(String ruleEntityName)
		{
			// Types are tried in declaration order and the first matching suffix wins; e.g.
			// "request_note_business_rule" ends only with "_business_rule" and gives
			// "request_note". A null name throws NullPointerException from endsWith.
			for (WorkFlowType t : values())
			{
				String suffix = "_" + t.ruleEntitySuffix;
				if (ruleEntityName.endsWith(suffix))
				{
					return ruleEntityName.substring(0, ruleEntityName.length() - suffix.length());
				}
			}
			return ruleEntityName;
		}

		/**
		 * Returns the first type whose key or constant name equals str ignoring case, so
		 * "simple_timers" and "SIMPLE_TIMERS" both give SIMPLE_TIMERS; null or unknown text gives
		 * null.
		 */
		public static WorkFlowType getValueForString(String str)
		{
			for (WorkFlowType t : values())
			{
				if (t.key.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str))
				{
					return t;
				}
			}
			return null;
		}
	}

	public enum WorkFlowInvocationType
	{
		PRE_DB, POST_DB
	}

	public enum ActionType
	{
		FIELD_UPDATE("field_update"), NOTIFICATION("notification"), SCRIPT("script"), CUSTOM_FUNCTION("custom_function"),
		WEBHOOK("webhook"), SET_SLA("set_sla"), SUB_RULES("sub_rules"), STOP_TIMER("stop_timer"), ADD_NOTE("add_note");

		public final String key;

		ActionType(String key)
		{
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}

		/** By key ("set_sla") or name ("SET_SLA"); null when unknown. */
		public static ActionType getValueForString(String str)
		{
			for (ActionType t : values())
			{
				if (t.key.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str))
				{
					return t;
				}
			}
			return null;
		}
	}

	public enum NotificationModeType
	{
		E_MAIL("E-Mail"), SMS("SMS"), PUSH("Push");

		public final String key;

		NotificationModeType(String key)
		{
			this.key = key;
		}

		public static NotificationModeType getValueForString(String str)
		{
			for (NotificationModeType t : values())
			{
				if (t.key.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str))
				{
					return t;
				}
			}
			return null;
		}
	}

	private static final Map<String, WorkFlowConfig> CONFIGS = new ConcurrentHashMap<String, WorkFlowConfig>();

	static
	{
		// The same single-element lists are passed to several add calls; add copies each into its
		// own ArrayList, so no config keeps these lists.
		List<WorkFlowInvocationType> pre = Collections.singletonList(WorkFlowInvocationType.PRE_DB);
		List<WorkFlowInvocationType> post = Collections.singletonList(WorkFlowInvocationType.POST_DB);
		WorkFlowConfig request = new WorkFlowConfig("request");
		request.add(WorkFlowType.BUSINESS_RULES, pre).add(WorkFlowType.CUSTOM_TRIGGER, post).add(WorkFlowType.SIMPLE_TIMERS, post)
				.add(WorkFlowType.PRE_RULES, pre).add(WorkFlowType.POST_RULES, post).add(WorkFlowType.LIFE_CYCLE,
						Arrays.asList(WorkFlowInvocationType.PRE_DB, WorkFlowInvocationType.POST_DB));
		register(request);
		for (String module : new String[] { "change", "release", "problem", "project", "request_note" })
		{
			register(new WorkFlowConfig(module).add(WorkFlowType.BUSINESS_RULES, pre).add(WorkFlowType.CUSTOM_TRIGGER, post));
		}
	}

	private final String module;
	/**
	 * EnumMap keeps its keys in WorkFlowType declaration order, so getWorkFlowTypes lists types in
	 * that order whatever order add was called in.
	 */
	private final Map<WorkFlowType, List<WorkFlowInvocationType>> workFlows = new EnumMap<WorkFlowType, List<WorkFlowInvocationType>>(
			WorkFlowType.class);

	public WorkFlowConfig(String module)
	{
		this.module = module;
	}

	/**
	 * A second add for the same type replaces its phases; returning this lets calls chain as in
	 * the static block.
	 */
	public WorkFlowConfig add(WorkFlowType type, List<WorkFlowInvocationType> phases)
	{
		workFlows.put(type, new ArrayList<WorkFlowInvocationType>(phases));
		return this;
	}

	public static void register(WorkFlowConfig config)
	{
		CONFIGS.put(config.module, config);
	}

	/** The configuration of a module, or null when the module runs no workflows. */
	public static WorkFlowConfig getConfig(String module)
	{
		return module == null ? null : CONFIGS.get(module);
	}

	public String getModule()
	{
		return module;
	}

	public List<WorkFlowType> getWorkFlowTypes()
	{
		return new ArrayList<WorkFlowType>(workFlows.keySet());
	}

	public List<WorkFlowType> getWorkFlowTypes(WorkFlowInvocationType phase)
	{
		List<WorkFlowType> out = new ArrayList<WorkFlowType>();
		for (Map.Entry<WorkFlowType, List<WorkFlowInvocationType>> e : workFlows.entrySet())
		{
			if (e.getValue().contains(phase))
			{
				out.add(e.getKey());
			}
		}
		return out;
	}

	public boolean isSupported(WorkFlowType type, WorkFlowInvocationType phase)
	{
		List<WorkFlowInvocationType> phases = workFlows.get(type);
		// A null phase only asks whether the type is configured; e.g. "request" with
		// CUSTOM_TRIGGER and PRE_DB gives false because only POST_DB was added.
		return phases != null && (phase == null || phases.contains(phase));
	}
}
