/*
 * Common base for text toggle controls. It holds the style, conditional and language value keys, a
 * baseline offset, a minimum size and a fixed-width flag, and reports a fixed type, title key and
 * palette icon. Jackson writes the three keys inline in the control's JSON under the prefixes sk.,
 * ck. and lvk., and leaves the minimum size out. copy fills a supplied instance field by field,
 * and fetchResourceCopier bundles copiers for the three keyed resources. Both constructors set the
 * editable flag and then a default size of 20 by 20.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public abstract class TextToggleControlBase extends EditableControlBase
    implements LanguageValueUser, Editable, StyleUser, ConditionalUser, BaseLineUser, PathUser, FixedWidthMode
    {
    /**
     * Returned by getType and serialized as the control's type.
     */
    public static final String TYPE = "TextToggleControl";

    /**
     * Jackson writes this key's properties directly into the control's JSON instead of as a nested
     * object, with each name prefixed by sk. The two keys below work the same way with ck. and
     * lvk.
     */
    @JsonUnwrapped( prefix = "sk." )
    private StyleKey styleKey;

    @JsonUnwrapped( prefix = "ck." )
    private ConditionalKey conditionalKey;

    @JsonUnwrapped( prefix = "lvk." )
    private LanguageValueKey languageValueKey;

    /**
     * Stays 0 until placeBaseLineFromTop sets it.
     */
    private int baseLineFromTop = 0;

    private Dimension minimumSize;
    /**
     * Package-private and boxed. setInFixedWidth and setInFixedWidthMode both write this field,
     * and it holds null if a caller passes null.
     */
    Boolean inFixedWidth = false;

    /**
     * The no-argument constructor makes the control editable. The other constructor takes
     * editability from its argument instead.
     */
    public TextToggleControlBase()
        {
        setEditable( true );
        init();
        }

    public TextToggleControlBase( final String id,
                                  final Location location,
                                  final boolean editable )
        {
        // editable goes to the superclass and is then set again through setEditable, so any
        // override of setEditable also runs.
        super( id, location, editable );
        setEditable( editable );
        init();
        }

    private void init()
        {
        setSize( new Size( 20, 20 ) );
        }

    @Override
    public Sizable.Type getSizableType()
        {
        return Sizable.Type.Horizontal;
        }

    @Override
    public void setInFixedWidth( final Boolean inFixedWidth )
        {
        this.inFixedWidth = inFixedWidth;
        }

    public void setInFixedWidthMode( final Boolean inFixedWidthMode )
        {
        inFixedWidth = inFixedWidthMode;
        }

    @Override
    public Boolean getInFixedWidth()
        {
        return inFixedWidth;
        }

    @Override
    @JsonIgnore
    public Dimension getMinimumSize()
        {
        return minimumSize;
        }

    @Override
    public void setMinimumSize( Dimension minimumSize )
        {
        this.minimumSize = minimumSize;
        }

    @Override
    public ImageIcon iconForPalette()
        {
        return VbImage.TEXT_TOGGLE_CONTROL_TOUCHVIEW.getBorderedIcon( DEFAULT_IMAGE_PADDING );
        }

    @Override
    @JsonProperty
    public String getType()
        {
        return TYPE;
        }

    @Override
    public String titleResourceKey()
        {
        return "touchview.controls.text-toggle";
        }

    /**
     * Fills the given instance from this one. The id is blanked so the copy does not repeat this
     * control's id. The language value key is rebuilt from the same key string, while the style
     * and conditional keys, size and minimum size are passed over as the same objects. This
     * control must have a non-null language value key, because getKey is called on it.
     */
    public void copy( final TextToggleControlBase copy )
        {
        copy.setId( "" );
        copy.setLocation( getLocation() );
        copy.setEditable( isEditable() );
        copy.setLanguageValueKey( new LanguageValueKey( getLanguageValueKey().getKey() ) );
        copy.setStyleKey( getStyleKey() );
        copy.setConditionalKey( getConditionalKey() );
        copy.setSize( getSize() );
        copy.setMinimumSize( getMinimumSize() );
        copy.setInFixedWidth( getInFixedWidth() );
        }

    @Override
    public ResourceCopier fetchResourceCopier()
        {
        // Combines one copier for each keyed resource this control uses (style, conditional,
        // language value), each built around this control.
        return new CompoundResourceCopier(
                new StyleUserCopier( this ),
                new ConditionalUserCopier( this ),
                new LanguageValueUserCopier( this ) );
        }

    // ---------------------------------------------------------------------
    // StyleUser interface methods
    // ---------------------------------------------------------------------

    @Override
    public StyleKey getStyleKey()
        {
        return styleKey;
        }

    @Override
    public void setStyleKey( final StyleKey styleKey )
        {
        this.styleKey = styleKey;
        }

    // ---------------------------------------------------------------------
    // LanguageValueUser interface methods
    // ---------------------------------------------------------------------

    @Override
    public LanguageValueKey getLanguageValueKey()
        {
        return languageValueKey;
        }

    @Override
    public void setLanguageValueKey( final LanguageValueKey languageValueKey )
        {
        this.languageValueKey = languageValueKey;
        }

    /**
     * No validation is done for this control.
     *
     * @param languageValue the String value entered
     * @return always true
     */
    @Override
    public boolean validateLanguageValue( final String languageValue )
        {
        return true;
        }

    // ---------------------------------------------------------------------
    // ConditionalUser interface methods
    // ---------------------------------------------------------------------

    @Override
    public void setConditionalKey( final ConditionalKey conditionalKey )
        {
        // A key that the librarian reports as the none conditional is stored as null, so
        // fetchUsingConditional then returns false. Any other key is stored as given.
        if ( ConditionalLibrarian.isNoneConditional( conditionalKey ) )
            {
            this.conditionalKey = null;
            }
        else
            {
            this.conditionalKey = conditionalKey;
            }
        }

    @Override
    public ConditionalKey getConditionalKey()
        {
        return conditionalKey;
        }

    @Override
    public boolean fetchUsingConditional()
        {
        // Derived from the stored key rather than a separate flag, so it always agrees with what
        // setConditionalKey stored.
        return ( conditionalKey != null );
        }

    // ---------------------------------------------------------------------
    // BaseLineUser interface methods
    // ---------------------------------------------------------------------

    @Override
    public int fetchBaseLineFromTop()
        {
        return baseLineFromTop;
        }

    @Override
    public void placeBaseLineFromTop( final int baseLineFromTop )
        {
        this.baseLineFromTop = baseLineFromTop;
        }
    }
