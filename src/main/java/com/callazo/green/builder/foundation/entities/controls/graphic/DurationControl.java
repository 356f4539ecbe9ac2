/*
 * Defines a duration control for graphic views. It holds a bound property name, flags for showing
 * hours and seconds, and a scaling factor, and it describes how its placeholder preview is drawn.
 * The constructor records version limits, sets field defaults and hands a fixed XML preview
 * description to the preview machinery. getPreviewValues then supplies the key values (show-hours,
 * show-seconds, editable and others) that the description's conditions test. search compares the
 * microblock path and the property against a term and reports each hit as an inner result object
 * that can later write a replacement back through the control's setters. Style defaults come from
 * getDefaultStyle, and the allowed traits come from one shared static Traits instance.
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
 * Graphic-view control whose own state is the property name, the two display flags and the scaling
 * factor, on top of what ControlAbstract holds; Previewable and DefaultStyleable are met by
 * getPreviewValues and getDefaultStyle.
 */
public class DurationControl extends ControlAbstract implements Previewable, DefaultStyleable {

    /**
     * Current version and lowest accepted version, both given to VersionHelper in the constructor;
     * they are plain static fields, so every instance shares the same pair.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Starts as SECONDS; initializeDefaults does not reset it, and it is neither a preview value
     * nor a searched field, so in this class only its accessors read or change it.
     */
    private ScalingFactor scalingFactor = ScalingFactor.SECONDS;

    /**
     * Plain accessor; neither getPreviewValues nor search reads this value.
     */
    public ScalingFactor getScalingFactor() {
        return scalingFactor;
    }

    /**
     * Accepts any value including null; nothing in this class checks it.
     */
    public void setScalingFactor(ScalingFactor scalingFactor) {
        this.scalingFactor = scalingFactor;
    }

    /**
     * getPreviewValues exposes this under the key property, and search reads it through this
     * getter to look for matches.
     */
    public String getProperty() {
        return property;
    }

    /**
     * Also called by ControlsSearchResult.replace with the replaced text; a null set here is later
     * skipped by search.
     */
    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * Defaults to present_value in initializeDefaults; search checks it for null before matching.
     */
    private String property;
    /**
     * When true, the preview adds an HHH hours field and a colon, and the minutes field shrinks
     * from MMM to MM; defaults to false.
     */
    private boolean showHours;
    /**
     * When true, the preview adds a colon and an SS seconds field; defaults to true, so a new
     * control previews as MMM:SS.
     */
    private boolean showSeconds;

    /**
     * Read by getPreviewValues as the boxed value behind the show-hours key.
     */
    public boolean isShowHours() {
        return showHours;
    }

    /**
     * The preview only sees the new value when getPreviewValues is next called, since that method
     * reads the field on each call.
     */
    public void setShowHours(boolean showHours) {
        this.showHours = showHours;
    }

    /**
     * Read by getPreviewValues as the boxed value behind the show-seconds key.
     */
    public boolean isShowSeconds() {
        return showSeconds;
    }

