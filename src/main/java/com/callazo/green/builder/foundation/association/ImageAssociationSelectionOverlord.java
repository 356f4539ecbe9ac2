/*
 * Tracks which associations are selected in the current ImageMap and which one has focus, and
 * tells SelectionObserver instances when either changes. Key-based selection asks the map for
 * every association sharing a key. It replaces the selection only when the contents really differ,
 * and still notifies when only the focus moves. A disable flag turns selectSingleAssociation,
 * remove and key-based selection into no-ops, and clears the selection when switched on.
 * setImageMap must come before any key-based selection, because those calls dereference the map
 * without a null check.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ImageAssociationSelectionOverlord {
    /**
     * Holds ImageAssociation elements. iterator and getSelectedAssociations expose this list
     * directly, so changes made through them send no notification.
     */
    private List selectedAssociations = new Vector();
    /**
     * setFocusedAssociation may set this on its own, and that sends no notification.
     */
    private ImageAssociation focusedAssociation = null;
    private ImageMap map = null;
    private boolean allSelectionsDisabled = false;
    private ObservableOverlord observerable = new ObservableOverlord();

    public ImageAssociation getFocusedAssociation() {
        return focusedAssociation;
    }

    public void setFocusedAssociation(ImageAssociation focus) {
        focusedAssociation = focus;
    }

    public void clear(Object changedBy) {
        // Nothing is sent when the selection is already empty.
        if (selectedAssociations.isEmpty()) {
            return;
        } else {
            clearInternal();
            notifySelectionChanged(changedBy);
        }
    }

    private void clearInternal() {
        selectedAssociations.clear();
        focusedAssociation = null;
    }

    /**
     * Selects all associations with the given key, replacing the current selection.
     * If no focus is given, the first matching association becomes the focus.
     */
    public void selectAllAssociationsByKey(String token, ImageAssociation newFocus, Object changedBy) {
        if (allSelectionsDisabled) {
            return;
        }

        // The map may return null or an empty list. The given focus is then kept, and a null list
        // empties the selection in the private overload.
        List all = map.getAllAssocations(token);
        if (newFocus == null) {
            if (all != null && !all.isEmpty()) {
                newFocus = (ImageAssociation) all.get(0);
            }
        }
        selectAllAssociations(newFocus, all, changedBy);
    }

    public void selectAllAssociations(ImageAssociation association, Object changedBy) {
        if (association != null) {
            List all = map.getAllAssocations(association.getKey());
            selectAllAssociations(association, all, changedBy);
        } else {
            clear(changedBy);
        }
    }

    private void selectAllAssociations(ImageAssociation newFocus, List selectionList, Object changedBy) {
        if (allSelectionsDisabled) {
            return;
        }

        // The list is replaced only when its contents differ from the current selection.
        boolean selectionChanged = willSelectionActuallyChange(selectionList);
        if (selectionChanged) {
            clearInternal();
            if (selectionList != null) {
                selectedAssociations.addAll(selectionList);
            }
        }
        // Focus is compared by reference, and a changed focus alone is enough to notify even when
        // the list is unchanged.
        if (focusedAssociation != newFocus) {
            selectionChanged = true;
            focusedAssociation = newFocus;
        }
        if (selectionChanged) {
            notifySelectionChanged(changedBy);
        }
    }

    /**
     * Determines if selctedAssociations are changing base the new list of associations.  If this list is the same,
     * no notifications are sent.
     *
     * @param newCardSelection the cards to be selected
     *
     * @return true if the selection will change, false otherwise
     */
    private boolean willSelectionActuallyChange(List newCardSelection) {
        // Order-insensitive comparison. A null new list counts as a change only if something is
        // selected, and a size difference always counts. Otherwise each new element must already
        // be found by indexOf. For a current [A, B] and a new [B, A] this returns false, and no
        // notification is sent.
        if (newCardSelection == null) {
            return !selectedAssociations.isEmpty();
        }

        if (newCardSelection.size() != selectedAssociations.size()) {
            return true;
        }

        boolean noChange = true;
        for (Iterator newCardIterator = newCardSelection.iterator(); newCardIterator.hasNext() && noChange;) {
            ImageAssociation associationToBeSelected = (ImageAssociation) newCardIterator.next();
            if (selectedAssociations.indexOf(associationToBeSelected) == -1) {
                noChange = false;
            }
        }

        return !noChange;
    }

    public void selectSingleAssociation(ImageAssociation imageAssociation, Object changedBy) {
        if (allSelectionsDisabled) {
            return;
        }
        // Always notifies, even when the same single association was already selected.
        clearInternal();
        selectedAssociations.add(imageAssociation);
        focusedAssociation = imageAssociation;
        notifySelectionChanged(changedBy);
    }

    /**
     * If the association is in the collection then it is removed.
     * If the assocations is not in the collection then that collection is unchanged.
     */
    public void remove(ImageAssociation association, Object changedBy) {
        if (allSelectionsDisabled) {
            return;
        }

        // Notifies even when the association was not selected.
        selectedAssociations.remove(association);
        if (focusedAssociation == association) {
            focusedAssociation = null;
        }
        notifySelectionChanged(changedBy);
    }

    public Iterator iterator() {
        return selectedAssociations.iterator();
    }

    public List getSelectedAssociations() {
        return selectedAssociations;
    }

    public boolean isSelected(ImageAssociation association) {
        return selectedAssociations.indexOf(association) != -1;
    }

    public boolean isSelected(String key) {
        boolean foundIt = false;
        for (Iterator selectedAssociationIterator = selectedAssociations.iterator(); selectedAssociationIterator.hasNext() && !foundIt;) {
            ImageAssociation association = (ImageAssociation) selectedAssociationIterator.next();
            // Stops at the first selected association whose key equals the argument.
            foundIt = association.getKey().equals(key);
        }
        return foundIt;
    }

    public void setImageMap(ImageMap map, Object changeddBy) {
        // Switching maps clears the selection, and notifies only if the selection was non-empty.
        this.map = map;
        clear(changeddBy);
    }

    public void addSelectionObserver(SelectionObserver selectionObserver, boolean needToBeInEventQueue) {
        observerable.addObserver(selectionObserver, needToBeInEventQueue);
    }

    public void removeSelectionObserver(SelectionObserver selectionObserver) {
        observerable.removeObserver(selectionObserver);
    }

    private void notifySelectionChanged(final Object changedBy) {
        observerable.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                SelectionObserver selectionObserver = (SelectionObserver) observer;
                // Reads focusedAssociation when notify runs, not when the notification was
                // created, so if the overlord dispatches later, the observer sees the focus at
                // that moment.
                selectionObserver.selectionChanged(focusedAssociation, changedBy);
            }
        });
    }

    public int getSelectedCount() {
        return selectedAssociations.size();
    }

    public ImageAssociation getFirstAssociation() {
        if (selectedAssociations.size() == 0) {
            return null;
        } else {
            return (ImageAssociation) selectedAssociations.get(0);
        }
    }

    public void disableSelection(boolean disabled, Object changedBy) {
        // Re-enabling leaves the selection empty; nothing is restored.
        allSelectionsDisabled = disabled;
        if (disabled) {
            clear(changedBy);
        }
    }


}
