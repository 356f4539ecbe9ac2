/*
 * Holds a label line's joints and its alignment code, one of the four constants below. The
 * caller's joint list is kept without a copy, and only the alignment can be changed afterwards.
 */
package com.callazo.green.builder.common.line;

import java.util.List;

public class LabelLine
{
    private List joints;
    private int alignment;

    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    public LabelLine(List joints, int alignment)
    {
        this.joints = joints;
        this.alignment = alignment;
    }

    public List getJoints()
    {
        return joints;
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }
}
