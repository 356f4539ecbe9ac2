/*
 * Keeps two lists of control classes, active and hidden, and uses them to gate creation. A class
 * in either list can be instantiated through the ControlAdapterFactory and counts as supported.
 * Only active classes are returned by getControlClasses. Building a control against a specific
 * TouchView is left to subclasses.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactoryAbstract;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *  Supports Instantiation of all Supported Controls
 *
 */
public abstract class TouchViewControlFactoryBase extends ControlFactoryAbstract implements TouchViewControlFactory
{
    protected ControlAdapterFactory controlAdapterFactory;
    protected TextListValueFactory textListValueFactory;
    protected List activeControls     = new ArrayList();
    protected List hiddenControls     = new ArrayList();

    protected static final String HEADER_CONTROL_ID_PREFIX = "header";

    //////////////////////////////
    // Producers
    ///////////////////////////////////

    @Override
        public Control getControlInstance(Class controlClass)
        {
            // A class absent from both lists yields null instead of an adapter; both lists start
            // empty, so every lookup returns null until classes are added.
            if(!activeControls.contains(controlClass) && !hiddenControls.contains(controlClass))
                return null;

            return controlAdapterFactory.createControlAdapter(controlClass);
        }

    @Override
        public abstract Control getAppliedControlInstance(Class controlClass, TouchView touchView);

    //////////////////////////////
    // Delegation
    ///////////////////////////////////

    @Override
        public List getControlClasses()
        {
            // Returns the live active list, not a copy. Hidden classes are left out, and changes a
            // caller makes to the returned list affect later lookups.
            return activeControls;
        }

    public ControlAdapterFactory getControlAdapterFactory()
    {
        return controlAdapterFactory;
    }

    //////////////////////////////
    // Permissions
    ///////////////////////////////////

    @Override
        public boolean isControlSupported(Class controlClass)
        {
            // Both lists are passed to the inherited check, so hidden classes count as supported
            // too.
            return super.isControlSupported(controlClass, new List[]{activeControls, hiddenControls});
        }

}
