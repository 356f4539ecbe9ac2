package com.callazo.addonsupport.logicbuilder.selection;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.listener.Listener;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The <code>SelectionChangedListener</code> interface can be implemented to receive
 * callback when the user changes the selected items in a Logic Panel.
 *
 * @see SelectionChangedListenerManager
 * @see ControlProgram
 */
public interface SelectionChangedListener extends Listener
{
    /**
     * <p>
     * Called when the selection in a Logic Panel has changed.
     *
     * @param ref a handle to the Control Program interface corresponding
     *            to the panel where the items have been selected. {@link ControlProgram}
     *            objects can be retrieved from {@link ControlProgramReference}s using
     *            {@link ControlProgramReference#getControlProgram()}.
     * @param info data about the new selection
     */
    void selectionChanged(@NotNull ControlProgramReference ref, @NotNull SelectionInfo info);
}
