/*
 * Paints a date control as text: the display string is the value stored under the control's
 * language key. The minimum size comes from the inherited largest-dimension helper, applied to a
 * list holding only this control. That minimum feeds the fixed-width sizing, the text is then
 * painted at the adapter's resulting size, and the painted text's y location is handed back to the
 * control as its baseline from the top.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.DateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DateControlPainter extends AbstractTouchViewPainter
{
    public DateControlPainter()
    {
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final DateControlBase dateControl = (DateControlBase) controlAdapter.getTouchViewControl();
        final LanguageValueKey defaultLanguageValueKey = dateControl.getLanguageValueKey();
        final String displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
        final Style style = touchView.retrieveStyle(dateControl.getStyleKey());
        // The sizing helper takes a list of language value users; here it holds just this control.
        final List<LanguageValueUser> languageValueUsers = new ArrayList<>();
        languageValueUsers.add(dateControl);
        final Dimension minimumSize = getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter,
                style, touchView);
        // Sizing must happen before painting, because the painting call reads the adapter's size
        // that this step may change.
        setFixedWidthModeControlSizes(controlAdapter, dateControl, minimumSize);
        final PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, displayString,
                style, controlAdapter.getSize());
        // The y of the painted text's location is stored on the control as its baseline offset
        // from the top.
        dateControl.placeBaseLineFromTop(paintingArtifacts.location.y);
        return paintingArtifacts.bufferedImage;
    }
}
