/*
 * Defines the date-field control for the view builder: it holds the bound property name and a
 * day-of-week flag, and supplies a palette icon, a title resource key, its allowed traits and a
 * default style. The constructor sets version info and defaults, then hands over an XML preview
 * definition whose conditions read the keys "editable" and "show-day-of-week". getPreviewValues
 * fills a map with those same keys from the control's current state. search reports one result for
 * the microblock path and one for the property, and each result's replace sends the new text to
 * the setter chosen by the key it was created with.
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
 * Date Field widget.
 */
public class DateControl extends ControlAbstract implements Previewable, DefaultStyleable {
   /**
    * Passed, together with the minimum version below, to the VersionHelper built in the
    * constructor.
    */
   private static String CURRENT_VERSION = "2.5.009";
   private static String MINIMUM_VERSION_REQUIRED = "2.5";

   /** Property value of the Date control. */
   private String property;

   /**
    * Name of the bound property; it starts as "present_value" and may be rewritten by a
    * search-and-replace on the property key.
    */
   public String getProperty()
   {
      return property;
   }

   public void setProperty(String property)
   {
      this.property = property;
   }

   /** Whether the day of week is shown in the Date control. */
   private boolean isDayOfWeekShown = false;

   /**
    * Drives the "show-day-of-week" preview key, which turns on the day-of-week segments of every
    * preview theme.
    */
   public boolean isDayOfWeekShown()
   {
      return isDayOfWeekShown;
   }

   public void setDayOfWeekShown(boolean isDayOfWeekShown)
   {
      this.isDayOfWeekShown = isDayOfWeekShown;
   }

   /**
    * Returns the internal name of this control.
    * @return the internal name of this control.
    */
   public String getName() {
      // Fixed for all instances; it does not depend on any field.
      return "date";
   }

   /**
    * Returns the icon for the palette.
    * @return the icon for the palette.
    */
   public ImageIcon getIconForPalette() {
      // The icon comes from the shared VbImage entry for date controls, not from per-instance
      // state.
      return VbImage.DATE_CONTROL.getIcon();
   }

   /**
    * Returns the resource key for the title for this control.
    * @return the resource key for the title for this control.
    */
   public String getTitleResourceKey() {
      // A key rather than display text; ControlsSearchResult.displayValue resolves it through a
      // LanguageInfo.
      return "controls.date";
   }

   /** A set of Traits defined for the Date control. */
   private static final Traits allowableTraits = new Traits(279);
   
   /**
    * Holds one preview per theme ("viewbuilder", "front-page", "legacy"), each drawing the sample
    * text MM/DD/YYYY. Conditions compare the "editable" and "show-day-of-week" keys from
    * getPreviewValues with "true". When editable, the viewbuilder theme adds background and border
    * styling, front-page adds underlines, and both append a calendar image. The day-of-week text
    * "Wednesday" and a separating space appear only when show-day-of-week is true. The drop-list
    * image needs both keys to be true. The legacy theme puts everything in a single segment
    * instead of one segment per part.
    */
   private static final String PREVIEW_DEFINITION =
      "<previews>\n" +
"   <preview theme=\"viewbuilder\">\n" +
"      <segment>\n" +
"         <text repeat=\"1\" value=\"MM\"/>\n" +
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
"         <text repeat=\"1\" value=\"/\"/>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <text repeat=\"1\" value=\"DD\"/>\n" +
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
"         <text repeat=\"1\" value=\"/\"/>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <text repeat=\"1\" value=\"YYYY\"/>\n" +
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
"               <pixel-spacer size=\"2\" plane=\"vertical\"/>\n" +
"               <image file=\"/controls/Calendar2.gif\"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\" \"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\"Wednesday\"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"editable\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <and/>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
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
"            <and/>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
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
"         <text repeat=\"1\" value=\"MM\"/>\n" +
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
"         <text repeat=\"1\" value=\"/\"/>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <text repeat=\"1\" value=\"DD\"/>\n" +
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
"         <text repeat=\"1\" value=\"/\"/>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <text repeat=\"1\" value=\"YYYY\"/>\n" +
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
"               <operand key-value=\"editable\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <pixel-spacer size=\"2\" plane=\"vertical\"/>\n" +
"               <image file=\"/controls/Calendar2.gif\"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\" \"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"      </segment>\n" +
"      <segment>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\"Wednesday\"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"editable\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <and/>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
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
"         <text repeat=\"1\" value=\"MM\"/>\n" +
"         <text repeat=\"1\" value=\"/\"/>\n" +
"         <text repeat=\"1\" value=\"DD\"/>\n" +
"         <text repeat=\"1\" value=\"/\"/>\n" +
"         <text repeat=\"1\" value=\"YYYY\"/>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\" \"/>\n" +
"            </true>\n" +
"         </expression>\n" +
"         <expression>\n" +
"            <equal>\n" +
"               <operand key-value=\"show-day-of-week\"/>\n" +
"               <operand value=\"true\"/>\n" +
"            </equal>\n" +
"            <true>\n" +
"               <text repeat=\"1\" value=\"Wednesday\"/>\n" +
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

