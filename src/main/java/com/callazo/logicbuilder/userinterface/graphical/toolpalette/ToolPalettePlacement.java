/*
 * The three sides a palette can dock to; toString supplies the label shown in the Move to menu.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

public enum ToolPalettePlacement {
    LEFT("Left"),
    RIGHT("Right"),
    BOTTOM("Bottom");

    private final String name;

    ToolPalettePlacement(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
