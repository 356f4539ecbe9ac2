package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;

import java.awt.Dimension;

/**
 * Internal view of a control instance with builder-only hooks for reaching its definition and for
 * resizing.
 */
public interface ControlInstanceInternal <S extends ControlStorageInternal>
                extends ControlInstance<S>
{

    /**
     * get the control class associated with this control.  Do not call on the instance use getControl to get
     * both the class and instance from this single point of access.
     *
     * @return the control class associated with this control.
     */
    public ControlDefinition getControlDefinition();

    /**
     * this is a hack to resize the control automatically if auto-resizing is set.  This avoid a call to the instance
     * or the definition for minor size adjustments like this.
     *
     * @param size the size
     */
    public void setSize(Dimension size);

    /**
     * the control resized itself.
     */
    public void controlResizedItself();
}