    /**
     * As with setShowHours, the change reaches the preview through the next getPreviewValues call.
     */
    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }

    /**
     * Fixed identifier for this control type, the same in every locale; the displayed title comes
     * from getTitleResourceKey instead.
     */
    @Override
    public String getName() {
        return "duration";
    }

    @Override
    public ImageIcon getIconForPalette() {
        return VbImage.DURATION_CONTROL.getIcon();
    }

    /**
     * Resource key looked up through LanguageInfo; ControlsSearchResult.displayValue also uses it
     * to prefix each search hit.
     */
    @Override
    public String getTitleResourceKey() {
        return "controls.duration";
    }

    /**
     * One Traits object shared by every DurationControl and returned as is by getTraits; the
     * constructor argument is passed through unchanged.
     */
    private static final Traits allowableTraits = new Traits(279);

    /**
     * XML preview per theme (viewbuilder, front-page, legacy) built from segments of expressions;
     * each expression tests key-values from getPreviewValues against the literal true and lists
     * what to draw in its true or false branch, and some expressions hold two equal tests before
     * the branch. Trace with defaults (show-hours false, show-seconds true, editable false): the
     * hours and first colon segments draw nothing, minutes takes the false branch MMM, then a
     * colon and SS follow, giving MMM:SS; with show-hours true it becomes HHH:MM:SS.
     */
    private static final String PREVIEW_DEFINITION = "<previews>\n" +
                                                     "   <preview theme=\"viewbuilder\">\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"HHH\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"editable\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <background background-color=\"#262626\"/>\n" +
                                                     "               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"MM\"/>\n" +
                                                     "            </true>\n" +
                                                     "            <false>\n" +
                                                     "               <text repeat=\"1\" value=\"MMM\"/>\n" +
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
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"SS\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"editable\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <background background-color=\"#262626\"/>\n" +
                                                     "               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "   </preview>\n" +
                                                     "   <preview theme=\"front-page\">\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"HHH\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"editable\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <underline thickness=\"2\" two-tone=\"true\" foreground-color=\"#666666\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"MM\"/>\n" +
                                                     "            </true>\n" +
                                                     "            <false>\n" +
                                                     "               <text repeat=\"1\" value=\"MMM\"/>\n" +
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
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "      </segment>\n" +
                                                     "      <segment>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"SS\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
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
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"HHH\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-hours\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"MM\"/>\n" +
                                                     "            </true>\n" +
                                                     "            <false>\n" +
                                                     "               <text repeat=\"1\" value=\"MMM\"/>\n" +
                                                     "            </false>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\":\"/>\n" +
                                                     "            </true>\n" +
                                                     "         </expression>\n" +
                                                     "         <expression>\n" +
                                                     "            <equal>\n" +
                                                     "               <operand key-value=\"show-seconds\"/>\n" +
                                                     "               <operand value=\"true\"/>\n" +
                                                     "            </equal>\n" +
                                                     "            <true>\n" +
                                                     "               <text repeat=\"1\" value=\"SS\"/>\n" +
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
                                                     "   </preview>" +
                                                     "</previews>\n";

    /**
     * Order matters: the VersionHelper is set first, then fields get their defaults, and only then
     * is PREVIEW_DEFINITION handed to initializePreviewBranch, so every field already holds its
     * starting value when the preview branch is set up.
     */
    public DurationControl() {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
        initializePreviewBranch(PREVIEW_DEFINITION);
    }

    /**
     * Resets the inherited expression and editable fields along with this class's property and
     * display flags; scalingFactor keeps whatever its field initializer gave it.
     */
    private void initializeDefaults() {
        // Starts empty rather than null; search and getPreviewValues read getMicroblockPath, not
        // this field.
        expression = "";
        property = "present_value";
        // Non-editable by default, so no preview segment takes an editable branch (background,
        // border, underline or spacer) until the flag is set.
        editable = false;
        showHours = false;
        showSeconds = true;
    }

    /**
     * Sets DEFAULT_YELLOW_TEXT_COLOR as foreground on the object returned by baseStyle.copy() and
     * returns that object; this method writes nothing to baseStyle itself. A null baseStyle throws
     * NullPointerException, and a copy that is not a Style throws ClassCastException.
     */
    @Override
    public Style getDefaultStyle(Style baseStyle) {
        Style newBaseStyle = (Style) baseStyle.copy();
        newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);
        return newBaseStyle;
    }

    /**
     * Builds the key-value map that the operand key-value attributes in PREVIEW_DEFINITION refer
     * to; the locale argument is not used. The keys show-hours, show-seconds and editable carry
     * boxed Booleans, which the definition compares with the value true.
     */
    @Override
    public HashMap getPreviewValues(Locale locale) {
        HashMap previewValues = new HashMap();
        // The expression key carries the microblock path, not the inherited expression field.
        previewValues.put("expression", getMicroblockPath());
        previewValues.put("property", getProperty());
        // editable is inherited and read through isEditable; every theme in the definition tests
        // it.
        previewValues.put("editable", this.isEditable());
        previewValues.put("show-hours", this.isShowHours());
        previewValues.put("show-seconds", this.isShowSeconds());
        // The style entry is the Style trait currently held by entityTraitDirector, not the result
        // of getDefaultStyle.
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        return previewValues;
    }

    /**
     * Checks the microblock path, then the property, each on its own, so a term found in both
     * produces two results in that order; the view argument is not used here.
     */
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction
            interaction) {
        // This local shadows the inherited expression field and holds the microblock path instead.
        String expression = getMicroblockPath();
        // The null check keeps an unset path away from SearchUtils.isMatch, which applies the
        // caseSensitive flag.
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
            // The result stores the matched text as it is now, together with EXPRESSION_KEY, which
            // later tells replace which setter to call.
            interaction.foundAMatch(new ControlsSearchResult(this, expression,
                    ControlsSearchResult.EXPRESSION_KEY), true);
        }
        String property = getProperty();
        if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive)) {
            // PROPERTY_KEY routes a later replace on this hit to setProperty.
            interaction.foundAMatch(new ControlsSearchResult(this, property,
                    ControlsSearchResult.PROPERTY_KEY), true);
        }
    }

    /**
     * Search hit bound to one control and one field: value is the text found at search time, and
     * key both names the field for display and selects the setter in replace. It is a non-static
     * inner class, but it keeps its own control reference and uses that rather than the enclosing
     * instance.
     */
    private class ControlsSearchResult implements SearchResult {

        /**
         * Serves both as the resource key for the field label in displayValue and as the tag
         * compared in replace, so changing it affects both uses.
         */
        public final static String EXPRESSION_KEY = "editor.microblock";
        /**
         * Its text is the resource key for the property label and the tag replace checks for
         * setProperty.
         */
        public final static String PROPERTY_KEY = "editor.property";

        /**
         * Snapshot of the matched field's text taken when the hit was created.
         */
        private String value;
        private DurationControl control;
        private String key;

        /**
         * Stores its arguments without checks; a null key would make replace throw
         * NullPointerException at key.equals.
         */
        public ControlsSearchResult(DurationControl control, String value, String key) {

            this.value = value;
            this.control = control;
            this.key = key;

        }


        @Override
        public List getControls() {
            // Always a one-element list holding the control this hit came from.
            return Arrays.asList((Control) control);
        }

        @Override
        public String displayValue(LanguageInfo lookup) {
            // Joins the title, the looked-up field label in quotes inside brackets, and the value;
            // for a property hit on present_value it reads as title ( 'label' ) = present_value,
            // with both texts supplied by lookup.
            return lookup.getText(control.getTitleResourceKey()) + " " + "( '" + lookup.getText(key) + "' ) = " + value;
        }

        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith,
                               boolean
                                       caseSensitive) {
            // The replacement is applied to the value captured at search time, not re-read from
            // the control, so newValue overwrites any change made to that field since the search.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);

            // Routes by key: EXPRESSION_KEY writes the microblock path, PROPERTY_KEY writes the
            // property, and any other key returns false with newValue discarded; true is returned
            // even when newValue equals the old text.
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            } else if (key.equals(PROPERTY_KEY)) {
                control.setProperty(newValue);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Returns the shared static instance, so every DurationControl reports the same Traits object.
     */
    @Override
    public Traits getTraits() {
        return allowableTraits;
    }


}
