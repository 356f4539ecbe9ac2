/*
 * Applies no restriction to URL text: validate always returns null, and validateCharacter returns
 * every character unchanged. The nested URLError holds a value and formats it as argument {0} of
 * the localized URL message.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

/**
 * URL (Universal Resource Locator) rule; accepts any text.
 * 
 */
public class URLRule implements DisplayedFieldRule
{

	public boolean equals(DisplayedFieldRule otherRule)
	{
		return otherRule instanceof URLRule;
	}

	public DisplayedFieldError validate(String displayedText,
			EditorType editorType)
	{
		return null;
	}

	public char validateCharacter(char c)
	{
		return c;
	}

	public class URLError implements DisplayedFieldError
	{
		String value;

		public URLError(String value)
		{
			this.value = value;
		}

		public String getMessage(LanguageInfo languageInfo)
		{
			String key = languageInfo.getText("0_is_not_a_valid_URL"); //$NON-NLS-1$
			return MessageFormat.format(key, value);
		}
	}

}
