/*
 * Nested JSP tag that adds one column content handler to the nearest enclosing TagTable. It finds
 * that ancestor by walking getParent, picks the handler name (a notify attribute replaces
 * uihandler with NotifyContent), and appends an addContent call through the table's shared
 * JavaScriptCodeBuilder. Nothing is written when no handler is chosen.
 */
package com.callazo.green.web.jsp.tags.table;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagTableContent extends BodyTagSupport
{
    private static final CJTrace trace = new CJTrace(TagTableContent.class);
    private String name;
    private String header;
    private String uihandler;
    private String notify;
    private String style;
    private String extra;

    public int doStartTag() throws JspException
    {
        TagTable parent = getTableParent();

        String curruihandler = getUihandler();
        String currextra = getExtra();

        // Setting notify overrides both uihandler and extra, e.g. notify="refresh" emits new
        // NotifyContent(name, header, style, "refresh") with the value already wrapped in double
        // quotes.
        if(getNotify() != null){
            curruihandler = "NotifyContent";
            currextra = "\"" + getNotify() + "\"";
        }

        // With neither notify nor uihandler set the tag emits nothing; otherwise a TagTable
        // ancestor is required, because its builder is used directly.
        if(curruihandler != null){
            JavaScriptCodeBuilder tableValueBuilder = parent.getBuilder();
            tableValueBuilder.append(parent.getTableid() + ".addContent(new " + curruihandler + "(");
            tableValueBuilder.addParameterNoComma(getName(), true);
            tableValueBuilder.addParameter(getHeader(), true);
            tableValueBuilder.addParameter(getStyle(), true);

            // Without extra the generated constructor call has only three arguments.
            if(currextra != null)  tableValueBuilder.addParameter(currextra, false);

            tableValueBuilder.append("));\n");
        }

        cleanup();
        return EVAL_PAGE;
    }

    /**
     * Searches past intermediate non-table tags, so the content tag need not be a direct child;
     * returns null when no TagTable encloses it.
     */
    private TagTable getTableParent()
    {
        Tag parent = getParent();
        while (parent != null) {
            if (parent instanceof TagTable) return (TagTable) parent;
            parent = parent.getParent();
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getHeader()
    {
        return header;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    public String getUihandler()
    {
        return uihandler;
    }

    public void setUihandler(String uihandler)
    {
        this.uihandler = uihandler;
    }

    public String getNotify()
    {
        return notify;
    }

    public void setNotify(String notify)
    {
        this.notify = notify;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    void cleanup()
    {
    }
}
