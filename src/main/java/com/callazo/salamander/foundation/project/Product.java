package com.callazo.salamander.foundation.project;

/**
 * One product of a products section in a project: names, its spec text and whether it is
 * selected, editable and has text.
 */
public class Product extends Instance {
    private String text;
    private boolean isSelected;
    private boolean isEditable;
    private boolean hasText;

    /**
     * The display name comes before the reference name, the reverse of ICE's constructor.
     */
    public Product(String name, String referenceName, String text, boolean isSelected, boolean isEditable, boolean hasText) {
        this.setDisplayName(name);
        this.setReferenceName(referenceName);
        this.text = text;
        this.isSelected = isSelected;
        this.isEditable = isEditable;
        // hasText is its own flag. setText never changes it, so it can disagree with the text.
        this.hasText = hasText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public boolean hasText() {
        return hasText;
    }

    public void setHasText(boolean hasText) {
        this.hasText = hasText;
    }
}
