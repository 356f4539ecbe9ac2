/*
 * Stores a control's visual style as named properties of the trait's element and turns them into
 * AWT values. Colours are kept as #rrggbb text, a font is built from font-family, font-size, bold
 * and italic, and underline comes from text-decoration. Getters fall back to white text on black
 * and a 12-point Arial font when a property is absent. It also keeps a derived physical-font-size,
 * the pixel line height measured with FontMetrics, which setFont recomputes and which the Element
 * constructor recomputes when a font family is present. Static helpers convert colours and style
 * flags and read underline state or the old-style rule from a Control or theme name.
 */
package com.callazo.green.builder.foundation.entities.traits.style;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitAbstract;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jdom.Element;

public class Style extends TraitAbstract implements com.callazo.green.common.foundation.Style, ControlStyle
{
    private static String STYLE_CURRENT_VERSION = "2.5.009";
    private static String STYLE_MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Defaults used by the getters when the matching property is missing or not a valid colour.
     * These fields are public and can be reassigned, which changes every Style that lacks its own
     * value.
     */
    public static Font DEFAULT_FONT = new Font("Arial", Font.PLAIN, 12);
    public static Color DEFAULT_FOREGROUND_COLOR = Color.WHITE;
    public static Color DEFAULT_BACKGROUND_COLOR = Color.BLACK;

    public String getIdAttributeName()
    {
        return "style-idref";
    }

    /**
     * Prints the foreground colour as #rrggbb, so #ffffff when no colour is stored.
     */
    public String toString()
    {
        return convertColorToString(getForegroundColor());
    }

    public Trait copy()
    {
        return new Style(this);
    }

