package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CSS helpers of the page conversion: parsing style sheets and inline styles, units and colors.
 * <p>
 * Rule names are stored lower case, as written (".myclass", "td"). A rule named
 * "Widget&lt;Name&gt;-&lt;part&gt;" (leading dot optional) is one part of the multipart style
 * "widget&lt;name&gt;"; the control rule names below end in "-" and name those styles.
 */
public class StyleUtilities {
    /**
     * Several value controls name the same text-input multipart style, so one set of
     * widgettextinput rules styles them all.
     */
    public static final String CHARSTR = "WidgetTextInput-";
    public static final String NUMBER = "WidgetTextInput-";
    public static final String DURATION = "WidgetTextInput-";
    public static final String DATE = "WidgetTextInput-";
    public static final String TIME = "WidgetTextInput-";
    public static final String BACNETOID = "WidgetTextInput-";
    public static final String DROPLIST = "WidgetLightDropList-";
    public static final String TEXTAREA = "WidgetTextArea-";
    public static final String IMAGEAREALABEL = "WidgetImageAreaLabel-";

    /**
     * Compared against the lower-cased rule name, so "WidgetTextInput-body" matches.
     */
    private static final String MULTIPART_PREFIX = "widget";

    private static final Map namedColors = new HashMap();

    static {
        // Only these color names are known, and both "gray" and "grey" are accepted; any other
        // name passes through findColorValue unchanged.
        String[][] colors = {
                {"black", "#000000"}, {"silver", "#c0c0c0"}, {"gray", "#808080"}, {"grey", "#808080"},
                {"white", "#ffffff"}, {"maroon", "#800000"}, {"red", "#ff0000"}, {"purple", "#800080"},
                {"fuchsia", "#ff00ff"}, {"green", "#008000"}, {"lime", "#00ff00"}, {"olive", "#808000"},
                {"yellow", "#ffff00"}, {"navy", "#000080"}, {"blue", "#0000ff"}, {"teal", "#008080"},
                {"aqua", "#00ffff"}, {"orange", "#ffa500"}};
        for (int i = 0; i < colors.length; i++) {
            namedColors.put(colors[i][0], colors[i][1]);
        }
    }

    private StyleUtilities() {
    }

    /**
     * Parses "name: value; name: value" into a map of lower-case property names to trimmed values,
     * in order. Entries without a name or a colon are skipped.
     */
    public static Map parsePropertyString(String propertyString) {
        Map properties = new LinkedHashMap();
        if (propertyString == null) {
            return properties;
        }
        String[] declarations = propertyString.split(";");
        for (int i = 0; i < declarations.length; i++) {
            int colon = declarations[i].indexOf(':');
            // A missing colon, or a colon as the first character, skips the declaration, e.g.
            // "color:red; ;width" gives only color.
            if (colon <= 0) {
                continue;
            }
            String name = declarations[i].substring(0, colon).trim().toLowerCase();
            String value = declarations[i].substring(colon + 1).trim();
            if (name.length() > 0) {
                // A repeated property keeps its first position in the map but takes the last
                // value.
                properties.put(name, value);
            }
        }
        return properties;
    }

    /**
     * Parses the rules of CSS text ("selector, selector { declarations }") into target, a map of
     * rule name to GenericStyle. A rule repeated later adds to, and overrides, the earlier
     * properties. A multipart style that is not yet in target starts as a copy of the one in base
     * (when base is given), so the page's parts add to the base parts.
     */
    public static void storeRules(String input, Map target, Map base) {
        String css = stripComments(input);
        int position = 0;
        // Brace pairs are read one after another, without nesting; extractDisplayStyles unwraps
        // @media blocks into plain rules.
        while (position < css.length()) {
            int open = css.indexOf('{', position);
            if (open < 0) {
                break;
            }
            int close = css.indexOf('}', open);
            // An unclosed rule at the end is ignored, together with everything after it.
            if (close < 0) {
                break;
            }
            String selectors = css.substring(position, open).trim();
            Map properties = parsePropertyString(css.substring(open + 1, close));
            // position moves past the block before the @ test, so an @ rule is skipped together
            // with its block.
            position = close + 1;
            if (selectors.startsWith("@")) {
                continue;
            }
            // Every selector of a group is stored with the same parsed declarations, e.g. "td, th
            // { color: red }" stores td and th.
            String[] names = selectors.split(",");
            for (int i = 0; i < names.length; i++) {
                // The selector text is kept whole and only lower-cased, e.g. ".A b" is stored as
                // ".a b".
                String name = names[i].trim().toLowerCase();
                if (name.length() > 0) {
                    storeRule(name, properties, target, base);
                }
            }
        }
    }

    private static void storeRule(String name, Map properties, Map target, Map base) {
        // The leading dot is dropped only for the multipart test and name; plain rules keep it,
        // e.g. ".myclass".
        String plainName = name.startsWith(".") ? name.substring(1) : name;
        int dash = plainName.indexOf('-');
        // Text is needed on both sides of the first dash. "widgettextinput-body" is a part of
        // style "widgettextinput", while "widget-" and "widgetx" stay plain rules.
        if (plainName.startsWith(MULTIPART_PREFIX) && dash > 0 && dash < plainName.length() - 1) {
            String styleName = plainName.substring(0, dash);
            Object existing = target.get(styleName);
            MultipartStyle multipartStyle;
            if (existing instanceof MultipartStyle) {
                multipartStyle = (MultipartStyle) existing;
            } else if (base != null && base.get(styleName) instanceof MultipartStyle) {
                // A copy from base, so the base map keeps its own entry while the page's parts are
                // added to the copy.
                multipartStyle = new MultipartStyle((MultipartStyle) base.get(styleName));
            } else {
                multipartStyle = new MultipartStyle(styleName);
            }
            multipartStyle.addPart(plainName, properties);
            target.put(styleName, multipartStyle);
        } else {
            Object existing = target.get(name);
            // Later rules of the same name merge into the existing properties, with the last value
            // winning; anything else stored under the name is replaced.
            if (existing instanceof Style) {
                ((Style) existing).getOutputPropertyMap().putAll(properties);
            } else {
                target.put(name, new Style(name, properties));
            }
        }
    }

