/*
 * Adds one column of tree content to the enclosing TagTree. At start it registers a server-side
 * ContentHandler chosen by type and appends a matching JavaScript addContent call to the tree's
 * builder. The handler types are attribute, icon, navigation path and device address; a handler
 * can also be supplied directly through setType(ContentHandler). The client UI handler is the
 * uihandler attribute, or NotifyContent when notify is set. Outside a TagTree nothing is
 * registered or written.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagTreeContent extends BodyTagSupport
{
    private static final CJTrace trace = new CJTrace(TagTreeContent.class);

    // Definition
    private String name;

    private String description;

    private String expression;

    private String type;

    /**
     * Cleared after each start, so a directly supplied handler is used for one tag use only.
     */
    private ContentHandler handler;

    // UI
    private String uihandler;

    private String notify;

    private String style;

    private String extra;

    public int doStartTag() throws JspException
    {
        Tag parentTag = getParent();
        while(parentTag != null && !(parentTag instanceof TagTree))
        {
            parentTag = parentTag.getParent();
        }
        if(parentTag != null)
        {
            // tag is within a tree tag, lets register the content
            TagTree parent = (TagTree) parentTag;
            if(handler == null)
            {
                // An unknown or null type gives null, and then no server handler is added, though
                // the client call may still be written.
                handler = getContentHandler(getType(),getName(),getExpression());
            }
            if(handler != null)
            {
                parent.addTreeContent(handler);
            }
            // This local string shadows the handler field. From here on, handler means the client
            // UI class name.
            String handler = getUihandler();
            String extra = getExtra();
            // notify overrides uihandler and extra. For notify "x" the client class is
            // NotifyContent, with extra "\"x\"" already quoted and therefore passed with the false
            // flag.
            if(getNotify() != null)
            {
                handler = "NotifyContent";
                extra = "\"" + getNotify() + "\"";
            }
            // With neither uihandler nor notify, no client addContent call is written.
            if( handler  != null)
            {
                JavaScriptCodeBuilder treeValueBuilder = parent.getBuilder();
                // Writes the constructor arguments in order: name, description and style, then
                // extra only when present.
                treeValueBuilder.append(parent.getTreeid() + ".addContent(new " + handler + "(");
                treeValueBuilder.addParameterNoComma(getName(),true);
                treeValueBuilder.addParameter(getDescription(),true);
                treeValueBuilder.addParameter(getStyle(),true);
                if(null != extra)
                    treeValueBuilder.addParameter(extra,false);
                treeValueBuilder.append("));\n");
            }
        }
        cleanup();
        return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
    }

    ContentHandler getContentHandler(String type, String key, String expression)
    {
        if("attribute".equals(type))
        {
            return new CoreContentHandler(key, expression);
        }
        if("icon".equals(type))
        {
            return new NodeTypeIconContentHandler(key);
        }
        if("navpath".equals(type))
        {
            return new NavPathContentHandler(key);
        }
        if("device-address".equals(type))
        {
            // Reads the device's MAC address through the relative path "~device.mac-address", and
            // overrides reads so that it is never editable.
            return new CoreContentHandler(key, "~device.mac-address")
                {
                    @Override
                    public void setData(DataEntry entry, Object value) throws CJException
                    {
                        // Never editable
                    }

                    @Override
                    public boolean isEditable(DataEntry entry)
                    {
                        return false;
                    }

                    @Override
                    public Object getData(DataEntry entry, Item context)
                    {
                        // Only node types 204 and 207 get a value. Every other type, or a missing
                        // type, yields null.
                        Short type = (Short) entry.getAttribute(CoreDataAttribute.create(CoreNode.NODE_TYPE));
                        if (type != null && (type == 204 || type == 207))
                        {
                            try
                            {
                                DataEntry device = entry.getDataAccessLayer().queryByRelativePath(entry, "~device");
                                // The device's parent gives the network, whose media type decides
                                // the display.
                                DataEntry network = entry.getDataAccessLayer().getParent(device);
                                MediaType mediaType = MediaType.fromString((String) network.getAttribute(CoreDataAttribute.create(CoreNode.MEDIA_TYPE)));
                                // When the media type shows the MAC address prominently this
                                // yields an empty string. Otherwise a MAC value M yields "(M)".
                                if (MediaTypeUtility.isMacDisplayLarge(mediaType))
                                    return "";
                                else
                                    return "(" + device.getAttribute(CoreDataAttribute.create(CoreNode.MAC_ADDRESS)) + ")";
                            }
                            catch (CJException e)         {
                                // A failed lookup of the device or network yields null.
                                return null;
                            }
                        }
                        return null;
                    }
                };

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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setType(ContentHandler type)
    {
        this.handler = type;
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
        handler = null;
    }
}
