package com.callazo.green.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A class that displays components in a tooltip format.
 * <p>
 * The size of the tooltip will be derived from the size required to display
 * textual information added using the {@link TextualTooltipInformation} class
 * and any images added using a {@link ImageTooltipInformation} class. Call
 * {@link #updateSize()} after information is added or changed. See the methods
 * {@link #addTooltipInformation(DynamicToolTip.TooltipInformation)} and
 * {@link #updateSize()}.
 * </p>
 *
 */
public class DynamicToolTip extends JToolTip {

    /**
     * The font render context used to measure the tooltip information.
     */
    private static final FontRenderContext DEFAULT_FONT_RENDER_CONTEXT = new FontRenderContext(
            null, false, false);
    private Border border = UIManager.getBorder("ToolTip.border");
    private Color borderColor = UIManager.getColor("ToolTip.foregroundInactive");
    private static final int BUFFER = 10;
    private static final int LINE_SPACING = 10;
    private Dimension size = new Dimension(200, 200);
    private List<TooltipInformation> tooltipInformationList = new ArrayList<TooltipInformation>();

    /**
     * Defines interface methods to get the sizing and paint information for the
     * tooltip.
     * <p>
     * To use a new type of information, create a new class and implement this
     * interface.
     * </p>
     *
     */
    public interface TooltipInformation {

        /**
         * Get the overall size required to represent the contents in the
         * tooltip. For example, if this information displays images, this
         * method will return the width and height of the rectangle required
         * to fully display all images.
         *
         * @param font the current font used by the tooltip
         * @param context the FontRenderContext for the current UI toolkit.
         * @return a {@link Dimension} object representing the amount of space
         * needed to display the information.
         */
        Dimension getSize(Font font, FontRenderContext context);

        /**
         * Renders the data into the {@link Graphics2D} object. The tooltip
         * calls this method once for each class added via
         * <code>addTooltipInformation</code> every time the tooltip window needs
         * to be rendered.
         * <p>
         * The (x,y) coordinate does not represent a corner of the tooltip nor is
         * it guaranteed to paint in the middle. In other words, assume nothing
         * about where the paint will occur. The (x,y) coordinate represents the
         * starting point for the next paint and the class calling this method
         * assumes that subclasses will paint in a manner that will allow for paint
         * after this point.
         * </p>
         * <p>
         * Note also that the tooltip may grow in height if the information on
         * the page needs more room to paint. Before subclasses of this interface
         * can paint information that grows the height of the tooltip, be sure
         * to first update the tooltip's size using the {@link DynamicToolTip#updateSize()}
         * method.
         * </p>
         *
         * @param g the {@link Graphics2D} object. Paint to this object in order
         * them to show in the tooltip.
         * @param x the starting x coordinate for the display.
         * @param y the starting y coordinate for the display.
         * @return the height reserved by this method to paint the information.
         * This is helpful for managing the next (x,y) location for the next
         * tooltip information's paint coordinates. Return zero if no height
         * is utilized by the information.
         */
        int paint(Graphics2D g, int x, int y);
    }

    /**
     * Renders text information for the tooltip.
     * <p>
     * Set the text that will display and call {@link DynamicToolTip#updateSize()} in order
     * to properly display the information.
     * </p>
     *
     */
    public static class TextualTooltipInformation implements TooltipInformation {

        private String text;

        /**
         * Sets the text to draw in the tooltip. Remember to call
         * {@link DynamicToolTip#updateSize()} if the text in the tooltip needs
         * more or less room to display.
         *
         * @param text the text to draw
         */
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public Dimension getSize(Font font, FontRenderContext context) {
            // Returns null when no text is set, and updateSize skips a null size, so empty text
            // takes no space and adds no spacing.
            if (text == null) {
                return null;
            }
            Rectangle2D stringBounds = font.getStringBounds(text, context);
            // Sizes are truncated to int, so a fractional bound such as 14.8 becomes 14.
            int height = (int) (stringBounds.getHeight());
            int width = (int) (stringBounds.getWidth());
            return new Dimension(width, height);
        }

        @Override
        public int paint(Graphics2D g, int x, int y) {
            if (text == null) {
                return 0;
            }
            Rectangle2D stringBounds = g.getFont().getStringBounds(text, g.getFontRenderContext());
            int stringHeight = (int) stringBounds.getHeight();
            // drawString places the text on its baseline, so the string height is added to y to
            // keep the text below the starting point.
            g.drawString(text, x, y + stringHeight);
            return stringHeight;
        }
    }

    /**
     * Renders image information in a tooltip.
     *
     */
    public static class ImageTooltipInformation implements TooltipInformation {

        private Image image;

        /**
         * Sets the image to draw in the tooltip. Remember to call
         * {@link DynamicToolTip#updateSize()} if the image in the tooltip needs
         * more or less room to display.
         *
         * @param image the image to draw
         */
        public void setImage(Image image) {
            this.image = image;
        }

        @Override
        public Dimension getSize(Font font, FontRenderContext context) {
            if (image == null) {
                return null;
            }
            // A null observer is passed, so an image that is not loaded yet may report -1 for its
            // width or height.
            return new Dimension(image.getWidth(null), image.getHeight(null));
        }

        @Override
        public int paint(Graphics2D g, int x, int y) {
            // The image is drawn with its top-left corner at (x, y). A null image paints nothing
            // and reserves no height.
            g.drawImage(image, x, y, null);
            return image != null ? image.getHeight(null) : 0;
        }
    }

    /**
     * Adds information to display in the tooltip. Any time information
     * is added, call {@link #updateSize()} to recalculate the size
     * of the tooltip.
     *
     * @param tooltipInformation the information to display in the tooltip
     */
    public void addTooltipInformation(TooltipInformation tooltipInformation) {
        tooltipInformationList.add(tooltipInformation);
    }

    /**
     * Recalculates the size of the tooltip from its information.
     */
    public void updateSize() {
        // The size is reset and rebuilt from scratch on every call. The same Dimension instance is
        // reused and is also what the size getters return.
        size.setSize(0, 0);
        for (TooltipInformation tooltipInformation : tooltipInformationList) {
            Dimension infoSize = tooltipInformation.getSize(getFont(),
                    DEFAULT_FONT_RENDER_CONTEXT);
            if (infoSize != null) {
                size.width = Math.max(infoSize.width, size.width);
                // Each item with a size adds its height plus one line spacing, including after the
                // last item. For example, two 15-pixel lines give 15+10+15+10, plus 20 of buffer,
                // for 70.
                size.height += infoSize.height + LINE_SPACING;
            }
        }

        // Adds BUFFER on every side. An empty list still gives a 20 by 20 tooltip.
        size.height += BUFFER * 2;
        size.width += BUFFER * 2;
    }

    /**
     * All four getters return the live internal Dimension, so a caller that changes it changes the
     * tooltip's size.
     */
    public Dimension getSize() {
        return size;
    }

    public Dimension getPreferredSize() {
        return size;
    }

    public Dimension getMinimumSize() {
        return size;
    }

    public Dimension getMaximumSize() {
        return size;
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, size.width, size.height);

        g2.setColor(borderColor);
        // The border is painted over the filled area using the full computed size.
        border.paintBorder(this, g, 0, 0, size.width, size.height);

        g2.setColor(getForeground());
        g2.setFont(getFont());

        int yLocation = BUFFER;
        for (TooltipInformation tooltipInformation : tooltipInformationList) {
            int heightOfLine = tooltipInformation.paint(g2, BUFFER, yLocation);
            // Items that paint nothing get no line spacing. updateSize uses the same rule for
            // items with a null size, so the painted layout matches the computed size.
            if (heightOfLine != 0) {
                yLocation += heightOfLine + LINE_SPACING;
            }
        }
    }
}
