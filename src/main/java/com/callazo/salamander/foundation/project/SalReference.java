package com.callazo.salamander.foundation.project;

/**
 * Represents a reference, actually a project reference selection, that a specified selection mapping is supposed to
 * have.
 */
public class SalReference {
    /**
     * One expected selection state for a project reference within a selection mapping.
     */
    private String referenceName;
    private boolean shouldBeSelected;

    public SalReference(String referenceName, boolean shouldBeSelected) {
        this.referenceName = referenceName;
        this.shouldBeSelected = shouldBeSelected;
    }

    public boolean shouldBeSelected() {
        return shouldBeSelected;
    }

    public String getReferenceName() {
        return referenceName;
    }
}
