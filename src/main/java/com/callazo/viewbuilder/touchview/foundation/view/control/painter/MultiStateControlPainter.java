/*
 * Paints a multi-state control as a text image, sized to fit its widest label and optionally
 * followed by a drop-down arrow. The shown text is the control's preview value unless a custom
 * defined state is selected, in which case that state's text is shown. The minimum size is taken
 * across the preview text and the custom states that apply, and is widened for the arrow when the
 * control is editable. The text baseline found while painting is written back to the control so it
 * can be aligned with other controls.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateCustomDefinedState;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class MultiStateControlPainter extends AbstractTouchViewPainter
{
    /**
     * Horizontal gap in pixels kept between the text area and the drop-down arrow; it is added to
     * the arrow width both when sizing and when reserving space for the text.
     */
    private static final int DROP_DOWN_ARROW_SPACER = 3;

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        MultiStateControlBase multiStateControl = (MultiStateControlBase) controlAdapter.getTouchViewControl();
        // The preview value loaded into the Multi-State Control.
        LanguageValueKey defaultLanguageValueKey = multiStateControl.getLanguageValueKey();
        // The preview text is the fallback shown when no custom state is selected.
        String displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
        Style style = touchView.retrieveStyle(multiStateControl.getStyleKey());

        MultiStateCustomDefinedState selectedCustomState = multiStateControl.getSelectedCustomDefinedState();
        // A selected custom defined state replaces the preview text with that state's own language
        // value.
        if (selectedCustomState != null)
        {
            displayString = touchView.retrieveLanguageValue(selectedCustomState.getLanguageValueKey()).getValue();
        }

        Font tempFont = touchView.activeFont();
        TouchViewType touchViewType = touchView.getType();
        FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView, touchView.getActiveLanguage());
        new Font(tempFont.getName(), tempFont.getStyle(), fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));

        // Preview text plus custom defined states are used for the sizing comparison.
        List<LanguageValueUser> languageValueUsers = new ArrayList<>();
        // Only the sources that apply are measured, so a control with custom states but no
        // applicable preview text is sized by its states alone.
        if (multiStateControl.isPreviewTextApplicable())
        {
            languageValueUsers.add(multiStateControl);
        }
        if (multiStateControl.isUseCustomStates())
        {
            languageValueUsers.addAll(multiStateControl.getCustomStates());
        }

        // The largest dimension over all collected label sources, so the control does not resize
        // when it switches between states.
        Dimension minimumSize = getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter, style, touchView);
        PaintingArtifacts paintingArtifacts;
        // Editable controls show a drop-down arrow, which changes both the size and the painting
        // path.
        if (multiStateControl.isEditable())
        {
            TouchViewResourceSize resourceSize = touchViewType.getTouchViewResourceSize();
            InternalImageResource dropDownArrowImageResource = TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.DROP_DOWN_ARROW);
            // The arrow is looked up by the theme name, with the internal resource image for the
            // current resource size also supplied.
            BufferedImage dropDownArrow = touchView.findThemeImage("drop_down_arrow", dropDownArrowImageResource.getImage());
            // The control must be at least as tall as the arrow image.
            if (minimumSize.height < dropDownArrow.getHeight())
            {
                minimumSize.height = dropDownArrow.getHeight();
            }
            // Example: a 80x8 text size with a 12x10 arrow becomes 95x10 (80 + 3 + 12 wide, height
            // raised to 10).
            minimumSize.width += (DROP_DOWN_ARROW_SPACER + dropDownArrow.getWidth());
            setFixedWidthModeControlSizes(controlAdapter, multiStateControl, minimumSize);
            Dimension controlsDimensions = controlAdapter.getSize();
            BufferedImage bufferedImage = new BufferedImage(controlsDimensions.width, controlsDimensions.height, BufferedImage.TYPE_INT_ARGB);
            // The same spacer plus arrow width is passed in so the text painting keeps that strip
            // free for the arrow.
            paintingArtifacts = paintTextBasedControl(bufferedImage, controlAdapter, touchView, displayString, style, (DROP_DOWN_ARROW_SPACER + dropDownArrow.getWidth()));
            int baseline = paintingArtifacts.location.y;
            Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
            // The arrow is right-aligned inside the border; its bottom edge sits on the text
            // baseline because y is the baseline minus the arrow height.
            int x = controlsDimensions.width - dropDownArrow.getWidth() - controlAdapter.getBorderWidth();
            int y = baseline - dropDownArrow.getHeight();
            g2d.drawImage(dropDownArrow, x, y, null);
            g2d.dispose();
        }
        else
        {
            setFixedWidthModeControlSizes(controlAdapter, multiStateControl, minimumSize);
            paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, displayString, style, controlAdapter.getSize());
        }
        // The baseline is measured from the top of the painted image, in both the editable and
        // non-editable branches.
        multiStateControl.placeBaseLineFromTop(paintingArtifacts.location.y);
        return paintingArtifacts.bufferedImage;
    }
}
