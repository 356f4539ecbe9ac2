/*
 * Renders a button control into an ARGB image sized to the control's width and a fixed button
 * height. The button text is measured in the style's font on a throwaway graphics context. Left
 * cap, center and right cap images come from the resource map for the view's resource size, and
 * theme images named "button_left", "button_center" and "button_right" may replace them. The caps
 * are drawn at the edges with the center stretched between them, then the text is centered in the
 * style's color. The control's height is written back as a side effect, so later reads of the
 * control see the button height.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.ButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ButtonControlPainter extends AbstractTouchViewPainter
{
    public ButtonControlPainter()
    {
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final ButtonControlBase buttonControl = (ButtonControlBase) controlAdapter.getTouchViewControl();
        final String buttonText = buttonControl.fetchButtonText(touchView);
        final Style style = touchView.retrieveStyle(buttonControl.getStyleKey());
        final Color renderingColor = style.getColor();
        // The 1x1 image exists only to get a Graphics2D whose font metrics can measure the text
        // before the final image size is known; this context is disposed right after measuring.
        final BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D tempGraphics = tempImage.createGraphics();
        final TouchViewType touchViewType = touchView.getType();
        final FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView, touchView.getActiveLanguage());
        // The new font keeps the default graphics font's name and style and changes only the size,
        // which the view type picks from the style, view and active language and scales for the
        // resource size.
        final Font renderingFont = new Font(tempGraphics.getFont().getName(), tempGraphics.getFont().getStyle(),
                fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));
        tempGraphics.setFont(renderingFont);
        final FontMetrics fontMetrics = tempGraphics.getFontMetrics();
        // The string bounds give the text's pixel width and height, used later to center the text.
        final Dimension size = fontMetrics.getStringBounds(buttonText, tempGraphics).getBounds().getSize();
        tempGraphics.dispose();
        BufferedImage leftCapImage = TouchViewResourceSize.getImageResourceMap(touchView.getType().
                getTouchViewResourceSize()).getImageResource(InternalImageResourceMap.ResourceKey.BUTTON_LEFT_CAP_IMAGE).getImage();
        BufferedImage centerImage = TouchViewResourceSize.getImageResourceMap(touchView.getType().
                getTouchViewResourceSize()).getImageResource(InternalImageResourceMap.ResourceKey.BUTTON_CENTER_IMAGE).getImage();
        BufferedImage rightCapImage = TouchViewResourceSize.getImageResourceMap(touchView.getType().
                getTouchViewResourceSize()).getImageResource(InternalImageResourceMap.ResourceKey.BUTTON_RIGHT_CAP_IMAGE).getImage();
        // Each theme lookup receives the built-in image as its second argument, and its result
        // replaces that image for drawing.
        leftCapImage = touchView.findThemeImage("button_left", leftCapImage);
        centerImage = touchView.findThemeImage("button_center", centerImage);
        rightCapImage = touchView.findThemeImage("button_right", rightCapImage);
        final int buttonHeight = TouchViewResourceSize.getImageResourceMap(touchView.getType().
                getTouchViewResourceSize()).getButtonHeight();
        final com.callazo.viewbuilder.touchview.foundation.view.Size buttonSize = buttonControl.getSize();
        // The height always becomes the center image's height (see getButtonHeight), overriding
        // the control's previous height; the width is kept.
        buttonSize.setHeight(buttonHeight);
        buttonControl.setSize(buttonSize);
        // The center strip fills whatever the caps leave, e.g. width 100 with caps 10 and 12 wide
        // gives 78.
        final int centerImageWidth = buttonSize.getWidth() - leftCapImage.getWidth() - rightCapImage.getWidth();
        final BufferedImage bufferedImage = new BufferedImage(buttonSize.getWidth(), buttonSize.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setFont(renderingFont);
        graphics.drawImage(leftCapImage, 0, 0, null);
        // The center image is stretched horizontally to centerImageWidth but keeps its own height.
        graphics.drawImage(centerImage, leftCapImage.getWidth(), 0, centerImageWidth, centerImage.getHeight(), null);
        // The right cap's x uses the control's size read after setSize, so it matches buttonSize's
        // width, e.g. 100 - 12 = 88.
        graphics.drawImage(rightCapImage, buttonControl.getSize().getWidth() - rightCapImage.getWidth(), 0, null);
        graphics.setColor(renderingColor);
        // Horizontal centering, e.g. button width 100 and text width 40 give x = 30.
        final int x = (buttonSize.getWidth() - size.width) / 2;
        // drawString's y is the baseline, so the ascent is added to the top offset, e.g. height
        // 30, text height 16 and ascent 12 give 7 + 12 = 19.
        final int y = ((buttonSize.getHeight() - size.height) / 2) + fontMetrics.getAscent();
        graphics.drawString(buttonText, x, y);
        graphics.dispose();
        return bufferedImage;
    }
}
