/*
 * Gives control factories a styling path. getStyledControlInstance creates a control through the
 * subclass's getControlInstance and attaches a Style trait, preferring the control's own default
 * over the view's. Subclasses also get reflective construction and a membership test across
 * several class lists.
 */
package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public abstract class ControlFactoryAbstract implements ControlFactory
{
    public Control getStyledControlInstance(Class controlClass, View view)
    {
        Control control = getControlInstance(controlClass);
        // A null from getControlInstance is returned unstyled.
        if (control != null)
        {
            Style newStyle = getDefaultStyle(control, view);
            control.setTrait(Style.class, newStyle, view);
        }

        return control;
    }

    private Style getDefaultStyle(Control control, View view)
    {
        //
        // Apply control specific style, if found.
        // otherwise apply the view's general style to the newly create control.
        //
        Style newStyle = null;
        if ( control instanceof DefaultStyleable)
        {
            newStyle = ( (DefaultStyleable) control).getDefaultStyle(view.getViewsDefaultStyle());
            if (newStyle != null)
            {
                return newStyle;
            }
        }

        return view.getViewsDefaultStyle();        // no control specific default, use general view
    }

    public List getOrderedControlClasses()
    {
        return getControlClasses();
    }

    public List getOrderedControlClassesFiltered(View view)
    {
        throw new RuntimeException("This '" + getClass().getName() + "' method must be overriden to be utilized!");
    }

    /**
     * Needs an accessible no-argument constructor. A failure prints a stack trace and yields null,
     * which getStyledControlInstance returns unstyled.
     */
    protected Control getSupportedControlInstance(Class controlClass)
    {
        try {
            Control control = (Control) controlClass.newInstance();
            return control;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True as soon as any list contains the class; an empty array gives false.
     */
    protected boolean isControlSupported(Class<? extends Control> controlClass, List<Class<? extends Control>>[] supportedControlClassesArray)
    {
        //
        // search each list until the class is found
        //
        for (List<Class<? extends Control>> supportedControlClasses : supportedControlClassesArray)
        {
            if (supportedControlClasses.contains(controlClass) == true)

                return true;
        }
        return false;
    }
}
