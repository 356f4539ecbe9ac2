package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;

import java.awt.Point;
import java.util.List;

/**
 * A control which is made up of multiple component controls, with methods for turning the
 * composite control into its component controls.
 */
public interface AggregateControl
{
    /**
     * Each entry is one component control of this aggregate; the interface does not say whether
     * the list is live or a copy.
     */
    List<TouchViewControl> getControls();

    List<Control> getAdaptedControls();

    ControlContainer fetchScreen();

    /**
     * The point argument is the click position used to pick the matching screen link.
     */
    ScreenLink fetchClickedScreenLink(Point background);

    void redraw(TouchViewAdapter adapter);
}
