package com.callazo.green.addonsupport.viewbuilder.control;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;

/**
 * An interface representing a particular instance of a Control on a specific view. An instance includes a reference to
 * a particular {@link ControlSpecification}, values for all of its {@link com.callazo.green.addonsupport.viewbuilder.control.properties.Property Properties},
 * and other data that is view-specific and instance-specific such as its size and location on the view, etc.
 */
public interface ControlInstance<S extends ControlStorage> extends ImmutableControlInstance<S>
{
}
