/*
 * Builds and rewrites page URLs of the form /system/actionDir/uiType/page. It substitutes the
 * %system and %ui placeholders and adds a suffix when the last path segment has no extension. Both
 * buildJSPURL overloads feed buildURL, using the current system directory's name and the .jsp
 * suffix. replacePathEscapes does the substitution; the other helpers encode spaces, strip the
 * suffix and build localized graphic names.
 */
package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public final class URLUtilities
{
	private static final String SYSTEM  = "%system";
	private static final String UI      = "%ui";
	private static final String JSP_SUFFIX = ".jsp";

	public static final String ACTIVE_SYSTEM_ALIAS = "_active_system";



	public static final String buildJSPURL(String pageBase, String actionDir, UserSession us)
	{
		return buildURL(pageBase, actionDir, us.getUITypeString(), Core.getSystemDirectory().getName(), JSP_SUFFIX);
	}

	public static final String buildJSPURL(String pageBase, String uiType)
	{
		return buildURL(pageBase, "", uiType, Core.getSystemDirectory().getName(), JSP_SUFFIX);
	}

	public static final String buildURL(String pageBase, String actionDir, String uitype, String system, String extention)
	{
		// there obviously is no initial character or it is just meant to be a relative path.
		StringBuffer url = new StringBuffer(pageBase);
		// A pageBase that starts with "/" or "./" is used as given; any other, including an empty
		// one, gets a prefix. For example, ("home", "act", "lvl5", "sys", ".jsp") becomes
		// /sys/act/lvl5/home.jsp, and an empty actionDir gives /sys//lvl5/home.jsp.
		if (pageBase.length() == 0 || (pageBase.charAt(0) != '/' && pageBase.indexOf("./") != 0))
		{
			url = new StringBuffer();
			url.append("/");
			url.append(system);
			url.append("/");
			url.append(actionDir);
			url.append("/");
			url.append(uitype);
			url.append("/");
			url.append(pageBase);
		}

		replacePathEscapes(url, uitype, system);

		if(extention != null)
		{
			addSuffix(url, extention);
		}

		return(url.toString());
	}

	/**
	 * Spaces are encoded before the whole string is lowercased, so any query text is lowercased
	 * too.
	 */
	public static final String prepareURLForUI(String url, UserSession us)
	{
		return escapeSpaces(url).toLowerCase();
   }

	public static final void replacePathEscapes(StringBuffer url, UserSession us)
	{
		replacePathEscapes(url, us.getUITypeString(), Core.getSystemDirectory().getName());
	}

	/**
	 * Replaces only the first occurrence of each placeholder, %system before %ui:
	 * "/%system/%ui/%system" with system "sys" and uiType "lvl5" becomes "/sys/lvl5/%system".
	 */
	public static final void replacePathEscapes(StringBuffer url, String uiType, String system)
	{
		int offset;
		offset = url.toString().indexOf(SYSTEM);
		if (offset > -1)
		{
			url.replace(offset, offset + SYSTEM.length(), system);
		}
		offset = url.toString().indexOf(UI);
		if (offset > -1)
		{
			url.replace(offset, offset + UI.length(), uiType);
		}
	}

	public static final String replacePathExcapes(String url, String uiType, String system)
	{
		StringBuffer temp = new StringBuffer(url);
		replacePathEscapes(temp, uiType, system);
		return temp.toString();
	}

	public static final String replaceMultiplePathEscapes(String textIncludingUrls, String uiType, String system)
	{
		// Returning the delimiters keeps the spaces as tokens, so spacing is preserved, and each
		// space-separated word gets its own first-occurrence replacement.
		StringTokenizer tokenizer = new StringTokenizer(textIncludingUrls," ",true);
		StringBuffer    results   = new StringBuffer(textIncludingUrls.length()+50);
		while(tokenizer.hasMoreTokens())
		{
			results.append(replacePathExcapes(tokenizer.nextToken(),uiType,system));
		}
		return results.toString();
	}

	/**
	 * Backslashes are turned into slashes first. Only URLs containing %system are rewritten, with
	 * the UI type fixed to lvl5 and the system replaced by ACTIVE_SYSTEM_ALIAS.
	 */
	public static final String resolveUrlForGraphic(String url, String system)
	{
		url = StringUtils.replace(url, "\\", "/");
		if (url.contains(SYSTEM)) {
			return replaceMultiplePathEscapes(url, "lvl5", URLUtilities.ACTIVE_SYSTEM_ALIAS);
		}
		return url;
	}

	public static final String escapeSpaces(String urlstr)
	{
		int i;
		StringBuffer replace = new StringBuffer(urlstr);
		for(i=0; i<replace.length(); i++)
		{
			if(replace.charAt(i) == ' ')
			{
					// After the insert, i moves past the "20" so those characters are not
					// rescanned; "a b" becomes "a%20b".
					replace.setCharAt(i, '%');
					replace.insert(++i,"20");
					i++;
			}
		}
		return replace.toString();
	}

	public static final void addJSPSuffix(StringBuffer urlstr, UserSession us)
	{
		addSuffix(urlstr, JSP_SUFFIX);
	}

	public static final void addJSPSuffix(StringBuffer urlstr)
	{
		addSuffix(urlstr, JSP_SUFFIX);
	}

    private static final void addSuffix(StringBuffer urlstr, String suffix)
	{
		String  urlstring = urlstr.toString();
		// A dot counts as an extension only if it comes after the last platform file separator.
		// With '/' as separator, "/a.b/page" gets the suffix and "/a/page.html" does not. Where
		// the separator is '\\', slashes don't count, so any dot in the URL blocks the suffix.
		int     extIndex  = urlstring.lastIndexOf('.');
		int     sepIndex  = urlstring.lastIndexOf(File.separatorChar);

		if (extIndex <= sepIndex)
		{
			urlstr.append(suffix);
		}
	}

    /**
    * Returns the specified path without a trailing .jsp suffix (matched case-insensitively).
    */
    public static String removeJSPSuffix(String path) {
        // The comparison is case-insensitive, so "Page.JSP" becomes "Page".
        if (path.toLowerCase().endsWith(URLUtilities.getJSPSuffix())) {
            path = path.substring(0, path.length() - URLUtilities.getJSPSuffix().length());
        }
        return path;
    }

	public static final String getSystemEscape(){ return SYSTEM; }
	public static final String getUIEscape(){ return UI; }
	public static final String getJSPSuffix(){ return JSP_SUFFIX;}

	// file name suffix for a localized graphic
	public static String buildGraphicExtension (CoreNode supportedLanguage, String fileExtension)
	{
		// For a language whose KEY is "fr" and the extension "png", this returns "_fr.png".
		return "_" + supportedLanguage.getAttribute(CoreNodeConstants.KEY) + "." + fileExtension;
	}

    public static String getURLFromPortablePath(String path) {
        // Paths starting with "/" are returned unchanged; an empty path throws
        // StringIndexOutOfBoundsException here.
        if (path.charAt(0) == '/')
            return path;
        return "/"+Core.getSystemDirectory().getName()+"/"+path;
    }


}
