/*
 * Sets a control program's unitary-naming flag and broadcasts each real change to the registered
 * UnitaryNamingObserver instances. Registration and removal go straight to the ObservableOverlord
 * held here.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

public class UnitaryNamingService
{
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public void addUnitaryNamingObserver(
        UnitaryNamingObserver unitaryNamingObserver, boolean static_observer )
    {
        observableOverlord.addObserver(unitaryNamingObserver, static_observer);
    }

    public void removeUnitaryNamingObserver( UnitaryNamingObserver unitaryNamingObserver )
    {
        observableOverlord.removeObserver( unitaryNamingObserver );
    }

    public void setUseUnitaryNaming(final ControlProgram controlProgram, boolean useUnitaryNaming)
    {
        // A null program, or a value equal to the current one, returns with no modified mark and
        // no notification.
        if(controlProgram == null)
            return;

        if(controlProgram.useUnitaryNaming() == useUnitaryNaming)
            return;

        controlProgram.setUseUnitaryNaming(useUnitaryNaming);
        // The program is marked modified before observers are told, so they see it already
        // changed.
        controlProgram.setModified(true, Modifiable.OTHER);

        notifyObserversOfChange(controlProgram);
    }

    private void notifyObserversOfChange(final ControlProgram controlProgram)
    {
        // Each registered observer is cast to UnitaryNamingObserver, so only that type should be
        // added through addUnitaryNamingObserver.
        observableOverlord.notifyObservers( new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((UnitaryNamingObserver) observer).usedUnitaryNamingChanged(controlProgram);
            }
        });

    }

    public interface UnitaryNamingObserver
    {
       public void usedUnitaryNamingChanged(ControlProgram controlProgram);
    }

}
