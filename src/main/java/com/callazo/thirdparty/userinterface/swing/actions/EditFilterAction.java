/*
 * Swing action labelled "Filter Properties..." that ignores the event and calls the view's
 * editFilter method. It keeps no state beyond the view passed to its constructor.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditFilterAction extends AbstractAction {

    private BasicDiscoveredObjectsView discoveredObjectsView;

    public EditFilterAction(BasicDiscoveredObjectsView discoveredObjectsView) {
        super("Filter Properties...");
        this.discoveredObjectsView = discoveredObjectsView;
    }

    public void actionPerformed(ActionEvent e) {
        discoveredObjectsView.editFilter();
    }

}
