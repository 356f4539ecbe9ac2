package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.view.View;

import java.util.List;

/**
 * Creates the controls that are available for one kind of view.
 */
public interface ControlFactory
{
    //
    // looks up control using its class and apply the view's default style to it
    //
    public Control getStyledControlInstance(Class controlClass, View view);

    /**
     * May return null when the class cannot be instantiated.
     */
    public Control getControlInstance(Class controlClass);

    public List getControlClasses();

    public List getOrderedControlClasses();

    public List getOrderedControlClassesFiltered(View view);

    public boolean isControlSupported(Class controlClass);
}
