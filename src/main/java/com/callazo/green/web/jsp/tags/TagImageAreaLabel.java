/*
 * Renders an image-area label as one script call. At the end tag it can look up the label text as
 * an i18n key through the inherited TagI18NText lookup. It also turns the comma-separated
 * associated id list into a script array. It then writes one control construction whose arguments
 * follow a fixed order. The body is never evaluated, and the inherited doEndTag is replaced
 * entirely, so none of the parent's page-text output is printed.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

/**
 * Simple tag for <code>ImageAreaLabel</code>
 */
public class TagImageAreaLabel extends TagI18NText
{
    protected   String areaid;
    protected   String labeltext;
    protected   String iskey;
    /**
     * Shadows the private category of TagI18NText, and setCategory is overridden below, so the
     * parent's span class and its hasCategory flag stay at their defaults for this tag.
     */
    protected   String category;
    protected   String ispositionsameasarea;
    protected   String tooltip;
    protected   String associdlist;
    protected   String id;
    protected   String usercategory;

    public void setAreaid(String value)     { areaid = value; }
    public void setLabeltext(String value)  { labeltext = value; }
    public void setIskey(String value)      { iskey = value; }
    public void setCategory(String value)      { category = value; }
    public void setIspositionsameasarea(String value)    { ispositionsameasarea = value; }
    public void setId(String value)         { id = value; }
    public void setTooltip(String value)    { tooltip = value; }
    public void setAssocidlist(String value)   { associdlist = value; }
    public void setUsercategory(String value){usercategory = value; }

    public String getAreaid()   { return areaid; }
    public String getLabeltext(){ return labeltext; }
    public String getIskey()    { return iskey; }
    public String getCategory() { return category; }
    public String getIspositionsameasarea()  { return ispositionsameasarea; }
    public String getId()       { return id; }
    public String getTooltip()  { return tooltip; }
    public String getAssocidlist(){ return associdlist; }
    public String getUsercategory(){ return usercategory; }

    /**
     * Body content is never evaluated; all output comes from doEndTag.
     */
    public int doStartTag()
    {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(pageContext.getOut());

        String associatedAreaIdArray = null;

        //Check to see if we need to get the labeltext from the propertyt page based on
        //a key that will be set into the labeltext attribute on the tag
        if (labeltext != null && iskey != null && iskey.equals("true"))
        {
            // Setting js before the lookup makes getText apply the JavaScript escape after
            // MessageFormat runs, instead of HTML escaping and span wrapping. A missing key yields
            // "??key??", and a null session makes this overload return null.
            try
            {
              //Before we get the text we need to specify that it will be escaped
              //for js not for html
              setJs("true");
              labeltext = getText(labeltext, getResource(), pageContext, getUserSessionFromContext(pageContext));
            }
            catch (CJInvalidSessionException ex)
            {
                //Do nothing if the user session is invalid the labeltext will
                //be the key i.e. the labeltext=labelkey
            }
        }



        String[] idArray = null;
        // Tokens that read literally null become real null entries, so "a,null,b" gives {"a",
        // null, "b"}. StringTokenizer skips empty tokens, so "a,,b" gives two entries.
        if ( (associdlist != null) && (!associdlist.trim().equals(""))) {

            StringTokenizer tokens = new StringTokenizer(associdlist, ",");
            idArray = new String[tokens.countTokens()];
            String iconElement;

            int i=0;
            while (tokens.hasMoreTokens()) {
                iconElement = (String) tokens.nextElement();
                iconElement = "null".equals(iconElement) ? null : iconElement;
                idArray[i]=iconElement;
                i++;
            }

            associatedAreaIdArray = JavaScriptCodeBuilder.buildArray(idArray);

        }

        builder.beginScript();

        builder.beginControl(null, BaseTagHelper.verboseCode?"WidgetImageAreaLabel":"ial");

        // Arguments are positional in the generated call, so this order must stay as it is;
        // ispositionsameasarea is inserted unquoted as a literal.
        builder.addParameterNoComma(areaid, true);
        builder.addParameter(labeltext, true);
        builder.addParameter(category, true);
        builder.addParameter(ispositionsameasarea, false);
        builder.addParameter(id, true);
        // A null list is passed with the quote flag set. A blank but non-null list leaves
        // associatedAreaIdArray null and passes it unquoted. Otherwise the built array is inserted
        // as a literal.
        if (associdlist == null){
            builder.addParameter(associdlist, true);
        }
        else {
            builder.addParameter(associatedAreaIdArray, false);
        }
        builder.addParameter(tooltip, true);
        builder.addParameter(usercategory, true);

        builder.endControl(null);

        builder.endScript();

        return EVAL_PAGE;
    }

    /**
     * Clears the label attributes, then the parent clears key and resource; iskey,
     * ispositionsameasarea and usercategory keep their values.
     */
    public void release()
    {
        areaid = null;
        labeltext = null;
        category = null;
        id = null;
        associdlist = null;
        tooltip = null;

        super.release();
    }
}
