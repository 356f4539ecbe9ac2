/*
 * Menu action labelled "Import..." that runs the system fragment import wizard for the main frame,
 * then asks the tree view lord for a visual update so the imported fragments show up in the trees.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.importing.SysFragImportWizard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ImportSystemFragmentAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private ConfigMainFrame configMainFrame;

    public ImportSystemFragmentAction(ConfigMainFrame configMainFrame)
    {
        super("Import...");
        this.configMainFrame = configMainFrame;
    }

    public void actionPerformed(ActionEvent e)
    {
        SysFragImportWizard wizard = new SysFragImportWizard(configMainFrame);

        wizard.show();
        /**
         * Force update of view after import
         */
        configMainFrame.getSiteBuilderController().getTreeViewLord().visuallyUpdate();
    }

}
