/*
 * Defines a resizable trend graph control that holds a title font size, a trend font size and the
 * inherited microblock path. The constructor sets a version pair, sets defaults and builds the
 * preview branch from an XML definition whose size rules pick a small, medium or large sample
 * image. getPreviewValues gives that preview the current width, height, font sizes, path and
 * style, under the same "width" and "height" keys the XML operands read. search matches the
 * microblock path and returns a result whose replace writes the new path back into the control.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Definition of the TrendGraphControl.
 *
 */
public class TrendGraphControl extends ControlAbstract implements Previewable, Sizable
{
    /**
     * Passed with the minimum below to VersionHelper in the constructor, so each new instance
     * carries both values.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    //default fontsize
    public static final int DEFAULT_TITLE_FONT_SIZE = 14;
    public static final int DEFAULT_TREND_FONT_SIZE = 10;
    /**
     * initializeDefaults sets this to DEFAULT_TITLE_FONT_SIZE, and the setter accepts any int
     * without a range check.
     */
    private int titleFontSize;
    private int trendFontSize;

    public int getTitleFontSize()
    {
        return titleFontSize;
    }

    public void setTitleFontSize( int titleFontSize )
    {
        this.titleFontSize = titleFontSize;
    }

    public int getTrendFontSize()
    {
        return trendFontSize;
    }

    public void setTrendFontSize( int trendFontSize )
    {
        this.trendFontSize = trendFontSize;
    }

    /**
     * Changes the rectangle returned by getBounds in place rather than replacing it, so only its
     * width and height change and its location stays.
     */
    @Override
    public void setSize( Dimension size )
    {
        getBounds().setSize( size );
    }

    /**
     * Copies location and size from the argument into the rectangle returned by getBounds rather
     * than storing the argument, so later changes to the caller's Rectangle do not move the
     * control.
     */
    @Override
    public void setBounds( Rectangle bounds )
    {
        getBounds().setBounds( bounds );
    }

   /**
   * Must override ControlAbstract's method. Let Controls changes Size.
   */
    @Override
    public void setCustomBounds( Rectangle newSize )
    {
        setBounds( newSize );
    }

    public boolean isSizable()
    {
        return true;
    }

    public Type getSizableType()
    {
        return Type.All;
    }

    /**
     * Fixed identifier for this control type, separate from the localized title looked up through
     * getTitleResourceKey.
     */
    public String getName()
    {
        return "trend";
    }

    public ImageIcon getIconForPalette()
    {
        return VbImage.TREND_GRAPH_CONTROL.getIcon();
    }

    public String getTitleResourceKey()
    {
        return "controls.trend";
    }

    /**
     * Shared by every instance and returned unchanged from getTraits.
     */
    private static final Traits allowableTraits = new Traits( 257 );

    /**
     * Size rules for the preview, read against the width and height entries from getPreviewValues.
     * Height under 195 or width under 301 selects the small image. Height 195 to 404 with width
     * 301 to 602 selects the medium one, so a control 400 wide and 250 high shows medium. The
     * third segment selects the large image for bigger bounds. Each image is scaled to the
     * control's own width and height and drawn with a border.
     */
    private static final String PREVIEW_DEFINITION = "" +
            "<previews>\n" +
            "   <preview>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <less-than>\n" +
            "               <operand key-value=\"height\"/>\n" +
            "               <operand value=\"195\"/>\n" +
            "            </less-than>\n" +
            "            <or/>\n" +
            "            <less-than>\n" +
            "               <operand key-value=\"width\"/>\n" +
            "               <operand value=\"301\"/>\n" +
            "            </less-than>\n" +
            "            <true>\n" +
            "               <sizeable-image file=\"/controls/cjtrend_small.gif\" key-width=\"width\" key-height=\"height\" border=\"true\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"height\"/>\n" +
            "               <operand value=\"194\"/>\n" +
            "            </greater-than>\n" +
            "            <and/>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"width\"/>\n" +
            "               <operand value=\"300\"/>\n" +
            "            </greater-than>\n" +
            "            <and/>\n" +
            "            <less-than>\n" +
            "               <operand key-value=\"height\"/>\n" +
            "               <operand value=\"405\"/>\n" +
            "            </less-than>\n" +
            "            <and/>\n" +
            "            <less-than>\n" +
            "               <operand key-value=\"width\"/>\n" +
            "               <operand value=\"603\"/>\n" +
            "            </less-than>\n" +
            "            <true>\n" +
            "               <sizeable-image file=\"/controls/cjtrend_medium.gif\" key-width=\"width\" key-height=\"height\" border=\"true\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "      <segment>\n" +
            "         <expression>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"height\"/>\n" +
            "               <operand value=\"405\"/>\n" +
            "            </greater-than>\n" +
            "            <and/>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"width\"/>\n" +
            "               <operand value=\"300\"/>\n" +
            "            </greater-than>\n" +
            "            <or/>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"width\"/>\n" +
            "               <operand value=\"602\"/>\n" +
            "            </greater-than>\n" +
            "            <and/>\n" +
            "            <greater-than>\n" +
            "               <operand key-value=\"height\"/>\n" +
            "               <operand value=\"194\"/>\n" +
            "            </greater-than>\n" +
            "            <true>\n" +
            "               <sizeable-image file=\"/controls/cjtrend_large.gif\" key-width=\"width\" key-height=\"height\" border=\"true\"/>\n" +
            "            </true>\n" +
            "         </expression>\n" +
            "      </segment>\n" +
            "   </preview>\n" +
            "</previews>\n";

