/*
 * Mutable bean holding a tree's reference name, display name, notes and user-defined flag, filled
 * through either the full constructor or the setters.
 */
package com.callazo.green.sourcetree;

public class SourceTreePropertiesBase
{
    private String treeRefName;
    private String treeDisplayName;
    private String notes;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean userDefined;

    /**
     * Leaves every string field null until a setter assigns it.
     */
    public SourceTreePropertiesBase()
    {
    }

    public SourceTreePropertiesBase(String treeRefName, String treeDisplayName, String notes, boolean userDefined)
    {
        this.treeRefName = treeRefName;
        this.treeDisplayName = treeDisplayName;
        this.notes = notes;
        this.userDefined = userDefined;
    }

    public String getTreeRefName() {
        return treeRefName;
    }

    public void setTreeRefName(String treeRefName) {
        this.treeRefName = treeRefName;
    }

    public String getTreeDisplayName() {
        return treeDisplayName;
    }

    public void setTreeDisplayName(String treeDisplayName) {
        this.treeDisplayName = treeDisplayName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }
}
