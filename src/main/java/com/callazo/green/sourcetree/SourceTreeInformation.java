package com.callazo.green.sourcetree;

/**
 * Summary of one source tree for lists and look-ups: its reference name, display name, whether a
 * user defined it, and its notes.
 */
public class SourceTreeInformation
{
    /**
     * Every field is null or false until its setter is called.
     */
    private String referenceName;
    private String displayName;
    private boolean userDefined;
    private String notes;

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
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isUserDefined()
    {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined)
    {
        this.userDefined = userDefined;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    @Override
    public String toString()
    {
        // Shows "null (null)" before the names are set.
        return displayName + " (" + referenceName + ")";
    }
}
