/*
 * Swing action labelled "Unhide Object" that calls setVisibility(true) on the view. It is the
 * counterpart of "Hide Object", which passes false, and it ignores the event.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowObjectsAction extends AbstractAction {

    private BasicDiscoveredObjectsView discoveredObjectsView;

    public ShowObjectsAction(BasicDiscoveredObjectsView discoveredObjectsView) {
        super("Unhide Object");
        this.discoveredObjectsView = discoveredObjectsView;
    }

    public void actionPerformed(ActionEvent e) {
        discoveredObjectsView.setVisibility(true);
    }

}
