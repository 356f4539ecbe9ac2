/*
 * Abstract base for text field controls. It holds three resource keys (language value, style,
 * conditional), whose fields are flattened into JSON under the prefixes lvk., sk. and ck. It also
 * holds editing state: the selected cell range, the baseline offset, the fixed-width flag, the
 * minimum size and the edit mode. Both constructors start the control at 20 by 20.
 * copy(TextFieldControlBase) fills a given instance with the key and layout fields only. The
 * editing state (selection, baseline, minimum size, edit mode) is not copied.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public abstract class TextFieldControlBase extends ControlBase
  implements LanguageValueUser, StyleUser, ConditionalUser, BaseLineUser, TextEnterable, MinimumSize, FixedWidthMode
{
  // Resource keys
  @JsonUnwrapped (prefix = "lvk.")
  private LanguageValueKey languageValueKey;

  /**
   * The style key and conditional key fields are flattened into the owning JSON object with their
   * own prefixes, the same way as the language value key above.
   */
  @JsonUnwrapped(prefix = "sk.")
  private StyleKey styleKey;
  @JsonUnwrapped(prefix = "ck.")
  private ConditionalKey conditionalKey;
  private static final String TYPE = "TextFieldControl";
  private int baseLineFromTop = 0;
  /**
   * Starts as an empty 0:0 range, so fetchSelectedCellRange returns a non-null, non-spanning range
   * until another range is placed.
   */
  private CellRange selectedCellRange = new CellRange();
  /**
   * Package-private so the copy step can assign it directly. setInFixedWidth and
   * setInFixedWidthMode both write this same field.
   */
  Boolean inFixedWidth = false;
  /**
   * Fixed at 1. setMinimumSize adds it twice to each dimension, once for each side.
   */
  private int borderWidth = 1;
  private Dimension minimumSize;
  private Boolean inEditMode = false;

  public TextFieldControlBase()
  {
    super();
    // Every new text field starts at 20 by 20 until its size is changed.
    setSize( new Size(20, 20));
  }

  TextFieldControlBase( String controlId , Location location)
  {
    super( controlId, location);
    setSize( new Size(20, 20));
  }

  @Override
  public Sizable.Type getSizableType()
  {
    return Sizable.Type.All;
  }

  @Override
  public void setInFixedWidth( Boolean inFixedWidth)
  {
    this.inFixedWidth = inFixedWidth;
  }

  public void setInFixedWidthMode(Boolean inFixedWidthMode)
  {
    this.inFixedWidth = inFixedWidthMode;
  }

  @Override
  public Boolean getInFixedWidth()
  {
    return inFixedWidth;
  }

  /**
   * @return The type of this reference.
   */
  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public ImageIcon iconForPalette()
  {
    return VbImage.TEXT_FIELD_CONTROL_TOUCHVIEW.getBorderedIcon( DEFAULT_IMAGE_PADDING );
  }

  public LanguageValueKey getLanguageValueKey()
  {
    return languageValueKey;
  }
  public void setLanguageValueKey( LanguageValueKey languageValueKey )
  {
    this.languageValueKey = languageValueKey;
  }
  public boolean validateLanguageValue( String value )
  {
    // Any value is accepted; this class adds no validation of its own.
    return true;
  }

  @Override
  public String titleResourceKey() {
    return "touchview.controls.text-field";
  }

  public TouchViewControl copy( TextFieldControlBase copy )
  {
    // The id is reset to an empty string so that the copy does not share the original's id.
    copy.setId("");
    copy.setLocation(location);
    // A new LanguageValueKey is built from the same key string, while the style and conditional
    // keys below are passed as the same objects.
    copy.setLanguageValueKey(new LanguageValueKey(languageValueKey.getKey()));
    copy.setStyleKey(styleKey);
    copy.setConditionalKey(conditionalKey);
    // Size is rebuilt with a new Size, so resizing the copy does not resize the original.
    copy.setSize(new Size(getSize()));
    copy.inFixedWidth = inFixedWidth;
    return copy;
  }

  @Override
  public ResourceCopier fetchResourceCopier()
  {
    // Combines the style, conditional and language-value copiers so that all three kinds of
    // resource referenced by this control are handled together.
    return new CompoundResourceCopier( new StyleUserCopier( this ),
        new ConditionalUserCopier( this ), new LanguageValueUserCopier( this ) );
  }

  public CellRange fetchSelectedCellRange()
  {
    return selectedCellRange;
  }

  public CellRange placeSelectedCellRange(CellRange cellRange)
  {
    // The given object is stored by reference, not copied. It is returned so that the caller can
    // use the result directly.
    selectedCellRange = cellRange;
    return cellRange;
  }

  public StyleKey getStyleKey()
  {
    return styleKey;
  }

  public void setStyleKey( StyleKey styleKey )
  {
    this.styleKey = styleKey;
  }

  public void setConditionalKey( ConditionalKey conditionalKey )
  {
    // A "none" conditional is stored as null, so fetchUsingConditional reports false for it just
    // as it does for an unset key.
    if ( ConditionalLibrarian.isNoneConditional( conditionalKey ) )
    {
      this.conditionalKey = null;
    }
    else
    {
      this.conditionalKey = conditionalKey;
    }
  }

  public ConditionalKey getConditionalKey()
  {
    return conditionalKey;
  }
  public boolean fetchUsingConditional()
  {
    return conditionalKey != null;
  }
  public int fetchBaseLineFromTop()
  {
    return baseLineFromTop;
  }

  public void placeBaseLineFromTop( int baseLineFromTop )
  {
    this.baseLineFromTop = baseLineFromTop;
  }

  public int fetchBorderWidth()
  {
    return borderWidth;
  }

  /**
   * Touch view editor polygon minimum dimension.
   *
   * @return Authoring area minimum dimension; (auto height is excluded from minimum dimension).
   */
  @JsonIgnore
  public Dimension getMinimumSize()
  {
    return minimumSize;
  }

  /**
   * Sets the minimum dimension, enlarged by the border on each side.
   *
   * @param minimumSize The minimum dimension without borders.
   */
  public void setMinimumSize( Dimension minimumSize )
  {
    // The caller's Dimension object is stored and then changed in place. For example, 100 by 30
    // with a border width of 1 becomes 102 by 32, and the caller sees the enlarged values. A null
    // argument throws NullPointerException.
    this.minimumSize = minimumSize;
    this.minimumSize.width += 2 * fetchBorderWidth();
    this.minimumSize.height += 2 * fetchBorderWidth();
  }
  public Boolean fetchInEditMode()
  {
    return inEditMode;
  }
  /**
   * Stores the edit-mode flag as given; nothing in this class reads it apart from fetchInEditMode.
   */
  public void placeInEditMode( Boolean inEditMode )
  {
    this.inEditMode = inEditMode;
  }

}
