package com.callazo.green.addonsupport.viewbuilder.control;

import com.callazo.green.addonsupport.view.control.properties.ImmutableControlStorage;

import java.awt.Dimension;

/**
 * Read-only view of a control instance; the storage type parameter is narrowed to a mutable
 * ControlStorage by ControlInstance.
 */
public interface ImmutableControlInstance<S extends ImmutableControlStorage>
{
    /**
     * The size of this Control instance on the View.
     * @return size
     */
    Dimension getSize();

    /**
     * Get the ControlStorage object . Note the return type is a Generic based on the ControlSpecification that is provided
     * to a concrete Control implementation.
     *
     * @return the ControlStorage object
     */
    S getControlStorage();

}