    /**
     * The copy takes a clone of the element and keeps the stored physical-font-size as it is,
     * without measuring again.
     */
    private Style(Style trait)
    {
        super.properties = (Element) trait.properties.clone();
        super.traitSearchArguments = new TraitSearchArguments(trait.getClass(), new String[0], new String[0]);
        version = new VersionHelper(STYLE_CURRENT_VERSION, STYLE_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * Unlike the Element constructor, this does not compute physical-font-size, so call setFont
     * afterwards if that value is needed.
     */
    public Style(String definition)
    {
        super.properties = buildElement(definition);
        super.traitSearchArguments = new TraitSearchArguments(this.getClass(), new String[0], new String[0]);
        version = new VersionHelper(STYLE_CURRENT_VERSION, STYLE_MINIMUM_VERSION_REQUIRED);
    }

    public Style(Element aStyle)
    {
        super.properties = aStyle;
        super.traitSearchArguments = new TraitSearchArguments(this.getClass(), new String[0], new String[0]);
        version = new VersionHelper(STYLE_CURRENT_VERSION, STYLE_MINIMUM_VERSION_REQUIRED);
        // Measures the font right away, so a style loaded from an element carries a physical size
        // that matches its family, size and bold and italic flags.
        refreshPhysicalFontSize();
    }

    public boolean equals(Object isItEqual)
    {
        boolean isequal = false;

        //if both are styles then compare contents.
        if (isItEqual instanceof Style)
        {
            isequal = super.attributesEqual(isItEqual);
        }

        return isequal;
    }

    public Color getForegroundColor()
    {
        // A missing or malformed colour gives null here and so falls back to white; the background
        // getter falls back to black the same way.
        Color color = getColor("color");
        if(color == null || color == DEFAULT_FOREGROUND_COLOR)
        {
            return DEFAULT_FOREGROUND_COLOR;
        }else
        {
            return color;
        }
    }

    public void setForegroundColor(Color color)
    {
        // Stored as lowercase #rrggbb text, so Color.RED becomes #ff0000.
        super.setPropertyValue("color", convertColorToString(color));
    }

    public Color getBackgroundColor()
    {
        Color color = getColor("background-color");
        if(color == null || color == DEFAULT_BACKGROUND_COLOR)
        {
            return DEFAULT_BACKGROUND_COLOR;
        }else
        {
            return color;
        }
    }

    private Color getColor(String key)
    {
        String colorValue = super.getPropertyValue(key);
        return convertStringToColor(colorValue);
    }

    public Font getFont()
    {
        // Starts from the default font's name with this style's size and bold/italic bits, then
        // swaps in the font-family property when it is non-empty. Underline is not part of the
        // Font.
        Font font = new Font(DEFAULT_FONT.getFontName(), getStyle(), getFontSize());
        String value = super.getPropertyValue("font-family");
        if(value != null && value.length() > 0)
        {
            font = new Font(value, getStyle(), getFontSize());
        }
        return font;

    }

    /**
     * Stores only the family; the font's own size and style are not saved. The physical size is
     * measured from that family plus the stored font-size, bold and italic, so call setFontSize,
     * setBold and setItalic before setFont for that value to match. A null font changes nothing.
     */
    public void setFont(Font font)
    {
        if(font != null)
        {
            super.setPropertyValue("font-family", font.getFamily());

            setPhysicalFontSize(font);
        }
    }

    /**
     * Without a font-family property nothing is measured, and any stored physical-font-size stays
     * as it was.
     */
    private void refreshPhysicalFontSize()
    {
        String fontFamily = super.getPropertyValue("font-family");
        if(fontFamily != null && fontFamily.length() > 0)
        {
            Font font = new Font(fontFamily, getStyle(), getFontSize());
            setPhysicalFontSize(font);
        }
    }

    private void setPhysicalFontSize(Font font)
    {
        int physicalFontSize = getPhysicalFontSize(font.getFamily(), getStyle(), getFontSize());
        super.setPropertyValue("physical-font-size", String.valueOf(physicalFontSize));
    }

    public static int getPhysicalFontSize(String fontFamily, int style, int fontSize)
    {
        // A 1x1 off-screen image gives a Graphics2D to read FontMetrics from without any visible
        // component; it is disposed and flushed after measuring.
        BufferedImage imageTemp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2D = (Graphics2D)imageTemp.getGraphics();
        Font newFont = new Font(fontFamily, style, fontSize);

        g2D.setFont(newFont);
        FontMetrics fontMetrics = g2D.getFontMetrics();
        // Line height in pixels: leading plus ascent plus descent.
        int physicalFontSize = fontMetrics.getLeading() + fontMetrics.getAscent() + fontMetrics.getDescent();

        g2D.dispose();
        imageTemp.flush();

        return physicalFontSize;
    }

    public int getFontSize()
    {
        int fontSize = DEFAULT_FONT.getSize();
        String value =  super.getPropertyValue("font-size");
        if(value != null && value.length() > 0)
        {
            // A non-numeric font-size throws NumberFormatException; a missing or empty one gives
            // 12 from DEFAULT_FONT.
            fontSize = Integer.parseInt(value);
        }

        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        setPropertyValue("font-size", Integer.toString(fontSize));
    }

    public void setUnderline(boolean underlined)
    {
        // Writes "none" rather than removing the property, and isUnderlined treats anything but
        // exactly "underline" as false.
        setPropertyValue("text-decoration", underlined ? "underline" : "none");
    }

    public boolean isUnderlined()
    {
        String value = getPropertyValue("text-decoration");
        return "underline".equals(value);
    }

    public int getStyle()
    {
        return getStyle(isBold(), isItalic());
    }

    /**
     * Combines AWT style bits: PLAIN is 0, BOLD is 1 and ITALIC is 2, so bold plus italic gives 3.
     */
    public static int getStyle(boolean bold, boolean italic)
    {
        int style = Font.PLAIN;
        if(bold)
        {
            style |= Font.BOLD;
        }

        if(italic)
        {
            style |= Font.ITALIC;
        }else
        {
            style |= Font.PLAIN;
        }

        return style;
    }

    public void setBold(boolean bold)
    {
        setPropertyValue("bold", Boolean.toString(bold));
    }

    public boolean isBold()
    {
        boolean isBold = false;

        String value = super.getPropertyValue("bold");
        if(value != null && value.length() > 0)
        {
            // Boolean.valueOf accepts "true" in any letter case; any other text, such as "yes" or
            // "1", reads as false.
            isBold = Boolean.valueOf(value).booleanValue();
        }

        return isBold;
    }

    public void setItalic(boolean italic)
    {
        setPropertyValue("italic", Boolean.toString(italic));
    }

    public boolean isItalic()
    {
        boolean isItalic = false;

        String value = super.getPropertyValue("italic");
        if(value != null && value.length() > 0)
        {
            isItalic = Boolean.valueOf(value).booleanValue();
        }

        return isItalic;
    }

    public static String convertColorToString(Color color)
    {
        if(color != null)
        {
            // Pads each channel to two hex digits: 10 gives 0a and 200 gives c8, so Color(10, 200,
            // 0) becomes #0ac800.
            String redHex = color.getRed()> 15 ? Integer.toHexString(color.getRed()) : "0" + Integer.toHexString(color.getRed());
            String greenHex = color.getGreen()> 15 ? Integer.toHexString(color.getGreen()) : "0" + Integer.toHexString(color.getGreen());
            String blueHex = color.getBlue()> 15 ? Integer.toHexString(color.getBlue()) : "0" + Integer.toHexString(color.getBlue());

            StringBuffer colorHexBuffer = new StringBuffer("#").append(redHex).append(greenHex).append(blueHex);
            return colorHexBuffer.toString();
        }else
        {
            return null;
        }
    }

    public static Color convertStringToColor(String colorValue)
    {
        Color newColor = null;
        //Color must be sent in hex format #RRGGBB i.e. #FFFFFF, #000000, #FF00FF etc.
        if(colorValue != null && colorValue.length() == 7)
        {
            int red = Integer.parseInt(colorValue.substring(1, 3), 16);
            int green = Integer.parseInt(colorValue.substring(3, 5), 16);
            int blue = Integer.parseInt(colorValue.substring(5), 16);
          
            newColor = new Color(red, green, blue);
        }

        return newColor;
    }

    public String getResourceKey()
    {
        return "trait.style";
    }

    public static boolean shouldBeUnderlined(Control control)
    {
        boolean shouldBeUnderlined = false;
        // Looks up the control's Style trait by class; a control without one counts as not
        // underlined.
        Style style = (Style) control.getTrait(Style.class);
        if(style != null)
        {
            shouldBeUnderlined = style.isUnderlined();
        }
        return shouldBeUnderlined;
    }

    /**
     * Determines whether the style should be considered old.
     * @param themeName the name of the theme
     * @param style the style to check
     * @return <code>true</code> if <code>themeName</code> is viewbuilder (or null) and the
     * style is for font size of 10, 12, or 14. False otherwise.
     */
    public static boolean isOldStyle(final String themeName, final Style style)
    {
        String themeToUse = themeName;
        if (themeName == null)
        {
            //A missing theme name counts as the viewbuilder theme
            themeToUse = "viewbuilder";
        }
        // A style with no font-size reads as 12 and so counts as old under the viewbuilder theme,
        // and the theme match ignores case. The style argument must not be null.
        return (themeToUse.equalsIgnoreCase("viewbuilder") &&
            (style.getFontSize() == 10 || style.getFontSize() == 12 || style.getFontSize() == 14));
    }
}
