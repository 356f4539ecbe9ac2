/*
 * Pairs an expression path with the value to override it with. It defines no equals or hashCode,
 * so hash sets tell instances apart by identity even when their fields are equal.
 */
package com.callazo.opentools.publicapi.executescript;

public class ParameterOverride {
    private String gqlPath;
    private String overrideValue;

    public ParameterOverride(String gqlPath, String overrideValue) {
        this.gqlPath = gqlPath;
        this.overrideValue = overrideValue;
    }

    public String getGqlPath() {
        return gqlPath;
    }

    public void setGqlPath(String gqlPath) {
        this.gqlPath = gqlPath;
    }

    public String getOverrideValue() {
        return overrideValue;
    }

    public void setOverrideValue(String overrideValue) {
        this.overrideValue = overrideValue;
    }
}
