/*
 * Broadcasts association events (creation, modification, removal of one, removal of all) to
 * registered ImageAssociationObserver instances through an ObservableOverlord. Each notify method
 * hands the overlord an ObserverNotification whose notify casts the observer back to
 * ImageAssociationObserver and calls the matching callback. addObserver accepts only that type, so
 * the cast holds for observers added here.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

public class ImageAssociationModificationObservable {
    private ObservableOverlord overlord = new ObservableOverlord();

    public void addObserver(ImageAssociationObserver observer) {
        // The true flag fills the argument that the selection overlord exposes as
        // needToBeInEventQueue; here it is fixed for every observer.
        overlord.addObserver(observer, true);
    }

    public void removeObserver(ImageAssociationObserver observer) {
        overlord.removeObserver(observer);
    }

    public void notifyChange(final ImageAssociation association, final Object changedBy, final ImageAssociationModificationHint hint) {
        // Modification notices for a null association are dropped; the creation and removal
        // notices have no such check.
        if (association == null) {
            return;
        }

        overlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ImageAssociationObserver imageAssociationObserver = (ImageAssociationObserver) observer;
                imageAssociationObserver.associationModified(association, changedBy, hint);
            }
        });
    }

    public void notifyCreation(final ImageAssociation association, final Object createdBy) {
        overlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ImageAssociationObserver imageAssociationObserver = (ImageAssociationObserver) observer;
                imageAssociationObserver.associationCreated(association, createdBy);
            }
        });
    }

    public void notifyRemoval(final ImageAssociation association, final Object removedBy) {
        overlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ImageAssociationObserver imageAssociationObserver = (ImageAssociationObserver) observer;
                imageAssociationObserver.associationRemoved(association, removedBy);
            }
        });
    }

    public void notifyRemovalOfAll(final Object removedBy) {
        overlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ImageAssociationObserver imageAssociationObserver = (ImageAssociationObserver) observer;
                imageAssociationObserver.allAssociationsRemoved(removedBy);
            }
        });
    }
}