    /**
     * Sets the versions first, then the defaults, then builds the preview branch from
     * PREVIEW_DEFINITION.
     */
    public TrendGraphControl()
    {
        version = new VersionHelper( CURRENT_VERSION, MINIMUM_VERSION_REQUIRED );
        initializeDefaults();
        initializePreviewBranch( PREVIEW_DEFINITION );        
    }

    /**
     * Initialize control default values.
     */
    private void initializeDefaults()
    {
        // Clears the inherited expression; the font sizes start at the public defaults, 14 for the
        // title and 10 for the trend.
        expression = "";    
        titleFontSize = DEFAULT_TITLE_FONT_SIZE;
        trendFontSize = DEFAULT_TREND_FONT_SIZE;        
    }

    /**
     * Builds a new raw map on each call and autoboxes the int values to Integer. The style entry
     * is whatever Style trait the trait director holds at the time of the call.
     */
    public HashMap getPreviewValues( Locale locale )
    {
        HashMap previewValues = new HashMap();

        // for preview
        previewValues.put( "expression",     getMicroblockPath() );
        previewValues.put( "trend-font-size", getTrendFontSize() );
        previewValues.put( "title-font-size", getTitleFontSize() );
        // These two keys must match the key-value operands and the key-width and key-height
        // attributes in PREVIEW_DEFINITION.
        previewValues.put( "width",          getBounds().width );
        previewValues.put( "height",         getBounds().height );
        previewValues.put( "style",          entityTraitDirector.getTrait( Style.class ) );

        return previewValues;
    }

    /**
     * Searches only the microblock path; a null path gives no result, and each control reports at
     * most one match.
     */
    public void search( View view, String forWhat, boolean caseSensitive, SearchInteraction interaction )
    {
        String expression = getMicroblockPath();
        if ( expression != null && SearchUtils.isMatch( expression, forWhat, caseSensitive ) )
        {
            // This key equals TREND_LOCATION_KEY, which is what lets replace write back to the
            // control.
            interaction.foundAMatch( new ControlsSearchResult( this, expression,"editor.trend-location" ), true );
        }
    }


    /**
     * An inner class, so each result also keeps a reference to the enclosing control; it captures
     * the value at search time.
     */
    private class ControlsSearchResult implements SearchResult
    {
        public static final String TREND_LOCATION_KEY="editor.trend-location";

        private String value;
        private TrendGraphControl control;
        private String key;

        public ControlsSearchResult( TrendGraphControl control, String value, String key )
        {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        public List getControls()
        {
            // Wraps the single owning control in a fixed-size list.
            return Arrays.asList( new Control[]{ control } );
        }

        public String displayValue( LanguageInfo lookup )
        {
            // Produces the form title ( 'key text' ) = value, looking up both labels through the
            // given LanguageInfo.
            return lookup.getText( control.getTitleResourceKey() ) + " ( '" + lookup.getText( key ) + "' ) = " + value;
        }

        /**
         * Replacement runs on the value captured at search time, not on the control's current
         * path, so a path changed since the search is overwritten with text built from the old
         * one. Returns true only for the trend location key; any other key leaves the control
         * unchanged and returns false.
         */
        public boolean replace( View view, String replaceWhat, String replaceWith, boolean caseSensitive )
        {
            String newValue = SearchUtils.replace( value, replaceWhat, replaceWith, caseSensitive );            
            if ( key.equals( TREND_LOCATION_KEY ) )
            {
                control.setMicroblockPath( newValue );
                return true;
            }

            return false;
        }
    }

    /**
     * Can be overwritten if control
     * don't support Traits, will return null. Otherwise return an Traits instance.
     *
     * @return Traits data
     */
    public Traits getTraits()
    {
        // Every instance returns the same shared static Traits object.
        return allowableTraits;
    }
}
