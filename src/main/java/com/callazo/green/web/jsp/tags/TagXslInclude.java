/*
 * Computes a stylesheet path at its end tag from the "dir" and "stylesheet" attributes and hands
 * it to the nearest enclosing TagXsl through setXslurl. It writes no output of its own. Its three
 * attribute slots follow the base parameters at indices 9 to 11. If no TagXsl ancestor exists, the
 * tag has no effect.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class TagXslInclude extends BodyTagBase
{
    /**
     * These indices follow the base parameter slots, so the names array has length 12.
     */
    protected static final int DIR = 9;
    protected static final int STYLESHEET = 10;
    protected static final int INCLUDETYPE = 11;

    private static String[] paramNames = new String[INCLUDETYPE + 1];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);

        // The names for these slots are left as empty strings.
        paramNames[DIR] = "";
        paramNames[STYLESHEET] = "";
        paramNames[INCLUDETYPE] = "";
    }

    public TagXslInclude()
    {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    /**
     * Lets code create the tag with a page context directly instead of through the container.
     */
    public TagXslInclude(PageContext pageContext)
    {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setDir(String value)
    {
        tagHelper.setParameter(DIR, value);
    }

    public void setStylesheet(String value)
    {
        tagHelper.setParameter(STYLESHEET, value);
    }

    public void setIncludetype(String value)
    {
        tagHelper.setParameter(INCLUDETYPE, value);
    }

    public String getDir()
    {
        return tagHelper.getParameter(DIR);
    }

    public String getStylesheet()
    {
        return tagHelper.getParameter(STYLESHEET);
    }

    public String getIncludetype()
    {
        return tagHelper.getParameter(INCLUDETYPE);
    }

    @Override
    protected void doRelease()
    {
        // After release the helper is gone, so the attribute getters cannot be used again on this
        // instance.
        tagHelper = null;
    }

    @Override
    protected void doStartTag_lvl5(Writer writer) throws JspTagException
    {
    }

    @Override
    protected void doEndTag_lvl5(Writer writer,PrimitiveBinder primBinder) throws JspTagException
    {
        // See if I'm within an xsl tag
        Tag parentTag = getParent();
        // Walks up past any non-TagXsl ancestors, so only the innermost TagXsl receives the path.
        while (parentTag != null)
        {
            if (parentTag instanceof TagXsl)
            {
                ((TagXsl)parentTag).setXslurl(getUrlPath());
                return;
            }
            else
                parentTag = parentTag.getParent();
        }
        return;
    }

    private String getUrlPath()
    {
        StringBuilder url = new StringBuilder();
        // Both attributes must be non-null because equals is called on them. Empty ones are
        // skipped: dir "/xsl/" with stylesheet "/main.xsl" gives "xsl/main.xsl", and an empty
        // stylesheet with dir "xsl" gives "xsl/".
        if (!getDir().equals("")) url.append(removeExtraSlashes(getDir())).append("/");
        if (!getStylesheet().equals("")) url.append(removeExtraSlashes(getStylesheet()));
        return url.toString();
    }

    private String removeExtraSlashes(String value)
    {
        // Each pass strips one leading and one trailing slash, and it recurses until neither is
        // left. For example, "//a//" becomes "/a/" and then "a", and "/" becomes "".
        value = value.startsWith("/") ? value.substring(1, value.length()) : value;
        value = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        if (value.startsWith("/") || value.endsWith("/")) value = removeExtraSlashes(value);
        return value;
    }
}
