/*
 * Checks bit-string text and passes it through unchanged in both directions. Without a
 * CoreBitStringNode it enforces the length limit and the '0'/'1' alphabet itself. Once a node is
 * set, validation is left entirely to that node.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.web.coreaccess.ValueFormatter;

public class BitStrFormatter implements ValueFormatter
{
	String displayIfNull = null;
	CoreBitStringNode node = null;
	int maxBits = 0;

	public String fromDisplayString(String display) throws CJDataValueException
	{
		if(display == null)
			return display;
		// Only an exact match with the null text maps to null. Any other text goes on to
		// validation.
		if(getDisplayIfValueNull() != null)
		{
			if(display.equals(getDisplayIfValueNull()))
				return null;
		}

		if(node == null)
		{
			// A maxBits of zero or less means no limit. With maxBits 8, "101010101" (9 characters)
			// is rejected.
			if(getMaxBits() > 0 && display.length() > getMaxBits())
				throw new CJDataValueRangeException("BitString of " + display.length() + " bits exceeds limit of " + getMaxBits() + " bits");

			for(int i = 0; i < display.length(); i++)
			{
				char c = display.charAt(i);
				if(c != '1' && c != '0')
					throw new CJDataValueFormatException("BitString \"" + display + "\" may contain only '0' and '1'");
			}
		}
		else
			node.validate(CoreNodeConstants.VALUE, display);
		// On success the text is returned unchanged, so the core value equals the display text.
		return display;
	}

	public String toDisplayString(String value)
	{
		if(value == null)
			return getDisplayIfValueNull();
		return value;
	}

	public void setNode(CoreBitStringNode val){
		node = val;
	}

	public void setDisplayIfValueNull(String display){
		this.displayIfNull = display;
	}

	public String getDisplayIfValueNull(){
		return displayIfNull;
	}

	public int getMaxBits(){
		return maxBits;
	}

	public void setMaxBits(int maxBits){
		this.maxBits = maxBits;
	}

}
