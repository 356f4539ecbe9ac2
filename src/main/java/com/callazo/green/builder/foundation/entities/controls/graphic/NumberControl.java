/*
 * Models a numeric display control: it holds a bound property name and number-format settings
 * (digits left and right of the point, a scaling factor, a plus-sign flag), and supplies its name,
 * palette icon, title key and allowed traits. The constructor sets the version pair and the
 * defaults, then hands an XML preview template to the inherited preview initializer.
 * getPreviewValues later supplies the values that the template's key- attributes refer to. Search
 * matches text in the microblock path and in the property, and each hit becomes an inner result
 * object that can rewrite that same field through the control's setters.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Number Graphic Control representation.
 */

public class NumberControl extends ControlAbstract implements Previewable, DefaultStyleable {
    /**
     * Passed with MINIMUM_VERSION_REQUIRED to VersionHelper in the constructor, so every new
     * instance carries this pair.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Defaults applied by initializeDefaults; the template shows a decimal point only when the
     * right-digit count is above zero, so the default of 2 gives a point and two zeros.
     */
    public static final int DEFAULT_MAXIMUM_RIGHT_DIGITS = 2;
    public static final int DEFAULT_MINIMUM_LEFT_DIGITS = 1;
    public static final int DEFAULT_EXPECTED_LEFT_DIGITS = 3;
    /**
     * Declared as int but assigned to the double scalingFactor field, so it widens to 1.0.
     */
    public static final int DEFAULT_SCALING_FACTOR = 1;

    /**
     * Name of the bound property; starts as "present_value" and can be changed by a
     * search-and-replace through ControlsSearchResult.
     */
    private String property;
    private int maximumRightDigits;
    /**
     * Compared against expectedLeftDigits in the preview template; whichever branch wins sets how
     * many zeros appear left of the point.
     */
    private int minimumLeftDigits;
    private int expectedLeftDigits;
    /**
     * Stored and exposed in the preview values as "scaling-factor", but none of the template's
     * expressions refers to that key.
     */
    private double scalingFactor;
    private boolean showPlusSign;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getMaximumRightDigits() {
        return maximumRightDigits;
    }

    /**
     * Stores the value as given, with no range check, so a zero or negative count reaches the
     * preview values unchanged.
     */
    public void setMaximumRightDigits(int maximumRightDigits) {
        this.maximumRightDigits = maximumRightDigits;
    }

    public int getMinimumLeftDigits() {
        return minimumLeftDigits;
    }

    public void setMinimumLeftDigits(int minimumLeftDigits) {
        this.minimumLeftDigits = minimumLeftDigits;
    }

    public int getExpectedLeftDigits() {
        return expectedLeftDigits;
    }

    public void setExpectedLeftDigits(int expectedLeftDigits) {
        this.expectedLeftDigits = expectedLeftDigits;
    }

    public double getScalingFactor() {
        return scalingFactor;
    }

    public void setScalingFactor(double scalingFactor) {
        this.scalingFactor = scalingFactor;
    }

    public boolean isShowPlusSign() {
        return showPlusSign;
    }

    public void setShowPlusSign(boolean showPlusSign) {
        this.showPlusSign = showPlusSign;
    }

    @Override
    public String getName() {
        return "number";
    }

    @Override
    public ImageIcon getIconForPalette() {
        return VbImage.NUMBER_CONTROL.getIcon();
    }

    @Override
    public String getTitleResourceKey() {
        return "controls.number";
    }

    /**
     * A single static instance, so every NumberControl returns the same Traits object from
     * getTraits.
     */
    private static final Traits allowableTraits = new Traits(287);

    /**
     * Three themed previews, each one segment of conditional expressions. Attributes such as
     * key-value, key-repeat and key-show-sign name entries from getPreviewValues, so renaming a
     * map key there means renaming it here too. Read as written, the defaults (expected 3, minimum
     * 1, right 2) take the expected-left-digits branch, giving three zeros, and then the decimal
     * branch, giving a point and two zeros. The legacy theme places an editable-only spacer before
     * the sign, while the other two themes add only their editable decoration, at the end.
     */
    private static final String PREVIEW_DEFINITION = "<previews>\n" +
            "   <preview theme=\"viewbuilder\">\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand value=\"100\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-show-sign=\"show-plus-sign\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"expected-left-digits\"/>\n" +
            "               <operand key-value=\"minimum-left-digits\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-repeat=\"expected-left-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "            <false>\n" +
            "               <text key-repeat=\"minimum-left-digits\" value=\"0\"/>\n" +
            "            </false>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"maximum-right-digits\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "               <text key-repeat=\"maximum-right-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <background background-color=\"#262626\"/>\n" +
            "               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n" +
            "               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "   </preview>\n" +
            "   <preview theme=\"front-page\">\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand value=\"100\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-show-sign=\"show-plus-sign\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"expected-left-digits\"/>\n" +
            "               <operand key-value=\"minimum-left-digits\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-repeat=\"expected-left-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "            <false>\n" +
            "               <text key-repeat=\"minimum-left-digits\" value=\"0\"/>\n" +
            "            </false>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"maximum-right-digits\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "               <text key-repeat=\"maximum-right-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <underline thickness=\"2\" two-tone=\"true\" foreground-color=\"#666666\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "   </preview>\n" +
            "   <preview theme=\"legacy\">\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand value=\"100\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-show-sign=\"show-plus-sign\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"expected-left-digits\"/>\n" +
            "               <operand key-value=\"minimum-left-digits\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text key-repeat=\"expected-left-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "            <false>\n" +
            "               <text key-repeat=\"minimum-left-digits\" value=\"0\"/>\n" +
            "            </false>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"maximum-right-digits\"/>\n" +
            "               <operand value=\"0\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "               <text key-repeat=\"maximum-right-digits\" value=\"0\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <border border-color-top=\"#FFF660\" border-color-bottom=\"#FFF660\"/>\n" +
            "               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "   </preview>\n" +
            "</previews>\n";


