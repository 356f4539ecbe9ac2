/*
 * Applies each regex pattern with its matching replacement, in array order, over the whole
 * content, then passes the content on; subclasses supply the two arrays.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

public abstract class ReplaceAllFilter implements FileContentFilter 
{
    String[] patterns = new String[0];
    String[] replacements = new String[0];

	public void destroy() 
	{
		patterns = null;
		replacements = null;
	}

    public void doFilter(StringBuffer content, IFileContentTransformationContext context, IFileContentFilterChain chain)
        throws FileFilterException
    {
    	int replacementCount = replacements.length;
    	// The arrays must be the same length; with both empty, the content passes through
    	// unchanged.
    	if(patterns.length == replacementCount)
    	{
            for(int i = 0; i < replacementCount; i++)
            {
            	// Each pass sees the output of the previous pass, so a later pattern can match
            	// text that an earlier replacement inserted.
            	String replaced = content.toString().replaceAll(patterns[i], replacements[i]);    	
            	content.replace(0, content.length(), replaced);
            }
    	}
    	else
    	{
    		// patterns and replacements are out of sync
    		throw new FileFilterException("Pattern/Replacement lists out of sync");
    	}
        chain.doFilter(content,context);
    }
}
