/*
 * Holds the cells of one column for one microblock, in insertion order, and those cells become
 * consecutive table rows in that order.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import java.util.ArrayList;
import java.util.List;

public class ComparedPropertyUIContainer {
    /**
     * Null when the no-argument constructor is used; the reference-name column passes translated
     * text here instead of a key.
     */
    private String displayNameKey;

    private List<ComparedPropertyUI> comparedProperties;

    private ComparedMicroblockUI comparedMicroblockUI;

    public ComparedPropertyUIContainer(String displayNameKey) {
        this.displayNameKey = displayNameKey;
        comparedProperties = new ArrayList<ComparedPropertyUI>();
    }

    public ComparedPropertyUIContainer() {
        this.comparedProperties = new ArrayList<ComparedPropertyUI>();
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public List<ComparedPropertyUI> getComparedProperties() {
        return comparedProperties;
    }

    public void addComparedProperty(ComparedPropertyUI comparedProperty) {
        comparedProperties.add(comparedProperty);
        // Setting the back-reference on each added cell lets ComparedPropertyUI.getParent reach
        // the microblock through this container.
        comparedProperty.setComparedPropertyUIContainer(this);
    }

    public ComparedMicroblockUI getComparedMicroblockUI() {
        return comparedMicroblockUI;
    }

    public void setComparedMicroblockUI(ComparedMicroblockUI comparedMicroblockUI) {
        this.comparedMicroblockUI = comparedMicroblockUI;
    }
}
