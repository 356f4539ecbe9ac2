/*
 * Swing action labelled "Object Properties..." that ignores the event and calls the view's
 * editSelectedObject method. The view, not this action, decides which object is edited.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditObjectsAction extends AbstractAction {

    private BasicDiscoveredObjectsView discoveredObjectsView;

    public EditObjectsAction(BasicDiscoveredObjectsView discoveredObjectsView) {
        super("Object Properties...");
        this.discoveredObjectsView = discoveredObjectsView;
    }

    public void actionPerformed(ActionEvent e) {
        discoveredObjectsView.editSelectedObject();
    }
}
