/*
 * Holds one attribute edit: the old and new names and values, plus a change kind whose verb goes
 * into report messages. isSameType groups edits by old attribute name and kind and ignores the
 * values.
 */
package com.callazo.green.core.ui.css.standards;

public class AttributeChange
{
    /**
     * Each kind carries the past-tense word that FileUpdate puts into its "Attribute was ..."
     * message.
     */
    public static enum ChangeType
    {
        DELETE("deleted"),
        ADD("added"),
        MODIFY("modified");

        private String verb;

        ChangeType(String verb)
        {
            this.verb = verb;
        }

        public String getVerb()
        {
            return verb;
        }
    }

    public AttributeChange(String oldAttribute, String newAttribute, String originalValue, String newValue, ChangeType type)
    {
        this.oldAttribute = oldAttribute;
        this.newAttribute = newAttribute;

        this.originalValue = originalValue;
        this.newValue = newValue;

        this.change = type;
    }

    private String oldAttribute;
    private String newAttribute;

    private String originalValue;
    private String newValue;
    private ChangeType change;

    public String getOldAttribute()
    {
        return oldAttribute;
    }

    public String getNewAttribute()
    {
        return newAttribute;
    }

    public void setOldAttribute(String oldAttribute)
    {
        this.oldAttribute = oldAttribute;
    }

    public String getOriginalValue()
    {
        return originalValue;
    }

    public void setOriginalValue(String originalValue)
    {
        this.originalValue = originalValue;
    }

    public ChangeType getChange()
    {
        return change;
    }

    public void setChange(ChangeType change)
    {
        this.change = change;
    }

    public String getNewValue()
    {
        return newValue;
    }

    public void setNewValue(String newValue)
    {
        this.newValue = newValue;
    }

    /**
     * Matches on old attribute name and kind only, so two changes with different values still
     * match; a change with a null old attribute matches nothing, not even itself.
     */
    public boolean isSameType(AttributeChange attr)
    {
        if ((attr == null) || (oldAttribute == null))
        {
            return false;
        }

        boolean nameEqual = oldAttribute.equals(attr.getOldAttribute());
        boolean typeEqual = change == attr.getChange();

        return nameEqual && typeEqual;
    }
}
