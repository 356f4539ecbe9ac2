/*
 * Contract for objects whose size and bounds can be set, and which report whether, and along which
 * axes, they can be resized.
 */
package com.callazo.green.builder.foundation.entities;

import java.awt.Dimension;
import java.awt.Rectangle;

public interface Sizable
{
    enum Type { All, Horizontal, Vertical, None }

    public void setSize(Dimension inSize);
    public void setBounds(Rectangle bounds);
    public void setCustomBounds(Rectangle inBounds);
    public boolean isSizable();
    public Type getSizableType();
}
