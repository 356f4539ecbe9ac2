/*
 * Contract for reading a control from an XML element into a view, either as a new control or into
 * a given destination control, using target bounds and an overwrite flag.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Rectangle;

import org.jdom.Element;

public interface InSerializer {

    Control readInControl(Element elem, View destinationView, Rectangle bounds, boolean onlyAsMuchVisualDataOverwritten);

    Control readInControl(Element elem, Control destinationControl, View destinationView, Rectangle bounds, boolean onlyAsMuchVisualDataOverwritten);

    boolean forSnapshot();
}
