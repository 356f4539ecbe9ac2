/*
 * Paints a duration control by drawing its format mask as the display text. The mask is measured
 * for a minimum size, fixed-width mode sizes are applied from it, the text is painted at the
 * adapter's resulting size, and the painted y location is passed to the control as its baseline
 * from the top.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.DurationControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class DurationControlPainter extends AbstractTouchViewPainter
{
    public DurationControlPainter()
    {
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final DurationControlBase durationControl = (DurationControlBase) controlAdapter.getTouchViewControl();
        final String displayString = durationControl.getDurationFormatMask();
        final Style style = touchView.retrieveStyle(durationControl.getStyleKey());
        // The minimum size is measured from the format mask itself, the same string that gets
        // drawn.
        final Dimension minimumSize = getTextBasedControlsSize(controlAdapter, touchView, displayString, true,
                style);
        setFixedWidthModeControlSizes(controlAdapter, durationControl, minimumSize);
        // The adapter's size is read after setFixedWidthModeControlSizes, so it reflects that
        // call.
        final PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, displayString,
                style, controlAdapter.getSize());
        durationControl.placeBaseLineFromTop(paintingArtifacts.location.y);
        return paintingArtifacts.bufferedImage;
    }
}
