/*
 * Opens one fixed help page, HelpLinks.HELP_LINK_10, in the HTML viewer, with the UI's component
 * as parent.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class HelpAction extends AbstractBuilderAction {

    public HelpAction(NodeImageAssociationUI ui) {
        super("image-association-help.help", ui.getTextLookup());
        // Only the UI's component is kept; it is passed as the viewer's parent.
        parent = ui.asComponent();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getHelp();
    }


    /**
     * Public, so code other than the action event can open the same help page.
     */
    public void getHelp() {
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_10.toString(), parent);
    }


    Component parent = null;

}
