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

/**
 * MultiLineText
 *
 */
public class MultiLineTextControl extends VariantStringControlAbstract implements Previewable
{
    /**
     * These strings are handed to the VersionHelper that the constructor builds.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    // property field (contains the property value that this controller points to)
    private String property;

    /**
     * getter for property field
     *
     * @return
     */
    public String getProperty()
    {
        return property;
    }

    /**
     * setter for property field
     *
     * @param property
     */
    public void setProperty(String property)
    {
        this.property = property;
    }

    /**
     * @return
     */
    public String getPreviewText()
    {
        return getValue();
    }

    // text-wrapped
    private boolean isTextWrapped = false;

    /**
     * Getter for property isTextWrapped.
     *
     * @return Value of property isTextWrapped.
     */
    public boolean isTextWrapped()
    {
        return isTextWrapped;
    }

    /**
     * Setter for property isTextWrapped.
     *
     * @param isTextWrapped New value of property isTextWrapped.
     */
    public void setTextWrapped(boolean isTextWrapped)
    {
        this.isTextWrapped = isTextWrapped;
    }

    //scrolling-provided
    private boolean isScrollingProvided = false;

    /**
     * Getter for property isScrollingProvided.
     *
     * @return Value of property isScrollingProvided.
     */
    public boolean isScrollingProvided()
    {
        return isScrollingProvided;
    }

    /**
     * Setter for property isScrollingProvided.
     *
     * @param isScrollingProvided New value of property isScrollingProvided.
     */
    public void setScrollingProvided(boolean isScrollingProvided)
    {
        this.isScrollingProvided = isScrollingProvided;
    }


    //visible-row-count
    private int visibleRowCount = 0;

    /**
     * Getter for property visibleRowCount.
     *
     * @return Value of property visibleRowCount.
     */
    public int getVisibleRowCount()
    {
        return visibleRowCount;
    }

    /**
     * Setter for property visibleRowCount.
     *
     * @param visibleRowCount New value of property visibleRowCount.
     */
    public void setVisibleRowCount(int visibleRowCount)
    {
        this.visibleRowCount = visibleRowCount;
    }


    //visible-column-count
    private int visibleColumnCount = 0;

    /**
     * Getter for property visibleColumnCount.
     *
     * @return Value of property visibleColumnCount.
     */
    public int getVisibleColumnCount()
    {
        return visibleColumnCount;
    }

    /**
     * Setter for property visibleColumnCount.
     *
     * @param visibleColumnCount New value of property visibleColumnCount.
     */
    public void setVisibleColumnCount(int visibleColumnCount)
    {
        this.visibleColumnCount = visibleColumnCount;
    }

    public String getName()
    {
        return "text-area";
    }

    public ImageIcon getIconForPalette()
    {
        return VbImage.MULTI_LINE_TEXT_CONTROL.getIcon();
    }

    public String getTitleResourceKey()
    {
        // constant
        return "controls.multi-line-text";
    }

    /**
     * Tells the XML Serializers if this control needs height and width serialized out. True means yes, and false
     * means no.
     *
     * @return
     */
    public boolean needsHeightAndWidthSerializedOut()
    {
        // The XML serializers are told to skip height and width for this control.
        return false;
    }

    /*
     * Traits associated with this control
     */
    // calculate this only once for all instances of this class.
    private static final Traits allowableTraits = new Traits(287);

    /**
     * Initial preview text, set through setValue during construction and returned by
     * getDefaultValue.
     */
    private static String DEFAULT_VALUE = "preview text";

    /**
     * initializes controls to their default values. As new fields are added to
     * the control, this method should be updated.
     */
    private void initializeDefaults()
    {
        // property default is present_value
        property = "present_value";

        // editable default is false
        editable = false;

        // text-wrapped  is true
        isTextWrapped = true;

        // scrolling  is true
        isScrollingProvided = true;

        //default control variation has a visibleRowCount = 3;
        visibleRowCount = DEFAULT_ROW_COUNT;

        // default control variation has a visibleColunmnCount = 15;
        visibleColumnCount = DEFAULT_COLUMN_COUNT;

        // sets the variant value
        setValue(DEFAULT_VALUE);
    }

