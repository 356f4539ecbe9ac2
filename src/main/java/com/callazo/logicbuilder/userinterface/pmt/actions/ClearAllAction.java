/*
 * Clears every entry in the editor on a SwingWorker thread while the blocking parent keeps the UI
 * blocked, then unblocks it when the work ends.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

public class ClearAllAction extends AbstractPmtAction
{
    public ClearAllAction(LanguageInfo languageInfo, String textResourceKey, ViewEditor propertiesEditor, BlockingParent blockingParent)
    {
        super(languageInfo, textResourceKey, propertiesEditor, blockingParent);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The worker's result is always null and is never read.
        SwingWorker worker = new SwingWorker()
        {

            @Override
            protected Object doInBackground() throws Exception
            {
                propertiesEditor.clearAll();
                return null;
            }

            @Override
            protected void done()
            {
                // done runs on the event thread even if clearAll threw, so the UI is unblocked in
                // every case; such an exception stays inside the worker.
                blockingParent.block(false);
            }
        };
        // Blocking before execute makes sure the block is in place before the background work can
        // finish and lift it.
        blockingParent.block(true);
        worker.execute();
    }
}
