/*
 * A File that splits its name into a language tag and a base name when it is constructed. The
 * extension is stripped first. A trailing "_" plus a language extension is then matched
 * case-insensitively, checking active languages before all available ones. getEncoding looks up
 * the matched tag.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;

import java.io.File;

public class LocaleFile extends File
{
	/**
	 * Becomes "" when no tag matched; getIsoStatus relies on it never being null after
	 * construction.
	 */
	private String isoLocale = null;
	private String nonLocaleBaseFileName = null;

	public LocaleFile(String pathname)
	{
		super(pathname);
		parseIsoTags();
	}

	public String getEncoding()
	{
		LanguageManager.LangInfo info = CoreLanguageManager.getCoreLanguageManager().findLangInfo(isoLocale);		
		if ( info != null )
		{
			return info.getEncoding();
		} 
	
		// Returned when no language info is found for the tag.
		return "";
	}
	
	public String getIsoLocale()
	{
		return isoLocale;
	}

	public boolean getIsoStatus()
	{
		return isoLocale.length() > 0;
	}

	public String getNonLocaleBaseFileName()
	{
		return nonLocaleBaseFileName;
	}

	private void parseIsoTags()
	{
		String fileName = getName();

		int lastDotIdx = fileName.lastIndexOf('.');
		String baseFileName = lastDotIdx == -1 ? fileName : fileName.substring(0, lastDotIdx);

		isoLocale = "";
		nonLocaleBaseFileName = baseFileName;

		// check for active language tags
		String loweredBase = baseFileName.toLowerCase();
		// Active languages are checked first, so an active tag wins when both lists would match.
		for(LanguageManager.LangInfo langInfo: CoreLanguageManager.getCoreLanguageManager().getActiveLanguages())
		{
			if (loweredBase.endsWith("_"+langInfo.getLangExt().toLowerCase()))
			{
				//e.g. ports_en_US.properties
				isoLocale = langInfo.getLangExt();
				// For ports_en_US.properties with tag en_US, the base is ports_en_US and removing
				// 5+1 chars leaves ports.
				nonLocaleBaseFileName = baseFileName.substring(0, baseFileName.length()-(isoLocale.length()+1));
				return;
			}
		}

		// check for all language tags, not just those marked active
		for(LanguageManager.LangInfo langInfo: CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages())
		{
			if (loweredBase.endsWith("_"+langInfo.getLangExt().toLowerCase()))
			{
				isoLocale = langInfo.getLangExt();
				nonLocaleBaseFileName = baseFileName.substring(0, baseFileName.length()-(isoLocale.length()+1));
				return;
			}
		}


	}

}
