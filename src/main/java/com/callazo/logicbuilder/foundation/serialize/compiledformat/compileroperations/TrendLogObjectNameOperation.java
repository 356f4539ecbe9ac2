/*
 * Computes a trend log's object name by reading the parent object's object_name text and appending
 * "_trend_log", so the trend log stays named after the object it sits under. The constructor
 * registers the instance in the shared operations map under its ID. Both process and validate find
 * the parent's object_name through the same private path helper. Validate only checks that this
 * path can be built, while process returns null when the name is missing or blank, which
 * nullIsLegalProcessReturnValue permits.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrendLogObjectNameOperation implements CompilerOperation
{
	private static final String OBJECT_NAME = "object_name";


	public TrendLogObjectNameOperation(Map<String, CompilerOperation> compilerOperations)
	{
		// Map.put replaces any operation already registered under "trend-log-object-name".
		compilerOperations.put(getID(), this);
	}

	@Override
	public String process(Microblock microblock, CompiledProperty compiledProperty, String value, ValueSetIdentifier identifier, ChoiceLord choiceLord)
	{
		Path parentObjectNamePath = getPathToParentObjectName(compiledProperty.getPath());
		String parentObjectName = microblock.evaluateTextValue(parentObjectNamePath, identifier);
		if (parentObjectName == null)
			return null;

		// The trimmed name is the one returned, so " AHU1 " becomes "AHU1_trend_log"; a blank name
		// yields null instead.
		parentObjectName = parentObjectName.trim();
		if (parentObjectName.equals(""))
			return null;

		return parentObjectName + "_trend_log";
	}

	@Override
	public boolean nullIsLegalProcessReturnValue()
	{
		return true;
	}

	@Override
	public String getID()
	{
		return "trend-log-object-name";
	}

	@Override
	public String toString()
	{
		return "Trend Log Object Name";
	}


	// Goes up from the property to its trend log, then to the trend log's parent object, and points at that object's object_name
	private Path getPathToParentObjectName(Path propertyPath)
	{
		String trendLogPath = PathInstance.getParentPath(propertyPath);
		if (trendLogPath != null)
		{
			// Wrapping the trend log's path in a PathInstance lets getParentPath climb one more
			// level, to the object holding the trend log.
			String parentObjectPath = PathInstance.getParentPath(new PathInstance(trendLogPath, "value"));
			if (parentObjectPath != null)
				return new PathInstance(parentObjectPath + "/CHRSTR[@reference-name='" + OBJECT_NAME + "']", "value");
		}
		return null;
	}

	@Override
	public String validate(Evaluator microblock, Path propertyPath, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression)
	{
		Path pathToParentObjectName = getPathToParentObjectName(propertyPath);
		// Only the shape of the path is checked here; an empty or missing object_name is not
		// reported, and it only makes process return null.
		if (pathToParentObjectName == null)
			return "Microblock property does not have a parent trend log. The '" + getID() + "' compiler operation requires that the property in question has a parent node that has a child named '" + OBJECT_NAME + "'";

		return null;
	}

	@Override
	public String getInstructions()
	{
		return "Place this on a trend log's object-name property and it will write out the trend log's object-name based it's parent object. " +
				"This assumes that there is a parent object (trend logs are usually placed under their corresponding object).";
	}
}
