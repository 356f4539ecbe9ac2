/*
 * Paints a text field sized to fit its content in every supported language. It first measures each
 * language with its own font and text entry assistant, keeping the largest bounds and the largest
 * minimum size. It then builds an image of that size and sets the adapter and control sizes from
 * it. Finally it paints the active language's text with the control forced into fixed-width mode,
 * then restores the control's own mode.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextFieldControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public class TextFieldControlPainter extends AbstractTouchViewPainter
{

    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        TextFieldControlBase textFieldControl = (TextFieldControlBase) controlAdapter.getTouchViewControl();
        Style style = touchView.retrieveStyle(textFieldControl.getStyleKey());

        TextEntryControlAttributes controlAttributes = getLargestDimensionForLanguageValueUser(textFieldControl,
                controlAdapter, style, touchView);

        Dimension size = controlAttributes.size;
        Dimension minimumSize = controlAttributes.minimumSize;

        // create a brand new image
        BufferedImage bufferedImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        // Later drawing happens on this context, so the text lands in the returned image.
        Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();

        // The grey bounding box is drawn only while editing, not in simulation, and it is inset by
        // the border width.
        if ( ! touchView.inSimulation())
        {
            graphics.setColor(BOUNDING_BOX_COLOR);
            graphics.drawRect(0, 0, bufferedImage.getWidth() - controlAdapter.getBorderWidth(),
                    bufferedImage.getHeight() - controlAdapter.getBorderWidth());
        }

        // Set the control size before the text entry assistant fits the text within the bounds
        controlAdapter.setSize(size);

        // Apply the largest minimum size found across the supported languages
        textFieldControl.setMinimumSize(minimumSize);

        // The caller's fixed-width setting is saved here and put back after painting, so the
        // forced mode lasts only for this paint.
        boolean actualInFixedWidthMode = textFieldControl.getInFixedWidth();
        textFieldControl.setInFixedWidth(true);

        // Built after the size is set so it lays out text in the final bounds, using the active
        // language, not the measured ones.
        TextEntryAssistant textEntryAssistant =
            new TextEntryAssistant(controlAdapter, touchView, textFieldControl.fetchSelectedCellRange(),
                touchView.getActiveLanguage());


        Font renderingFont = createRenderingFont(touchView, style);
        graphics.setFont(renderingFont);
        // Text is drawn in the style's colour with the rendering font for the view and style.
        graphics.setColor(style.getColor());

        // Offset the text painting by the border width
        graphics.translate(controlAdapter.getBorderWidth(), controlAdapter.getBorderWidth());
        textEntryAssistant.paint(graphics);
        // Undoes the border offset so the context is back at the image origin before disposal.
        graphics.translate(-controlAdapter.getBorderWidth(), -controlAdapter.getBorderWidth());

        graphics.dispose();
        // Restores the caller's mode, which was overridden to lay out the text in a fixed width.
        textFieldControl.setInFixedWidth(actualInFixedWidthMode);

        return bufferedImage;
    }

    /**
     * Takes each maximum on its own, so width and height can come from different languages. For
     * example, bounds of 120x20 and 90x24 give 120x24. The font metrics kept are those of the
     * language that set the tallest height; with equal heights, the first such language wins
     * because the test is strict.
     */
    private TextEntryControlAttributes getLargestDimensionForLanguageValueUser(TextFieldControlBase textFieldControl,
                                                                               TouchViewControlAdapter controlAdapter,
                                                                               Style style, TouchView touchView)
    {
        List<SupportedLanguage> supportedLanguages = touchView.getSupportedLanguages();
        // A 1x1 scratch image exists only to give a graphics context that can produce font
        // metrics.
        BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tempGraphics = tempImage.createGraphics();

        Dimension largestDimension = new Dimension();
        FontMetrics largestFontMetrics = null;
        Dimension minimumDimension = new Dimension();

        for(SupportedLanguage supportedLanguage : supportedLanguages)
        {
            Font tempFont = supportedLanguage.getFont();

            TouchViewType touchViewType = touchView.getType();
            FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView,
                supportedLanguage);
            // Keeps the language font's name and style but takes its size from the font size type
            // for this view's resource size.
            Font renderingFont = new Font(tempFont.getName(), tempFont.getStyle(),
                fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));

            tempGraphics.setFont(renderingFont);
            FontMetrics fontMetrics = tempGraphics.getFontMetrics();

            TextEntryAssistant textEntryAssistant =
                new TextEntryAssistant(controlAdapter, touchView, textFieldControl.fetchSelectedCellRange(),
                    supportedLanguage);

            // A separate assistant per language measures that language's text, so the widest and
            // tallest translations both fit.
            Dimension languageMinimumSize = textEntryAssistant.getMinimumSize();
            Rectangle bounds = textEntryAssistant.getBoundsCopy();
            if (largestDimension.width < bounds.width) { largestDimension.width = bounds.width; }
            if (largestDimension.height < bounds.height) {
                largestDimension.height = bounds.height;
                largestFontMetrics = fontMetrics;
            }
            if (minimumDimension.width < languageMinimumSize.width) {
                minimumDimension.width = languageMinimumSize.width;
            }
            if (minimumDimension.height < languageMinimumSize.height) {
                minimumDimension.height = languageMinimumSize.height;
            }
        }

        tempGraphics.dispose();
        return new TextEntryControlAttributes(largestDimension, minimumDimension, largestFontMetrics);
    }

    /**
     * Holds the measured size, the minimum size and the tallest language's metrics, and derives
     * where text rows start. The baseline is computed once, in the constructor.
     */
    protected static class TextEntryControlAttributes
    {
        protected Dimension size;
        protected FontMetrics fontMetrics;
        protected int baseLineFromTop;
        protected int distanceFromTop;
        protected Dimension minimumSize;

        protected TextEntryControlAttributes(Dimension size, Dimension minimumSize, FontMetrics fontMetrics)
        {
            this.size = size;
            this.minimumSize = minimumSize;
            this.fontMetrics = fontMetrics;
            calculateBaseLineFromTop();
        }

        /**
         * The text height counts ascent, descent and leading. For example, a height of 30 with
         * ascent 12, descent 4 and leading 2 gives a text height of 18, a top of (30 - 18) / 2 = 6
         * and a baseline of 6 + 12 = 18; integer division rounds the top down.
         */
        private void calculateBaseLineFromTop()
        {
            // Vertically center the font and place the baseline below its ascent
            int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
            distanceFromTop = (size.height - fontHeight) / 2;
            baseLineFromTop = distanceFromTop + fontMetrics.getAscent();
        }
    }
}
