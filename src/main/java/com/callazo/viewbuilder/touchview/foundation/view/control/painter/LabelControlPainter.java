/*
 * Paints a label control into an image. It looks up the label's text and style in the view and
 * sizes the area to the largest dimension reported for the control's language value. It then
 * paints the text there, resizes the adapter to that area and sets the baseline from where the
 * text landed.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.LabelControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class LabelControlPainter extends AbstractTouchViewPainter {

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView view) {
        // The cast throws ClassCastException if the adapter wraps any other control type.
        LabelControl control = (LabelControl) controlAdapter.getTouchViewControl();

        LanguageValueKey labelLanguageKey = control.getLanguageValueKey();
        String text = view.retrieveLanguageValue(labelLanguageKey).getValue();

        Style textStyle = view.retrieveStyle(control.getStyleKey());

        Dimension dim = getLargestDimensionForLanguageValueUser(control, controlAdapter, textStyle, view);

        PaintingArtifacts artifacts = paintTextBasedControl(controlAdapter, view, text, textStyle, dim);

        controlAdapter.setSize(dim);

        // This step needs the artifacts from the paint call above, because the baseline is taken
        // from the y of the painted text's location.
        control.placeBaseLineFromTop(artifacts.location.y);

        return artifacts.bufferedImage;
    }

}
