package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;

import org.jetbrains.annotations.NotNull;

/**
 * Used to initialize a control instance's properties.
 */
public interface PropertyInitializer <C extends ControlInstance> {

    /**
     * Initialize the properties of the control instance.
     * @param controlInstance used to set the properties to a known state
     */
    void initializeProperties(@NotNull C controlInstance);
}
