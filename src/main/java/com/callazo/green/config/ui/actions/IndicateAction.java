/*
 * Base for radio-button menu actions that choose which nodes the tree views indicate. Each
 * subclass fixes an integer flag. Selecting the item stores that flag in the menu lord, updates
 * the frame title and redraws the trees under a wait cursor.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JRadioButtonMenuItem;

public abstract class IndicateAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;
    /**
     * The flag handed to setViewIndicateFlags; the subclass constructor fixes it.
     */
    int indicateFlag=0;

    public IndicateAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController, String actionItemText, int indicateFlag)
    {
        super(actionItemText);
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
        this.indicateFlag = indicateFlag;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The event source must be a JRadioButtonMenuItem; an event that arrives with the item
        // deselected does nothing.
        JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem)e.getSource();
        if (menuItem.isSelected())
        {
            configMainFrame.getMenuLord().setViewIndicateFlags(indicateFlag);
            siteBuilderController.getStatusBar().beginWaitCursor();
            configMainFrame.updateTitle();
            siteBuilderController.getTreeViewLord().visuallyUpdate();
            siteBuilderController.getStatusBar().endWaitCursor();
        }
    }

}
