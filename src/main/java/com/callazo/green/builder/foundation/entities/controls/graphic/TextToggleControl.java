/*
 * Defines a palette control that holds a per-locale string value, "False" by default, and draws
 * its editor preview from an embedded XML template. The constructor sets the version, the defaults
 * and the preview branch, in that order. `search` checks three fields: the microblock path, the
 * property and the localized value. Each hit is reported as an inner result object, which can
 * describe itself and write a replacement back into the field it came from. `getPreviewValues`
 * supplies the "editable" and "preview-text" entries that the template's key-value operands read.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.controls.VariantStringControlAbstract;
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

public class TextToggleControl extends VariantStringControlAbstract implements Previewable, DefaultStyleable {

    /**
     * These current and minimum-required version strings are handed to `VersionHelper` in the
     * constructor.
     */
    private static String TEXT_TOGGLE_CONTROL_CURRENT_VERSION = "2.5.009";
    private static String TEXT_TOGGLE_CONTROL_MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Property name this control binds to. It starts as "present_value", and `search` can find it
     * and replace it.
     */
    private String property;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    @Override
    public String getPreviewText() {
        // Reads the value through the no-argument `getValue()`, not the locale-specific overload
        // used by `search` and `getPreviewValues`.
        return getValue();
    }

    public TextToggleControl() {
        // `initializeDefaults` runs before the preview branch is built, so the value is already
        // "False" and editable is false when the template is handed over.
        version = new VersionHelper(TEXT_TOGGLE_CONTROL_CURRENT_VERSION, TEXT_TOGGLE_CONTROL_MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
        initializePreviewBranch(TEXT_TOGGLE_CONTROL_PREVIEW_TEXT);
    }

    private void initializeDefaults() {
        property = "present_value";
        // With editable false, every "editable equals true" branch in the template is skipped, so
        // no background, border, underline or spacer is drawn.
        editable = false;
        setValue(DEFAULT_VALUE);
    }

    /**
     * This is a static field, so it is initialized at class load, before any constructor calls
     * `initializeDefaults`, even though it is declared below it. `getDefaultValue` returns the
     * same string.
     */
    private static String DEFAULT_VALUE = "False";

    @Override
    public String getDefaultValue() {
        return DEFAULT_VALUE;
    }

    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        // The locale comes from the view's language-font relation. It is used to read the
        // localized value and is also stored in every result, so a later replace writes back to
        // that same locale.
        Locale locale = view.getLanguageFontRelation().getLocale();

        // The three checks are independent, and each skips a null field. One control can therefore
        // report up to three matches in a single search, one per key.
        String expression = getMicroblockPath();
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
            interaction.foundAMatch(new ControlsSearchResult(this, expression, locale, ControlsSearchResult.EXPRESSION_KEY), true);
        // This local variable shadows the `property` field; the value is read through the getter.
        String property = getProperty();
        if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
            interaction.foundAMatch(new ControlsSearchResult(this, property, locale, ControlsSearchResult.PROPERTY_KEY), true);
        String text = getValue(locale);
        if (text != null && SearchUtils.isMatch(text, forWhat, caseSensitive))
            interaction.foundAMatch(new ControlsSearchResult(this, text, locale, ControlsSearchResult.PREVIEW_TEXT_KEY), true);
    }

    /**
     * Non-static inner result class. It keeps the matched string as it was at search time, plus
     * the key that says which field the string came from.
     */
    private class ControlsSearchResult implements SearchResult {
        /**
         * Each key serves two purposes: it is a resource key passed to `lookup.getText` in
         * `displayValue`, and it is the tag that `replace` uses to pick the setter.
         */
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PREVIEW_TEXT_KEY = "editor.preview-text";
        public static final String PROPERTY_KEY = "editor.property";

        private String value;
        private Locale locale;
        private TextToggleControl control;
        private String key;

        public ControlsSearchResult(TextToggleControl control, String value, Locale locale, String key) {
            this.value = value;
            this.locale = locale;
            this.control = control;
            this.key = key;
        }

        @Override
        public List getControls() {
            // Returns a one-element list holding this control, cast to `Control`.
            return Arrays.asList((Control) control);
        }

        @Override
        public String displayValue(LanguageInfo lookup) {
            // Preview-text matches are labelled with the locale's display name rather than a
            // resource string. For a French value viewed with an English lookup, the text reads
            // "<title> (French) = <value>".
            if (key.equals(PREVIEW_TEXT_KEY)) {
                String localeText = locale.getDisplayName(lookup.getLocale());
                return lookup.getText(control.getTitleResourceKey()) + " (" + localeText + ") = " + value;
            } else {
                return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
            }
        }

        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The replacement is applied to the string stored at search time, not to the field's
            // current contents, and the result then overwrites the field.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            } else if (key.equals(PROPERTY_KEY)) {
                control.setProperty(newValue);
                return true;
            } else if (key.equals(PREVIEW_TEXT_KEY)) {
                // Only a preview-text change re-renders the preview, because the template draws
                // that text. Microblock path and property changes are just stored.
                control.setValue(locale, newValue);
                control.renderPreview(view);
                return true;
            } else {
                // An unrecognized key changes nothing and reports false.
                return false;
            }
        }
    }

    /**
     * A single `Traits` instance is shared by every `TextToggleControl` and returned by
     * `getTraits`.
     */
    private static final Traits allowableTraits = new Traits(279);

    /**
     * The template has three themes: viewbuilder, front-page and legacy. In each one, an empty
     * preview-text draws five "A" characters as a placeholder; otherwise the text itself is drawn
     * once. When editable is true, each theme adds its own decoration: a background, border and
     * spacer for viewbuilder, a two-tone underline for front-page, and a spacer before the text
     * plus a border and spacer after it for legacy.
     */
    private static final String TEXT_TOGGLE_CONTROL_PREVIEW_TEXT =
            "<previews>\n" +
                    "   <preview theme=\"viewbuilder\">\n" +
                    "      <segment>\n" +
                    "         <expression>\n" +
                    "            <equal>\n" +
                    "               <operand key-value=\"preview-text\"/>\n" +
                    "               <operand value=\"\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <text value=\"A\" repeat=\"5\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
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
                    "            <equal>\n" +
                    "               <operand key-value=\"preview-text\"/>\n" +
                    "               <operand value=\"\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <text value=\"A\" repeat=\"5\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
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
                    "            <equal>\n" +
                    "               <operand key-value=\"preview-text\"/>\n" +
                    "               <operand value=\"\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <text value=\"A\" repeat=\"5\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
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
                    "   </preview></previews>";

    @Override
    public String getName() {
        // Fixed identifier string for this control type, separate from the localized title that
        // `getTitleResourceKey` points to.
        return "text-toggle";
    }

    @Override
    public ImageIcon getIconForPalette() {
        return VbImage.TEXT_TOGGLE_CONTROL.getIcon();
    }

    @Override
    public String getTitleResourceKey() {
        return "controls.text-toggle";
    }

    @Override
    public Traits getTraits() {
        return allowableTraits;
    }

    @Override
    public Style getDefaultStyle(Style baseStyle) {
        // Copies the base style so the caller's instance is not changed. Only the foreground color
        // is replaced, with the inherited `DEFAULT_YELLOW_TEXT_COLOR`.
        Style newBaseStyle = (Style) baseStyle.copy();
        newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);
        return newBaseStyle;
    }

    /**
     * Always false for this control, so `needsHeightAndWidthSerializedOut` never asks for height
     * and width to be written out.
     */
    public boolean needsHeightAndWidthSerializedOut() {
        return false;
    }

    @Override
    public HashMap getPreviewValues(Locale locale) {
        HashMap previewValues = new HashMap();
        // These keys must match the template's key-value operand names. "editable" is stored as a
        // Boolean, and the template compares it against the value "true".
        previewValues.put("editable", new Boolean(isEditable()));
        // The localized value feeds "preview-text". An empty string selects the five-"A"
        // placeholder branch of the template.
        previewValues.put("preview-text", getValue(locale));
        // The style entry is taken from the entity's trait director, so the preview uses whatever
        // `Style` the control currently carries.
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        return previewValues;
    }
}
