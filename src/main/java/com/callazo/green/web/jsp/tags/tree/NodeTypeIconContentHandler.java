/*
 * Supplies a tree node's icon as one tree column: getData reads the node's alternate-icon
 * attribute and returns null when it names the blank placeholder. The change expressions and
 * isChangeImportant both cover the alternate-icon and definition attributes, so a change to either
 * marks the icon for refresh. Values are read-only here.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

public class NodeTypeIconContentHandler implements ContentHandler
{
    private String key;

    DataAttribute alticon = CoreDataAttribute.create(CoreNode.ALT_ICON);
    DataAttribute definiton = CoreDataAttribute.create(CoreNode.DEFINITION);

    /**
     * Built once in the constructor, and the same list is returned for every entry.
     */
    List expressions = new ArrayList();

    public NodeTypeIconContentHandler(String key)
    {
        this.key = key;
        // Empty relative path: each expression watches the attribute on the entry itself.
        expressions.add(new DataExpression("", alticon));
        expressions.add(new DataExpression("", definiton));

    }

    public String getKey()
    {
        return key;
    }

    public List getChangeExpressions(DataEntry entry)
    {
        return expressions;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged)
    {
        return (alticon.equals(attributeChanged) || definiton.equals(attributeChanged));
    }

    public Object getData(DataEntry entry, Item context)
    {
        // For example ".../blank.gif" yields null and any other icon path is returned unchanged.
        String result =(String) entry.getAttribute(alticon);
        // the blank placeholder icon means there is no icon to show
        if (result.endsWith("blank.gif"))
            result = null;

        return result;
    }

    public void setData(DataEntry entry, Object value) throws CJException
    {
        //not supported
    }

    public boolean isEditable(DataEntry entry)
    {
        return false;
    }

    protected String getIconInformation(DataEntry entry)
    {
        return "";
    }
}
