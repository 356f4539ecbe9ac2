/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

/**
 * A named pattern in the ODT template that lists and tables are built from.
 */
public abstract class Template {
    private final String name;

    protected Template(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
