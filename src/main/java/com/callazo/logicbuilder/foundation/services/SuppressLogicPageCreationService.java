/*
 * Changes a control program's suppress-logic-page flag and notifies observers registered through
 * an ObservableOverlord. Only real changes cause notification: a null program or an unchanged
 * value does nothing.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

public class SuppressLogicPageCreationService {
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public interface SuppressLogicPageObserver{
        void suppressLogicPageChanged(ControlProgram controlProgram);
    }

    /**
     * The inEventQueue flag is passed unchanged to the overlord, which decides how the observer is
     * called.
     */
    public void addSuppressLogicPageObserver(SuppressLogicPageObserver observer, boolean inEventQueue){
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeSuppressLogicPageObserver(SuppressLogicPageObserver observer){
        observableOverlord.removeObserver(observer);
    }

    private void notifyObserversOfChange(final ControlProgram controlProgram){
       observableOverlord.notifyObservers(new ObserverNotification() {
           @Override
           public void notify(Object observer) {
               ((SuppressLogicPageObserver)observer).suppressLogicPageChanged(controlProgram);
           }
       });
    }

    /**
     * The order is set, mark modified, then notify, so observers always see the new flag value and
     * a program already marked modified.
     */
    public void suppressLogicPage(final ControlProgram controlProgram, boolean suppressLogicPage){
        if(controlProgram == null) {
            return;
        }
        if(controlProgram.suppressLogicPage() == suppressLogicPage){
            return;
        }

        controlProgram.suppressLogicPage(suppressLogicPage);
        controlProgram.setModified(true, Modifiable.OTHER);
        notifyObserversOfChange(controlProgram);
    }
}
