/*
 * Enables every entry in the editor on a SwingWorker thread, keeping the UI blocked through the
 * blocking parent until the work completes.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

public class EnableAllAction extends AbstractPmtAction
{
    public EnableAllAction(LanguageInfo languageInfo, String textResourceKey, ViewEditor propertiesEditor, BlockingParent blockingParent)
    {
        super(languageInfo, textResourceKey, propertiesEditor, blockingParent);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The worker returns null, and its result is not used.
        SwingWorker worker = new SwingWorker()
        {
            @Override
            protected Object doInBackground() throws Exception
            {
                propertiesEditor.enableAll();
                return null;
            }

            @Override
            protected void done()
            {
                // done is called on the event thread after doInBackground ends, even by an
                // exception, so the UI never stays blocked.
                blockingParent.block(false);
            }
        };
        // The block comes before execute so the worker's done cannot lift it first.
        blockingParent.block(true);
        worker.execute();
    }
}