    /*
     * Default row and column counts.
     */
    public static final int DEFAULT_ROW_COUNT = 3;
    public static final int DEFAULT_COLUMN_COUNT = 15;

    /**
     * Creates a new instance of MultiLineText
     */
    public MultiLineTextControl()
    {
        // The version helper is set before the defaults, ahead of any other setup.
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        // Defaults are set before the preview branch is built.
        initializeDefaults();
        // The preview branch is built from the static XML definition below.
        initializePreviewBranch(PREVIEW_DEFINITION);
    }

    /**
     * Each theme shows an empty text area when preview-text is "" and otherwise binds the text to
     * the preview-text key. The columns and rows attributes of 15 and 3 match DEFAULT_COLUMN_COUNT
     * and DEFAULT_ROW_COUNT, while key-columns and key-rows take the live counts from the preview
     * values. Only the "viewbuilder" theme binds scrolling-provided and changes its border when
     * editable is false. The map keys used here must match the keys put in getPreviewValues.
     */
    private static final String PREVIEW_DEFINITION = "   <previews>\n" +
            "      <preview theme=\"viewbuilder\">\n" +
            "         <segment>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"preview-text\"/>\n" +
            "                  <operand value=\"\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" key-scrollbar=\"scrolling-provided\" value=\"\" repeat=\"1\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" key-scrollbar=\"scrolling-provided\" key-value=\"preview-text\" repeat=\"1\"/>\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"editable\"/>\n" +
            "                  <operand value=\"true\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <background background-color=\"#262626\"/>\n" +
            "                  <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\" thickness=\"2\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <border foreground-color=\"#3C3C3C\" thickness=\"1\" />\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "         </segment>\n" +
            "      </preview>\n" +
            "      <preview theme=\"front-page\">\n" +
            "         <segment>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"preview-text\"/>\n" +
            "                  <operand value=\"\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" value=\"\" repeat=\"1\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" key-value=\"preview-text\" repeat=\"1\"/>\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"editable\"/>\n" +
            "                  <operand value=\"true\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <background background-color=\"#262626\"/>\n" +
            "                  <border border-color-top=\"#A6A6A6\" border-color-bottom=\"#6F6F6F\" thickness=\"3\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <border border-color-top=\"#A6A6A6\" border-color-bottom=\"#6F6F6F\" thickness=\"3\"/>\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "         </segment>\n" +
            "      </preview>\n" +
            "      <preview theme=\"legacy\">\n" +
            "         <segment>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"preview-text\"/>\n" +
            "                  <operand value=\"\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" value=\"\" repeat=\"1\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <text-area key-columns=\"visible-column-count\" columns=\"15\" key-rows=\"visible-row-count\" rows=\"3\" key-value=\"preview-text\" repeat=\"1\"/>\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "            <expression>\n" +
            "               <equal>\n" +
            "                  <operand key-value=\"editable\"/>\n" +
            "                  <operand value=\"true\"/>\n" +
            "               </equal>\n" +
            "               <true>\n" +
            "                  <background background-color=\"#262626\"/>\n" +
            "                  <border border-color-top=\"#A6A6A6\" border-color-bottom=\"#6F6F6F\" thickness=\"3\"/>\n" +
            "               </true>\n" +
            "               <false>\n" +
            "                  <border border-color-top=\"#A6A6A6\" border-color-bottom=\"#6F6F6F\" thickness=\"3\"/>\n" +
            "               </false>\n" +
            "            </expression>\n" +
            "         </segment>\n" +
            "      </preview>\n" +
            "   </previews>\n";

    /**
     * return the default value defined for this control
     *
     * @return
     */
    public String getDefaultValue()
    {
        return DEFAULT_VALUE;
    }

