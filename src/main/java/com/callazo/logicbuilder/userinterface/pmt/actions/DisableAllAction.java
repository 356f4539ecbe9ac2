/*
 * Disables every entry in the editor on a SwingWorker thread, holding the UI blocked through the
 * blocking parent until the work finishes.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

public class DisableAllAction extends AbstractPmtAction
{
    public DisableAllAction(LanguageInfo languageInfo, String textResourceKey, ViewEditor propertiesEditor, BlockingParent blockingParent)
    {
        super(languageInfo, textResourceKey, propertiesEditor, blockingParent);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The worker returns null, and nothing reads the result.
        SwingWorker worker = new SwingWorker()
        {

            @Override
            protected Object doInBackground() throws Exception
            {
                propertiesEditor.disableAll();
                return null;
            }

            @Override
            protected void done()
            {
                // done is called on the event thread after doInBackground ends, whether it
                // returned or threw, so the block is always lifted.
                blockingParent.block(false);
            }
        };
        // The block is set before execute so the worker's done cannot run before it.
        blockingParent.block(true);
        worker.execute();
    }
}
