/*
 * Models a tree of named properties. Each node holds a name, free text, a string attribute map
 * where the value lives under the "value" key, and optional rule and choices objects. addChild and
 * createChild link a child to its parent, which visitHeritage follows upward, while deepCopy and
 * equals recurse downward through children. Children keep insertion order and are looked up by
 * name or by index.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Property implements Hierarchy, ImmutableProperty
{
    /**
     * Set only through the parent's addChild, so the root, or a node created on its own, has null
     * here.
     */
    private Hierarchy parent;
    /**
     * getChildren hands out this very list, so callers see and can change this node's children
     * directly.
     */
    private List children = new ArrayList();
    private String name;
    private String text;
    /**
     * Holds every attribute including the value, and a key may map to null.
     */
    private HashMap<String, String> attributes;
    private DisplayedFieldRule rule;
    private Choices choices;
    private static final String REFERENCE_NAME = "reference-name";
    private static final String VALUE_ATTRIBUTE = "value";

    public Property()
    {
        attributes = new HashMap<String, String>();
    }

    Property(String name)
    {
        this();
        this.name = name;
    }

    @Override
    public Hierarchy getParent()
    {
        return this.parent;
    }

    private void setParent(Hierarchy parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the first child whose name equals the argument, or null when none does; the loop
     * stops once a match is kept.
     */
    @Override
    public Hierarchy getChild(String name)
    {
        Iterator iterator = children.iterator();
        Hierarchy propertyTemp = null;

        //Search through the list, until we get a match
        while (iterator.hasNext() && propertyTemp == null)
        {
            propertyTemp = (Hierarchy) iterator.next();

            //Make sure they are equal
            if (!propertyTemp.getName().equals(name))
                propertyTemp = null;
        }
        return propertyTemp;
    }

    /**
     * Negative indexes and indexes past the end return null instead of throwing.
     */
    @Override
    public Hierarchy getChild(int nIndex)
    {
        if (nIndex >= children.size())
            return null;

        if (nIndex < 0)
            return null;
            
        return (Hierarchy) children.get(nIndex);
    }

    /**
     * Only sets the parent link and appends, so adding the same child twice lists it twice.
     */
    public void addChild(Property property)
    {
        property.setParent(this);
        this.children.add(property);
    }

    @Override
    public List getChildren()
    {
        return children;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * The value is the "value" attribute, so it also appears in getAttributeNames and is cleared
     * by removeAttribute("value").
     */
    @Override
    public String getValue()
    {
        return getAttribute(VALUE_ATTRIBUTE);
    }

    @Override
    public void setValue(String value)
    {
        setAttribute(VALUE_ATTRIBUTE, value);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * A null default never matches, even when the value is unset. isDefaultValue("0") is true only
     * when the value attribute equals "0".
     */
    @Override
    public boolean isDefaultValue(String defaultValue)
    {
        if (defaultValue==null)
            return false;

        String propertyValue = getValue();

        return defaultValue.equals(propertyValue);
    }

    @Override
    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    /**
     * Returns a new list, so changing it leaves the attributes untouched; its order follows the
     * HashMap and is not fixed.
     */
    @Override
    public List<String> getAttributeNames()
    {
        return new ArrayList<String>(attributes.keySet());
    }

    /**
     * Creates a Property called 'name', adds it as a child of this Property and returns it.
     * @param name is new property name
     * @return is the new Property that was created
     */
    @Override
    public Hierarchy createChild(String name)
    {
        Property property = new Property();
        property.setName(name);
        addChild(property);
        return property;
    }

    /**
     * This creates a deep copy of this property; the copy has no parent.
     * @return a deep copy of this property;
     */
    @Override
    public ImmutableProperty deepCopy()
    {
        // Note that this clears the copy's parent, not this node's own. The copy starts with no
        // parent because copyRecursively never sets one.
        Property copy = copyRecursively();
        copy.setParent(null);
        return copy;
    }

    /**
     * @return a copy of this entire Property hierarchy (minus the parent)
     */
    private Property copyRecursively()
    {
        Property copy = new Property();

        copy.setName(getName());
        copy.setValue(getValue());
        // copy rule
        if (getDisplayedFieldRule() != null)
            copy.setDisplayedFieldRule(getDisplayedFieldRule());

        // The rule above and these choices are set as the same objects, so the copy and the
        // original share them.
        if (getChoices() != null)
            copy.setChoices(getChoices());

        // copy the attributes
        for (Iterator iterator = attributes.keySet().iterator(); iterator.hasNext();)
        {
            String key = (String)iterator.next();
            String value = attributes.get(key);
            copy.setAttribute(key, value);
        }

        // copy the children
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            // Each child is cast to Property, so every entry in children must be a Property.
            Property childProperty = (Property)iterator.next();
            Property childClone = childProperty.copyRecursively();
            copy.addChild(childClone);
        }

        return copy;
    }

    /**
     * Example: name "x" with only value "1" gives <x  value="1" > 1, with the value printed again
     * after ">" and double spaces from the padding on both sides.
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        // append the opening tag and the name
        buffer.append("<").append(getName()).append(" ");

        // append the reference name
        String referenceName = getAttribute(REFERENCE_NAME);
        if (referenceName != null)
            buffer.append(" ").append(REFERENCE_NAME).append("=\"").append(referenceName).append("\" ");

        String value = getAttribute(VALUE_ATTRIBUTE);
        if (value != null)
            buffer.append(" " + VALUE_ATTRIBUTE + "=\"").append(value).append("\" ");

        List attributeNames = getAttributeNames();
        Iterator iterator = attributeNames.iterator();
        while (iterator.hasNext())
        {
            String attributeName = (String) iterator.next();

            // The match ignores case, so keys that differ from these two only in case are not
            // printed either.
            if (attributeName.equalsIgnoreCase(REFERENCE_NAME) || attributeName.equalsIgnoreCase(VALUE_ATTRIBUTE))
                continue; // already printed these

            // an attribute that is not standard, print it out
            String attributeValue = getAttribute(attributeName);
            buffer.append(" ").append(attributeName).append("=\"").append(attributeValue).append("\" ");
        }

        buffer.append("> ");
        buffer.append(getValue());
        return buffer.toString();
    }

    @Override
    public DisplayedFieldRule getDisplayedFieldRule()
    {
        return rule;
    }

    public void setDisplayedFieldRule(DisplayedFieldRule rule)
    {
        this.rule = rule;
    }

    @Override
    public Choices getChoices()
    {
        return choices;
    }

    public void setChoices(Choices choices)
    {
        this.choices = choices;
    }

    /**
     * Overloads equals(Object) instead of overriding it, so it runs only when the argument's
     * static type is Property. Text must match or both be null, and this node's name must be
     * non-null. Attributes and children are then compared, while rule and choices are not.
     */
    public boolean equals(Property otherProperty)
    {
        if (otherProperty==null)
            return false;

        if (text!=null && otherProperty.getText()!=null)
        {
            if (!text.equals(otherProperty.getText()))
                return false;
        }
        else if (text!=otherProperty.getText())
            return false;

        if (!name.equals(otherProperty.getName()))
            return false;

        if (!areAttributesEqual(otherProperty))
            return false;

        if (!areChildrenEqual(otherProperty))
            return false;

        return true;
    }

    /**
     * Compares children pairwise in order and recursively, stopping at the first unequal pair, so
     * the same children in another order are unequal.
     */
    private boolean areChildrenEqual(Property otherProperty)
    {
        if (children.size()!=otherProperty.getChildren().size())
            return false;

        boolean equal = true;
        for (int i=0; i<children.size() && equal; i++)
        {
            Property property1 = (Property)getChild(i);
            Property property2 = (Property)otherProperty.getChild(i);

            equal = property1.equals(property2);
        }

        return equal;
    }

    /**
     * Checks only this node's keys: with this {value=1} and other {value=1, x=2} the result is
     * true. A key mapped to null here matches a key missing there.
     */
    public boolean areAttributesEqual(Property otherProperty)
    {
        boolean equal = true;
        Iterator iterator = attributes.keySet().iterator();
        while (iterator.hasNext() && equal)
        {
            String nextKey = (String)iterator.next();
            String value1 = attributes.get(nextKey);
            String value2 = otherProperty.getAttribute(nextKey);
            if (value1==null)
                equal = (value2==null);
            else
                equal = (value1.equals(value2));

        }

        return equal;
    }

    /**
     * Visits this Property and all Propertys up the parent tree, ending at the top or at the Property
     * which has no parent.
     * @param heritageVisitor
     */
    @Override
    public void visitHeritage(HeritageVisitor heritageVisitor)
    {
        // starting runs once before any visit. The second argument of each visit tells the visitor
        // whether that node is the top of the tree.
        heritageVisitor.starting();
        boolean visitAncestors = heritageVisitor.visitedProperty(this, parent == null);
        if (!visitAncestors)
            return;

        // there is hierarchy to record up that tree
        boolean keepGoing = true;
        // Follows parent links upward until the root has been visited or the visitor returns
        // false.
        for (Hierarchy hierarchy = this.getParent(); hierarchy != null && keepGoing; hierarchy = hierarchy.getParent())
            keepGoing = heritageVisitor.visitedProperty(hierarchy, hierarchy.getParent() == null);
    }

    @Override
    public Hierarchy getChild(String tagName, String attributeName, String attributeValue)
    {
        return ExpressionParser.getChild(this, tagName, attributeName, attributeValue);
    }

    /**
     * Removing "value" makes getValue return null.
     */
    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }
}
