/*
 * Presents a schedule category node as typed priorities, a default value, and allowed values.
 * Every access first passes the node through the context's read conversion and keeps the converted
 * node for later calls. Data comes from the named children "levels", "defaultvalue",
 * "allowedValues" and "valueType". The value type decides which value wrapper is built: the
 * boolean code produces boolean values, and any other code produces multistate values.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScheduleCategoryImpl<T> implements ScheduleCategory<T>
{
	@NotNull
	private Context		context;
	@NotNull
	private CoreNode	node;

	/**
	 * Leaves context and node null. Every method except the constructors dereferences them, so
	 * both must be set before use.
	 */
	public ScheduleCategoryImpl()
	{}

	public ScheduleCategoryImpl(final @NotNull Context context, final @NotNull CoreNode node)
	{
		this.context = context;
		this.node = node;
	}

	/**
	 * Stores the converted node back into the field, so each later call starts from the node
	 * returned by the last conversion.
	 */
	@NotNull
	private CoreNode getNode()
	{
		this.node = context.ensureReadAndConvert(this.node);
		return node;
	}

	@NotNull
	public Collection<SchedulePriority<T>> getPriorities()
	{
		// Builds new priority wrappers on each call and returns them in the order of the "levels"
		// children.
		List<CoreNode> levelNodes = getNode().getExpectedChild("levels").getChildren();
		List<SchedulePriority<T>> levels = new ArrayList<SchedulePriority<T>>(levelNodes.size());
		for(CoreNode coreNode : levelNodes)
		{
			levels.add(new SchedulePriorityImpl<T>(context, this, coreNode));
		}
		return Collections.unmodifiableCollection(levels);
	}

	@NotNull
	public SchedulePriority<T> getPriorityByIndex(int index)
	{
		// Linear search over freshly built priorities that returns the first one with a matching
		// index. No match throws IllegalArgumentException.
		for (SchedulePriority<T> priority : getPriorities())
		{
			if (priority.getIndex() == index)
				return priority;
		}
		throw new IllegalArgumentException("No priority with index " + index + " found");
	}

	@NotNull
	public ScheduleValue<T> getDefaultValue()
	{
		CoreNode valNode;
		try
		{
			// The default value child points to its value node through its target attribute. A
			// missing target is reported as a category integrity failure.
			valNode = getNode().getExpectedChild("defaultvalue").getCoreNodeAttribute(CoreNode.TARGET);
		}
		catch (CoreNotFoundException e)
		{
			throw new CoreIntegrityException("Cannot find default value of schedule category", e);
		}
		return makeValueImpl(valNode);
	}

	public ScheduleValueImpl makeValueImpl(final CoreNode valueNode)
	{
		// Any type code other than the boolean one, including an unrecognized code, produces a
		// multistate value. The generic parameter is cast unchecked to fit.
		if (isBoolean())
			return new ScheduleValueBooleanImpl(context, (ScheduleCategoryImpl<Boolean>) this, valueNode);
		else
			return new ScheduleValueMultistateImpl(context, (ScheduleCategoryImpl<Integer>) this, valueNode);
	}

	@NotNull
	public T getDefaultRawValue()
	{
		return getDefaultValue().getValue();
	}

	@NotNull
	public Collection<ScheduleValue<T>> getValues()
	{
		List<CoreNode> valuesNodes = getNode().getExpectedChild("allowedValues").getChildren();
		List<ScheduleValue<T>> values = new ArrayList<ScheduleValue<T>>(valuesNodes.size());
		for (CoreNode coreNode : valuesNodes)
		{
			values.add(makeValueImpl(coreNode));
		}
		return Collections.unmodifiableCollection(values);
	}

	@NotNull
	public Collection<T> getRawValues()
	{
		Collection<ScheduleValue<T>> values = getValues();
		List<T> results = new ArrayList<T>(values.size());
		for (ScheduleValue<T> valueObj : values)
		{
			results.add(valueObj.getValue());
		}
		return Collections.unmodifiableCollection(results);
	}

	@NotNull
	public ScheduleValue<T> getValue(final @NotNull T value)
	{
		Collection<ScheduleValue<T>> values = getValues();
		for (ScheduleValue<T> valueObj : values)
		{
			// Compares with equals on the wrapper's value, so the argument must match an allowed
			// value's type and content.
			if (valueObj.getValue().equals(value))
				return valueObj;
		}
		throw new IllegalArgumentException("Value \"" + value + "\" is not an allowed value");
	}

	@NotNull
	public String getReferenceName()
	{
		return getNode().getReferenceName();
	}

	private short getType()
	{
		// A missing value attribute reads as 0, which makes both isBoolean and isMultiState return
		// false.
		return (short) getNode().getExpectedChild("valueType").getIntAttribute(CoreNode.VALUE, 0);
	}

	public boolean isBoolean()
	{
		return getType() == 401;
	}

	public boolean isMultiState()
	{
		return getType() == 409;
	}

	public com.callazo.green.core.sched.ScheduleCategory getCoreCategoryObject()
	{
		try
		{
			// Builds a new core category object on each call and wraps its checked exception as an
			// integrity failure.
			return new com.callazo.green.core.sched.ScheduleCategory(getNode());
		}
		catch (CJException e)
		{
			throw new CoreIntegrityException("Corrupt category", e);
		}
	}
}
