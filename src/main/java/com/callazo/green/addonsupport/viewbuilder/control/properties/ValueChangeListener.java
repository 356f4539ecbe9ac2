package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;

//C should always be the bottommost Control**Instance interface C extends ControlInstance
public interface ValueChangeListener<C extends ControlInstance<ControlStorage>>
{
    // this occurs if the property that has a value change listener is modified by the Editor UI
    // and a lot of properties (like checkboxes) are easier to manage value change without knowing
    void valueChanged(String propertyId, C controlInstance);
}
