package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.image.BufferedImage;

/**
 * Interface for the painting controls. Does two things:
 * 1. Paints the controls, 2 Returns the painted control as an image.
 */
public interface TouchViewControlPainter {
    /**
     * Implementations return the painted control image and may update the adapter, such as its
     * size, as a side effect.
     */
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView);
}
