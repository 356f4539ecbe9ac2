/*
 * Declares a control that holds other controls: checking and performing additions at a point or
 * drop location, removal, swapping, membership, and mapping between a child's position and
 * absolute coordinates. controlModified is the callback the container observer invokes on each
 * enclosing container when a nested control changes.
 */
package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.DropLocation;

import java.awt.Point;
import java.util.List;

public interface ControlContainer extends Control {
	boolean canAddControl(Control tempControl, Point locationToAdd);
	boolean addControl(Control newControl, Point locationToAdd);
	boolean addControl(Control newControl, DropLocation locationToAdd);
	void removeControl(Control control);
	List containedControls();
	boolean contains(Control control);
	boolean swapControls(Control existingControl, Control newControl);
	void controlModified(Control childControl, Object sourceObject, EntityModificationHint hint);
	Point getNextValidControlLocation(Control control);
	DropLocation getDropLocation(Control control, Point location);
	Point getInnerLocation();
	Control getSelectedControl(Point selectionPoint);
	Point getChildsAbsoluteLocation(Control child);
	boolean isInContainer(Point testPoint);
}
