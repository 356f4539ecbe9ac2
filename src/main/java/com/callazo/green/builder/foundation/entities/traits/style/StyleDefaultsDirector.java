/*
 * Loads style choices and defaults once, when the class is first used, from style-settings.xml in
 * the directory given by PropertyHelper.getViewBuilderResources(), into static lists and fields.
 * It then turns those defaults into Style objects. The load steps read the root's font-color,
 * font-size, font-family and color-map-font-size children, plus two root attributes.
 * getStyleDefinition renders values into a style XML snippet that both createDefaultStyle methods
 * pass to the Style constructor. The theme-aware variant then overlays attributes from the first
 * matching style element of a given definition.
 */
package com.callazo.green.builder.foundation.entities.traits.style;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.Theme;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class StyleDefaultsDirector {
    private static final String STYLE_SETTINGS_FILE = "style-settings.xml";
    private static final String FONT_COLOR_ELEMENT = "font-color";
    private static final String FONT_SIZE_ELEMENT = "font-size";
    private static final String FONT_FAMILY_ELEMENT = "font-family";
    private static final String COLOR_MAP_FONT_SIZE_ELEMENT = "color-map-font-size";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String DEFAULT_ATTRIBUTE = "default";
    private static final String IS_BOLD_DEFAULT_ATTRIBUTE = "is-bold-default";
    private static final String IS_ITALICS_DEFAULT_ATTRIBUTE = "is-italic-default";
    private static final String STYLE_ELEMENT = "style";
    private static final String THEME_ATTRIBUTE = "theme";

    /**
     * Filled only by the static load. The getters hand out these same list objects, so a change
     * made by a caller is seen by every other user.
     */
    private static List<Color> colorChoices = new ArrayList<Color>();
    private static List fontSizeChoices = new ArrayList();
    private static List colormapFontSizeChoices = new ArrayList();
    private static List fontFamilyChoices = new ArrayList();

    /**
     * Fallback values kept when the settings file is missing, has no element marked default, or
     * fails to parse; the font family and colour-map size stay null in that case.
     */
    private static Color defaultColor = Color.magenta;
    private static Integer defaultFontSize = 24;
    private static Integer defaultColorMapFontSize;
    private static String defaultFontFamily;

    private static boolean isBoldDefault = false;
    private static boolean isItalicDefault = false;

    static {
        // Runs after the static field initializers above because it comes later in the class;
        // placed earlier, loading would add to lists that are still null, or the defaults would be
        // reset afterwards.
        loadStyleSettings();
    }

    private static void loadStyleSettings() {
        File styleSettingsFile = new File(PropertyHelper.getViewBuilderResources(), STYLE_SETTINGS_FILE);
        // A missing file is not an error: every choice list stays empty and the hard-coded
        // defaults apply.
        if (styleSettingsFile.exists()) {
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(styleSettingsFile))) {
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities from the settings file
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document document = builder.build(bufferedInputStream);
                Element root = document.getRootElement();
                loadFontColorSettings(root);
                loadFontSizeSettings(root);
                loadFontFamilySettings(root);
                loadColorMapFontSizeSettings(root);
                loadMiscellaneousDefaults(root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void loadMiscellaneousDefaults(Element root) {
        String isBold = root.getAttributeValue(IS_BOLD_DEFAULT_ATTRIBUTE);
        String isItalic = root.getAttributeValue(IS_ITALICS_DEFAULT_ATTRIBUTE);
        // Only the exact lowercase text true turns the flag on; TRUE or yes leave it false.
        if (isBold != null && isBold.equals("true")) {
            isBoldDefault = true;
        }
        if (isItalic != null && isItalic.equals("true")) {
            isItalicDefault = true;
        }
    }

    private static void loadFontColorSettings(Element styleSettingsRoot) {
        List colorElements = styleSettingsRoot.getChildren(FONT_COLOR_ELEMENT);
        for (int index = 0; index < colorElements.size(); index++) {
            Element colorElement = (Element) colorElements.get(index);
            String colorValue = colorElement.getAttributeValue(VALUE_ATTRIBUTE);
            String isDefault = colorElement.getAttributeValue(DEFAULT_ATTRIBUTE);
            // Values Style cannot parse come back null and are skipped, so they neither appear in
            // the choices nor become the default. When several elements are marked default, the
            // last valid one wins.
            Color color = Style.convertStringToColor(colorValue);
            if (color != null) {
                colorChoices.add(color);
                if (isDefault != null && isDefault.equals("true")) {
                    defaultColor = color;
                }
            }
        }
    }

    private static void loadFontSizeSettings(Element styleSettingsRoot) {
        List sizeElements = styleSettingsRoot.getChildren(FONT_SIZE_ELEMENT);
        for (int index = 0; index < sizeElements.size(); index++) {
            Element sizeElement = (Element) sizeElements.get(index);
            String sizeValue = sizeElement.getAttributeValue(VALUE_ATTRIBUTE);
            String isDefault = sizeElement.getAttributeValue(DEFAULT_ATTRIBUTE);
            try {
                // A missing value attribute or non-numeric text throws NumberFormatException and
                // the element is skipped; for example, value="12" adds 12, while value="big" adds
                // nothing.
                Integer size = Integer.valueOf(sizeValue);
                fontSizeChoices.add(size);
                if (isDefault != null && isDefault.equals("true")) {
                    defaultFontSize = size;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();//todo: log
            }
        }
    }

    private static void loadColorMapFontSizeSettings(Element styleSettingsRoot) {
        List sizeElements = styleSettingsRoot.getChildren(COLOR_MAP_FONT_SIZE_ELEMENT);
        for (int index = 0; index < sizeElements.size(); index++) {
            Element sizeElement = (Element) sizeElements.get(index);
            String sizeValue = sizeElement.getAttributeValue(VALUE_ATTRIBUTE);
            String isDefault = sizeElement.getAttributeValue(DEFAULT_ATTRIBUTE);
            try {
                // Same rules as the font sizes; defaultColorMapFontSize remains null unless some
                // valid element is marked default.
                Integer size = Integer.valueOf(sizeValue);
                colormapFontSizeChoices.add(size);
                if (isDefault != null && isDefault.equals("true")) {
                    defaultColorMapFontSize = size;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();//todo: log
            }
        }
    }
    private static void loadFontFamilySettings(Element styleSettingsRoot) {
        List sizeElements = styleSettingsRoot.getChildren(FONT_FAMILY_ELEMENT);
        for (int index = 0; index < sizeElements.size(); index++) {
            Element familyElement = (Element) sizeElements.get(index);
            String family = familyElement.getAttributeValue(VALUE_ATTRIBUTE);
            String isDefault = familyElement.getAttributeValue(DEFAULT_ATTRIBUTE);
            try {
                // Family names are not validated, so an element without a value attribute adds
                // null to the choices.
                fontFamilyChoices.add(family);
                if (isDefault != null && isDefault.equals("true")) {
                    defaultFontFamily = family;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();//todo: log
            }
        }
    }

    /**
     * Placeholders {0} to {4} take the name, size, bold, italic and colour text in that order;
     * text-decoration and external are fixed.
     */
    private static final String STYLE_TEMPLATE = "<style font-family=\"{0}\" font-size=\"{1}\" bold=\"{2}\" italic=\"{3}\" color=\"{4}\" text-decoration=\"none\" external=\"false\" />";
    public String getStyleDefinition(String name, int size, boolean isBold, boolean isItalic, Color color) {
        String colorText = Style.convertColorToString(color);
        Object[] arguments = {name, size, isBold, isItalic, colorText};
        // MessageFormat writes the int with locale grouping and the booleans as true or false. For
        // example, ("Arial", 24, true, false, c) gives font-family="Arial" font-size="24"
        // bold="true" italic="false", and a null name is written as null.
        return MessageFormat.format(STYLE_TEMPLATE, arguments);
    }

    public Style createDefaultStyle() {
        String definition = getStyleDefinition(defaultFontFamily, defaultFontSize, isBoldDefault, isItalicDefault, defaultColor);
        return new Style(definition);
    }

    public Style createDefaultStyle(Element definition, Font defaultFont, Theme theme) {
        // Starts from an empty family so that, unless the matching theme style supplies one, the
        // caller's defaultFont is used below.
        String styleDefinition = getStyleDefinition("", defaultFontSize, isBoldDefault, isItalicDefault, defaultColor);
        Style style = new Style(styleDefinition);
        Element traitElement = definition.getChild("traits");
        if (traitElement != null) {
            List defaultStyles = traitElement.getChildren(STYLE_ELEMENT);
            boolean styleFound = false;
            Iterator stylesIterator = defaultStyles.iterator();
            // Stops at the first style element whose theme equals theme.getThemeName(); later
            // elements for the same theme are ignored.
            while (stylesIterator.hasNext() && !styleFound) {
                Element stylesElement = (Element) stylesIterator.next();
                // A style element without a theme attribute counts as belonging to the theme named
                // viewbuilder.
                String themeAttributeValue = "viewbuilder";
                Attribute themeAttribute = stylesElement.getAttribute(THEME_ATTRIBUTE);
                if (themeAttribute != null) {
                    themeAttributeValue = themeAttribute.getValue();
                }
                if (themeAttributeValue.equals(theme.getThemeName())) {
                    styleFound = true;
                    setDefaultStyleAttributes(style, stylesElement);
                }
            }
        }
            // A non-empty family, which can only come from the matched element, keeps the font the
            // style derives itself; otherwise defaultFont is applied.
            String fontFamily = style.getPropertyValue("font-family");
            if (fontFamily != null && fontFamily.length() > 0) {
                style.setFont(style.getFont());
            } else {//fall back to the given default font
                style.setFont(defaultFont);
            }
        return style;
    }

    /**
     * Copies only the attributes present on the element, overriding the defaults already in the
     * style.
     */
    private void setDefaultStyleAttributes(Style style, Element stylesElement){
        Attribute styleAttribute = stylesElement.getAttribute("font-family");
            if (styleAttribute != null) {
                style.setPropertyValue("font-family", styleAttribute.getValue());
           }
            styleAttribute = stylesElement.getAttribute("font-size");
            if (styleAttribute != null) {
                style.setPropertyValue("font-size", styleAttribute.getValue());
            }
            styleAttribute = stylesElement.getAttribute("bold");
            if (styleAttribute != null) {
                style.setPropertyValue("bold", styleAttribute.getValue());
            }
            styleAttribute = stylesElement.getAttribute("italic");
            if (styleAttribute != null) {
                style.setPropertyValue("italic", styleAttribute.getValue());
            }
            styleAttribute = stylesElement.getAttribute("text-decoration");
            if (styleAttribute != null) {
                style.setPropertyValue("text-decoration", styleAttribute.getValue());
            }
            styleAttribute = stylesElement.getAttribute("color");
            if (styleAttribute != null) {
                // The colour is parsed and re-serialised so it is stored in Style's own string
                // form; an unparsable value leaves the default colour in place.
                Color c = Style.convertStringToColor(styleAttribute.getValue());
                if (c != null) {
                    style.setPropertyValue("color", Style.convertColorToString(c));
                }
            }
    }
    public static List getFontSizeChoices() {
        return fontSizeChoices;
    }

    public static List getColorMapFontSizeChoices() {
        return colormapFontSizeChoices;
    }

    public static List<Color> getColorChoices() {
        return colorChoices;
    }
}
