/*
 * Checks each parsed condition against the entity it will be evaluated on. RuleParser calls
 * isVariableValid and then isOperatorValid for every condition. The field is looked up by xpath
 * through APIFrameworkUtil, and the allowed condition keys follow from the field's reference
 * entity or its type name. With no entity every field passes, and a field that is not found
 * accepts text or comparison keys.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks parsed criteria against an entity: each field must be one of the entity's fields (by
 * xpath; an additional field as udf_fields.<name>, not by the own name it has for the import), and
 * each condition must suit the field: reference fields take reference symbols,
 * text fields text symbols, other fields (numbers, dates, booleans) the comparison symbols.
 */
public class RuleValidator
{
	/**
	 * These sets hold condition keys as returned by Operation.getSymbol, not symbols such as "=".
	 */
	public static final Set<String> REFERENCE_SYMBOLS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("is", "is not")));
	public static final Set<String> TEXT_SYMBOLS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("is", "is not", "contains", "not contains", "starts with", "ends with")));
	public static final Set<String> COMPARISON_SYMBOLS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("is", "is not", "greater than", "lesser than", "greater or equal", "lesser or equal", "between",
					"not between")));

	protected final Entity entity;
	protected final EntityBeanObject beanObject;

	public RuleValidator(Entity entity, EntityBeanObject beanObject)
	{
		this.entity = entity;
		this.beanObject = beanObject;
	}

	public Entity getEntity()
	{
		return entity;
	}

	protected Field getField(Variable variable) throws Exception
	{
		return entity == null ? null : APIFrameworkUtil.getFieldForXPath(entity, variable.getName());
	}

	public boolean isVariableValid(Variable variable) throws Exception
	{
		Field field = getField(variable);
		// && binds before ||, so a null entity accepts any field. Otherwise the field must be
		// found, and DynamicField.isHeldUDF must be false for it.
		return entity == null || field != null && !DynamicField.isHeldUDF(field);
	}

	public boolean isOperatorValid(Expression exp, Operation operator)
	{
		if (!(exp instanceof Variable))
		{
			return true;
		}
		String symbol = operator.getSymbol();
		try
		{
			Field field = getField((Variable) exp);
			if (field == null)
			{
				return TEXT_SYMBOLS.contains(symbol) || COMPARISON_SYMBOLS.contains(symbol);
			}
			if (field.getRefEntity() != null)
			{
				// Reference fields take only "is" and "is not", matching Operation's comparison on
				// a reference's id or name.
				return REFERENCE_SYMBOLS.contains(symbol);
			}
			String type = String.valueOf(field.getFieldType()).toUpperCase();
			// Matches on a substring of the upper-cased type name. For example, a DATETIME type
			// matches DATE and allows "between", while "contains" is rejected.
			if (type.matches(".*(LONG|INT|DOUBLE|DECIMAL|FLOAT|NUMBER|DATE|TIME).*"))
			{
				return COMPARISON_SYMBOLS.contains(symbol);
			}
			// Any other type, booleans included, takes the text keys.
			return TEXT_SYMBOLS.contains(symbol) || (type.contains("BOOLEAN") && REFERENCE_SYMBOLS.contains(symbol));
		}
		catch (Exception e)
		{
			// A failed lookup rejects the condition instead of propagating the exception.
			return false;
		}
	}
}
