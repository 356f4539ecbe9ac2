/*
 * Enumerates figure kinds, each pairing a string name with a private group that the three
 * is-methods compare against.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import org.jetbrains.annotations.NotNull;

public enum FigureType
{
    /**
     * The string name need not match the constant, as TEXT's name is text-figure.
     */
    ARC("arc", Group.GEOMETRIC),
    ELLIPSE("ellipse", Group.GEOMETRIC),
    LINE("line", Group.GEOMETRIC),
    POINT("point", Group.GEOMETRIC),
    POLYGON("polygon", Group.GEOMETRIC),
    RECTANGLE("rectangle", Group.GEOMETRIC),
    IMAGE("image", Group.IMAGE),
    TEXT("text-figure", Group.TEXT);

    private String name;

    /**
     * NOT_DEFINED is given to no constant, so for each constant exactly one of isGeometric,
     * isImage and isText returns true.
     */
    private enum Group
    {
        NOT_DEFINED,
        GEOMETRIC,
        IMAGE,
        TEXT
    }

    private Group group;

    private FigureType(final String name, final Group group)
    {
        this.name=name;
        this.group=group;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isGeometric()
    {
        return group == Group.GEOMETRIC;
    }

    public boolean isImage()
    {
        return group == Group.IMAGE;
    }

    public boolean isText()
    {
        return group == Group.TEXT;
    }
}
