/*
 * Node whose value is stored as the text "true" or "false"; setters always write lowercase,
 * validate accepts either word in any case, and getters parse the text back to a boolean.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;

public class CoreBooleanNode extends WeakNode implements BooleanData
{
	@Override
	protected boolean hasDisplayValuePotential()
	{
		return true;
	}

	@Override
	final
	public void 	validate(NodeAttribute na, String s)
	throws CJDataValueException
	{
		super.validate(na,s);

		// Other attributes and null values get only the base checks.
		if ((na != VALUE) || (s == null))
			return;
		
		// Allow ignore of case
		if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
			throw new CJDataValueException("\"" + s + "\" is not a valid value for \"" + getFullPath() + "." + na.toString() + "\"");
	}

	@Override
	public final void setValue(boolean val)
	{
		super.setValueString(val ? "true" : "false");
	}

	@Override
	public final void setTransientValue(boolean val)
	{
		setTransientValueString(val ? "true" : "false");
	}

	@Override
	public final boolean getValue()
	throws CJDataValueException
	{
		checkValueNotNull();
		return parseValue(getValueString());
	}

	@Override
	public final boolean getValue(boolean defaultVal)
	{
		try
		{
			String s = getValueString();
			// A null value yields the default, but an unparseable one is rethrown as an unchecked
			// exception.
			return s==null ? defaultVal : parseValue(s);
		}
		catch (CJDataValueException ex)
		{
			throw new CJRuntimeException(ex.getMessage());
		}
	}
	
	final boolean getDbValue()
	throws CJDataValueException
	{
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	@Override
	public final String getCanonicalValueString()
	throws CJDataValueException
	{
		// Normalises case, so a stored "TRUE" comes back as "true".
		return getValue() ? "true" : "false";
	}

	@Override
	public final String getDbCanonicalValueString()
	throws CJDataValueException
	{
		return getDbValue() ? "true" : "false";
	}

	private boolean parseValue(final String s)
	throws CJDataValueException
	{
		// Null, empty and any-case "false" all parse as false; only any-case "true" is true, and
		// anything else throws. The empty string accepted here is one that validate rejects.
		if ((s!=null) && (s.length()!=0) && (!s.equalsIgnoreCase("false")))
		{
			if (!s.equalsIgnoreCase("true"))
				throw new CJDataValueException("Value \"" + s + "\" is illegal for " + getFullPath());
			return true;
		}
		return false;
	}

	public CoreBooleanNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}


}
