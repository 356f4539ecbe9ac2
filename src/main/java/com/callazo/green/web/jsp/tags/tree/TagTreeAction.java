/*
 * Registers a named client action with the nearest enclosing TagTreeFamily when the tag starts.
 * The action comes from setType(TreeClientAction), or else from getAction on the string type.
 * Outside a family nothing is registered. The held action is cleared after every start either way.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.trees.TreeClientAction;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagTreeAction extends BodyTagSupport
{
    private static final CJTrace trace = new CJTrace(TagTreeAction.class);

    private String name;

    private String type;

    private TreeClientAction action;

    public int doStartTag() throws JspException
    {
        Tag parentTag = getParent();
        while(parentTag != null && !(parentTag instanceof TagTreeFamily))
        {
            parentTag = parentTag.getParent();
        }
        if(parentTag != null)
        {
            // this action is within a TagTreeFamily tag, lets register the action
            TagTreeFamily parent = (TagTreeFamily) parentTag;
            if(action == null)
            {
                action = getAction(getType());
            }
            if(action != null)
            {
                parent.addClientAction(getName(), action);
            }
        }
        cleanup();
        return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
    }

    /**
     * Returns null in this class. Without an action set through setType(TreeClientAction), nothing
     * is registered.
     */
    TreeClientAction getAction(String type)
    {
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

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Overload that takes a ready action object, which bypasses the lookup by type string.
     */
    public void setType(TreeClientAction type)
    {
        this.action = type;
    }

    void cleanup()
    {
        action = null;
    }
}
