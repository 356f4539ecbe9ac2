/*
 * Reads, writes and checks edit rights for one attribute of a tree entry, named by a dotted
 * expression that is split into a relative path and an attribute name. The constructor builds the
 * one DataExpression that every method shares. For core entries, each method first resolves the
 * path from the given entry through its data access layer, unless the expression refers to the
 * entry itself, and then works on the attribute there. getChangeExpressions reports that
 * expression so callers can watch it, and isChangeImportant matches changed attributes against it.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CoreContentHandler implements ContentHandler {
    private static final CJTrace trace = new CJTrace(CoreContentHandler.class);

    private String key;
    private DataExpression expression;
    List expressions = new ArrayList();

    public CoreContentHandler(String key, String expressionStr) {
        this.key = key;

        // The split happens at the last dot, so "a.b.c" gives path "a.b" and attribute "c", and
        // text with no dot gives an empty path.
        int index = expressionStr.lastIndexOf(".");
        DataAttribute attr;
        if (index < 0) {
            attr = CoreDataAttribute.create(expressionStr);
            expression = new DataExpression("", attr);
        } else {
            attr = CoreDataAttribute.create(expressionStr.substring(index + 1));
            expression = new DataExpression(expressionStr.substring(0, index), attr);
        }
        expressions.add(expression);
    }

    public String getKey() {
        return key;
    }

    /**
     * This counter serves the "~color" path and is shared by every call on this handler. It starts
     * at -2, so the first value returned is -1; it then counts up to 15 and wraps back to -1.
     */
    int color = -2;

    public Object getData(DataEntry entry, Item context) {
        // Entries that are not core entries skip path resolution and are read directly by
        // attribute.
        if (!(entry instanceof CoreDataEntry)) {
            return entry.getAttribute(expression.getAttribute());
        }

        try {
            if (!expression.isSelf())
                entry = entry.getDataAccessLayer().queryByRelativePath(entry, expression.getPath());
            Object obj = entry.getAttribute(expression.getAttribute());
            // A found value is returned as its string form. The two special paths below supply a
            // generated value only when the attribute is null.
            if (obj != null) return obj.toString();
            // "~prime" yields a random number string below 3000.
            if ("~prime".equals(expression.getPath()))
                return String.valueOf(Math.abs(new Random().nextInt()) % 3000);
            else if ("~color".equals(expression.getPath())) {
                color++;
                if (color > 15) color = -1;
                return String.valueOf(color);

            } else return null;
        } catch (CJException e)    // sometimes entry cannot be queried by path.
        {
            // A failed path lookup leaves the cell empty instead of passing the exception on.
            return null;

        }
    }

    public List getChangeExpressions(DataEntry entry) {
        return expressions;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        // Only core entries react to changes, and only to this expression's attribute.
        if (entry instanceof CoreDataEntry)
            return attributeChanged.equals(expression.getAttribute());
        else
            return false;
    }

    public void setData(DataEntry entry, Object value) throws CJException {
        // Writes to entries that are not core entries are ignored. A failed path resolution is
        // thrown to the caller as CJException.
        if (entry instanceof CoreDataEntry) {
            if (!expression.isSelf())
                entry = entry.getDataAccessLayer().queryByRelativePath(entry, expression.getPath());
            entry.setAttribute(expression.getAttribute(), value);
        }
    }

    public boolean isEditable(DataEntry entry) {
        try {
            if (!(entry instanceof CoreDataEntry))
                return false;
            // Edit privilege can only be checked for a NodeAttribute, so any other kind of
            // attribute is never editable.
            if (!(expression.getAttribute().getValue() instanceof NodeAttribute) )
                return false;

            if (!expression.isSelf())
                entry = entry.getDataAccessLayer().queryByRelativePath(entry, expression.getPath());

            CoreNode node = ((CoreDataEntry) entry).getCoreNode();
            // The resolved target node must grant edit privilege for the attribute and must not be
            // read-only.
            return node.hasEditPriv((NodeAttribute)expression.getAttribute().getValue()) && !node.getIsReadOnly();
        }
        catch(CJException x)
        {
            return false;

        }
    }
}
