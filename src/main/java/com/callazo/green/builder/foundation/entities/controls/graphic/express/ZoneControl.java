/*
 * Provides a zone palette control whose preview is composed at render time from three pieces.
 * These are a styled name text, an optional placeholder value below it and an optional colour
 * block image to its left; the control also has a matching microblock-path search. Preview text is
 * stored per locale, and renderPreview always reads the English entry. Each render measures the
 * text pieces with calculateTextSize, sizes the image from them, draws the block and the text
 * using applyStyle, records where each piece landed and sets the boundary to the image size. The
 * recorded locations stay null until the first render.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.express;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

public class ZoneControl extends ControlAbstract implements DefaultStyleable {
    private static String CURRENT_VERSION = "10.0.001";
    private static String MINIMUM_VERSION_REQUIRED = "10.0";

    private static final String PRIME_VARIABLE_PREVIEW_TEXT = "00.0";
    private static final int COLOR_BLOCK_GAP = 5;
    private static final int TEXT_GAP = 2;
    private static final int UNDERLINE_GAP = 2;
    /**
     * Keys are Locale objects and values are the text. getPreviewText(Locale) calls toString on
     * the lookup result, so asking for a locale with no entry throws a NullPointerException.
     */
    private HashMap previewText = new HashMap();

    private boolean showPrimeVariable;
    private boolean showColorBlock;

    /**
     * These three points are written only by renderPreview, in image coordinates. The block and
     * value points keep whatever the last render that drew those pieces stored.
     */
    private Point colorBlockLocation;
    private Point navigationTextLocation;
    private Point primeVariableLocation;

    public final HashMap getAllPreviewText() {
        // HashMap.clone is shallow, so callers get their own map but share the same text values.
        return (HashMap) previewText.clone();
    }

    public String getPreviewText() {
        return getPreviewText(Locale.ENGLISH);
    }

    public String getPreviewText(Locale locale) {
        return previewText.get(locale).toString();
    }

    public void setPreviewText(String previewText) {
        setPreviewText(previewText, Locale.ENGLISH);
    }

    public void setPreviewText(String previewText, Locale locale) {
        this.previewText.put(locale, previewText);
    }

    public boolean isShowPrimeVariable() {
        return showPrimeVariable;
    }

    public void setShowPrimeVariable(boolean showPrimeVariable) {
        this.showPrimeVariable = showPrimeVariable;
    }

    public boolean isShowColorBlock() {
        return showColorBlock;
    }

    public void setShowColorBlock(boolean showColorBlock) {
        this.showColorBlock = showColorBlock;
    }

    public Point getColorBlockLocation() {
        return colorBlockLocation;
    }

    public Point getNavigationTextLocation() {
        return navigationTextLocation;
    }

    public Point getPrimeVariableLocation() {
        return primeVariableLocation;
    }

    @Override
    public String getName() {
        return "zone";
    }

    @Override
    public ImageIcon getIconForPalette() {
        return VbImage.ZONE_CONTROL.getIcon();
    }

    @Override
    public String getTitleResourceKey() {
        return "zone-control";
    }

    private final static Traits allowableTraits = new Traits(Traits.STYLE_TRAIT_ID);

    public ZoneControl() {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    private void initializeDefaults() {
        // The default text is stored under the English locale, which is the entry getPreviewText()
        // and renderPreview read. showColorBlock starts true, so the block is drawn unless it is
        // turned off.
        setPreviewText("point name");
        editable = false;
        showPrimeVariable = false;
        showColorBlock = true;
    }

    @Override
    public Style getDefaultStyle(Style baseStyle) {
        // The base style is copied before the text colour is set, so the caller's style is not
        // changed.
        Style newBaseStyle = (Style) baseStyle.copy();
        newBaseStyle.setForegroundColor(DEFAULT_TEXT_COLOR);
        return newBaseStyle;
    }

    @Override
    public void renderPreview(View view) {
        if (previewImage != null) {
            previewImage.flush();
        }

        // The Style trait supplies the font and colour used both for measuring and for drawing, so
        // the two steps agree.
        Style style = (Style) getTrait(Style.class);

        String navigationPreviewText = getPreviewText();

        Dimension navigationTextSize = calculateTextSize(navigationPreviewText, style);

        /*
        Prepare all of the pieces that are necessary for rendering the zone control in its entirety.
         */
        Dimension primeVariableTextSize = null;
        if (isShowPrimeVariable()) {
            primeVariableTextSize = calculateTextSize(PRIME_VARIABLE_PREVIEW_TEXT, style);
        }

        BufferedImage colorBlock = null;
        if (isShowColorBlock()) {
            colorBlock = VbImage.ZONE_COLOR_BLOCK_IMAGE.getImage();
        }

        /*
        Once all of the pieces are prepared, start rendering them on the image. First of all, the overall dimensions
        of the image must be computed. Then, the subimages which represent the various layers that make up the control
        are copied on to the base image. Finally, a unified control label is created and written over the base image.
         */
        int width;
        // Width is the wider of the two texts plus the block width and gap. For example, texts of
        // 60 and 30 pixels with a 10-pixel block give 60 + 10 + 5 = 75.
        if (primeVariableTextSize != null && primeVariableTextSize.width > navigationTextSize.width) {
            width = primeVariableTextSize.width;
        }
        else {
            width = navigationTextSize.width;
        }

        if (colorBlock != null) {
            width += colorBlock.getWidth() + COLOR_BLOCK_GAP;
        }

        // Height stacks the two texts with a gap, then grows to the block height if the block is
        // taller. Texts 16 high each give 16 + 16 + 2 = 34, which a 20-pixel block leaves
        // unchanged.
        int height = navigationTextSize.height;
        if (primeVariableTextSize != null) {
            height += primeVariableTextSize.height + TEXT_GAP;
        }
        if (colorBlock != null && colorBlock.getHeight() > height) {
            height = colorBlock.getHeight();
        }

        previewImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) previewImage.getGraphics();

        int textXPosition = 0;
        if (colorBlock != null) {
            // The block is centred vertically: with the 34 and 20 above it starts at y = 7. The
            // text then starts to its right, past the block width plus the gap.
            int y = (height - colorBlock.getHeight()) / 2;
            graphics.drawImage(colorBlock, 0, y, null);
            colorBlockLocation = new Point(0, y);
            textXPosition = colorBlock.getWidth() + COLOR_BLOCK_GAP;
        }

        applyStyle(graphics, style);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        // The measured height is ascent plus descent plus leading, so subtracting the descent puts
        // the baseline at ascent plus leading from the top.
        int textBaselineYPosition = navigationTextSize.height - fontMetrics.getDescent();
        graphics.drawString(navigationPreviewText, textXPosition, textBaselineYPosition);

        // Underlines sit two pixels below the baseline and span the measured text width.
        if (Style.shouldBeUnderlined(this)) {
            graphics.drawLine(textXPosition, textBaselineYPosition + UNDERLINE_GAP,
                    textXPosition + navigationTextSize.width, textBaselineYPosition + UNDERLINE_GAP);
        }

        navigationTextLocation = new Point(textXPosition, 0);

        if (primeVariableTextSize != null) {
            // The value line starts below the name line plus the text gap, and its baseline is
            // found the same way from its own measured height.
            int primeVariableYPosition = navigationTextSize.height + TEXT_GAP;
            textBaselineYPosition = primeVariableYPosition + primeVariableTextSize.height - fontMetrics.getDescent();
            graphics.drawString(PRIME_VARIABLE_PREVIEW_TEXT, textXPosition, textBaselineYPosition);
            if (Style.shouldBeUnderlined(this)) {
                graphics.drawLine(textXPosition, textBaselineYPosition + UNDERLINE_GAP,
                        textXPosition + primeVariableTextSize.width, textBaselineYPosition + UNDERLINE_GAP);
            }

            primeVariableLocation = new Point(textXPosition, primeVariableYPosition);
        }

        // Disposing releases the Graphics; the boundary is then set to the full computed size.
        graphics.dispose();

        boundary.setSize(width, height);
    }

    public Dimension calculateTextSize(String navigationText, Style style) {
        // A throwaway one-pixel image exists only to obtain a Graphics2D whose font metrics
        // reflect the style. It is flushed and disposed before returning.
        BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2D = (Graphics2D) tempImage.getGraphics();
        applyStyle(g2D, style);
        FontMetrics fontMetrics = g2D.getFontMetrics();
        int width = fontMetrics.stringWidth(navigationText);
        // The height includes leading, which renderPreview relies on when it places baselines.
        int height = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
        tempImage.flush();
        g2D.dispose();

        return new Dimension(width, height);
    }

    /**
     * Sets only the colour and the font on the given graphics; both measuring and drawing go
     * through it.
     */
    public void applyStyle(Graphics2D g2D, Style style) {
        Color foregroundColor = style.getForegroundColor();
        g2D.setColor(foregroundColor);
        Font font = style.getFont();
        g2D.setFont(font);
    }

    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        // Only the microblock path is searched, and a null path is skipped.
        String expression = getMicroblockPath();
        if (expression != null) {
            if (SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
                interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
            }
        }
    }

    /**
     * <p>The available keys for searching depend on the type of control.</p>
     */
    private class ControlsSearchResult implements SearchResult {
        public static final String EXPRESSION_KEY = "editor.microblock";
        private String value;
        private ZoneControl control;
        private String key;

        public ControlsSearchResult(ZoneControl zone, String value, String key) {
            this.value = value;
            control = zone;
            this.key = key;
        }

        public List getControls() {
            return Arrays.asList((Control) control);
        }

        public String displayValue(LanguageInfo lookup) {
            return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
        }

        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The replacement applies to the value seen at search time and overwrites the whole
            // path; only the expression key succeeds.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            boolean success = true;
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
            } else {
                success = false;
            }
            return success;
        }
    }

    @Override
    public Traits getTraits() {
        // The style trait is the only allowed trait, and it is the one renderPreview reads.
        return allowableTraits;
    }


}
