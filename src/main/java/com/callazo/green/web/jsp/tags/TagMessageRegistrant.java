/*
 * Initializes a message-realm registrant from JSP. The tag skips its body; at its end tag it takes
 * the enclosing tag's current MessageRealm, fetches the registrant named by registrantid and calls
 * init on it. Any failure is written as an invalid-value error, through the parent's builder when
 * there is one.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagMessageRegistrant extends BodyTagSupport
{
    public TagMessageRegistrant()
    {
    }

    public TagMessageRegistrant(PageContext pageContext)
    {
    	this.pageContext = pageContext;
    }

    protected static final int REGISTRANT_ID = 9;

    /**
     * Sized one past REGISTRANT_ID so that index is in range; the static block fills the base
     * names and leaves this slot empty.
     */
    private static String[] paramNames = new String[REGISTRANT_ID+1];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[REGISTRANT_ID] = "";
    }

	public void setRegistrantid(String id)
	{
		registrantId = id;
	}

	public String getRegistrantid()
	{
		return registrantId;
	}

	protected void doRelease()
	{
	}

	public int doStartTag()
    throws JspException
	{
		// The body is never evaluated, and all the work happens in doEndTag.
		return SKIP_BODY;
	}

	public int doEndTag()
	throws JspTagException
	{
		Tag theParent = getParent();
		JavaScriptCodeBuilder builder;
		try
		{
			if(theParent == null)
			{
				throw new Exception("no tag parent");
			}

			// A parent of any other type fails this cast and is reported by the catch block, the
			// same way as a missing parent.
			MessageRealm currentRealm = ((TagMessageRealm)theParent).getCurrentMessageRealm();
			Registrant registrant = currentRealm.getRegistrant(getRegistrantid());
			registrant.init();

		}
		catch(Exception e)
		{
	        if(theParent != null && theParent instanceof TagParentalInterface)
            {
                builder = ((TagParentalInterface)theParent).getBuilder();
            }
            else
            {
                builder = new JavaScriptCodeBuilder(pageContext.getOut());
            }
			builder.invalidValueError(e.getLocalizedMessage());
		}
		// The rest of the page is processed even after an error.
		return EVAL_PAGE;
	}

	private String registrantId;
}
