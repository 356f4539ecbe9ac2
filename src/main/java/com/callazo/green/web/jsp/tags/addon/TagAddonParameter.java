package com.callazo.green.web.jsp.tags.addon;

import com.callazo.green.common.CJException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * This tag is used as a child of the TagAddonInclude tag.  It resides inside of that tag's body
 * and sets a parameter for the include.
 */
public class TagAddonParameter extends BodyTagSupport
{
	private String name;
	private String value;
	
	   /*
	    * Called when the start tag is hit.
	    */
	@Override
	public int doStartTag() throws JspException 
	{
		Tag parentTag = getParent();
		
		//Scroll up the heirarchy until we find the parent class, AddonInclude.
		while (parentTag != null && !(parentTag instanceof TagAddonInclude))
		{
			parentTag = parentTag.getParent();
		}
		
		//Did I find it?
		if (parentTag != null)
		{
			 // OK -- I finally found my parent
			TagAddonInclude parent = (TagAddonInclude) parentTag;
			try
			{
				//Let the parent add this parameter to it's internal list.
				parent.addParameter(name, value);
			}
			catch (CJException e)
			{
				JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(pageContext.getOut());
				builder.beginScript();
				builder.invalidValueError(e.getMessage());
				builder.endScript();
			}
		}
		
		// Values are cleared straight away, so the attributes must be set again before every use.
		cleanup();
		return EVAL_PAGE;
	}

    	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getValue()
	{
		return value;
	}
	public void setValue(String value)
	{
		this.value = value;
	}
	
	void cleanup()
	{
		name = null;
		value = null;
	}
}
