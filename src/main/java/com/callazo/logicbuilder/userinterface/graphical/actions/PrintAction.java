/*
 * Prints the logic list of the current logic block. On action it blocks the parent, then in a task
 * queued with invokeLater it waits in one-second steps, up to MAX_WAIT_TIME of them, for the
 * foundation's print service to be ready. When the service is ready it builds a LogicPrintable
 * from the logic list, current view, program title, language and value set, and shows a
 * PrintDialog driven by a PrintingEditor. On the normal path, the empty-list path and both
 * "printer-not-found" paths the parent is unblocked at the end.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintableEx;
import com.callazo.green.common.foundation.print.PrinterNotFoundException;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.foundation.print.PrintingService;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.print.dialog.PrintDialog;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicPrintable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PrintAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private Window parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private ServiceDirector serviceDirector;
    private BlockingParent blockingParent;
    private Foundation foundation;
    
    /**
     * This variable stores the scaling for text printing.
     */
    private static double SCALE = 0.75;
    /**
     * Counts one-second sleeps, so the wait for the print service lasts at most 60 seconds.
     */
    private static final int MAX_WAIT_TIME = 60;
    
    public PrintAction(BlockingParent blockingParent, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, LanguageInfo languageInfo, ServiceDirector serviceDirector, Foundation foundation)
    {
        super(languageInfo, "menu-print", "resources/toolbar/empty.gif", "print-mnemonic", "print-tooltip", "print-accelerator");
        this.blockingParent = blockingParent;
        this.foundation = foundation;
        // The constructor requires a window and throws a RuntimeException when blockingParent has
        // none, so every PrintAction has a non-null parent for its dialogs.
        parent = blockingParent.getWindow();
        if (parent == null)
        {
            throw new RuntimeException("missing frame!");
        }
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.serviceDirector = serviceDirector;
    }
    public void actionPerformed(ActionEvent e)
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no open program the action returns before blocking, so there is nothing to unblock.
        if (controlProgram == null)
        {
            return;
        }
        // Blocked before the task is queued; the matching block(false) calls at the end of run()
        // release it.
        blockingParent.block(true);
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Example: if the service becomes ready during the third sleep, the loop stops
                    // with timeWaited at 3; if it never does, the loop ends at 60. An interrupt or
                    // any other exception sets timeWaited to the maximum and ends the loop at
                    // once.
                    int timeWaited = 0;
                    while (!foundation.isPrintServiceInitialized() && timeWaited < MAX_WAIT_TIME)
                    {
                        try
                        {
                            Thread.sleep(1000);
                            timeWaited++;
                        }
                        catch (Exception x)
                        {
                            timeWaited = MAX_WAIT_TIME;
                        }
                    }

                    LanguageInfo languageInfo = controlProgramViewInfoLord.getCurrentControlProgramLanguageInfo();
                    // Checked again because the loop can also end by timeout or exception with the
                    // service still not ready.
                    if (foundation.isPrintServiceInitialized())
                    {
                        PrintingService printingService = serviceDirector.getService(PrintingService.class);
                            
                        // The logic block is read when the task runs, not when the action fired.
                        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
                        // An empty logic list unblocks and returns without any message or dialog.
                        if (logicBlock.getLogicList().isEmpty())
                        {
                            blockingParent.block(false);
                            return;
                        }
                        ValueSetIdentifier valueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
                        PrintableEx printable = new LogicPrintable(logicBlock.getLogicList(), controlProgramUI.getCurrentView(), controlProgram.getTitle(), languageInfo, valueSetIdentifier);
                        try
                        {
                            // SCALE, 0.75, is handed to the editor as the scaling for text.
                            PrintingEditor editor = new PrintingEditor(printingService, printable, SCALE, languageInfo);
                            PrintDialog dialog = new PrintDialog(parent, languageInfo, editor);
                            // The editor is initialized with its dialog before the dialog becomes
                            // visible.
                            editor.initialize(dialog);
                            dialog.setVisible(true);
                        }
                        catch (PrinterNotFoundException e)
                        {
                            // A missing printer shows the same message as the timeout path, then
                            // falls through to the unblock below.
                            JOptionPane.showMessageDialog(parent, languageInfo.getText("printer-not-found"));
                        }
                    }
                    else
                    {
                        // Reached when the print service never became ready within the wait.
                        JOptionPane.showMessageDialog(parent, languageInfo.getText("printer-not-found"));   
                    }
                    blockingParent.block(false);
                }
            });
    }
}