    /**
     * Defaults are assigned before initializePreviewBranch is called, so every field already holds
     * its starting value when the template is handed over.
     */
    public NumberControl() {
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);

        initializeDefaults();

        initializePreviewBranch(PREVIEW_DEFINITION);
    }

    /**
     * Sets editable, an inherited field, to false, so the editable-only decorations in every theme
     * are off for a new control.
     */
    private void initializeDefaults() {
        this.property = "present_value";
        this.editable = false;
        this.maximumRightDigits = DEFAULT_MAXIMUM_RIGHT_DIGITS;
        this.minimumLeftDigits = DEFAULT_MINIMUM_LEFT_DIGITS;
        this.expectedLeftDigits = DEFAULT_EXPECTED_LEFT_DIGITS;
        this.scalingFactor = DEFAULT_SCALING_FACTOR;
        this.showPlusSign = false;
    }

    /**
     * Changes and returns the result of copy() rather than baseStyle itself, then sets only the
     * foreground color, to the inherited DEFAULT_YELLOW_TEXT_COLOR; any other style attributes
     * come from what copy() returns.
     */
    @Override
    public Style getDefaultStyle(Style baseStyle) {
        Style newBaseStyle = (Style) baseStyle.copy();
        newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);
        return newBaseStyle;
    }

    /**
     * Builds a new map on each call, with keys matching those used in PREVIEW_DEFINITION; the
     * locale argument is not read.
     */
    @Override
    public HashMap getPreviewValues(final Locale locale) {
        HashMap<String, Object> previewValues = new HashMap<String, Object>();

        // The microblock path goes in under "expression", the same text that search checks first.
        previewValues.put("expression", getMicroblockPath());
        previewValues.put("property", getProperty());
        previewValues.put("editable", isEditable());
        previewValues.put("maximum-right-digits", getMaximumRightDigits());
        previewValues.put("minimum-left-digits", getMinimumLeftDigits());
        previewValues.put("expected-left-digits", getExpectedLeftDigits());
        previewValues.put("scaling-factor", getScalingFactor());
        previewValues.put("show-plus-sign", isShowPlusSign());

        //Add Style instance, if available
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));

        // The "style" entry is whatever the trait director returns, so callers must allow for it
        // being absent or null.
        return previewValues;
    }

    // Search
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        // Handle microblock
        String expression = getMicroblockPath();
        // A null path is skipped instead of being passed to SearchUtils; if both fields match,
        // this control reports two separate hits.
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
            interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);

        // handle property
        String property = getProperty();
        // Uses a local that shadows the property field and holds the same getter value; the result
        // records PROPERTY_KEY so that replace knows which setter to call.
        if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
            interaction.foundAMatch(new ControlsSearchResult(this, property, ControlsSearchResult.PROPERTY_KEY), true);
    }

    /**
     * Non-static inner class, yet it keeps an explicit control reference, and all reads and writes
     * go through that reference.
     */
    private class ControlsSearchResult implements SearchResult {
        /**
         * Used both as the label lookup key in displayValue and as the selector that replace
         * compares with equals.
         */
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PROPERTY_KEY = "editor.property";
        /**
         * Text of the field as it was when the match was found; replace works from this saved
         * copy, not from the field's current value.
         */
        private String value;
        private NumberControl control;
        private String key;

        /**
         * The key must be one of the two constants, or replace returns false and changes nothing.
         */
        public ControlsSearchResult(NumberControl control, String value,
                                    String key) {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        /**
         * Returns a one-element list holding only the matched control.
         */
        public List getControls() {
            return Arrays.asList((Control) control);
        }

        /**
         * Joins the looked-up title and key text; with title text T, key text K and value
         * present_value the result is "T (K) = present_value".
         */
        public String displayValue(LanguageInfo lookup) {
            return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
        }

        /**
         * The view argument is not used; the new text is computed first and then written to
         * whichever field the key names.
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The replacement is computed from the saved value, so a change made to the field
            // after the search is overwritten by this call.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            // The key is compared against the constants with equals, so a key string that matches
            // EXPRESSION_KEY by content also takes this branch.
            if (this.key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            } else if (this.key.equals(PROPERTY_KEY)) {
                control.setProperty(newValue);
                return true;
            } else {
                // Reached only for a key other than the two constants, which the search method
                // here never creates.
                return false;
            }
        }
    }

    /**
     * Returns the shared static allowableTraits instance, not a copy.
     */
    @Override
    public Traits getTraits() {
        return allowableTraits;
    }
}
