/*
 * Contract for every control placed on a touch view: identity, index, location and size, palette
 * title and icon, copying, initialisation hooks after adding or pasting, border width and status
 * queries. Jackson stores each control's concrete class in an @class property, using the class
 * name relative to this type, so lists of mixed controls can be read back. Unknown properties are
 * ignored when reading JSON.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.ResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.awt.Dimension;

import javax.swing.ImageIcon;

@JsonTypeInfo( use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
@JsonIgnoreProperties( ignoreUnknown = true )
public interface TouchViewControl extends ResourceUser
    {
    /**
     * Zero horizontal and two vertical units. iconForPalette implementations such as the time and
     * text toggle bases pass it when building bordered icons.
     */
    Dimension DEFAULT_IMAGE_PADDING = new Dimension( 0, 2 );
    
    // this is standard width used for an editable control
    int EDITABLE_BORDER_WIDTH = 2;

    // this is standard box width for bounding
    int BOUNDING_BOX_WIDTH = 1;

    // this is standard force border width
    int FORCED_BORDER_WIDTH = 2;

    String getId();

    void setId( final String id );

    Integer getControlIndex();

    void setControlIndex( final Integer controlIndex );

    Location getLocation();

    void setLocation( final Location location );

    Size getSize();

    void setSize( final Size size );

    String titleResourceKey();

    ImageIcon iconForPalette();

    TouchViewControl copy();
    
    /**
     * Receives the view's attributes as well as the listener. The paste hook below receives only
     * the listener.
     */
    void doPostAddControlInitialization(final TouchViewUpdateUIListener updateUIListener, final TouchViewAttributes touchViewAttributes);

    void doPostPasteInitialization(final TouchViewUpdateUIListener updateUIListener);

    int fetchBorderWidth();

    boolean isAggregateControl();

    boolean isScreenLink();

    boolean hasErrors();

    Sizable.Type getSizableType();
    }