   /** Default constructor. */
   public DateControl() {
      // Field initializers such as isDayOfWeekShown = false run after this call and before the
      // body below.
      super();

      // Both static version strings are passed here, so every new control starts with the same
      // version pair.
      version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
      // Sets the defaults before the preview definition is handed over.
      initializeDefaults();
      // The same static XML string is used by every instance; only the values returned by
      // getPreviewValues differ between controls.
      initializePreviewBranch(PREVIEW_DEFINITION);
   }

   /** Initializes the default values for this new date control. */
   private void initializeDefaults() {
      // expression and editable are fields inherited from ControlAbstract; a new date control
      // starts not editable, bound to "present_value", with the day of week hidden.
      expression            = "";
      property              = "present_value";
      editable              = false;
      isDayOfWeekShown      = false;
   }

   public Style getDefaultStyle(Style blankStyle)
   {
      // Works on the result of blankStyle.copy() rather than on blankStyle itself, and changes
      // only the foreground color on it.
      Style newBaseStyle = (Style) blankStyle.copy();
      // DEFAULT_YELLOW_TEXT_COLOR is inherited, not defined here.
      newBaseStyle.setForegroundColor(DEFAULT_YELLOW_TEXT_COLOR);

      return newBaseStyle;
   }

   /** {@inheritDoc} */
   public HashMap getPreviewValues(Locale locale)
   {
      // Keys must match the key-value names used in PREVIEW_DEFINITION, or the conditions there
      // will not see the control's state.
      HashMap previewValues = new HashMap();

      // The "expression" entry holds the microblock path from getMicroblockPath(), not the
      // inherited expression field.
      previewValues.put("expression", getMicroblockPath());
      previewValues.put("property", getProperty());
      // Booleans go into the raw map autoboxed; the preview XML compares these keys against the
      // text "true".
      previewValues.put("editable", isEditable());
      previewValues.put("show-day-of-week", isDayOfWeekShown());

      // Adds the control's current Style trait so the preview can use it.
      previewValues.put("style", entityTraitDirector.getTrait(Style.class));

      return previewValues;
   }

   public void search(View view, String subject, boolean caseSensitive, SearchInteraction tracker) {

      // The two fields are checked independently, so one control can report zero, one or two
      // matches for the same subject.
      String microblock = getMicroblockPath();
      // A null microblock path is skipped rather than passed to SearchUtils.isMatch.
      if (microblock != null && SearchUtils.isMatch(microblock, subject, caseSensitive))
      {
         // The result stores the matched text and EXPRESSION_KEY, which later tells replace to
         // call setMicroblockPath.
         tracker.foundAMatch(new ControlsSearchResult(this, microblock, ControlsSearchResult.EXPRESSION_KEY), true);
      }

      // This local shadows the field but reads it through getProperty().
      String property = getProperty();
      if (property != null && SearchUtils.isMatch(property, subject, caseSensitive))
      {
         // PROPERTY_KEY here makes a later replace write back through setProperty.
         tracker.foundAMatch(new ControlsSearchResult(this, property, ControlsSearchResult.PROPERTY_KEY), true);
      }
   }

   /**
    * Links one search hit to the control and to the field it came from; key is one of the two
    * constants below and decides where a replacement is written.
    */
   private class ControlsSearchResult implements SearchResult {

      /**
       * Resource keys, used both as labels in displayValue and as selectors in replace.
       */
      public static final String EXPRESSION_KEY = "editor.microblock";
      public static final String PROPERTY_KEY = "editor.property";

      /**
       * Holds the field's text as it was when the match was found.
       */
      private String value;
      private DateControl control;
      private String key;

      public ControlsSearchResult(DateControl control, String theMatch, String key)
      {
         this.value = theMatch;
         this.control = control;
         this.key = key;
      }


      /**
       * Returns a single-element list built by Arrays.asList over an array holding just this
       * result's control.
       */
      public List getControls()
      {
         return Arrays.asList(new Control[] {control});
      }

      public String displayValue(LanguageInfo tagManager)
      {
         // Builds text of the form "<title> ( '<key text>' ) = <value>"; for example, if the title
         // key resolves to "Date" and PROPERTY_KEY to "Property", a value "present_value" gives
         // "Date ( 'Property' ) = present_value".
         return tagManager.getText(control.getTitleResourceKey()) + " ( '" + tagManager.getText(key) + "' ) = " + value;
      }

      public boolean replace(View view, String searchFor, String replaceWith, boolean caseSensitive)
      {
         // The replacement is applied to the value captured at search time, not re-read from the
         // control, so the field is set to newValue built from that captured text.
         String newValue = SearchUtils.replace(value, searchFor, replaceWith, caseSensitive);
         // String equality, not identity, selects the target field; the key decides whether the
         // microblock path or the property is written.
         if (key.equals(EXPRESSION_KEY)) {
            control.setMicroblockPath(newValue);
            return true;
         }
         if (key.equals(PROPERTY_KEY)) {
            control.setProperty(newValue);
            return true;
         }
         // Reached only for a key other than the two constants; nothing is changed and false is
         // returned.
         return false;
      }
   }

   /**
    * Returns the traits allowed for this control.
    * @return the traits allowed for this control.
    */
   public Traits getTraits()
   {
      // Every DateControl returns the same static Traits instance.
      return allowableTraits;
   }
}
