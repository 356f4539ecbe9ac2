/*
 * Renders a time control as an image showing the text of its language value, drawn in the
 * control's resolved style. Bounds come from getLargestDimensionForLanguageValueUser and are
 * passed to the sizing call, which runs before controlAdapter.getSize() is read, so the text is
 * painted at whatever size that call leaves. The painted text's y location is then stored as the
 * control's baseline.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TimeControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class TimeControlPainter extends AbstractTouchViewPainter {
    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView) {
        TimeControlBase timeControl = (TimeControlBase)controlAdapter.getTouchViewControl();
        String display = previewText(timeControl, touchView);
        Style style = touchView.retrieveStyle(timeControl.getStyleKey());
        Dimension maxBounds = getLargestDimensionForLanguageValueUser(timeControl,controlAdapter,style,touchView);

        setFixedWidthModeControlSizes(controlAdapter, timeControl, maxBounds);

        PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, display, style,controlAdapter.getSize());
        // The y of the location where the text was painted is passed as the baseline's offset from
        // the top of the control.
        timeControl.placeBaseLineFromTop(paintingArtifacts.location.y);
        return paintingArtifacts.bufferedImage;
    }

    private String previewText(TimeControlBase control, TouchView view) {
        return view.retrieveLanguageValue(control.getLanguageValueKey()).getValue();
    }
}
