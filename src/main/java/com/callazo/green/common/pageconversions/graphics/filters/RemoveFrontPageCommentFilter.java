/*
 * Removes a FrontPage editing block that starts and ends with fixed JSP comment markers, and marks
 * the page as FP-generated. Because the inside flag is kept in the shared context, a block can
 * begin in one doFilter call and end in a later one.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

public class RemoveFrontPageCommentFilter implements FileContentFilter 
{
	String beginFPComment = "<% /* only used while editing with FrontPage %>";
    String endFPComment = "<% */ %>";
	public void destroy() 
	{
		beginFPComment = null;
		endFPComment = null;
	}

	public void doFilter(StringBuffer content, IFileContentTransformationContext context,
			IFileContentFilterChain chain) throws FileFilterException 
	{
		int fpCommentStart = content.indexOf(beginFPComment);
        int fpCommentEnd = content.indexOf(endFPComment);  
        
        if(fpCommentStart > -1)
        {
        	context.setProperty("fpGenerated", true);
        	context.setProperty("insideFpComment",true);
        }
        // Begin and end both found: the text from the begin marker through the end marker is
        // removed. Only begin found: the text from it to the end of the content is removed. Only
        // end found while inside: the text from 0 through the end marker is removed.
        if(context.getProperty("insideFpComment"))
        {
        	int startReplace = fpCommentStart > -1 ? fpCommentStart : 0;
        	int endReplace = fpCommentEnd > -1 ? fpCommentEnd+endFPComment.length() : content.length();
        	content.replace(startReplace,endReplace,"");
        }
        // The flag is cleared after the removal, so the content being closed is still removed in
        // this call.
        if(fpCommentEnd > -1)
        {
        	context.setProperty("insideFpComment", false);
        }
        
		chain.doFilter(content, context);
	}

	public void init(FileContentFilterConfig config) throws FileFilterException 
	{
		// nothing needed
		
	}
	
	

}
