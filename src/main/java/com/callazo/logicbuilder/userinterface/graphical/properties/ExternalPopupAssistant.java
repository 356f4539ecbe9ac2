package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * This class maintains a list of 3rd-party callers that want to know
 * when popups are being created and / or about to be displayed.  This
 * gives them a last-second chance to tweak it before it is display.
 */
public class ExternalPopupAssistant {
    private List<ExternalPopupHandler> externalPopupHandlers;

    public ExternalPopupAssistant(){
        // Handlers are notified in the order they were added; adding the same handler twice means
        // it is called twice.
        externalPopupHandlers = new ArrayList<ExternalPopupHandler>();
    }

    /**
     * Adds a new 3rd-party object that wants to know when popups are about to be displayed.
     */
    public void addExternalThing(ExternalPopupHandler externalPopupHandler) {
        externalPopupHandlers.add(externalPopupHandler);
    }

    /**
     * Removes the 3rd-party object from this assistants list of objects watching popups.
     */
    public void removeExternalThing(ExternalPopupHandler externalPopupHandler){
        // Removes only the first matching entry, so a handler added twice must be removed twice.
        externalPopupHandlers.remove(externalPopupHandler);
    }

    /**
     * Simply tell all listeners that the popup has been created and isn't yet displayed.
     */
    public void notifyPopupCreated(JPopupMenu popupMenu, DisplayedFieldUIComponent displayedFieldUIComponent,
                                                            DisplayedField displayedField, JComponent popupParentComponent) {
        // The list is iterated directly, so a handler that adds or removes handlers during this
        // call gets a ConcurrentModificationException.
        Iterator<ExternalPopupHandler> iterator = externalPopupHandlers.iterator();

        while(iterator.hasNext()) {
            ExternalPopupHandler externalPopupHandler = iterator.next();

            // Handlers may change the menu in place; later handlers see the changes made by
            // earlier ones.
            externalPopupHandler.popupCreated(popupMenu, displayedFieldUIComponent, displayedField, popupParentComponent);
        }
    }

    /**
     * Notify all listeners that the popup is about to be displayed.
     */
    public void notifyPopupAboutToBeDisplayed(JPopupMenu popupMenu, DisplayedFieldUIComponent displayedFieldUIComponent,
                                                        DisplayedField displayedField, JComponent popupParentComponent) {
        Iterator<ExternalPopupHandler> iterator = externalPopupHandlers.iterator();

        while(iterator.hasNext()) {
            ExternalPopupHandler externalPopupHandler = iterator.next();

            externalPopupHandler.popupAboutToBeDisplayed(popupMenu, displayedFieldUIComponent, displayedField, popupParentComponent);
        }
    }

    /**
     * Defines the interface that any 3rd-party objects must implement if they
     * want to have a last chance at the popup menu before it is displayed.
     */
    public interface ExternalPopupHandler {
        /**
         * popupCreated is called once the menu has been built; popupAboutToBeDisplayed is the last
         * hook before the menu is shown.
         */
        public void popupCreated(JPopupMenu popupMenu, DisplayedFieldUIComponent displayedFieldUIComponent,
                                                                        DisplayedField displayedField, JComponent popupParentComponent);
        public void popupAboutToBeDisplayed(JPopupMenu popupMenu, DisplayedFieldUIComponent displayedFieldUIComponent,
                                                                        DisplayedField displayedField, JComponent popupParentComponent);
    }
}
