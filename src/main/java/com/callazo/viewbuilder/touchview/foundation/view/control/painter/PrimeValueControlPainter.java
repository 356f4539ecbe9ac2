/*
 * Paints a prime value control as one large number, with an optional single trailing decimal digit
 * drawn smaller beside it and an optional units label drawn at the right. Painting first strips
 * any single-digit decimal part from the display string, then paints the decimal and units as
 * separate small images and the remaining number at the prime value size. When either extra image
 * exists, the number image is widened and the extras are composited onto it, the decimal aligned
 * by baseline and the units aligned by the top of their visible pixels. The display string and the
 * two baselines are instance fields shared between these steps, so the helpers must run in the
 * order used by paint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.PrimeValueControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.List;

public class PrimeValueControlPainter extends AbstractTouchViewPainter
{
    private LanguageInfo languageInfo;
    /**
     * Holds the text being painted; getDecimalValueImage may shorten it, and the number is painted
     * from the shortened value afterwards.
     */
    private String displayString;
    /**
     * Baseline of the decimal image, measured from its top; set only when a decimal image is
     * painted and read when placing it.
     */
    private int decimalValueBaseLine = 0;
    /**
     * Baseline of the numeric text image, measured from its top; also written back to the control
     * as its baseline.
     */
    private int numericValueBaseLine = 0;
    /**
     * Enables anti-aliasing on the graphics used to measure text in the size calculation.
     */
    public static final boolean USING_ANTI_ALIASING = true;

    public PrimeValueControlPainter(InternationalizationLord internationalizationLord)
    {
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        PrimeValueControlBase primeValueControl = (PrimeValueControlBase) controlAdapter.getTouchViewControl();
        // The preview value loaded into the Prime Value Control.
        LanguageValueKey defaultLanguageValueKey = primeValueControl.getLanguageValueKey();
        displayString = touchView.retrieveLanguageValue(defaultLanguageValueKey).getValue();
        Style style = touchView.retrieveStyle(primeValueControl.getStyleKey());
        // Forces the prime value size so the measurement and the rendering font both use it.
        style.setFontSizeType(FontSizeType.Prime_Value);

        // Must run before the number is measured or painted because it removes a single decimal
        // digit from displayString.
        BufferedImage decimalValueBufferedImage = getDecimalValueImage(touchView, controlAdapter, style);
        BufferedImage unitsBufferedImage = getUnitsValueImage(primeValueControl, touchView, controlAdapter, style);

        // The image grows by the wider of the two extra images, not their sum; example: decimal 20
        // wide and units 30 wide add 30 pixels.
        int increaseInImageWidthFromArtifacts = 0;
        if (decimalValueBufferedImage != null && decimalValueBufferedImage.getWidth() > increaseInImageWidthFromArtifacts)
        {
            increaseInImageWidthFromArtifacts = decimalValueBufferedImage.getWidth();
        }
        if (unitsBufferedImage != null && unitsBufferedImage.getWidth() > increaseInImageWidthFromArtifacts)
        {
            increaseInImageWidthFromArtifacts = unitsBufferedImage.getWidth();
        }

        // Size the numeric text without the decimal and units artifacts.
        Dimension largestSize = getLargestDimensionForLanguageValueUser(primeValueControl, controlAdapter, style, touchView, false);
        // The size passed here excludes the border and is based on ascent only, so the number
        // image is as small as the text allows.
        PaintingArtifacts numbericValuePaintingArtifacts = paintTextBasedControl(controlAdapter, touchView, displayString, style, largestSize, false, true);
        BufferedImage numericValueBufferedImage = numbericValuePaintingArtifacts.bufferedImage;
        numericValueBaseLine = numbericValuePaintingArtifacts.location.y;
        // Compositing happens only when at least one extra image exists; otherwise the number
        // image is used as it is.
        if (increaseInImageWidthFromArtifacts > 0)
        {
            // Get the top of the existing text image.
            int numericTextY = getTopOfText(numericValueBufferedImage);

            // Example: a 100 wide number with a 30 pixel increase gives a 130 wide image before
            // the border is added.
            Dimension numericValueAndArtifactSizeIncrease = new Dimension(numericValueBufferedImage.getWidth() + increaseInImageWidthFromArtifacts, numericValueBufferedImage.getHeight());
            addBorderWidth(touchView, controlAdapter, numericValueAndArtifactSizeIncrease);
            BufferedImage tempImage = new BufferedImage(numericValueAndArtifactSizeIncrease.width, numericValueAndArtifactSizeIncrease.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d =  (Graphics2D) tempImage.getGraphics();
            g2d.drawImage(numericValueBufferedImage,
                    0,
                    0,
                    numericValueBufferedImage.getWidth(),
                    numericValueBufferedImage.getHeight(),
                    null);

            // The decimal image starts right after the numeric text.
            int x = numbericValuePaintingArtifacts.location.x + numbericValuePaintingArtifacts.textBounds.width;

            if (unitsBufferedImage != null)
            {
                // Get the text's top position to make sure the units image lines up appropriately.
                int unitsTextY = getTopOfText(unitsBufferedImage);
                // Use the text's top of the numeric digits  (y) position to find the correct origin for drawing the unit's text.
                int y = numericTextY - unitsTextY;
                // The units image is right-aligned to the end of the enlarged image.
                int unitsX = numericValueBufferedImage.getWidth() + increaseInImageWidthFromArtifacts - unitsBufferedImage.getWidth();
                g2d.drawImage(unitsBufferedImage, unitsX,  y, unitsBufferedImage.getWidth(), unitsBufferedImage.getHeight(), null);
            }

            if (decimalValueBufferedImage != null)
            {
                // Align the decimal image's baseline with the baseline of the Prime Value text.
                int y = numericValueBaseLine - decimalValueBaseLine;
                g2d.drawImage(decimalValueBufferedImage, x, y, decimalValueBufferedImage.getWidth(), decimalValueBufferedImage.getHeight(), null);
            }
            g2d.dispose();
            numericValueBufferedImage = tempImage;
        }
        // The bounding border is drawn only outside simulation, on top of the already composited
        // image.
        if (!touchView.inSimulation())
        {
            Graphics2D g2d = (Graphics2D) numericValueBufferedImage.getGraphics();
            paintBoundingBorder(g2d, numericValueBufferedImage, controlAdapter, 0);
            g2d.dispose();
        }

        // The control's size is taken from the final image, including any widening and border.
        controlAdapter.setSize(new Dimension(numericValueBufferedImage.getWidth(), numericValueBufferedImage.getHeight()));
        primeValueControl.placeBaseLineFromTop(numericValueBaseLine);
        return numericValueBufferedImage;
    }

    @Override
    protected Font createRenderingFont(TouchView touchView, Style style)
    {
        Font tempFont = touchView.activeFont();
        return new Font(tempFont.getName(), tempFont.getStyle(), style.getFontSizeType().getRenderingSize(touchView.getType().getTouchViewResourceSize()));
    }

    private BufferedImage getDecimalValueImage(TouchView touchView, TouchViewControlAdapter controlAdapter, Style style)
    {
        String singleDecimalValueString = null;
        String decimalEffectedDisplayValue = getDecimalEffectDisplayValue(displayString);
        boolean hasSingleDecimalValue = !decimalEffectedDisplayValue.equals(displayString);

        if (hasSingleDecimalValue)
        {
            // Example: "21.5" is shortened to "21", so this suffix is ".5"; the decimal point is
            // painted with the digit.
            singleDecimalValueString = displayString.substring(decimalEffectedDisplayValue.length());
            displayString = decimalEffectedDisplayValue;
        }

        if (singleDecimalValueString != null)
        {
            Style decimalStyle = touchView.retrieveStyle(StyleLibrarian.PRIME_VALUE_DECIMAL_VALUE_STYLE_KEY);
            Dimension size = getTextBasedControlsSize(controlAdapter, touchView, singleDecimalValueString, false, decimalStyle);
            // Copies the decimal style with its own font size type but the main style's color, so
            // the decimal matches the number's color.
            Style matchingColorStyle = new Style(decimalStyle.getKey(), FontSizeType.Prime_Decimal_Value, style.getColor(), decimalStyle.getHorizontalAlignment(), decimalStyle.getVerticalAlignment());
            PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, singleDecimalValueString, matchingColorStyle, size, false);
            BufferedImage decimalValueImage = paintingArtifacts.bufferedImage;
            decimalValueBaseLine = paintingArtifacts.location.y;
            return decimalValueImage;
        }
        return null;
    }

    public BufferedImage getUnitsValueImage(PrimeValueControlBase primeValueControl, TouchView touchView, TouchViewControlAdapter controlAdapter, Style style)
    {
        if (primeValueControl.isShowUnits())
        {
            Style unitsStyle = touchView.retrieveStyle(StyleLibrarian.PRIME_VALUE_UNITS_STYLE_KEY);
            String units = languageInfo.getText(primeValueControl.getPreviewUnits().getDisplayKey());
            Dimension size = getTextBasedControlsSize(controlAdapter, touchView, units, false, unitsStyle);
            Style matchingColorStyle = new Style(unitsStyle.getKey(), FontSizeType.Prime_Value_Units, style.getColor(), unitsStyle.getHorizontalAlignment(), unitsStyle.getVerticalAlignment());
            PaintingArtifacts paintingArtifacts = paintTextBasedControl(controlAdapter, touchView, units, matchingColorStyle, size, false);
            return paintingArtifacts.bufferedImage;
        }
        return null;
    }

    private static int getTopOfText(BufferedImage image)
    {
        final int[] pixelRGBA = new int[4];

        Raster raster = image.getData();
        for (int y = 0; y < raster.getHeight() - 1; y++)
        {
            for (int x = 0; x < raster.getWidth() - 1; x++)
            {
                raster.getPixel(x, y, pixelRGBA);
                if (pixelRGBA[3] != 0)
                {
                    return y;
                }
            }
        }
        // No visible pixel found.
        return 0;
    }

    @Override
    protected Dimension getLargestDimensionForLanguageValueUser(LanguageValueUser languageValueUser, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView, boolean includeBorder)
    {
        List<SupportedLanguage> supportedLanguages = touchView.getSupportedLanguages();

        BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tempGraphics = tempImage.createGraphics();

        if (USING_ANTI_ALIASING)
        {
            addAntiAliasing(tempGraphics);
        }

        Dimension largestDimension = new Dimension();

        for (SupportedLanguage supportedLanguage : supportedLanguages)
        {
            Font tempFont = supportedLanguage.getFont();
            Font renderingFont = new Font(tempFont.getName(), tempFont.getStyle(), style.getFontSizeType().getRenderingSize(touchView.getType().getTouchViewResourceSize()));
            tempGraphics.setFont(renderingFont);
            FontMetrics fontMetrics = tempGraphics.getFontMetrics();
            String displayValue = touchView.retrieveLanguageValue(supportedLanguage, languageValueUser.getLanguageValueKey()).getValue();
            /*
             * This is where the decimal display value is stripped out of the display text to prevent it from display in
             * the middle of the control text box.
             */
            displayValue = getDecimalEffectDisplayValue(displayValue);
            if (displayValue != null)
            {
                Rectangle bounds = fontMetrics.getStringBounds(displayValue, tempGraphics).getBounds();

                // The ascent height is all that required for Prime Value controls.
                int ascent = fontMetrics.getAscent();

                if (bounds.width > largestDimension.width)
                {
                    largestDimension.width = bounds.width;
                }
                if (ascent > largestDimension.height)
                {
                    largestDimension.height = ascent;
                }
            }
        }
        tempGraphics.dispose();
        // The border is added only on request; the paint method asks for the size without it.
        if (includeBorder)
        {
            addBorderWidth(touchView, controlAdapter, largestDimension);
        }
        return largestDimension;
    }

    private static String getDecimalEffectDisplayValue(String valueString)
    {
        String displayString = valueString;
        int indexOfDecimal = displayString.lastIndexOf('.');
        boolean primeValueFormatUsesDecimal = indexOfDecimal > -1;
        if (primeValueFormatUsesDecimal)
        {

            // Example: "21.5" has length 4 and the point at index 2, giving 2, so it becomes "21";
            // "21.55" gives 3 and "21." gives 1, so both stay unchanged.
            boolean primeValueFormatHasSingleDecimalValue = displayString.length() - indexOfDecimal == 2;

            if (primeValueFormatHasSingleDecimalValue)
            {
                displayString = displayString.substring(0, indexOfDecimal);
            }
        }
        return displayString;
    }
}
