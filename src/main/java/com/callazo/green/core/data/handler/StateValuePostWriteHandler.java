/*
 * Keeps a state-text node's value, display name and system-language text in step after writes
 * under the state key. A write to the value is copied to the display name. A write of localized
 * text in the system locale is copied, possibly shortened, into the value.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;

public class StateValuePostWriteHandler implements PostWriteHandler
{
	public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
	{
		if (handlerKey.equalsIgnoreCase("state"))
			changeStateText(node, na, oldValue);
	}

	private void changeStateText(CoreNode node, NodeAttribute na, String oldValue)
	{
		try
		{
			if (na == CoreNode.VALUE)
			{
				// duplicate the value in the state text into the display name
				node.setAttribute(CoreNode.DISPLAY_NAME, node.getValueString());
			}
			else
			{
				// duplicate text in the system language into the state text value
				Operator user = node.getSession().getOperator();
				NodeAttribute langAttribute = na;
				if (na.getLanguage() == null)
				{
					// An attribute with no language is resolved against the session operator's
					// locale before the system-locale check.
					langAttribute = NodeAttribute.lookup(na, user.getUserLocale());
				}

				if (langAttribute.getLanguage().equals(LanguageManager.getSystemLocale().toString()))
				{
					String newValue = node.getAttribute(langAttribute);
					try {
						int maxLength = node.getIntAttribute(CoreNode.MAXLENGTH);
						// A MAXLENGTH of zero or less turns off truncation. With MAXLENGTH 5,
						// "Running" becomes "Runni". An unreadable MAXLENGTH also leaves the text
						// uncut.
						if (maxLength > 0 && newValue.length() > maxLength)
							newValue = newValue.substring(0, maxLength);
					}catch (NumberFormatException nfe) { /**/ }
					
					// don't over-write an unchanged value:
					String currentValue = node.getValueString();
					if (!currentValue.equals(newValue))
						node.setValueString(newValue);
				}
			}
		}
		catch (Throwable e)
		{
			// exceptions are ignored
		}
	}
}
