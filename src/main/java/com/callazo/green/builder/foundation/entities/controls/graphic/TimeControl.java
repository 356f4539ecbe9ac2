/*
 * Defines a palette control that shows one time value. It holds a property name, a microblock path
 * and a numeric display format, and it describes how it is drawn in three preview themes. The
 * constructor sets the version pair, resets the editable fields to their defaults, then passes the
 * XML in PREVIEW_DEFINITION to initializePreviewBranch. getPreviewValues supplies the keys that
 * the XML's key-value operands test, chiefly display-format and editable, so the map keys and the
 * XML operand names must stay in step. search reports hits in the microblock path and in the
 * property as inner result objects. Each result's replace writes the edited text back through the
 * matching setter.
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
 * Implements Previewable through getPreviewValues and DefaultStyleable through getDefaultStyle,
 * and takes the rest of the control contract from ControlAbstract. The inherited fields
 * expression, editable, version and entityTraitDirector, and the constant
 * DEFAULT_YELLOW_TEXT_COLOR, are used below without being declared here, so renaming them in the
 * superclass breaks this class.
 */
public class TimeControl extends ControlAbstract implements Previewable, DefaultStyleable
{
    /**
     * Current version string. The constructor passes it to the VersionHelper as the first
     * argument, paired with MINIMUM_VERSION_REQUIRED. Both are plain statics, so their values are
     * read each time an instance is built.
     */
    private static String CURRENT_VERSION = "2.5.009";

    /**
     * Lowest version string, passed to the VersionHelper as the second argument. Every instance
     * built by the constructor below gets the same pair.
     */
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Name of the value the control shows. initializeDefaults sets it to present_value,
     * getPreviewValues puts it in the map under the key property, and search and replace read and
     * write it only through the accessors below.
     */
    private String property;

    /**
     * Returns the field as stored, which may be null if a caller set it so. search checks for null
     * before matching, so a null property is simply not reported.
     */
    public String getProperty() {
        // Gives no copy or default, so callers see exactly what setProperty or replace last
        // stored.
        return property;
    }

    /**
     * Stores the value without any check. ControlsSearchResult.replace also calls this to write
     * back text edited by find-and-replace, so any validation or side effect added here runs on
     * replace too.
     */
    public void setProperty(String property) {
        // Null and the empty string are both accepted here.
        this.property = property;
    }
    
    /**
     * Format code that the preview XML tests under the key display-format. The field initializer
     * gives 15, and initializeDefaults sets 15 again after the superclass constructor has run.
     * Only the values 1, 2, 3, 4, 6, 7, 8, 12, 14 and 15 appear in the preview tests. Any other
     * value, such as 5, matches none of the text tests, so no time text is shown for it.
     */
    private int displayFormat = 15;

    /**
     * Read by getPreviewValues, which boxes the int into the preview map.
     */
    public int getDisplayFormat()
    {
        // Returns the stored code unchanged, including values the preview XML does not list.
        return displayFormat;
    }

    /**
     * Accepts any int with no range check. A value outside the ten tested in the preview XML is
     * kept and matches no text expression there.
     */
    public void setDisplayFormat(int displayFormat)
    {
        // Only a later preview rebuild or getPreviewValues call sees the new code; this setter
        // triggers nothing itself.
        this.displayFormat = displayFormat;
    }


    /**
     * Fixed identifier for this control type, the same string for every instance.
     */
    @Override
    public String
    getName()
    {
        // Constant result, independent of the instance's fields.
        return "time";
    }



    /*
     * The graphic icon used to represent the control in the palette
     */
    /**
    * @return the image to display when referring to this class
    */
   @Override
   public ImageIcon getIconForPalette()
   {
      // The icon comes from the shared VbImage TIME_CONTROL entry, so every instance shows the
      // same palette image.
      return VbImage.TIME_CONTROL.getIcon();
   }

    /**
     * return a string that is the key into the resource bundle for this objects title
     */
    @Override
    public String getTitleResourceKey()
    {
        // ControlsSearchResult.displayValue also looks up this key to title each search hit.
        // Renaming it therefore changes the search output as well as the palette title.
        return "controls.time";
    }

   /**
    * One Traits object shared by every TimeControl, built once when the class is initialized and
    * returned by getTraits. If that object is changed through the reference getTraits returns,
    * every instance sees the change.
    */
   private static final Traits allowableTraits = new Traits(279);

   /**
    * Builds a ready control in four steps. First the superclass constructor, then the version
    * pair, then the defaults, then the preview definition.
    */
   public TimeControl()
   {
      // The superclass constructor runs first. The field initializers of this class, such as
      // displayFormat = 15, run after it returns and before the next line.
      super();
      // Assigns the inherited version field a helper built from the two static strings above.
      version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
      // Overwrites expression, property, editable and displayFormat. Because this runs after
      // super(), these values replace any the superclass constructor gave the inherited expression
      // and editable fields.
      initializeDefaults();
      // PREVIEW_DEFINITION is already built here, because the class's static initialization
      // finishes before any instance is constructed. That static initialization joins preview1,
      // preview2 and preview3 in declaration order.
      initializePreviewBranch(PREVIEW_DEFINITION);
   }

