/*
 * Paints a text list control showing either its default text or a selected conditional value's
 * text and style. The control is measured across its active language value users, plus itself when
 * it has path users. It is then sized for fixed-width mode and painted through the shared text
 * painter. The painted text's y location is stored on the control as its baseline. Controls that
 * are not text lists produce a null image.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class TextListControlPainter extends AbstractTouchViewPainter
{
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        if (controlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase) controlAdapter.getTouchViewControl();
            LanguageValueKey defaultLanguageValueKey = textListControl.getLanguageValueKey();
            String displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
            Style style = touchView.retrieveStyle(textListControl.getStyleKey());
            TextListValue selectedValue = textListControl.getSelectedConditionalValue();

            // Without a selected conditional value, the default value is used with the control's
            // own style. A selected value supplies its own style through StyleUser.
            if(selectedValue == null)
            {
                selectedValue = textListControl.getDefaultValue();
            }
            else
            {
                style = touchView.retrieveStyle(((StyleUser) selectedValue).getStyleKey());
            }

            // Path-type values keep the control's default-key text; any other type shows the
            // value's own language text.
            if(selectedValue.getType() != TextListValue.Type.Path)
            {
                LanguageValueKey languageValueKey = selectedValue.getLanguageValueKey();
                displayString = touchView.retrieveLanguageValue(languageValueKey).getValue();
            }

            List<LanguageValueUser> languageValueUsers = new ArrayList<LanguageValueUser>();
            languageValueUsers.addAll(textListControl.collectActiveLanguageValueUsers());

            // The control joins the measured users only when it has path users, so its default
            // text is sized only when a path value might show it.
            if(textListControl.hasPathUsers())
            {
                languageValueUsers.add(textListControl);
            }

            Dimension minimumSize = getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter,
                    style, touchView);

            // The measured minimum size feeds the fixed-width sizing before painting, so painting
            // can use the adapter's updated size.
            setFixedWidthModeControlSizes(controlAdapter, textListControl, minimumSize);

            PaintingArtifacts paintingArtifacts =
                paintTextBasedControl(controlAdapter, touchView, displayString, style, controlAdapter.getSize());

            // The y of the painted text's location is stored as the control's baseline from the
            // top.
            textListControl.placeBaseLineFromTop(paintingArtifacts.location.y);

            return paintingArtifacts.bufferedImage;
        }

        // Returns null for any other control type, so callers must handle a missing image.
        return null;
    }

}
