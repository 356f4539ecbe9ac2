/*
 * Common base for time controls. It holds the language value, style and conditional keys, a
 * use-system-time flag, a baseline offset, a minimum size and a fixed-width flag, and reports a
 * fixed type, title key and palette icon. Jackson writes the keys inline in the control's JSON
 * under the prefixes lvk., sk. and ck., and leaves the minimum size out. copy moves each of these
 * settings, including the baseline offset, onto a given instance, and fetchResourceCopier bundles
 * copiers for the three keyed resources. Both constructors end by setting the size to 85 by 15.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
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
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public abstract class TimeControlBase extends EditableControlBase
        implements StyleUser, LanguageValueUser, ConditionalUser, BaseLineUser, PathUser, MinimumSize, FixedWidthMode
    {
    /**
     * Returned by getType and serialized as the control's type.
     */
    public static final String TYPE = "TimeControl";

    /**
     * Jackson writes this key's properties directly into the control's JSON with the lvk. prefix.
     * The style and conditional keys below use sk. and ck.
     */
    @JsonUnwrapped( prefix = "lvk." )
    private LanguageValueKey languageValueKey;

    @JsonUnwrapped( prefix = "sk." )
    private StyleKey styleKey;

    @JsonUnwrapped( prefix = "ck." )
    private ConditionalKey conditionalKey;

    /**
     * Defaults to true. The no-argument constructor keeps that default. The protected constructor
     * replaces it, possibly with null, since the parameter is a Boolean.
     */
    private Boolean useSystemTime = true;
    
    private int baseLineFromTop = 0;

    private Dimension minimumSize;

    /**
     * Package-private and boxed. setInFixedWidth and setInFixedWidthMode both write this field.
     */
    Boolean inFixedWidth = false;

    /**
     * Unlike the text toggle base, this constructor leaves the editable flag at whatever the
     * superclass gives it.
     */
    public TimeControlBase()
        {
        init();
        }

    protected TimeControlBase( final String id,
                               final Location location,
                               final Boolean useSystemTime,
                               final boolean editable )
        {
        super( id, location, editable );
        // The system time flag is set before init, and init then sets the default size.
        setUseSystemTime( useSystemTime );
        init();
        }

    private void init()
        {
        // Runs last in both constructors, so it replaces any size set earlier during construction.
        setSize( new Size( 85, 15 ) );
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
        return VbImage.TIME_CONTROL_TOUCHVIEW.getBorderedIcon( DEFAULT_IMAGE_PADDING );
        }

    @Override
    @JsonProperty
    public String getType()
        {
        return TYPE;
        }

    /**
     * Boxed, so it returns null if null was passed to the setter or the constructor.
     */
    public Boolean getUseSystemTime()
        {
        return useSystemTime;
        }

    public void setUseSystemTime( final Boolean useSystemTime )
        {
        this.useSystemTime = useSystemTime;
        }

    @Override
    public String titleResourceKey()
        {
        return "touchview.controls.time";
        }

    /**
     * Fills the given instance from this one. The id is blanked so the two controls do not share
     * an id. Location, size, the style and conditional keys, and the minimum size are passed over
     * as the same objects. This control must have a non-null language value key, because getKey is
     * called on it to build the new one.
     */
    public void copy( final TimeControlBase copy )
        {
        copy.setId( "" );
        copy.setLocation( getLocation() );
        copy.setSize( getSize() );
        copy.setUseSystemTime( getUseSystemTime() );
        copy.setEditable( isEditable() );

        copy.setStyleKey( getStyleKey() );
        // the copy gets a new language value key built from the same key
        copy.setLanguageValueKey( new LanguageValueKey( getLanguageValueKey().getKey() ) );
        // Goes through setConditionalKey, so the none-conditional check runs again on the copy.
        copy.setConditionalKey( getConditionalKey() );
        copy.placeBaseLineFromTop( fetchBaseLineFromTop() );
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
     * @param languageValue the String value entered for a time control.
     * @return always false, the entered value is never valid.
     */
    @Override
    public boolean validateLanguageValue( final String languageValue )
        {
        return false;
        }

    // ---------------------------------------------------------------------
    // ConditionalUser interface methods
    // ---------------------------------------------------------------------

    @Override
    public void setConditionalKey( final ConditionalKey conditionalKey )
        {
        // A key that the librarian reports as the none conditional is stored as null, so
        // fetchUsingConditional returns false. Any other key is stored as given.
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
        // Derived from the stored key, so it always agrees with what setConditionalKey stored.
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
