/*
 * Defines the droplist control. It sets its version rule, its default values and a themed preview
 * template, then turns its state into the merge fields that template reads. search checks three
 * text fields against a query: the microblock path, the property name and the value for the view's
 * locale. Each field that matches is reported as a separate ControlsSearchResult. A result can
 * later rewrite the field it matched, and a preview-text change is re-rendered straight away. The
 * trait set, palette icon, title key and default style are fixed for every instance.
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

public class DroplistControl extends VariantStringControlAbstract implements Previewable, DefaultStyleable {

    /**
     * Both constants are passed to the VersionHelper in the constructor, the current version first
     * and the minimum required version second.
     */
    private static String DROPLIST_CONTROL_CURRENT_VERSION = "2.5.009";
    private static String DROPLIST_CONTROL_MINIMUM_VERSION_REQUIRED = "2.5";

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * Search can match this field and its result can rewrite it. It starts as "present_value" in
     * initializeDefaults.
     */
    private String property;

    @Override
    public String getPreviewText() {
        // The preview text is the value returned by getValue() with no argument. The
        // locale-specific value is used only in getPreviewValues and search.
        return getValue();
    }

    public String getAttributeNameKey() {
        return attributeNameKey;
    }

    public void setAttributeNameKey(String attributeNameKey) {
        this.attributeNameKey = attributeNameKey;
    }

    public String getAttributeNameDisplay() {
        return attributeNameDisplay;
    }

    public void setAttributeNameDisplay(String attributeNameDisplay) {
        this.attributeNameDisplay = attributeNameDisplay;
    }

    /**
     * These two keys start as "key" and "name" in initializeDefaults. This class has no other code
     * that reads them; they are only stored and exposed through the accessors.
     */
    private String attributeNameKey;
    private String attributeNameDisplay;


    public DroplistControl() {
        // The version helper is built first, then the defaults are set, and last the preview
        // template is registered. By the time the template is installed, setValue has already run.
        version = new VersionHelper(DROPLIST_CONTROL_CURRENT_VERSION, DROPLIST_CONTROL_MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
        // Assign the preview text for the control
        initializePreviewBranch(DROPLIST_CONTROL_PREVIEW_TEXT);
    }


    /**
     * Set this control's default values when created new
     */
    private void initializeDefaults() {
        // editable starts false. In every theme of the template, the spacers, borders, background
        // and button image depend on editable being "true", so a new droplist previews as text
        // only.
        property = "present_value";
        editable = false;
        setValue(DEFAULT_VALUE);
        attributeNameKey = "key";
        attributeNameDisplay = "name";

    }


    /**
     * This is a static field, so it is set when the class is initialised, before any constructor
     * runs. That is why initializeDefaults can use it even though it is declared further down.
     */
    private static String DEFAULT_VALUE = "false";

    public String getDefaultValue() {
        return DEFAULT_VALUE;
    }

    /**
     * Each of the three checks is independent, so one control can report up to three matches in a
     * single call. A null field is skipped rather than matched. Every result is tagged with the
     * view's locale, so a later replace of the value goes to that same locale.
     */
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        Locale locale = view.getLanguageFontRelation().getLocale();
        String expression = getMicroblockPath();
        if (expression != null) {
            if (SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
                interaction.foundAMatch(new ControlsSearchResult(this, expression, locale, ControlsSearchResult.EXPRESSION_KEY), true);
            }
        }
        // This local variable hides the property field. The accessor is read once so that the null
        // check and the match test see the same string.
        String property = getProperty();
        if (property != null) {
            if (SearchUtils.isMatch(property, forWhat, caseSensitive)) {
                interaction.foundAMatch(new ControlsSearchResult(this, property, locale, ControlsSearchResult.PROPERTY_KEY), true);
            }
        }
        String text = getValue(locale);
        if (text != null) {
            if (SearchUtils.isMatch(text, forWhat, caseSensitive)) {
                interaction.foundAMatch(new ControlsSearchResult(this, text, locale, ControlsSearchResult.PREVIEW_TEXT_KEY), true);
            }
        }
    }

    /**
     * Each result remembers which control field it came from (key), the text that matched (value)
     * and the locale used in the search. displayValue and replace choose their behaviour from that
     * key.
     */
    private class ControlsSearchResult implements SearchResult {

        /**
         * These keys also serve as resource keys. For the expression and property keys,
         * displayValue uses lookup.getText(key) as the field's label.
         */
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PREVIEW_TEXT_KEY = "editor.preview-text";
        public static final String PROPERTY_KEY = "editor.property";

        private String value;
        private Locale locale;
        private DroplistControl control;
        private String key;

        public ControlsSearchResult(DroplistControl control, String value, Locale locale, String key) {
            this.value = value;
            this.locale = locale;
            this.control = control;
            this.key = key;
        }

        /**
         * The list always holds exactly one element, the control that produced this match.
         */
        public List getControls() {
            return Arrays.asList(new Control[]{control});
        }

        public String displayValue(LanguageInfo lookup) {
            // Preview-text matches are labelled with the locale's name, shown in the lookup's
            // language, because the value depends on the locale. For example, a French value seen
            // in an English lookup reads "<title> (French) = <value>". The other keys are labelled
            // with their localized key text instead.
            if (key.equals(PREVIEW_TEXT_KEY)) {
                String localeText = locale.getDisplayName(lookup.getLocale());
                return lookup.getText(control.getTitleResourceKey()) + " (" + localeText + ") = " + value;
            } else {
                return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
            }
        }

        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The replacement is applied to the text captured when the match was found, not to the
            // control's current field. The new string then overwrites the whole field named by the
            // key.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            } else if (key.equals(PROPERTY_KEY)) {
                control.setProperty(newValue);
                return true;
            } else if (key.equals(PREVIEW_TEXT_KEY)) {
                control.setValue(locale, newValue);
                // Only the preview-text branch calls renderPreview, so the view picks up the new
                // text straight away. Changing the microblock path or the property does not
                // re-render.
                control.renderPreview(view);
                return true;
            } else {
                // Any key other than the three constants leaves the control unchanged and returns
                // false.
                return false;
            }
        }
    }


    /**
     * This Traits object is static and final, so every droplist instance returns the same object
     * from getTraits.
     */
    private final static Traits allowableTraits = new Traits(279);


    public String getName() {
        return "droplist";
    }

    /**
     * Preview text for droplist
     */
    private static final String DROPLIST_CONTROL_PREVIEW_TEXT =
            "<previews>\n" +
                    "   <preview theme=\"viewbuilder\">\n" +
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
                    "               <background background-color=\"#262626\"/>\n" +
                    "               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n" +
                    "               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
                    "            </true>\n" +
                    "         </expression>\n" +
                    "      </segment>\n" +
                    "      <segment>\n" +
                    "         <expression>\n" +
                    "            <equal>\n" +
                    "               <operand key-value=\"editable\"/>\n" +
                    "               <operand value=\"true\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <image file=\"/controls/DropListButton3.gif\"/>\n" +
                    "            </true>\n" +
                    "         </expression>\n" +
                    "      </segment>\n" +
                    "   </preview>\n" +
                    "   <preview theme=\"front-page\">\n" +
                    "      <segment>\n" +
                    "         <expression>\n" +
                    "            <equal>\n" +
                    "               <operand key-value=\"editable\"/>\n" +
                    "               <operand value=\"true\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <pixel-spacer size=\"2\" plane=\"vertical\"/>\n" +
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
                    "               <image file=\"/controls/DropListButton.gif\"/>\n" +
                    "               <border border-color-top=\"#929292\" border-color-bottom=\"#929292\"/>\n" +
                    "               <pixel-spacer size=\"1\" plane=\"horizontal\"/>\n" +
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
                    "   </preview>\n" +
                    "</previews>";


    public ImageIcon getIconForPalette() {
        // The palette icon comes from a fixed VbImage entry and is the same for every instance.
        return VbImage.DROPLIST_CONTROL.getIcon();
    }

    public String getTitleResourceKey() {
        // displayValue also uses this key to build the title of each search result.
        return "controls.droplist";
    }

    public Style getDefaultStyle(Style baseStyle) {
        // The foreground colour is set on the object returned by baseStyle.copy(), and that object
        // is returned. This method never calls a setter on baseStyle itself.
        Style newBaseStyle = (Style) baseStyle.copy();
        newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);
        return newBaseStyle;
    }

    /**
     * Provides the preview merge fields relevant to the specified locale
     *
     * @param locale the preview values are to be looked up for the specified locale
     * @return HashMap list of preview merge fields
     */
    public HashMap getPreviewValues(Locale locale) {
        // The map's "editable" and "preview-text" entries feed the key-value operands in the
        // preview template. In each theme, an empty preview-text renders "A" five times in its
        // place. A non-empty preview-text is rendered once as it is. The editable-only decorations
        // appear when "editable" compares equal to "true".
        HashMap previewValues = new HashMap();

        // Preview text to be rendered is based on this
        previewValues.put("editable", new Boolean(isEditable()));
        // Return value for locale
        previewValues.put("preview-text", getValue(locale));
        // The style entry is the Style trait held by the entity trait director. It is placed in
        // the map without a null check.
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));

        return previewValues;
    }

    public Traits getTraits() {
        // The shared static trait set is returned directly, so callers get the same instance every
        // time.
        return allowableTraits;
    }

    public boolean needsHeightAndWidthSerializedOut() {
        // This answers false for every droplist, whatever the control's state.
        return false;
    }

}
