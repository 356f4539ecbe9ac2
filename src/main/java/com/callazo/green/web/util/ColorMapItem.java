/*
 * Holds one colour-map entry: a block name, a primitive name and id, and the colour change for
 * that primitive, all set once in the constructor.
 */
package com.callazo.green.web.util;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;

public class ColorMapItem
{
    private String blockName;
    private String primitiveName;
    private String primitiveId;
    private ColorChange colorChange;
    private int expression;

    public ColorMapItem(String blockName, String primitiveName, String primitiveId, ColorChange colorChange)
    {
        this.blockName = blockName;
        this.primitiveName = primitiveName;
        this.primitiveId = primitiveId;
        this.colorChange = colorChange;
    }

    public String getBlockName()
    {
        return blockName;
    }

    public String getPrimitiveName()
    {
        return primitiveName;
    }

    public String getPrimitiveId()
    {
        return primitiveId;
    }

    public ColorChange getColorChange()
    {
        return colorChange;
    }

    /**
     * Comma-joined fields, e.g. B1,rect,7 followed by the colour change's own text.
     */
    public String toString()
    {
        return blockName + "," + primitiveName + "," + primitiveId + "," + colorChange;
    }
}
