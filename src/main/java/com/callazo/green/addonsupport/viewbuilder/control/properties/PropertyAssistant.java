package com.callazo.green.addonsupport.viewbuilder.control.properties;

/**
 * Lets one property tell another that its value changed.
 */
public interface PropertyAssistant
{
    // allows for an ancillary property to be notified of a value change on another property
    void notifyPropertyOfValueChange(String propertyId);

}
