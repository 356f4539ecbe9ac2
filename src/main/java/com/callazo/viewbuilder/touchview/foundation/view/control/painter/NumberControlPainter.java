/*
 * Paints a number control as a single line of text made of its preview value and, when units are
 * shown, a space and the localized unit name. The unit suffix is included both when measuring the
 * minimum size and when painting, so the control is wide enough for the full "value units" string.
 * The baseline found while painting is stored back on the control.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.NumberControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class NumberControlPainter extends AbstractTouchViewPainter
{
    /**
     * Application language info captured once at construction and reused for every paint to
     * translate unit display keys.
     */
    private LanguageInfo languageInfo;

    public NumberControlPainter(InternationalizationLord internationalizationLord)
    {
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        NumberControlBase numberControl = (NumberControlBase) controlAdapter.getTouchViewControl();
        // The preview value loaded into the Number Control.
        LanguageValueKey defaultLanguageValueKey = numberControl.getLanguageValueKey();
        String displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
        Style style = touchView.retrieveStyle(numberControl.getStyleKey());

        // Stays null when units are hidden, which tells both the sizing call and the text assembly
        // below to add nothing.
        String suffix = null;

        if (numberControl.isShowUnits())
        {
            // Example: a preview value "42" with unit text "kPa" is painted as "42 kPa"; the
            // leading space is part of the suffix.
            suffix = " " + languageInfo.getText(numberControl.getPreviewUnits().getDisplayKey());
        }

        List<LanguageValueUser> languageValueUsers = new ArrayList<>();
        languageValueUsers.add(numberControl);
        // The suffix is passed separately so the size accounts for the value plus units.
        Dimension minimumSize = getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter, style, touchView, suffix);
        String textToPaint = displayString;
        if (suffix != null)
        {
            textToPaint = displayString + suffix;
        }
        // Sizes are fixed before painting because the painted image takes its dimensions from the
        // adapter's size.
        setFixedWidthModeControlSizes(controlAdapter, numberControl, minimumSize);
        PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, textToPaint, style, controlAdapter.getSize());
        numberControl.placeBaseLineFromTop(paintingArtifacts.location.y);
        return paintingArtifacts.bufferedImage;
    }
}
