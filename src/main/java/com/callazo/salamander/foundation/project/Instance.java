/*
 * Base type for named project items. It holds a reference name, a display name and a disabled
 * flag. Its permission and move methods refuse everything except deletion, and subclasses override
 * the ones they support. setUniqueReferenceName builds a reference name from a prefix and a
 * timestamp taken from a counter shared by all instances.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.sql.Timestamp;

public abstract class Instance implements PDDConstants
{
    protected String referenceName = "";
    protected String displayName = "";
    protected boolean disabled = false;

    protected Timestamp timestamp;

    /**
     * Shared by all instances and holds the last time handed out, so each value returned is
     * greater than the one before.
     */
    private static long lastUniqueMillis = 0;


    public Instance()
    {
    }

    /**
     * The name is built from the prefix and the current time, advanced by a millisecond when needed
     * so that each call gets a distinct time.
     */
    public String setUniqueReferenceName(String prefix)
    {
        timestamp = new Timestamp(nextUniqueMillis());

        // Joins the prefix, an underscore and the timestamp's text form, then converts the result
        // into a valid reference name.
        String newName = StringUtility.convertStringValueToValidReferenceName(prefix + "_" + timestamp);
        this.setReferenceName(newName);

        return getReferenceName();
    }

    /**
     * Synchronized so that two threads can't read the same last value. If two calls fall in the
     * same millisecond, say both at 1000, the second gets 1001. If the clock goes backwards, the
     * result is still the last value plus one.
     */
    private static synchronized long nextUniqueMillis()
    {
        lastUniqueMillis = Math.max(System.currentTimeMillis(), lastUniqueMillis + 1);
        return lastUniqueMillis;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public String getDisplayName()
    {
        // Trims only when read; the stored value keeps any surrounding spaces, and toString
        // returns it untrimmed.
        return displayName.trim();
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public boolean canDelete() {
        return true;
    }

    public boolean canEdit() {
        return false;
    }

    public boolean canPerformNew() {
        return false;
    }

    public boolean canPerformCopy() {
        return false;
    }

    public boolean canPerformPaste() {
        return false;
    }

    public boolean canMoveUp() {
        return false;
    }

    public boolean moveUp() {
        return false;
    }

    public boolean canMoveDown() {
        return false;
    }

    public boolean moveDown() {
        return false;
    }

    public String toString()
    {
        // Display names for all objects that subclass Instance should return
        // the value of their displayName property
        return displayName;
    }


}
