/*
 * Implements a static-text control whose text is kept per locale by VariantStringControlAbstract
 * and previewed through a built-in XML template. The template defines the same segment for three
 * themes: when the preview-text value is empty it draws the letter A ten times, otherwise it draws
 * that value once. getPreviewValues supplies preview-text and the style trait to that template,
 * and renderPreview then resizes the boundary to the generated image. search and its result class
 * edit the text for the view's current locale and re-render the preview.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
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

public class InlineTextControl extends VariantStringControlAbstract implements Previewable {
    /**
     * Version pair handed to VersionHelper in the constructor: the current version and the oldest
     * version accepted.
     */
    private static String INLINE_TEXT_CONTROL_CURRENT_VERSION = "2.5.009";
    private static String INLINE_TEXT_CONTROL_MINIMUM_VERSION_REQUIRED = "2.5";

    @Override
    public String getName() {
        return "inline-text";
    }

    @Override
    public ImageIcon getIconForPalette() {
        return VbImage.STATIC_TEXT_CONTROL.getIcon();
    }


    @Override
    public String getTitleResourceKey() {
        return "hardcoded.components.inline-text";
    }

    /////////////////
    // CONSTRUCTOR//
    ///////////////

    private static final Traits allowableTraits = new Traits(271);

    @Override
    public Traits getTraits() {
        return allowableTraits;
    }

    /**
     * A plain flag that only its accessors read and write; nothing here acts on it.
     */
    private boolean childOfFlow = false;

    /**
     * Text a new control starts with, also reported by getDefaultValue.
     */
    private static final String DEFAULT_VALUE = "Static Text";
    /**
     * All three themes hold the same expression, so the preview looks alike in each; with an empty
     * value the template draws "AAAAAAAAAA".
     */
    private static final String INLINE_TEXT_CONTROL_PREVIEW_TEXT =
            "<previews>\n" +
                    "   <preview theme=\"viewbuilder\">\n" +
                    "      <segment>\n" +
                    "         <expression>\n" +
                    "            <equal>\n" +
                    "               <operand key-value=\"preview-text\"/>\n" +
                    "               <operand value=\"\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <text value=\"A\" repeat=\"10\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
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
                    "               <text value=\"A\" repeat=\"10\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
                    "         </expression>\n" +
                    "      </segment>\n" +
                    "   </preview>\n" +
                    "   <preview theme=\"legacy\">\n" +
                    "      <segment>\n" +
                    "         <expression>\n" +
                    "            <equal>\n" +
                    "               <operand key-value=\"preview-text\"/>\n" +
                    "               <operand value=\"\"/>\n" +
                    "            </equal>\n" +
                    "            <true>\n" +
                    "               <text value=\"A\" repeat=\"10\"/>\n" +
                    "            </true>\n" +
                    "            <false>\n" +
                    "               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
                    "            </false>\n" +
                    "         </expression>\n" +
                    "      </segment>\n" +
                    "   </preview>\n" +
                    "</previews>";

    @Override
    public boolean supportsMicroblockPath() {
        return false;
    }

    /**
     * Order: version first, then the default text, then the preview branch built from the template
     * above.
     */
    public InlineTextControl() {
        version = new VersionHelper(INLINE_TEXT_CONTROL_CURRENT_VERSION, INLINE_TEXT_CONTROL_MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
        initializePreviewBranch(INLINE_TEXT_CONTROL_PREVIEW_TEXT);
    }


    private void initializeDefaults() {
        // initialize value
        setValue(DEFAULT_VALUE);

    }

    @Override
    public String getDefaultValue() {
        return DEFAULT_VALUE;
    }

    /**
     * The boundary is set to the rendered image's size after the superclass builds previewImage,
     * so the control grows or shrinks with its text.
     */
    @Override
    public void renderPreview(View view) {
        super.renderPreview(view);

        // reset the boundary to be the size of the generated image.
        boundary.width = previewImage.getWidth(null);
        boundary.height = previewImage.getHeight(null);
    }

    public boolean needsHeightAndWidthSerializedOut() {
        // the variant string control updates the boundary to be the size of the image,
        // so this logic works, and we don't serialize out the height and the width
        return false;
    }

    /**
     * Only the value for the view's current locale is searched; other locales give no results
     * here, and a null value is skipped.
     */
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        Locale locale = view.getLanguageFontRelation().getLocale();

        String value = getValue(locale);
        if (value != null) {
            if (SearchUtils.isMatch(value, forWhat, caseSensitive)) {
                // Results are always reported as replaceable.
                interaction.foundAMatch(new InlineTextSearchResult(this, value, locale), true);
            }
        }
    }

    /**
     * Keys match the template: "preview-text" feeds its key-value operands, so an empty string
     * selects the ten-A branch, and "style" carries the Style trait.
     */
    @Override
    public HashMap getPreviewValues(Locale locale) {
        HashMap previewValues = new HashMap();
        previewValues.put("preview-text", getValue(locale));
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));

        return previewValues;
    }

    /**
     * Provides an entry in the search results listing for each locale that has a match.
     * The user can perform the replacement on the matched text at their discretion.
     */
    private class InlineTextSearchResult implements SearchResult {
        private String value;
        private Locale locale;
        private InlineTextControl control;

        /**
         * value is the text as found at search time; replace edits this copy, not whatever the
         * control holds later.
         */
        public InlineTextSearchResult(InlineTextControl control, String value, Locale locale) {
            this.value = value;
            this.locale = locale;
            this.control = control;
        }

        @Override
        public List getControls() {
            return Arrays.asList(new Control[]{control});
        }

        @Override
        public String displayValue(LanguageInfo lookup) {
            // The locale name is rendered in the lookup's language, so a French locale shown to an
            // English user reads "French".
            String localeText = locale.getDisplayName(lookup.getLocale());

            return lookup.getText(control.getTitleResourceKey()) + " (" + localeText + ") = " + value;
        }

        /**
         * Writes the new text for the matched locale and re-renders the preview, which also resets
         * the boundary to the new image size; always reports success.
         */
        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            control.setValue(locale, newValue);
            control.renderPreview(view);
            return true;
        }

    }

    public boolean getChildOfFlow() {
        return this.childOfFlow;
    }

    public void setChildOfFlow(boolean inFlow) {
        this.childOfFlow = inFlow;
    }
}
