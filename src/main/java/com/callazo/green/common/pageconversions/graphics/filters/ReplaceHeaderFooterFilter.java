/*
 * Replaces one static include directive, built from configured page and include types, with the
 * XML form of the same include. When the page type is neither graphics nor standard, it also flags
 * the page as non-graphics in the context.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.Enumeration;

public class ReplaceHeaderFooterFilter implements FileContentFilter
{
	private boolean isGraphicsInclude = false;
	private String include;
	private String replaceString;
	
	public void destroy() 
	{
		include = null;
		replaceString = null;
	}

	public void doFilter(StringBuffer content, IFileContentTransformationContext context, IFileContentFilterChain chain)
			throws FileFilterException 
	{
		// Only the first occurrence is replaced; further copies of the include stay as they are.
		int start = content.toString().indexOf(include);
        if(start > -1)
        {
        	// The flag is set only when the include is actually present in the content.
        	if(!this.isGraphicsInclude)
        	{
        		context.setProperty("nonGraphicsPage", true);
        	}
        	content.replace(start,(start + include.length()), replaceString);
        }
        chain.doFilter(content,context);
	}

	/**
	 * Both page-type and include-type are required, and only the first of each counts. For
	 * example, with page-type "graphics" and include-type "header", the include for
	 * /_common/lvl5/includes/graphics_header.jsp in the percent-at form becomes a
	 * jsp:directive.include of the same file.
	 */
	public void init(FileContentFilterConfig config) throws FileFilterException 
	{
		String pageType = null;
		String includeType = null;
		Enumeration en = config.getInitParameterNames();
		int count = 0;
		while(en.hasMoreElements())
		{
			String paramKey = (String)en.nextElement();
			if("page-type".equals(paramKey) && pageType == null)
			{
				pageType = config.getInitParameter(paramKey);
				// Both "graphics" and "standard" count as graphics includes; any other page type
				// marks a matching page as non-graphics.
				if("graphics".equals(pageType) || "standard".equals(pageType))
				{
					this.isGraphicsInclude = true;				
				}
				count++;
			}
			else if("include-type".equals(paramKey) && includeType == null)
			{
				includeType = config.getInitParameter(paramKey);
				count++;
			}
		}
		if(count < 2)
		{
			throw new FileFilterException("Missing required parameters");
		}
		include = formIncludeString(pageType,includeType);
		replaceString = formReplaceString(pageType,includeType);
	}
	
	String formIncludeString(String pageType, String includeType)
	{
		return "<%@ include file=\"/_common/lvl5/includes/"+pageType+"_"+includeType+".jsp\" %>";		
	}
	
	String formReplaceString(String pageType, String includeType)
	{
		return "<jsp:directive.include file=\"/_common/lvl5/includes/"+pageType+"_"+includeType+".jsp\" />";
	}
	
	boolean isGraphicsInclude() 
	{
		return isGraphicsInclude;
	}

	String getInclude() 
	{
		return include;
	}

	String getReplaceString() 
	{
		return replaceString;
	}

}
