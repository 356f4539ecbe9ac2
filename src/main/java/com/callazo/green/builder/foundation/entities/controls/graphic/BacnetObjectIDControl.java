/*
 * Defines a palette control that pairs an expression (microblock path) with a property name,
 * defaulting to "present_value", plus two flags: editable and instance-number-only. It also
 * supplies the values its preview is drawn from and takes part in text search and replace.
 * getPreviewValues publishes the path, property, flags and Style trait under fixed keys, and the
 * XML in PREVIEW_DEFINITION tests those keys to choose what each theme draws. search checks the
 * path and the property separately and reports each hit as a ControlsSearchResult, whose replace
 * writes the new text back through the matching setter.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Assigns version, expression and editable without declaring them, and reads entityTraitDirector,
 * so all four are inherited state that ControlAbstract or one of its supertypes must provide.
 */
public class BacnetObjectIDControl              extends ControlAbstract
                                                implements Previewable
{
  /**
   * Passed to the VersionHelper built in the constructor, together with the minimum version below.
   */
  private static String CURRENT_VERSION         = "2.5.009";
  /**
   * Second argument to the VersionHelper; the constructor always pairs it with CURRENT_VERSION.
   */
  private static String MINIMUM_VERSION_REQUIRED = "2.5";     

  /**
   * Name of the property the control works with. Defaults to "present_value" and is one of the two
   * fields that search can match and replace can rewrite.
   */
  private String property;
  public String getProperty()                    { return property; }
  /**
   * Stores the value as given. Search replacement also writes through this setter.
   */
  public void   setProperty( String property )
  {
    this.property = property;
  }                  

  /**
   * Published to the preview as "instance-number-only". Together with editable it selects which
   * preview parts are drawn. For example, the drop-list images appear only when editable is true
   * and this flag is false.
   */
  private boolean instanceNumberOnly;
  public boolean isInstanceNumberOnly()         { return instanceNumberOnly; }
  public void    setInstanceNumberOnly( boolean instanceNumberOnly )
  {
    this.instanceNumberOnly = instanceNumberOnly;
  }  
  
  /**
   * The order is fixed. The version helper is set first, then the field defaults, then the preview
   * branch is built from PREVIEW_DEFINITION. That constant is a compile-time string constant, so
   * it is already set when the constructor runs.
   */
  public BacnetObjectIDControl()      {
      version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
      initializeDefaults();
      initializePreviewBranch(PREVIEW_DEFINITION);
  }
  /**
   * A new control starts with an empty expression, the "present_value" property, editing off and
   * instance-number-only on. With editable false, the view-builder theme draws its text pieces
   * plain, with no spacers, backgrounds or drop-list image.
   */
  private void initializeDefaults()
  {
    expression         = "";
    property           = "present_value";
    editable           = false;
    instanceNumberOnly = true;
  }

  /**
   * Fixed identifier string for this control type. Every instance returns the same value.
   */
  public String getName() { return "bacnet-object-id"; }
  
  /**
   * The palette icon comes from a shared VbImage constant, not from any instance state.
   */
  public        ImageIcon getIconForPalette() { return VbImage.BACNET_OBJECT_ID_CONTROL.getIcon(); }


  //------------------------------------------------------------------------------
  //          Previewable
  //------------------------------------------------------------------------------
  public String getTitleResourceKey()           { return "controls.bacnet-object-id"; }

  /**
   * Builds a new map on each call, so later changes to the control show up in the next preview.
   * The keys "editable" and "instance-number-only" must match the key-value operands in
   * PREVIEW_DEFINITION exactly. A renamed key would leave those expressions with nothing to
   * compare against. The map is a raw HashMap holding String, Boolean and Style values.
   */
  @Override
  public HashMap getPreviewValues( Locale locale )
  {

    // Collect the values used to render the preview
    HashMap previewValues = new HashMap();

    // The path is published under "expression", but none of the preview definitions in this class
    // refer to that key.
    previewValues.put( "expression", this.getMicroblockPath() );
    previewValues.put( "property",   this.getProperty() );
    // Autoboxed to Boolean. The preview definitions compare this value and the next one against
    // the literal operands true and false.
    previewValues.put( "editable",  	this.isEditable() );
    previewValues.put( "instance-number-only",this.isInstanceNumberOnly() );
    // Looked up from the trait director on each call, so the preview uses whatever Style trait is
    // current at that moment.
    previewValues.put( "style",      this.entityTraitDirector.getTrait( Style.class ) );

    return previewValues;
  }

  /**
   * Describes one search hit: the control, the text matched at search time, and a key naming which
   * field it came from. Being an inner class it also holds an outer instance, but it works only
   * through the control passed in.
   */
  private class ControlsSearchResult             implements SearchResult
  {
    /**
     * Each key has two jobs. displayValue passes it to LanguageInfo.getText as a resource key for
     * the field label, and replace compares it to choose which setter to call.
     */
    public static final String EXPRESSION_KEY = "editor.microblock";
    public static final String PROPERTY_KEY   = "editor.property";

    /**
     * A snapshot taken when the match was found. replace builds its new text from this snapshot,
     * not from the control's current field, so a field edited after the search is overwritten with
     * text based on the old value.
     */
    private String value;
    private BacnetObjectIDControl control;
    private String key;

    /**
     * search is the only caller shown. It always passes one of the two key constants, so key is
     * never null there.
     */
    public ControlsSearchResult( BacnetObjectIDControl control, String value, String key )
    {
      this.value   = value;
      this.control = control;
      this.key     = key;
    }

    /**
     * Arrays.asList over a one-element array returns a fixed-size list, so callers cannot add to
     * or remove from it.
     */
    public List getControls()
    {
      return Arrays.asList( new Control[]{ control } );
    }

  	/**
  	 * Joins the translated control title, the translated field label in quotes and parentheses,
  	 * and the raw matched text. For example, title text T, label text L and value present_value
  	 * give "T ( 'L' ) = present_value".
  	 */
  	public String displayValue( LanguageInfo lookup )
    {
	  return lookup.getText( control.getTitleResourceKey() ) + " ( '" + lookup.getText( key ) + "' ) = " + value;
    }

    public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
    {
      // SearchUtils.replace works on the stored snapshot with the given case sensitivity. The
      // result is computed before the key is checked, and it is discarded if the key matches
      // neither field.
      String newValue = SearchUtils.replace( value, replaceWhat, replaceWith, caseSensitive );

	  // Keys are compared with equals, so a key with the same text also matches, not only the
	  // constant instance.
	  if ( key.equals( EXPRESSION_KEY ) )
      {
        // Writes back through setMicroblockPath, the counterpart of the getMicroblockPath call
        // that search read the value from.
        control.setMicroblockPath(newValue);
      }
      else if ( key.equals( PROPERTY_KEY ) )
      {
        //Todo: Should we worry about the fact that the property might not be valid?
        control.setProperty(newValue);
      }
      else
      {
        // Returns false with the control unchanged. The result objects that search creates always
        // carry one of the two known keys.
        return false;
      }
      // Returns true only once one of the two setters has been called.
      return true;
    }
  }

 /**
  * Checks the microblock path and the property independently, so one control can report zero, one
  * or two results for a single search. Each result is passed to foundAMatch with true as its
  * second argument.
  */
 public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
  {
    // Read through the getter rather than the inherited expression field, matching what replace
    // later writes through setMicroblockPath.
    String expression = this.getMicroblockPath();
    // A null path is skipped before the match test, so SearchUtils.isMatch never sees a null value
    // from this call.
    if ( expression != null )
    {
      if ( SearchUtils.isMatch( expression, forWhat, caseSensitive ) )
      {
        // Tagged with EXPRESSION_KEY, so replacing this hit rewrites the microblock path.
        interaction.foundAMatch( new ControlsSearchResult( this, expression, ControlsSearchResult.EXPRESSION_KEY ), true );
      }
    }

    // This local shadows the field, and it is read through the getter like the path above.
    String property = getProperty();
    if ( property != null )
    {
      if ( SearchUtils.isMatch( property, forWhat, caseSensitive ) )
      {
        // Tagged with PROPERTY_KEY, so replacing this hit calls setProperty with the new text.
        interaction.foundAMatch( new ControlsSearchResult( this, property, ControlsSearchResult.PROPERTY_KEY ), true );
      }
    }
  }

  /**
   * One Traits instance shared by every BacnetObjectIDControl. Any change made to it through
   * getTraits affects all instances.
   */
  private static final Traits allowableTraits =  new Traits( 279 );
  /**
   * Returns the shared static instance, not a copy.
   */
  @Override
  public Traits getTraits()                     { return allowableTraits; }

  /**
   * Holds three themes: viewbuilder, front-page and legacy. Each theme is a list of segments whose
   * expressions test key-value operands against literals, joined by <and/>, and draw the children
   * of <true> or, where present, <false>. Trace the defaults (editable false) through viewbuilder:
   * every conditional draws nothing, so only the unconditional texts "XXXXXXXXXXXXXXXXX ", "0000",
   * ", #" and "0000000" appear, in that order. In legacy, the same four texts come only from the
   * first segment. Its three later segments all require editable true.
   */
  private static final String PREVIEW_DEFINITION =
	"<previews>\n"
	+"   <preview theme=\"viewbuilder\">\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <text repeat=\"1\" value=\"XXXXXXXXXXXXXXXXX \"/>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <background background-color=\"#262626\"/>\n"
	+"               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <image file=\"/controls/DropListButton3.gif\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <text repeat=\"1\" value=\"0000\"/>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <background background-color=\"#262626\"/>\n"
	+"               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <text repeat=\"1\" value=\", #\"/>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <text repeat=\"1\" value=\"0000000\"/>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <background background-color=\"#262626\"/>\n"
	+"               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"   </preview>\n"
	+"   <preview theme=\"front-page\">\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"2\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <text repeat=\"1\" value=\"XXXXXXXXXXXXXXXXX \"/>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"	
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <image file=\"/controls/DropListButton.gif\"/>\n"
	+"               <border border-color-top=\"#929292\" border-color-bottom=\"#929292\"/>\n"
	+"               <pixel-spacer size=\"1\" plane=\"horizontal\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"               <text repeat=\"1\" value=\"\"/>  <!--Believe it or not, this is required for the previous spacer to take effect.-->\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"	
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <text repeat=\"1\" y-offset=\"4\" value=\"0000\"/>\n"
	+"            </true>\n"
	+"            <false>\n"
	+"               <text repeat=\"1\" value=\"0000\"/>\n"
	+"            </false>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"		
	+"            <true>\n"
	+"               <underline thickness=\"2\" two-tone=\"true\" foreground-color=\"#666666\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <pixel-spacer size=\"1\" plane=\"vertical\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"			
	+"            <true>\n"
	+"               <text repeat=\"1\" y-offset=\"4\" value=\", #\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"				
	+"            <true>\n"
	+"               <text repeat=\"1\" y-offset=\"1\" value=\", #\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <text repeat=\"1\" value=\", #\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"				
	+"            <true>\n"
	+"               <text repeat=\"1\" y-offset=\"4\" value=\"0000000\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"				
	+"            <true>\n"
	+"               <text repeat=\"1\" y-offset=\"1\" value=\"0000000\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"			
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <text repeat=\"1\" value=\"0000000\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"	
	+"               <underline thickness=\"2\" two-tone=\"true\" foreground-color=\"#666666\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"   </preview>\n"
	+"   <preview theme=\"legacy\">\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"
	+"            <true>\n"
	+"               <text repeat=\"1\" value=\"XXXXXXXXXXXXXXXXX \"/>\n"
	+"               <text repeat=\"1\" value=\"0000\"/>\n"
	+"               <text repeat=\"1\" value=\", #\"/>\n"
	+"               <text repeat=\"1\" value=\"0000000\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"			
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"false\"/>\n"
	+"            </equal>\n"					
	+"            <true>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"               <text repeat=\"1\" value=\"XXXXXXXXXXXXXXXXX \"/>\n"
	+"               <text repeat=\"1\" value=\"0000\"/>\n"
	+"               <text repeat=\"1\" value=\", #\"/>\n"
	+"               <text repeat=\"1\" value=\"0000000\"/>\n"
	+"               <border border-color-top=\"#FFF660\" border-color-bottom=\"#FFF660\"/>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"            </true>\n"			
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"			
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"					
	+"            <true>\n"
	+"               <text repeat=\"1\" value=\"XXXXXXXXXXXXXXXXX \"/>\n"
	+"               <text repeat=\"1\" value=\"0000\"/>\n"
	+"               <text repeat=\"1\" value=\", #\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"      <segment>\n"
	+"         <expression>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"editable\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"			
	+"            <and/>\n"
	+"            <equal>\n"
	+"               <operand key-value=\"instance-number-only\"/>\n"
	+"               <operand value=\"true\"/>\n"
	+"            </equal>\n"						
	+"            <true>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"               <text repeat=\"1\" value=\"0000000\"/>\n"  
	+"               <border border-color-top=\"#FFF660\" border-color-bottom=\"#FFF660\"/>\n"
	+"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n"
	+"            </true>\n"
	+"         </expression>\n"
	+"      </segment>\n"
	+"   </preview></previews>\n";
}
