/*
 * Paints a text toggle control with its default language text and style. The toggle itself is the
 * only language value user measured. The minimum size found sets the fixed-width sizes, and
 * painting uses the adapter's resulting size. The painted text's y location is stored back on the
 * control as its baseline.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextToggleControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class TextToggleControlPainter extends AbstractTouchViewPainter
{

    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        TextToggleControlBase textToggleControl = (TextToggleControlBase) controlAdapter.getTouchViewControl();
        LanguageValueKey defaultLanguageValueKey = textToggleControl.getLanguageValueKey();
        String displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
        Style style = touchView.retrieveStyle(textToggleControl.getStyleKey());
        List<LanguageValueUser> languageValueUsers = new ArrayList<LanguageValueUser>();
        // Only the toggle is measured, so its size reflects its own language text across
        // languages.
        languageValueUsers.add(textToggleControl);

        Dimension minimumSize = getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter, style,
                touchView);

        // Sizing must come before painting, since painting reads the adapter size that this call
        // updates.
        setFixedWidthModeControlSizes(controlAdapter, textToggleControl, minimumSize);

        PaintingArtifacts paintingArtifacts =
                paintTextBasedControl(controlAdapter, touchView, displayString, style, controlAdapter.getSize());

        // Records the y of the painted text location so the control knows its baseline from the
        // top.
        textToggleControl.placeBaseLineFromTop(paintingArtifacts.location.y);


        return paintingArtifacts.bufferedImage;
    }

}
