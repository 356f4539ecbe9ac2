/*
 * Rebuilds cbs.xml from a menu or toolbar action. Clicking starts a SwingWorker so that the
 * service call runs off the event thread. The service reports its progress to a dialog owned by
 * RebuildPropertyResourcesAction.SwingProcessReporter.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

public class RebuildCBSAction extends AbstractAction
{
    private Window parent;

    public RebuildCBSAction(Window parent, LanguageInfo languageInfo)
    {
        super("Rebuild cbs.xml...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent e)
    {
        SwingWorker swingWorker = new SwingWorker()
        {
            @Override
            protected Object doInBackground() throws Exception
            {
                // The reporter builds and shows its dialog while it is constructed, so the window
                // is already open before the service receives the reporter and starts writing
                // messages.
                MicroblockDefinitionEditorService.rebuildCBS(new RebuildPropertyResourcesAction.SwingProcessReporter(parent, "Rebuild cbs.xml"));
                return null;
            }
        };

        swingWorker.execute();
    }
}
