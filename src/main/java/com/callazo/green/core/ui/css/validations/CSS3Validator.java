/*
 * Checks CSS property values against one regular expression per property name, and hands value
 * correction to a StyleCorrector. The constructor fills the pattern map for text-align,
 * background-color, white-space, color, width, height and vertical-align. setPatterns replaces
 * that map as a whole, and from then on validate consults only the new map.
 */
package com.callazo.green.core.ui.css.validations;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSS3Validator implements CSSValidator {
    private Map<String, Pattern> patterns = new HashMap<String, Pattern>(12);
    private StyleCorrector corrector = new StyleCorrector();

    public CSS3Validator() {
        initPatterns();
    }

    /**
     * Replaces the patterns used for validation.
     *
     * @param patterns map of patterns
     */
    public void setPatterns(Map<String, Pattern> patterns) {
        this.patterns = patterns;
    }


    public boolean validate(String styleName, String value) {
        // A property with no pattern, a null value or an empty value is reported invalid rather
        // than throwing.
        if(patterns.containsKey(styleName) && value != null && !value.isEmpty()) {
            Pattern p = patterns.get(styleName);
            // The value is lowercased and trimmed before matching, and matches() requires the
            // whole string to fit. So " Left " passes for text-align, but "left;" does not.
            Matcher m = p.matcher(value.toLowerCase().trim());
            return m.matches();
        }
        return false;

    }

    public String getBestMatchForValue(String styleName, String value) {
        return corrector.getCorrectedStyle(styleName, value);
    }





    private void initPatterns() {
        // Shared by color and background-color. It accepts a keyword, a # with exactly six hex
        // digits, or three comma-separated groups of one to three digits with no spaces. So
        // "255,0,0" matches, while "#fff" and "rgb(255,0,0)" do not.
        String colorRegex = "(transparent|#[A-Fa-f0-9]{6}|[0-9]{1,3},[0-9]{1,3},[0-9]{1,3}" +
                "|black|silver|gray|white|maroon|red|purple|fuchsia|green|lime|olive|yellow|navy|blue|teal|aqua)";


        // text alignment
        patterns.put("text-align", Pattern.compile("(left|center|right|justify)"));

        // background color
        patterns.put("background-color", Pattern.compile(colorRegex));


        // text relative
        patterns.put("white-space", Pattern.compile("(normal|nowrap|pre|pre-line)"));
        patterns.put("color", Pattern.compile(colorRegex));


        // Dimensional
        patterns.put("width", Pattern.compile("(auto|[0-9]+(%|em|px|cm|mm|in|pt|pc))"));
        patterns.put("height", Pattern.compile("(auto|[0-9]+(%|em|px|cm|mm|in|pt|pc))"));

        // vertical alignment
        patterns.put("vertical-align", Pattern.compile("(top|middle|baseline|bottom|sub|super|text-bottom|text-top)"));



    }

}
