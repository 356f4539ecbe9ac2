/*
 * Integer-coded enumeration node. When a DEFINITION attribute names a definition node, a VALUE
 * must match the KEY of one of that node's children, unless the definition's ALLOWED attribute is
 * "*". Without a definition, a VALUE need only parse as an int. Values are stored as decimal int
 * text, and setValueFromString and parseValue both turn empty input into 0.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJRuntimeException;

import java.util.Iterator;

public class CoreEnumeratedNode extends WeakNode
{
	//
	// WeakNode validation
	//

	@Override
	protected boolean hasDisplayValuePotential() { return true; }

	@Override
	public final void validate(NodeAttribute attr, String str) throws CJDataValueException {
		super.validate(attr, str);
		if (attr == VALUE && str != null)
		{
			if (hasAttribute(DEFINITION))
			{
				try
				{
					CoreNode defnNode = getCoreNodeAttribute(DEFINITION);
					// A definition whose ALLOWED is "*" accepts any value and skips the key
					// lookup. The "" default covers a definition with no ALLOWED attribute.
					if ("*".equals(defnNode.getAttribute(ALLOWED, "")))
						return;
					
					// On a miss, the message lists every child KEY in order, comma-separated, as
					// in [0,1,2].
					if (!defnNode.hasChildByAttribute(KEY, str))
					{
						StringBuffer buff = new StringBuffer();
						buff.append("\"" + str + "\" is not a valid value for \"" + getFullPath() + "." + attr.toString() + "\". Valid values are [");
						for (Iterator it = defnNode.getChildren().iterator(); it.hasNext(); )
						{
						  buff.append(((CoreNode)it.next()).getAttribute(KEY));
						  if (it.hasNext()) buff.append(",");
						}

						buff.append("]");
						throw new CJDataValueException(buff.toString());
					}
				}
				catch (CoreNotFoundException e)
				{
					// Failing to resolve the definition node becomes a value exception that names
					// the DEFINITION text.
					throw new CJDataValueException("Error: Cannot find node \"" + getAttribute(DEFINITION) + "\"");
				}
			}
			else
			{
				try 
				{
					// The parsed number is discarded; any int text such as "-3" passes.
					Integer.parseInt(str);
				}
				catch (NumberFormatException e)
				{
					throw new CJDataValueException("\"" + str + "\" is not a valid value for \"" + getFullPath() + "." + attr.toString() + "\"");
				}
			}
		}
	}

  /**
	 * Sets the node's intrinsic value based on the passed
	 * string.  Attempts to parse it as an integer before setting
	 * the value.
	 */
	public final void setValueFromString(String val) throws CJDataValueException {
		if (val == null || val == "") {
			setValue(0);
			return;
		}
		try {
			// Unparseable input sets 0 instead of propagating the error.
			setValue(parseInt(val));
		}
		catch (CJRuntimeException e) {
			setValue(0);
		}
	}

	//
	// setValue
	//

	public void setValue(int val) {
		super.setValueString(Integer.toString(val));
	}

	public final void setTransientValue(int val) {
		super.setTransientValueString(Integer.toString(val));
	}

	//
	// getValue
	//

	public int getValue() throws CJDataValueException {
		checkValueNotNull();
    return parseValue(getValueString());
	}
	
	final int getDbValue() throws CJDataValueException {
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	@Override
	public final String getCanonicalValueString() throws CJDataValueException {
		return Integer.toString(getValue());
	}

	@Override
	public final String getDbCanonicalValueString() throws CJDataValueException {
		return Integer.toString(getDbValue());
	}

	private int parseValue(String s) throws CJDataValueException  {
		// Null or empty text reads as 0. Parse failures become a format exception.
		if (s == null || s.length() == 0) return 0;
		try {
			return parseInt(s);
		} catch (CJRuntimeException ex) {
			throw new CJDataValueFormatException(ex.toString());
		}
	}

	//
	// CoreEnumeratedNode
	//

	public CoreEnumeratedNode(CoreDataSession session, DbNodeData data) {
		super(session, data);
	}

	//
	// Allowed
	//

	public final String getAllowed() {
		return getAttribute(ALLOWED);
	}
	
	public final boolean hasAllowed() {
		return (hasAttribute(ALLOWED));
	}

	public final void setAllowed(String allowed) throws CJDataValueException {
		// Only digits and commas are accepted, for example "1,2,5". An empty string passes the
		// loop.
		for (int i = 0; i < allowed.length(); i++) {
			char c = allowed.charAt(i);
			if (c != ',' && !Character.isDigit(c)) {
				throw new CJDataValueException("invalid enumeration allowed string \"" + allowed + "\"");
			}
		}
		setAttribute(ALLOWED, allowed);
	}
}
