/*
 * Tracks whether a control program is locked from the user and tells registered observers when
 * that state changes. changeLockState returns early when the requested state already matches
 * isLockedFromUser. Otherwise it sets lockRequested when locking. When unlocking, it sets
 * notLocked, records the application's end user as last editor, may detach the file and calls
 * clearZNRulesOverriden. It then fires a notification through the shared ObservableOverlord. Each
 * observer chooses at registration, through inEventQueue, whether it is called in the event queue.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;

public class LockedControlProgramService {
    public interface LockedStateObserver {
        void lockedStateChanged(ControlProgram controlProgram);
    }

    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private Foundation.ApplicationContext applicationContext;

    public LockedControlProgramService(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    public void addLockedStateObserver(LockedStateObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeLockedStateObserver(LockedStateObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Each registered object is cast to LockedStateObserver inside the notification, so only
     * objects of that type may be registered through addLockedStateObserver.
     */
    private void notifyLockStateChanged(final ControlProgram controlProgram) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            @Override
            public void notify(Object observer) {
                ((LockedStateObserver)observer).lockedStateChanged(controlProgram);
            }
        });
    }

    public void changeLockState(ControlProgram controlProgram, boolean newLockState) {
        // The early return means observers are notified only for a real change; repeating the
        // current state does nothing.
        if (controlProgram.isLockedFromUser() == newLockState) {
            return;
        }

        if (newLockState) {
            // Locking records a request (lockRequested) rather than a final locked state.
            controlProgram.setLockedFromUser(ControlProgram.LockedState.lockRequested);
        } else {
            controlProgram.setLockedFromUser(ControlProgram.LockedState.notLocked);
            controlProgram.setLastEditedBy(applicationContext.getEndUserName());
            // The test reads back the name stored just above, so it in effect compares the
            // application's end user name, and only on unlock.
            if ("CcnAutoDiscover".equals(controlProgram.getLastEditedBy())) {
                // Detach the program from its original file
                controlProgram.setFile(null);
            }            
            controlProgram.clearZNRulesOverriden();
        }


        notifyLockStateChanged(controlProgram);
    }

}
