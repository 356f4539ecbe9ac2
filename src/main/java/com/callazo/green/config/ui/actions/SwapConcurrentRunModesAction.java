/*
 * Toolbar action that toggles the run mode between ReadOnly and ReadWrite and keeps an attached
 * button's icon and tooltip matched to the current mode. The constructor registers it as a
 * run-mode observer, so each mode change reaches runModeChanged, which redraws the button through
 * updateLook. Mode changes go through SetRunModeAction's SwingSetRunModeInteraction, parented to
 * the stored window.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.ConfigIconContainer;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SwapConcurrentRunModesAction extends AbstractAction implements RunMode.RunModeObserver {
    /**
     * Null until setButton is called; while it is null, updateLook does nothing.
     */
    private BuilderButton button = null;
    private SiteBuilderController siteBuilderController;
    private Window parent;

    public SwapConcurrentRunModesAction(Window parent, SiteBuilderController siteBuilderController, String actionItemText) {
        super(actionItemText);
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
    }

    /**
     * Setting the button does not redraw it; its look changes only on the next mode change or an
     * explicit updateLook call.
     */
    public void setButton(BuilderButton button) {
        this.button = button;
    }


    public void actionPerformed(ActionEvent e) {
        final RunMode runmode = siteBuilderController.getFoundation().getRunMode();
        // When neither isReadOnly nor isReadWrite holds, the click does nothing.
        if (runmode.isReadOnly())
            siteBuilderController.getFoundation().getRunMode().setRunMode(RunMode.Mode.ReadWrite, new SetRunModeAction.SwingSetRunModeInteraction(parent, siteBuilderController));
        else if (runmode.isReadWrite())
            siteBuilderController.getFoundation().getRunMode().setRunMode(RunMode.Mode.ReadOnly, new SetRunModeAction.SwingSetRunModeInteraction(parent, siteBuilderController));
    }

    public void updateLook() {
        if (button != null) {
            final RunMode runmode = siteBuilderController.getFoundation().getRunMode();
            // The icon shows the current mode and the tooltip names the mode a click would enter;
            // invalidate then repaint makes the toolbar lay out and draw the new icon.
            if (runmode.isReadOnly()) {
                button.setIcon(ConfigIconContainer.getIcon("TOOLBAR_RUN_MODE_VIEW", false));
                button.setToolTipText("Enter Edit Mode");
                button.invalidate();
                button.repaint();
            } else if (runmode.isReadWrite()) {
                button.setIcon(ConfigIconContainer.getIcon("TOOLBAR_RUN_MODE_EDIT", false));
                button.setToolTipText("Enter View Mode");
                button.invalidate();
                button.repaint();
            }
        }
    }

    /**
     * The passed mode is ignored; updateLook reads the mode again from the foundation.
     */
    public void runModeChanged(RunMode.Mode newMode) {
        updateLook();
    }
}
