package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramListener;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramListenerManager;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.AboutToTakeActionControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps the control program lord with the 'observer' support needed to provide the interface for notifying
 * listeners and for listeners to be notifed of when the observed object changes
 */
public class ControlProgramListenerProxy implements AboutToTakeActionControlProgramObserver,
                                                    ControlProgramObserver,
                                                    ControlProgramListenerManager{
    private FastThreadSafeList<ControlProgramListener> listeners;
    private ReferenceObjectFactory referenceObjectFactory;

    public ControlProgramListenerProxy(ControlProgramLord controlProgramLord,
                                       FastThreadSafeList<ControlProgramListener> listeners,
                                       ReferenceObjectFactory referenceObjectFactory) {
        this.listeners = listeners;
        this.referenceObjectFactory = referenceObjectFactory;

        // Create the wrapper on logic builder and
        // hook up to allow notifications to be propagated
        controlProgramLord.addAboutToTakeActionControlProgramObserver(this);
        controlProgramLord.addControlProgramObserver(this, false);
    }

    @Override
    public void aboutToSave(ControlProgram controlProgram) {
        fireNotification(controlProgram, ControlProgramListener::aboutToSaveControlProgram);
    }

    @Override
    public boolean aboutToClose(ControlProgram controlProgram) {
        // With no listeners the close is always allowed and no reference object is created.
        if (listeners.getList().isEmpty()) {
            return true;
        }

        ControlProgramReference controlProgramReference = referenceObjectFactory.create(controlProgram);

        // Loop through all the listeners so they all get notified but stop if any of them say no
        for (ControlProgramListener controlProgramListener : listeners.getList()) {
            try {
                // If the listener doesn't want the control program closed, say no
                if (!controlProgramListener.aboutToCloseControlProgram(controlProgramReference)) {
                    return false;
                }
            } catch (Exception e) {
                // Exceptions in the listeners shouldn't cause us to cancel.
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void controlProgramOpened(ControlProgram controlProgram) {
        fireNotification(controlProgram, ControlProgramListener::controlProgramOpened);
    }

    @Override
    public void controlProgramClosed(ControlProgram controlProgram) {
    }

    @Override
    public void controlProgramSaved(ControlProgram controlProgram) {
        // Not supported
    }

    @Override
    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {
        // Not supported
    }

    /**
     * Grabs the list of attached listeners and passes through the provided control program to each of them
     * along with the being supplied the local object that represents the control program in the API
     *
     * @param controlProgram control program logic builder has sent us about
     * @param work work we want performed for each of the listeners
     */
    private void fireNotification(ControlProgram controlProgram,
                                  BiConsumer<ControlProgramListener, ControlProgramReference> work) {
        // Nothing to do if we don't have any listeners
        if (listeners.getList().isEmpty()) {
            return;
        }

        // Get our local representation of the LB object we were passed
        ControlProgramReference localControlProgram = referenceObjectFactory.create(controlProgram);

        // Loop through each listener while guarding against any exceptions they may cause
        for (ControlProgramListener listener : listeners.getList()) {
            try {
                // Invoke the work defined by the passed in consumer with this listener and the control program
                work.accept(listener, localControlProgram);
            } catch (Exception e) {
                // Exceptions in the listeners shouldn't cause us to throw an exception
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addListener(@NotNull ControlProgramListener controlProgramListener) {
        // The listener list is thread safe, so adding or removing while a notification is running
        // does not break the loop.
        listeners.add(controlProgramListener);
    }

    @Override
    public void removeListener(@NotNull ControlProgramListener controlProgramListener) {
        listeners.remove(controlProgramListener);
    }
}
