/*
 * Kind tags for logic items, each carrying a lowercase name string.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

public enum LogicItemType {
    WIRE("wire"),
    FIGURE("figure"),
    LABEL("label"),
    MICROBLOCK("microblock");

    private String name;

    private LogicItemType(String name) { this.name = name; }

    /**
     * Returns the lowercase string, for example "wire" for WIRE, not the constant's name().
     */
    public String getName() { return name; }
}