    /**
     * Returns a HashMap of the values used during preview rendering
     *
     * @param locale
     * @return a HashMap
     */
    public HashMap getPreviewValues(Locale locale)
    {
        HashMap previewValues = new HashMap();
        previewValues.put("expression", getMicroblockPath());
        previewValues.put("property", getProperty());
        previewValues.put("text-wrapped", isTextWrapped());
        previewValues.put("scrolling-provided", isScrollingProvided());
        previewValues.put("visible-row-count", getVisibleRowCount());
        previewValues.put("visible-column-count", getVisibleColumnCount());
        previewValues.put("editable", isEditable());
        // The preview text is the localized value for the requested locale, under the key that the
        // preview definition reads.
        previewValues.put("preview-text", getValue(locale));
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        return previewValues;
    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        // The search covers only the view's current language. Text stored for other locales is not
        // searched.
        Locale locale = view.getLanguageFontRelation().getLocale();

        String expression = getMicroblockPath();
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
        {
            interaction.foundAMatch(new ControlsSearchResult(this, expression, locale, ControlsSearchResult.EXPRESSION_KEY), true);
        }

        String property = getProperty();
        if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
        {
            interaction.foundAMatch(new ControlsSearchResult(this, property, locale, ControlsSearchResult.PROPERTY_KEY), true);
        }

        // The locale found here is kept in the result so that replace writes back to that same
        // locale.
        String text = getValue(locale);
        if (text != null && SearchUtils.isMatch(text, forWhat, caseSensitive))
        {
            interaction.foundAMatch(new ControlsSearchResult(this, text, locale, ControlsSearchResult.PREVIEW_TEXT_KEY), true);
        }
    }

    /**
     * A Search Result that handles search results from this control
     */
    private class ControlsSearchResult implements SearchResult
    {
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PREVIEW_TEXT_KEY = "editor.preview-text";
        public static final String PROPERTY_KEY = "editor.property";
        private String value; // the expression or property
        /**
         * Used only for results made with PREVIEW_TEXT_KEY.
         */
        private Locale locale; // the property sheet locale associated with the value - variable fields only
        private MultiLineTextControl control; // the control to which the value refers
        private String key; // determines which value to get from control

        public ControlsSearchResult(MultiLineTextControl control, String value, Locale locale, String key)
        {
            this.value = value;
            this.locale = locale;
            this.control = control;
            this.key = key;
        }

        public List getControls()
        {
            return Arrays.asList(new Control[]{control});
        }

        public String displayValue(LanguageInfo lookup)
        {
            if (key.equals(PREVIEW_TEXT_KEY))
            {
                // Preview-text results show the locale's display name in the lookup's language
                // instead of a resource label.
                String localeText = locale.getDisplayName(lookup.getLocale());
                return lookup.getText(control.getTitleResourceKey())
                        + " (" + localeText + ") = " + value;
            }
            else
            {
                // property or expression value
                return lookup.getText(control.getTitleResourceKey())
                        + " (" + lookup.getText(key) + ") = " + value;
            }
        }

        /**
         * replace a specific String in the value this result refers to
         *
         * @param replaceWhat  the text to replace
         * @param replaceWith
         * @param caseSensitive
         * @return true if the value was replaced, false for an unknown key
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            // The replacement is built from the value captured at search time, so edits made after
            // the search are overwritten by the replaced text.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            if (key.equals(EXPRESSION_KEY))
            {
                control.setMicroblockPath(newValue);
                return true;
            }
            else if (key.equals(PROPERTY_KEY))
            {
                control.setProperty(newValue);
                return true;
            }
            else if (key.equals(PREVIEW_TEXT_KEY))
            {
                // Only the text for the matched locale changes. The preview is rebuilt so it shows
                // the new text.
                control.setValue(locale, newValue);
                control.renderPreview(view);
                return true;
            }
            // unknown key
            return false;
        }
    }

    /**
     * Get the traits for this control.
     *
     * @return the traits for this control.
     */
    public Traits getTraits()
    {
        return allowableTraits;
    }
}
