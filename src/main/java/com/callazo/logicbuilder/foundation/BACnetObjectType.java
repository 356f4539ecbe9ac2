/*
 * Pairs a BACnet object type number with a display-name key. The language-aware toString resolves
 * the key to localized text, while the plain toString shows the key and the number.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class BACnetObjectType
{
	private int value;
	private String displayNameKey;

	BACnetObjectType(int value, String displayNameKey)
	{
		this.value = value;
		this.displayNameKey = displayNameKey;
	}

	public int getValue()
	{
		return value;
	}

	public String toString(LanguageInfo languageInfo)
	{
		return languageInfo.getText(displayNameKey);
	}

	@Override
	public String toString()
	{
		return displayNameKey + " (" + value + ")";
	}
}
