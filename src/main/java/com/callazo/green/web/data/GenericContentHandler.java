/*
 * Content handler that reads and writes a single DataAttribute directly on an entry, under a key
 * taken from the attribute's string form unless one is given. It starts with a self expression for
 * its own attribute. A change counts as important only for an attribute that has a registered
 * expression, and every entry is reported editable.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericContentHandler implements ContentHandler {
    String key;
    DataAttribute attribute;
    HashMap<DataAttribute,DataExpression> expressions = new HashMap<DataAttribute,DataExpression>();

    public GenericContentHandler(DataAttribute attribute)
    {
        // The key defaults to the attribute's string form.
        key = attribute.toString();
        this.attribute = attribute;
        addExpression(new DataExpression(null, attribute));
    }

    public GenericContentHandler(String key, DataAttribute attribute)
    {
        this.key = key;
        this.attribute = attribute;
        addExpression(new DataExpression(null, attribute));
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public Object getData(DataEntry entry, Item context) {
        return entry.getAttribute(attribute);
    }

    @Override
    public void setData(DataEntry entry, Object value) throws CJException
    {
        entry.setAttribute(attribute,value);
    }

    public void addExpression(DataExpression expression)
    {
        // Expressions are keyed by attribute, so a second expression for the same attribute
        // replaces the first.
        expressions.put(expression.getAttribute(),expression);
    }

    @Override
    public List getChangeExpressions(DataEntry entry)
    {
        // Returns a new list on each call, so callers can change it without touching the handler's
        // map.
        return new ArrayList<DataExpression>(expressions.values());
    }

    @Override
    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged)
    {
        return expressions.containsKey(attributeChanged);
    }

    @Override
    public boolean isEditable(DataEntry entry) {
        return true;
    }

}
