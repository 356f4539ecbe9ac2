/*
 * Rewrites only the first regex match in the content, with the pattern and replacement taken from
 * init parameters, then passes the content on.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Given a pattern and a replacement string, replaces 
 * the first occurrence of that pattern using the given String.
 */
public class ReplaceFirstOccurrenceFilter implements FileContentFilter 
{
	private Pattern pattern;
    private String replaceString;
    
    public void destroy() 
	{
		pattern = null;
		replaceString = null;
	}

	public void doFilter(StringBuffer content, IFileContentTransformationContext context, IFileContentFilterChain chain)
			throws FileFilterException 
	{
		Matcher m = pattern.matcher(content);
        if(m.find())
        {
            // The replacement follows Matcher replacement syntax, so $ and backslash in the
            // configured string are treated specially.
            String replaced = m.replaceFirst(replaceString);
            content.replace(0, content.length(), replaced); 
        }
        chain.doFilter(content,context);
	}
	
	/**
	 * Only the first "pattern" and "replacement" keys are used, and later duplicates are ignored
	 * while the field is set. A missing pattern fails init. A missing replacement becomes the
	 * empty string, which deletes the first match.
	 */
	public void init(FileContentFilterConfig config) throws FileFilterException
	{
		Enumeration en = config.getInitParameterNames();
		int count = 0;
		while(en.hasMoreElements())
		{
			String paramKey = (String)en.nextElement();
			if("pattern".equals(paramKey) && pattern == null)
			{
				pattern = Pattern.compile(config.getInitParameter(paramKey));
				count++;
			}
			else if("replacement".equals(paramKey) && replaceString == null)
			{
				replaceString = config.getInitParameter(paramKey);
			}
		}
		if(count < 1)
		{
			// missing the required pattern parameter
			throw new FileFilterException("Missing required parameters");
		}
		if(replaceString == null)
		{
			// default to removing the first match
			replaceString = "";
		}
	}
	
	Pattern getPattern()
	{
		return this.pattern;
	}
	
	String getReplaceString()
	{
		return this.replaceString;
	}

}
