/*
 * Sends value-set events to registered observers through one ObservableOverlord: a change of the
 * current value set, and a change in which value sets are available. Each notify method wraps its
 * arguments in an ObserverNotification whose notify casts the observer to ValueSetObserver and
 * calls the matching callback. The service also creates ValueSetEditor instances that are given
 * this service. setMetricForDefaultValueSet uses such an editor to flip the default value set's
 * metric flag and then saves it.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;

/**
 * This is a concrete implementation of the ValueSetObservable interface
 */
public class ValueSetService implements ValueSetObservable
{
    /**
     * Shared by registration and every notification. Because both notifications cast, any
     * registered observer must be a ValueSetObserver.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    /**
     * The queue flag is forwarded unchanged to the overlord.
     */
    public void addValueSetObserver(ValueSetObserver valueSetObserver, boolean isEventQueue){observableOverlord.addObserver(valueSetObserver, isEventQueue);}
    public void removeValueSetObserver(ValueSetObserver valueSetObserver){observableOverlord.removeObserver(valueSetObserver);}

    public ValueSetEditor createValueSetEditor(final ValueSetIdentifierLord valueSetIdentifierLord, final Modifiable modifiable, LanguageInfo applicationLanguageInfo)
    {
        // Each call builds a fresh editor. This service is passed in alongside the lord, the
        // modifiable and the language.
        return new ValueSetEditor(valueSetIdentifierLord, modifiable, this, applicationLanguageInfo);
    }

    @Override
    public void notifyCurrentValueSetChange(final ValueSetIdentifierLord valueSetIdentifierLord, final ValueSetIdentifier currentValueSetIdentifier, Object changedBy)
    {
        // A new notification captures the three arguments per call, and the same instance is
        // handed to each observer.
        observableOverlord.notifyObservers(new ValueSetChangedNotification(valueSetIdentifierLord, currentValueSetIdentifier, changedBy));
    }

    /**
     * Holds the event arguments so they can be passed to each observer's currentValueSetChanged.
     */
    private class ValueSetChangedNotification implements ObserverNotification
    {
        private ValueSetIdentifier currentValueSetIdentifier;
        private Object changedBy;
        private ValueSetIdentifierLord valueSetIdentifierLord;

        public ValueSetChangedNotification(ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier currentValueSetIdentifier, Object changedBy)
        {
            this.valueSetIdentifierLord = valueSetIdentifierLord;
            this.currentValueSetIdentifier = currentValueSetIdentifier;
            this.changedBy = changedBy;
        }

        @Override
        public void notify(Object observer)
        {
            ((ValueSetObserver)observer).currentValueSetChanged(valueSetIdentifierLord, currentValueSetIdentifier, changedBy );
        }

    }

    public void notifyAvailableValueSetsChanged(final ValueSetIdentifierLord valueSetIdentifierLord)
    {
        // The anonymous notification captures valueSetIdentifierLord, which is why the parameter
        // is final.
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            @Override
            public void notify(Object observer)
            {
                ((ValueSetObserver)observer).availableValueSetsChanged( valueSetIdentifierLord );
            }
        });
    }

    //Ignored if the program is already set accordingly.
    public void setMetricForDefaultValueSet(ControlProgram controlProgram, boolean isMetric, LanguageInfo applicationLanguageInfo)
    {
        // When the flag already matches, for example a metric default and isMetric true, no editor
        // is created and save is never called.
        if ( controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric() == isMetric )
            return;
        // The control program supplies the value set lord and also acts as the Modifiable handed
        // to the editor.
        ValueSetEditor editor = createValueSetEditor(controlProgram.getValueSetLord(), controlProgram, applicationLanguageInfo);
        editor.getDefaultValueSetIdentifier().setMetric(isMetric);
        editor.save();
    }

}
