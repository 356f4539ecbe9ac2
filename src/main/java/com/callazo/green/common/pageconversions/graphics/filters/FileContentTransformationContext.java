/*
 * Carries five boolean flags that filters set while processing a page, readable either through
 * typed accessors or by string key. The flags persist between filter calls, so state such as being
 * inside a comment survives from one doFilter call to the next. After filtering, validate turns
 * the flags into an exception when the page is not convertible.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

public class FileContentTransformationContext implements
		IFileContentTransformationContext 
{
	/**
	 * Set while a JSP comment opened by a start marker has not yet been closed;
	 * RemoveRepeatedPatternFilter reads it to remove text up to the next end marker.
	 */
	private boolean insideMultilinePattern = false;
	private boolean insideFPComment = false;
	/**
	 * Set by RemoveFrontPageCommentFilter once its begin marker is found; validate requires it.
	 */
	private boolean fpGeneratedJsp = false;
	private boolean isNonGraphicsPage = false;
	private boolean foundJspExpression = false;

	public boolean isInsideMultilinePattern() 
	{
		return insideMultilinePattern;
	}

	public void setInsideMultilinePattern(boolean insideMultilinePattern) 
	{
		this.insideMultilinePattern = insideMultilinePattern;
	}

	public boolean isInsideFPComment() 
	{
		return insideFPComment;
	}

	public void setInsideFPComment(boolean insideFPComment) 
	{
		this.insideFPComment = insideFPComment;
	}

	public boolean isFpGeneratedJsp() 
	{
		return fpGeneratedJsp;
	}

	public void setFpGeneratedJsp(boolean fpGeneratedJsp) 
	{
		this.fpGeneratedJsp = fpGeneratedJsp;
	}

	public boolean isNonGraphicsPage() 
	{
		return isNonGraphicsPage;
	}

	public void setNonGraphicsPage(boolean nonGraphicsPage) 
	{
		this.isNonGraphicsPage = nonGraphicsPage;
	}

	public boolean hasFoundJspExpression() 
	{
		return foundJspExpression;
	}

	public void setFoundJspExpression(boolean foundJspExpression) 
	{
		this.foundJspExpression = foundJspExpression;
	}
	
	/**
	 * Maps the key names filters use onto the flags; an unknown name returns false rather than
	 * failing.
	 */
	public boolean getProperty(String propertyName) 
	{
		if("jspExpressionFound".equals(propertyName))
		{
			return this.hasFoundJspExpression();
		}
		else if("nonGraphicsPage".equals(propertyName))
		{
			return this.isNonGraphicsPage();
		}
		else if("fpGenerated".equals(propertyName))
		{
			return this.isFpGeneratedJsp();
		}
		else if("insideFpComment".equals(propertyName))
		{
			return this.isInsideFPComment();
		}
		else if("multilinePattern".equals(propertyName))
		{
			return this.isInsideMultilinePattern();
		}
		return false;
	}

	/**
	 * An unknown name is ignored, so a misspelled key silently sets nothing.
	 */
	public void setProperty(String propertyName, boolean value) 
	{
		if("jspExpressionFound".equals(propertyName))
		{
			this.setFoundJspExpression(value);
		}
		else if("nonGraphicsPage".equals(propertyName))
		{
			this.setNonGraphicsPage(value);
		}
		else if("fpGenerated".equals(propertyName))
		{
			this.setFpGeneratedJsp(value);
		}
		else if("insideFpComment".equals(propertyName))
		{
			this.setInsideFPComment(value);
		}
		else if("multilinePattern".equals(propertyName))
		{
			this.setInsideMultilinePattern(value);
		}
	}	
	
	/**
	 * The checks run in a fixed order, and the first that holds decides the exception. For
	 * example, a page without the FrontPage marker that is also inside an unclosed comment gets
	 * CJNotFPJSPException, not the unmatched-comment error.
	 */
	public void validate() throws CJException
	{
		if(!this.isFpGeneratedJsp())
		{
			throw new CJNotFPJSPException();
		}
		if(this.isNonGraphicsPage())
		{
			throw new CJNotFPJSPException();
		}
		if(this.hasFoundJspExpression())
		{
			throw new CJException("found jsp expression");
		}
		if(this.isInsideMultilinePattern())
		{
			throw new CJException("found a beginning jsp comment scriptlet without a matched end");
		}
	}
}