    /**
     * Sets the state a new control starts with. It is private and is called only from the
     * constructor.
     */
    private void initializeDefaults()
    {
        // The inherited expression field starts as an empty string rather than null.
        expression = "";
        // Default property name. search can match it and replace can rewrite it.
        property = "present_value";
        // Starts not editable. The preview tests on editable compare against true, so the editable
        // decorations in all three themes do not match until this is turned on.
        editable = false;
        // Repeats the field initializer's value. Traced through the viewbuilder preview, format 15
        // gives the text HH:MM:SS.DD AM.
        displayFormat = 15;
    }

   /**
    * Derives this control's default style from a base style by copying it and overriding only the
    * foreground colour.
    */
   @Override
   public Style getDefaultStyle(Style baseStyle)
   {
       // The colour is set on the object that copy() returns, not on baseStyle itself. A null
       // baseStyle throws NullPointerException here, and a copy that is not a Style throws
       // ClassCastException on the cast.
       Style newBaseStyle = (Style)baseStyle.copy();
       // DEFAULT_YELLOW_TEXT_COLOR is inherited. Every other setting stays as copy() produced it.
       newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);
       // Returns the modified copy, never baseStyle.
       return newBaseStyle;       
   }

    /**
     * Builds a new raw HashMap on each call. It holds the values that the preview XML reads
     * through key-value operands. Of the five keys, the XML in this class tests only
     * display-format and editable.
     */
    @Override
    public HashMap getPreviewValues(Locale locale)
    {
        // create a map of the "keys" to preview and the values we want
        // to simulate for them.
        HashMap previewValues = new HashMap();
        // The key expression gets the microblock path from getMicroblockPath, not the inherited
        // expression field that initializeDefaults sets to an empty string.
        previewValues.put("expression", getMicroblockPath());
        // The property name may be null here. HashMap stores a null value without complaint.
        previewValues.put("property", getProperty());
        // Stored as a boxed Boolean. Every theme's XML compares this key with the value true to
        // decide on its editable decorations.
        previewValues.put("editable", isEditable());
        // Stored as a boxed Integer under display-format, the exact key the XML's display-format
        // operands name. Changing either spelling alone stops every format test from matching.
        previewValues.put("display-format", getDisplayFormat());
        // Puts in the Style currently held by the inherited trait director for this control, so
        // the preview reflects the control's present style trait.
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        // The caller owns the returned map, since it is new on each call.
        return previewValues;
    }

    /**
     * Tests the microblock path and then the property against forWhat. The two checks are
     * independent, so one control can report zero, one or two hits, each as its own result and
     * each with the flag true.
     */
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        // This local hides the inherited expression field inside the method. It holds the
        // microblock path, matching what getPreviewValues puts under the same name.
        String expression = getMicroblockPath();
        // A null path is skipped before SearchUtils.isMatch is reached.
        if (expression!=null && SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
            // The hit records the path text as found, under EXPRESSION_KEY, so a later replace on
            // it goes through setMicroblockPath.
            interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
        }
        // Same pattern for the property, which may also be null.
        String value = getProperty();
        // Example: with property present_value, if SearchUtils.isMatch accepts forWhat against it,
        // a second hit is reported independently of whether the path matched.
        if (value!=null && SearchUtils.isMatch(value, forWhat, caseSensitive)) {
            // Reported under PROPERTY_KEY, so a replace on this hit goes through setProperty.
            interaction.foundAMatch(new ControlsSearchResult(this, value, ControlsSearchResult.PROPERTY_KEY), true);
        }
    }

    /**
     * One search hit: the control, the text found, and a key saying which field the text came
     * from. The key serves both as a resource key for the display text and as the switch in
     * replace. As a non-static inner class, each instance also holds a reference to its enclosing
     * TimeControl, which in search is the same object as control.
     */
    private class ControlsSearchResult implements SearchResult {
        /**
         * Compile-time constant Strings are allowed as static members of an inner class. This one
         * marks a hit in the microblock path and is also looked up as display text.
         */
        public static final String EXPRESSION_KEY = "editor.microblock";
        /**
         * Marks a hit in the property. replace routes on the equality of these two constants, so
         * they must stay distinct.
         */
        public static final String PROPERTY_KEY = "editor.property";

        /**
         * Snapshot of the field text taken at search time. replace works from this value, not from
         * the field's current contents.
         */
        private String value;
        /**
         * The control whose field replace rewrites, and the one element of getControls.
         */
        private TimeControl control;
        /**
         * Holds one of the two keys above when search creates the result. replace calls equals on
         * it, so a null key would throw there.
         */
        private String key;

        /**
         * Stores the three arguments as given, with no checks.
         */
        public ControlsSearchResult(TimeControl control, String value, String key) {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        /**
         * A hit belongs to exactly one control.
         */
        @Override
        public List getControls() {
            // Arrays.asList gives a fixed-size list, so a caller that adds or removes elements
            // gets UnsupportedOperationException.
            return Arrays.asList(new Control[]{control});
        }

        /**
         * Builds the text shown for the hit from two resource lookups and the raw snapshot value.
         */
        @Override
        public String displayValue(LanguageInfo lookup) {
            // Example: if lookup returns T for controls.time and P for editor.property, and value
            // is present_value, the result is T ( 'P' ) = present_value.
            return lookup.getText(control.getTitleResourceKey()) + " ( '" + lookup.getText(key) + "' ) = " + value;
        }

        /**
         * Applies the replacement to the value captured at search time and writes the result into
         * the field that key names. The return value says whether a field was written.
         */
        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // Computed before the key is checked, so it runs even when the key is unknown and
            // false is returned. Because it starts from the snapshot, a field edited after the
            // search is overwritten with a result based on the older text.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            // Path hits are written back through setMicroblockPath.
            if (key.equals(EXPRESSION_KEY)) {
                // The new value is written as returned by SearchUtils.replace, even if it equals
                // the old one.
                control.setMicroblockPath(newValue);
                // Success is reported once the setter has been called.
                return true;
            } else if (key.equals(PROPERTY_KEY)) {
                // Any logic later added to setProperty also runs here.
                control.setProperty(newValue);
                // Same success signal as the path branch.
                return true;
            } else {
                // Any other key leaves the control untouched and reports false.
                return false;
            }
        }
    }


    /**
     * Returns the shared allowableTraits instance.
     */
    @Override
    public Traits getTraits()
    {
          // The same reference for every TimeControl, never a per-instance copy.
          return allowableTraits;
    }
    /**
     * Preview for the viewbuilder theme, in twelve segments. Each text expression ORs
     * display-format tests, and within a segment no two text tests share a value. Read in document
     * order, format 15 gives HH : MM : SS . DD, a space and AM, that is HH:MM:SS.DD AM. Likewise 7
     * gives HH:MM:SS AM, 3 gives HH:MM AM, 1 gives HH AM, 14 gives MM:SS.DD, 12 gives SS.DD, 6
     * gives MM:SS, 2 gives MM, 4 gives SS and 8 gives DD. Editable tests add a background, a
     * border and a horizontal 2-pixel spacer to the HH, MM, SS, DD and AM segments. The size-4
     * spacer segments follow their format list with an editable test that has no or between them.
     */
    private static String preview1 = "   <preview theme=\"viewbuilder\">\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"HH\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"2\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"4\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"8\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"2\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"4\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"8\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\" />\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\" \"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"AM\"/>\n" +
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
            "   </preview>\n";

    /**
     * Preview for the front-page theme. It has the same twelve segments and the same
     * display-format tests as the viewbuilder preview, so each format yields the same text, for
     * example HH:MM:SS.DD AM for 15 and MM:SS for 6. Only the editable decoration differs: where
     * viewbuilder adds a background, a border and a horizontal 2-pixel spacer, this theme adds a
     * two-tone underline of thickness 2. The three size-4 spacer segments keep the same format
     * lists, each followed by an editable test.
     */
    private static String preview2 = "   <preview theme=\"front-page\">\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"HH\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"2\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"4\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"8\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"2\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"4\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"8\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"editable\"/>\n" +
            "               <operand value=\"true\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <pixel-spacer size=\"4\" />\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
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
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\" \"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"AM\"/>\n" +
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
            "   </preview>\n";

    /**
     * Preview for the legacy theme. It is one segment holding every expression in sequence, with
     * no size-4 spacer segments and no background. It opens with a horizontal 2-pixel spacer when
     * editable and ends with a border, one colour top and bottom, plus another such spacer. The
     * text tests appear in the same order as the viewbuilder segments, so read in order, 15 still
     * gives HH:MM:SS.DD AM, 7 gives HH:MM:SS AM and 12 gives SS.DD.
     */
    private static String preview3 = "   <preview theme=\"legacy\">\n" +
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
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"HH\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"2\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"4\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"8\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"MM\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"6\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"12\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\":\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"SS\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"14\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\".\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"DD\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\" \"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "         <expression>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"1\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"3\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"7\"/>\n" +
            "            </equal>\n" +
            "            <or/>\n" +
            "            <equal>\n" +
            "               <operand key-value=\"display-format\"/>\n" +
            "               <operand value=\"15\"/>\n" +
            "            </equal>\n" +
            "            <true>\n" +
            "               <text repeat=\"1\" value=\"AM\"/>\n" +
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
            "   </preview>\n";

    /**
     * Wraps the three theme previews in one previews element. preview1 to preview3 are not final,
     * so this is not a compile-time constant and is built during class initialization in textual
     * order. Those three fields must therefore stay declared above this one; declared below, they
     * would still be null here and be joined as the text null.
     */
    private static final String PREVIEW_DEFINITION = "<previews>\n" +
            preview1 +
            preview2 +
            preview3 +
            "</previews>\n";
}
