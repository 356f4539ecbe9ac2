/*
 * Holds one piece of a tree row, which is a String, an ImageIcon or a Dimension spacer, together
 * with the font and the two text colours used to draw it. The type passed at construction sets one
 * of three flags, and the typed getters simply cast the stored object, so callers check isText,
 * isImage or isSpacer first, as the renderer does. Size queries dispatch on the same flags,
 * measuring text through font metrics and images through their pixel size.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * There are many different segments of information in a system tree node.  All are
 * represented by this little data class.  The order of the segments is the order
 * in which they are presented in.
 */

public class SystemTreeNodeSegment {

    /**
     * Only an exact match of one of these values sets a flag; any other value, including a sum
     * such as 3, leaves the segment with no kind.
     */
    public final static int TYPE_IS_TEXT = 1;
    public final static int TYPE_IS_IMAGE = 2;
    public final static int TYPE_IS_SPACER = 4;

    private boolean isText = false;
    private boolean isImage = false;
    private boolean isSpacer = false;

    private Object segment;

    /**
     * Defaults come from the look-and-feel at construction, so a segment made through the short
     * constructor matches plain tree text.
     */
    private Font font = UIManager.getFont("Tree.font");
    private Color textColor = UIManager.getColor("Tree.foreground");
    private Color hasFocusTextColor = UIManager.getColor("Tree.selectionForeground");

    private boolean underline = false;

    public SystemTreeNodeSegment(Object segment, int typeIs) {
        this.segment = segment;
        if (typeIs == TYPE_IS_TEXT) {
            isText = true;
        } else if (typeIs == TYPE_IS_IMAGE) {
            isImage = true;
        } else if (typeIs == TYPE_IS_SPACER) {
            isSpacer = true;
        }
    }

    public SystemTreeNodeSegment(Object segment, int typeIs, Font font, Color textcolor, Color hasFocusTextColor, boolean underline) {
        this(segment,typeIs);
        this.font = font;
        setTextColor(textcolor,hasFocusTextColor);
        this.underline = underline;
    }

    public boolean isText() {
        return isText;
    }

    public boolean isImage() {
        return isImage;
    }

    public boolean isSpacer() {
        return isSpacer;
    }

    public ImageIcon getImage() {
        return (ImageIcon) segment;
    }

    public String getText() {
        return (String)segment;
    }

    public Dimension getSpacer() {
        return (Dimension)segment;
    }

    public Object getSegment() {
        return segment;
    }

    public Font getFont() {
        return font;
    }

    public void setFont( Font font) {
        this.font = font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public Color getHasFocusTextColor() {
        return hasFocusTextColor;
    }

    /**
     * Single-colour form: the text keeps the same colour when its row is selected and focused.
     */
    public void setTextColor(Color textcolor) {
        this.textColor = textcolor;
        this.hasFocusTextColor = textcolor;
    }

    public void setTextColor(Color textcolor, Color hasFocusTextColor) {
        this.textColor = textcolor;
        this.hasFocusTextColor = hasFocusTextColor;
    }

    public boolean isUnderlined() {
        return underline;
    }

    public void setUnderlined(boolean underline) {
        this.underline = underline;
    }
/*
    get the size of the segment, regardless of what kind of segment it is.
 */
    public Dimension getDimension() {
        // A segment with no kind falls through to getSpacerDimension, which then returns null.
        if (isText) {
            return getTextDimension();
        }
        if (isImage) {
            return  getImageDimension();
        }
        return getSpacerDimension();
    }

    public Dimension getTextDimension() {
        if (isText) {
            String text = getText();
            Font font = getFont();
            // A throwaway 1x1 image supplies a Graphics2D, so text can be measured without any
            // on-screen component; width is the string's advance in this font and height is the
            // font's full line height.
            BufferedImage imageTemp = new BufferedImage(1, 1,  BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = (Graphics2D)imageTemp.getGraphics();
            g2D.setFont(font);
            FontMetrics fontMetrics = g2D.getFontMetrics();
            int width = fontMetrics.stringWidth(text);
            int height = fontMetrics.getHeight();
            return new Dimension(width,height);
        }
        return null;
    }

    public Dimension getImageDimension() {
        if (isImage) {
            ImageIcon image = getImage();
            // Image.getWidth and getHeight return -1 while the image's size is not yet known, and
            // the null observer means no later notice arrives.
            return new Dimension (image.getImage().getWidth(null),image.getImage().getHeight(null));
        }
        return null;
    }

    public Dimension getSpacerDimension() {
        if (isSpacer) {
            return getSpacer();
        }
        return null;
    }


}