    /**
     * Reads a style sheet for display: comments and @import/@charset statements are dropped, and
     * the rules of @media blocks for print only are left out.
     */
    public static StringBuffer extractDisplayStyles(File styleSheet) {
        try {
            // Read as UTF-8 whatever the sheet declares; @charset is removed afterwards anyway.
            return extractDisplayStyles(new String(Files.readAllBytes(styleSheet.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure surfaces as IllegalArgumentException, with the IOException kept as
            // its cause.
            throw new IllegalArgumentException("Cannot read style sheet " + styleSheet, e);
        }
    }

    public static StringBuffer extractDisplayStyles(String styleSheet) {
        // An @import or @charset statement is cut up to the next ';'; imported sheets are not
        // read.
        String css = stripComments(styleSheet).replaceAll("@(import|charset)[^;]*;", "");
        StringBuffer result = new StringBuffer();
        int position = 0;
        while (position < css.length()) {
            int media = css.indexOf("@media", position);
            if (media < 0) {
                result.append(css.substring(position));
                break;
            }
            // Text before each @media block is kept unchanged.
            result.append(css, position, media);
            int open = css.indexOf('{', media);
            if (open < 0) {
                // An @media without a '{' ends the output, and the text after it is dropped.
                break;
            }
            // The media list is the text between "@media" and '{', e.g. " screen, print ".
            String mediaList = css.substring(media + "@media".length(), open).toLowerCase();
            int depth = 1;
            int end = open + 1;
            // Braces are counted to find the matching '}', so the inner rules do not end the block
            // early; end stops just past that brace, or at the end of the text.
            while (end < css.length() && depth > 0) {
                char c = css.charAt(end);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                }
                end++;
            }
            // Kept: lists naming screen or all, and lists starting with a feature query such as
            // "(min-width: 800px)"; "print" alone is dropped.
            if (mediaList.indexOf("screen") >= 0 || mediaList.indexOf("all") >= 0 || mediaList.trim().startsWith("(")) {
                // Only the block's inner rules are appended, without the wrapping braces. Math.max
                // keeps the range from running backwards when the '{' is the last character.
                result.append(css, open + 1, Math.max(open + 1, end - 1));
            }
            position = end;
        }
        return result;
    }

    private static String stripComments(String css) {
        return css == null ? "" : css.replaceAll("(?s)/\\*.*?\\*/", "");
    }

    /**
     * Converts a CSS length ("800px", "12pt", "2em", "3cm", "800") to pixels.
     */
    public static int convertUnits(String value) {
        // Surrounding space is trimmed before the value is handed to Size.
        return new Size().unitSizeConversion(value.trim());
    }

    /**
     * Normalises a CSS color to "#rrggbb": named colors, "#rgb", "#rrggbb" and "rgb(r, g, b)" are
     * understood; anything else is returned trimmed and unchanged.
     */
    public static String findColorValue(String value) {
        if (value == null) {
            return null;
        }
        String color = value.trim().toLowerCase();
        if (namedColors.containsKey(color)) {
            return (String) namedColors.get(color);
        }
        // Upper-case hex is accepted because the value was lower-cased first; hex results come out
        // lower case.
        if (color.matches("#[0-9a-f]{6}")) {
            return color;
        }
        if (color.matches("#[0-9a-f]{3}")) {
            // Each digit is doubled, e.g. "#f0a" becomes "#ff00aa".
            return new StringBuffer("#").append(color.charAt(1)).append(color.charAt(1)).append(color.charAt(2))
                    .append(color.charAt(2)).append(color.charAt(3)).append(color.charAt(3)).toString();
        }
        if (color.startsWith("rgb(") && color.endsWith(")")) {
            // Exactly three components are needed; any other count falls through to the unchanged
            // value.
            String[] parts = color.substring(4, color.length() - 1).split(",");
            if (parts.length == 3) {
                StringBuffer hex = new StringBuffer("#");
                for (int i = 0; i < 3; i++) {
                    String part = parts[i].trim();
                    // A percentage is scaled by 2.55, e.g. 100% gives 255, and a plain number is
                    // used as written. A non-numeric component throws NumberFormatException.
                    int component = part.endsWith("%")
                            ? Math.round(Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f)
                            : Integer.parseInt(part);
                    // Components are clamped to 0..255, e.g. 300 gives ff and -5 gives 00.
                    component = Math.max(0, Math.min(255, component));
                    // Two lower-case hex digits per component, e.g. rgb(255, 0, 10) gives #ff000a.
                    hex.append(String.format("%02x", component));
                }
                return hex.toString();
            }
        }
        // The original case is kept and the value is only trimmed, e.g. "Transparent" stays
        // "Transparent".
        return value.trim();
    }
}
