/*
 * Creates touch-view control instances and prepares each one for a given view. The constructor
 * stores the two injected factories and fills the inherited activeControls and hiddenControls
 * fields from two fixed class lists. getAppliedHeaderControlInstance maps a header aspect to a
 * control class and id, then goes through getAppliedControlInstance. That method gets an adapter
 * from the inherited getControlInstance and sets text-list defaults, language defaults, a style
 * key and a resource size, depending on which interfaces the wrapped control implements.
 * getOrderedControlClassesFiltered returns a copy of the active list and drops the hot spot
 * control for views that are not custom touch views.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.hotspot.OptionalLinkHotSpotControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.OptionalLinkImageListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.OptionalLinkTextFieldControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.OptionalLinkTextListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueInitializer;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under this explicit bean name, so it can be looked up or
 * qualified by that name.
 */
@Component("systemTouchViewControlFactory")
public class SystemTouchViewControlFactory extends TouchViewControlFactoryBase
    {
    @Autowired
    public SystemTouchViewControlFactory( final ControlAdapterFactory controlAdapterFactory,
                                          final TextListValueFactory textListValueFactory )
        {
        this.controlAdapterFactory = controlAdapterFactory;
        this.textListValueFactory = textListValueFactory;
        // A separate ArrayList copy is made because Arrays.asList returns a fixed-size list that
        // every instance shares through the static field.
        this.activeControls = new ArrayList<>( ACTIVE_CONTROLS );
        // The static list itself is stored here, so it is fixed-size and shared by all instances.
        this.hiddenControls = HIDDEN_CONTROLS;
        }

    /**
     * The control classes that getOrderedControlClassesFiltered returns, in this order.
     * OptionalLinkHotSpotControl is the only entry it ever removes.
     */
    private static final List ACTIVE_CONTROLS = Arrays.asList( OptionalLinkTextFieldControl.class,
                                                               OptionalLinkImageControl.class,
                                                               OptionalLinkImageListControl.class,
                                                               OptionalLinkTextListControl.class,
                                                               BACnetCheckBoxControl.class,
                                                               BACnetRadioButtonControl.class,
                                                               BACnetNumberControl.class,
                                                               BACnetTimeControl.class,
                                                               BACnetDateControl.class,
                                                               BACnetTextToggleControl.class,
                                                               BACnetMultiStateControl.class,
                                                               OptionalLinkButtonControl.class,
                                                               ViewPortControl.class,
                                                               TableControl.class,
                                                               BACnetPrimeValueControl.class,
                                                               OptionalLinkHotSpotControl.class );

    /**
     * Classes kept out of the active list. All but LabelControl are the classes that
     * getAppliedHeaderControlInstance creates for header aspects.
     */
    private static final List HIDDEN_CONTROLS = Arrays.asList( LabelControl.class,
                                                               HeaderLabelControl.class,                    // header use only
                                                               BACnetHeaderDateControl.class,               // header use only
                                                               BACnetHeaderTimeControl.class,               // header use only
                                                               OptionalLinkImageHeaderControl.class );      // header use only

    /**
     * ScreenTitle, Date and Time each get their own class. Custom1 and Custom2 both get
     * OptionalLinkImageHeaderControl and differ only in id (header4 versus header5). Any other
     * aspect type leaves controlClass null, and null is returned. The id is set after
     * getAppliedControlInstance returns, so it replaces whatever id the new adapter had.
     */
    @Override
    public Control getAppliedHeaderControlInstance( final Aspect.Type aspectType,
                                                   final TouchView touchView )
        {
        Class controlClass = null;
        String controlId = null;

        if ( Aspect.Type.ScreenTitle == aspectType )
            {
            controlClass = HeaderLabelControl.class;
            controlId = "header1";
            }
        else if ( Aspect.Type.Date == aspectType )
            {
            controlClass = BACnetHeaderDateControl.class;
            controlId = "header2";
            }
        else if ( Aspect.Type.Time == aspectType )
            {
            controlClass = BACnetHeaderTimeControl.class;
            controlId = "header3";
            }
        else if ( Aspect.Type.Custom1 == aspectType )
            {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header4";
            }
        else if ( Aspect.Type.Custom2 == aspectType )
            {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header5";
            }

        if ( controlClass != null )
            {
            TouchViewControlAdapter control = (TouchViewControlAdapter) getAppliedControlInstance( controlClass,
                                                                                                   touchView );
            control.setId( controlId );
            return control;
            }
        return null;
        }

    /**
     * Gets an adapter from the inherited getControlInstance and initialises the control it wraps
     * for the given view. The instanceof checks are independent, so a control that implements
     * several of these interfaces gets every matching step, in the order shown. If
     * getControlInstance returns null, no step runs and null is returned.
     */
    @Override
    public Control getAppliedControlInstance( final Class controlClass,
                                              final TouchView touchView )
        {
        final TouchViewControlAdapter newControlAdapter = (TouchViewControlAdapter) getControlInstance( controlClass );

        if ( newControlAdapter != null )
            {
            final TouchViewControl newTouchViewControl = newControlAdapter.getTouchViewControl();

            // Text list controls get a default value built for the view's path type, so the same
            // class can get a different default in a view with a different path type.
            if ( newTouchViewControl instanceof TextListControlBase )
                {
                ( (TextListControlBase) newTouchViewControl ).setDefaultValue(
                        textListValueFactory.createTextListValue( touchView.getPathType() ));
                }

            if ( newTouchViewControl instanceof LanguageValueUser )
                {
                // The language default is initialised against this touch view.
                LanguageValueInitializer.initializeDefaultValueFor( (LanguageValueUser) newTouchViewControl, touchView );
                }

            if ( newTouchViewControl instanceof StyleUser )
                {
                // The style key is chosen by comparing the exact runtime class with ==, so a
                // subclass of any class named below falls through to DEFAULT_LEFT_STYLE_KEY. For
                // example, a BACnetNumberControl gets the right-aligned key and a
                // BACnetPrimeValueControl gets the extra-large prime value key. The four header
                // classes get the header key, and any other StyleUser gets the left key.
                final Class newTouchViewControlClass = newTouchViewControl.getClass();

                if ( newTouchViewControlClass == OptionalLinkButtonControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_CENTERED_STYLE_KEY );
                    }
                else if ( newTouchViewControlClass == BACnetNumberControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_RIGHT_STYLE_KEY );
                    }
                else if ( newTouchViewControlClass == BACnetPrimeValueControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.PRIME_VALUE_XLARGE_STYLE_KEY );
                    }

                else if ( newTouchViewControlClass == HeaderLabelControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_HEADER_STYLE_KEY );
                    }

                else if ( newTouchViewControlClass == BACnetHeaderDateControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_HEADER_STYLE_KEY );
                    }
                else if ( newTouchViewControlClass == BACnetHeaderTimeControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_HEADER_STYLE_KEY );
                    }
                else if ( newTouchViewControlClass == OptionalLinkImageHeaderControl.class )
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_HEADER_STYLE_KEY );
                    }
                else
                    {
                    ( (StyleUser) newTouchViewControl ).setStyleKey( StyleLibrarian.DEFAULT_LEFT_STYLE_KEY );
                    }
                }

            // Scrollable controls take their resource size from the touch view's type, not from a
            // fixed value.
            if ( newTouchViewControl instanceof ScrollableControl )
                {
                ( (ScrollableControl) newTouchViewControl )
                        .setResourceSize( touchView.getType().getTouchViewResourceSize() );
                }
            }

        return newControlAdapter;
        }

    /**
     * A new list is built on each call, so removing the hot spot class never changes the shared
     * activeControls list. The remaining classes keep their order.
     */
    @Override
    public List getOrderedControlClassesFiltered( final View view )
        {
        final List orderedControlClasses = new ArrayList<>( activeControls );
        if ( !( view instanceof CustomTouchViewAdapter ) )
            {
            orderedControlClasses.remove( OptionalLinkHotSpotControl.class );
            }
        return orderedControlClasses;
        }
    }
