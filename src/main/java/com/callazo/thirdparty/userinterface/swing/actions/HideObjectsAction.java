/*
 * Swing action labelled "Hide Object" that calls setVisibility(false) on the view. The "Unhide
 * Object" action passes true to the same method, so the two act on the same target.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class HideObjectsAction extends AbstractAction {

    private BasicDiscoveredObjectsView discoveredObjectsView;

    public HideObjectsAction(BasicDiscoveredObjectsView discoveredObjectsView) {
        super("Hide Object");
        this.discoveredObjectsView = discoveredObjectsView;
    }

    public void actionPerformed(ActionEvent e) {
        discoveredObjectsView.setVisibility(false);
    }

}
