/*
 * Line patterns for geometric figures; each constant keeps the string getName returns, SOLID a
 * word and the rest numeric strings.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import org.jetbrains.annotations.NotNull;

public enum LinePattern
{
    SOLID("solid"),
    DOT("31"),
    LONG_DASH("1"),
    DASH("2"),
    LONG_DASH_2("6"),
    DASH_DOT_DASH("3"),
    DASH_DOT_DOT_DASH("4");

    private String name;

    private LinePattern(final String name)
    {
        this.name=name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
