/*
 * Declares a control factory that, beyond the generic ControlFactory, builds controls tied to a
 * given TouchView, either by control class or, for header controls, by aspect type.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

public interface TouchViewControlFactory extends ControlFactory
{

    Control getAppliedControlInstance(Class controlClass, TouchView touchView);

    Control getAppliedHeaderControlInstance(Aspect.Type aspectType, TouchView touchView);
}
