/*
 * Label that shows multi-line text by wrapping it in HTML, turning newlines into line breaks and
 * tabs into runs of spaces. Font, boldness, color, alignment and extra CSS are written into an
 * inline style. The plain text is kept, and changes of font, foreground or enabled state render it
 * again, so the HTML keeps matching the label's current styling. The static helpers build the same
 * markup for callers that need only the string.
 */
package com.callazo.green.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class MultilineLabel extends JLabel
{
    /**
     * Plain text as last passed to setText, with null turned into an empty string; every re-render
     * starts from this value.
     */
    private String origText;

    public MultilineLabel()
    {
    }

    public MultilineLabel(String text)
    {
        this(text, "", false);
    }

    public MultilineLabel(String text, boolean isCenterAligned)
    {
        this(text, "", isCenterAligned);
    }

    public MultilineLabel(String text, String extraCss, boolean isCenterAligned)
    {
        this.extraCss = extraCss;
        // Alignment must be set before setText, because the flag is read only when the HTML is
        // built.
        setCenterAligned(isCenterAligned);
        setText(text);
    }

    public static String getHTMLFormattedString(String text, Font font, boolean boldFont, boolean blackText)
    {
        return getHTMLFormattedString(text, font, boldFont, blackText, false);
    }

    public static String getHTMLFormattedString(String text, Font font, boolean boldFont, boolean blackText, boolean isCentered)
    {
        String taggedText = "";

        String beginHTMLTag = "<HTML>", closeHTMLTag = "</HTML>";
        text = text.replaceAll("\n", "<BR>");
        text = text.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp "); // replace tab with 5 spaces in html
        int fontSize = font.getSize();
        String fontName = font.getFontName();
        // With blackText false no color is written, so the label's own foreground applies.
        String textColor = (blackText) ? "; color: black" : ""; // no style set
        String fontBold = (boldFont) ? "bold" : "";
        String beginStyleTag = "<DIV STYLE=\"font: "+ fontBold + " " + fontSize + "pt "
            + fontName + textColor + ((isCentered) ? "; text-align:center" : "") + "\">";
        String endStyleTag = "</DIV>";
        taggedText = beginHTMLTag + beginStyleTag + text + endStyleTag + closeHTMLTag;

        return taggedText;
    }

    public static String getHTMLFormattedString(String text, Font font, boolean boldFont, Color textColor) {
        return getHTMLFormattedString(text, font, boldFont, textColor, false);
    }

    public static String getHTMLFormattedString(String text, Font font, boolean boldFont, Color textColor, boolean isCentered)
    {
        return getHTMLFormattedString(text, "", font, boldFont, textColor, isCentered);
    }

    public static String getHTMLFormattedString(String text, String extraCss, Font font, boolean boldFont, Color textColor, boolean isCentered)
    {
        if (textColor == null) // try to fetch from the resources
        {
            textColor = UIManager.getColor("Label.foreground");
        }

        String taggedText = "";

        String beginHTMLTag = "<HTML>", closeHTMLTag = "</HTML>";
        text = text.replaceAll("\n", "<BR>");
        text = text.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp "); // replace tab with 5 spaces in html
        int fontSize = font.getSize();
        String fontName = font.getFontName();
        // Example: red 200, green 0, blue 0 yields "; color: rgb( 200,0,0 )".
        String textColorHTML = "; color: rgb( " + textColor.getRed() + "," + textColor.getGreen() + "," + textColor.getBlue() + " )";
        String fontBold = (boldFont) ? "bold" : "";
        // Example: extraCss "margin:2px" makes the style start with "margin:2px; font:"; null or
        // blank adds nothing.
        String useExtraCss = extraCss == null || extraCss.isBlank() ? "" : (extraCss + ";");
        String beginStyleTag = "<DIV STYLE=\"" + useExtraCss + " font: "+ fontBold + " " + fontSize + "pt "
            + fontName + textColorHTML + ((isCentered) ? "; text-align:center" : "") + "\">";
        String endStyleTag = "</DIV>";
        taggedText = beginHTMLTag + beginStyleTag + text + endStyleTag + closeHTMLTag;

        return taggedText;
    }

    public void setText(String text, boolean blackText)
    {
        // Passing false leaves the current foreground unchanged rather than resetting it.
        if(blackText)
        {
            setForeground(Color.black);
        }
        setText(text);
    }
    public void setText(String text)
    {
        if( text == null) text = "";
        origText = text;

        Font font = getFont();
        if( font == null ) font = UIManager.getFont("Label.font");
        // Boldness comes from the font itself and the color from the current foreground, so the
        // markup captures the styling as it is at this moment.
        String taggedText = getHTMLFormattedString(text, extraCss, font, font.isBold(), getForeground(), isCenterAligned);
        super.setText(taggedText);
    }


    public void setForeground(Color fg)
    {
        Color oldFg = getForeground();
        // Markup is rebuilt only once some text exists, since the color is written into the HTML.
        super.setForeground(fg);
        if(origText != null)
        {
            if(oldFg == null ? oldFg == fg : !oldFg.equals(fg)) setText(origText);
        }
    }

    public void setFont(Font font)
    {
        super.setFont(font);
        setText(origText); // JLabel calls setFont() from LabelUI.installUI(), so origText is not yet set.
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Because the color lives in the HTML, the enabled state is shown by switching the
        // foreground to the look-and-feel's normal or disabled label color.
        setForeground(UIManager.getColor(enabled ? "Label.foreground" : "Label.disabledForeground"));
    }

    public String getOrigText()
    {
        return origText;
    }

    private boolean isCenterAligned = false;
    private static final String CENTER_ALIGN_STYLE_TAG = "; text-align:center";
    public void setCenterAligned(boolean isCenterAligned)
    {
        // Only stores the flag; it takes effect at the next setText.
        this.isCenterAligned = isCenterAligned;
    }

    /**
     * Prepended to the inline style. Overridden setters can run from JLabel's constructor before
     * this initializer, while the field is still null, which the formatter's null check tolerates.
     */
    private String extraCss = "";
}
