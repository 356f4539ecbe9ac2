/*
 * Node holding a bit string as text of '0' and '1' characters, where character i is bit i.
 * validate checks new values against the MAXBITS limit, the ALLOWED mask and the children of the
 * DEFINITION node, and the bit accessors read and rewrite the stored string one character at a
 * time.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;

import java.util.List;

public class CoreBitStringNode extends WeakNode
{
	/**
	 * Overrides default to check that a value has no more bits than allowed, contains only
	 * '0' and '1', and sets only bits permitted by the mask and defined in the definition node.
	 */
	@Override
	final
	public void validate(NodeAttribute na, String s)
	throws CJDataValueException
	{
		super.validate(na,s);

		if ((na != VALUE) || (s == null))
			return;
		
		// First make sure total size is acceptable
		if (s.length() > getMaxBits())
			throw new CJDataValueRangeException("BitString of " + s.length() + " bits exceeds limit of " + getMaxBits() + " bits");
		
		CoreNode defNode=null;
		// A missing definition is ignored, which turns off the defined-bit check below.
		try { defNode = getCoreNodeAttribute(DEFINITION); } catch (CoreNotFoundException e) {}
		
		String allowed = getAllowed(); // null when no mask is set
		for (int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			if ((c!='1') && (c!='0'))
				throw new CJDataValueFormatException("BitString \"" + s + "\" may contain only '0' and '1'");
			// A '1' needs a '1' at the same position in the mask, and positions past the mask's
			// end count as disallowed. Example: mask "101" rejects "011" at offset 1 but accepts
			// "100".
			if ((allowed != null) && (c=='1') && ((i >= allowed.length())||(allowed.charAt(i) != '1')))
				throw new CJDataValueRangeException("BitString \"" + s + "\" contains disallowed bits, mask is \"" + allowed + "\"");
			
			if ((c=='1') && (defNode != null))
			{
				try
				{
					// Each set bit must have a definition child named by its decimal offset, e.g.
					// "3" for offset 3.
					defNode.getChild(Integer.toString(i));
				}
				catch (CoreNotFoundException ex)
				{
					throw new CJDataValueRangeException("BitString \"" + s + "\" contains undefined bit at offset " + i);
				}
			}
		}
	}


	public final String getValue()
	throws CJDataValueException
	{
		checkValueNotNull();
		return getValueString();
	}

	final String getDbValue()
	throws CJDataValueException
	{
		checkDbValueNotNull();
		return getDbValueString();
	}

	@Override
	public final String getCanonicalValueString()
	throws CJDataValueException
	{
		return getValue();
	}

	@Override
	public final String getDbCanonicalValueString()
	throws CJDataValueException
	{
		return getDbValue();
	}

	public final void setValue(String val)
	{
		setValueString(val);
	}

	public final void setTransientValue(String val)
	{
		setTransientValueString(val);
	}

	public final List getDefinitionSet()
	throws CoreNotFoundException
	{
		CoreNode defNode = getCoreNodeAttribute(DEFINITION);
		// Category 512 children of the definition, sorted; a failed definition lookup propagates
		// as CoreNotFoundException.
		return CoreNode.sort(defNode.getChildrenByCategory(512));
	}

	public boolean getBit(int number)
	{
		// Offsets outside the stored string read as false; a null value has zero bits, so every
		// offset does.
		if (number<0 || number>=numBits())
			return false;
		else
		{
			String value = getValueString();
			return value.charAt(number)=='1';
		}
	}

	public void setBit(int number, boolean enabled)
	{
		// Offsets outside the current length are ignored, so this never lengthens the string.
		if (number >= 0 && number < numBits())
		{
			StringBuffer val = new StringBuffer(getValueString());
			val.setCharAt(number, enabled ? '1' : '0');
			setValueString(val.toString());
		}
	}

	public int getIntegerValue()
	{
		int rval = 0;
		String s = getValueString();
		// Character i becomes bit i counting from the least significant end, and characters past
		// 32 are dropped. Example: "101" gives 1 | 4 = 5; a '1' at offset 31 makes the result
		// negative.
		int limit = (s.length()<32) ? s.length() : 32;
		for (int i=0; i<limit; i++)
		{
			if (s.charAt(i)=='1')
			{
				rval |= (1 << i);
			}
		}
		return rval;
	}
	
	public int numBits()
	{
		String value = getValueString();
		return value==null ? 0 : value.length();
	}


	public CoreBitStringNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	public final int getMaxBits()
	{
		// Falls back to Integer.MAX_VALUE, which leaves the length effectively unlimited.
		return getIntAttribute(MAXBITS, Integer.MAX_VALUE);
	}

	public final boolean hasMaxBits()
	{
		return hasAttribute(MAXBITS);
	}

	public final void setMaxBits(int maxbits)
	throws CJDataValueException
	{
		// Zero is accepted and then allows only the empty string.
		if (maxbits < 0)
			throw new CJDataValueException("MaxBits " + maxbits + " must be >= 0");
		setAttribute(MAXBITS, Integer.toString(maxbits));
	}

	public final String getAllowed()
	{
		return getAttribute(ALLOWED);
	}

	public final boolean hasAllowed()
	{
		return hasAttribute(ALLOWED);
	}

	public final void setAllowed(String allowed)
	throws CJDataValueException
	{
		setAttribute(ALLOWED,allowed);
	}


}
