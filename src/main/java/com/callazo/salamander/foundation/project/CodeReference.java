package com.callazo.salamander.foundation.project;

/**
 * One section reference of a building code in a project: its description and whether it is
 * selected for the spec and may be edited.
 */
public class CodeReference {
    /**
     * The description starts as "", so it is not null unless setDescription(null) is called. New
     * references also start unselected and not editable.
     */
    private String description = "";
    private boolean isSelected;
    private boolean isEditable;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }
}
