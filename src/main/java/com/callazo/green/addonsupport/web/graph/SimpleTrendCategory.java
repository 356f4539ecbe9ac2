/*
 * Holds a display name and a reference name for a trend category, fixed at construction and
 * returned as given; neither name is checked, so either may be null.
 */
package com.callazo.green.addonsupport.web.graph;

/**
 * A {@link TrendCategory} given by its display and reference names.
 */
public class SimpleTrendCategory implements TrendCategory {
    private final String displayName;
    private final String referenceName;

    public SimpleTrendCategory(String displayName, String referenceName) {
        this.displayName = displayName;
        this.referenceName = referenceName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }
}
