/*
 * User-defined equipment: it reports itself as not predefined, not deprecated and
 * schematic-complete with no schematic, and serves the user's own sequence of operation and point
 * list from the Equipment base.
 */
package com.callazo.salamander.foundation.project;

public class CustomEquipment extends Equipment {
    public CustomEquipment() {
        super("Custom Equipment", "custom", "");
    }

    public String getTypeDisplayName() {
        return "Custom Equipment";
    }

    public boolean isPredefined() {
        return false;
    }

    public SequenceOfOperation getSequenceOfOperation() {
        return super.getUserSequenceOfOperation();
    }

    public PointList getPoints() {
        return super.getUserPoints();
    }

    public boolean isSchematicComplete() {
        return true;
    }

    public String getSchematic() throws Exception {
        return null;
    }

    public boolean isDeprecated() {
        return false;
    }
}
