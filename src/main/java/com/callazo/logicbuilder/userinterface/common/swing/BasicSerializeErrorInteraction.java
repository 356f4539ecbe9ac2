/*
 * reportSerializationError fills an ErrorList that is created on the first report.
 * notifySerializationComplete then routes to displayErrors, which moves the work onto the event
 * dispatch thread when needed. The display step picks a parent window and hands the list to
 * ReportError. The query methods read the same list, and nothing in this class clears it, so one
 * instance keeps every error reported to it.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;

import java.awt.EventQueue;

import javax.swing.SwingUtilities;

/**
 * Collects serialization errors and displays them once serialization completes.
 *
 */
public class BasicSerializeErrorInteraction implements SerializeErrorInteraction
{
    /**
     * Null until the first report; every reader in this class treats null as having no errors.
     */
    private ErrorList errors;
    protected LanguageInfo languageInfo;
    private ControlProgramLord controlProgramLord;
    protected ErrorCorrectionInteraction errorCorrectionInteraction;
    private BlockingParent blockingParent;
    /**
     * Optional fallback parent, set only by the five-argument constructor and used when the main
     * parent's window is hidden.
     */
    private BlockingParent alternateBlockingParent;

    public BasicSerializeErrorInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord)
    {
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.languageInfo = languageInfo;
    }

    public BasicSerializeErrorInteraction(BlockingParent blockingParent, BlockingParent alternateBlockingParent, LanguageInfo languageInfo, ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord)
    {
        this(blockingParent, languageInfo, errorCorrectionInteraction, controlProgramLord);
        this.alternateBlockingParent = alternateBlockingParent;
    }

    public BasicSerializeErrorInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, ControlProgramLord controlProgramLord)
    {
        // Leaves errorCorrectionInteraction null, and it is handed on as is to ReportError.
        this(blockingParent, languageInfo, null, controlProgramLord);
    }

    @Override
    public ErrorHolder getErrorHolder(String errorId)
    {
        // Returns null before any error has been reported instead of creating the list.
        if (errors == null)
            return null;

        return errors.get(errorId);
    }

    @Override
    public void reportSerializationError(ErrorHolder errorHolder)
    {
        if (errors == null)
            errors = new ErrorList();

        errors.add(errorHolder);
    }

    @Override
    public void notifySerializationStarted(String informationAboutSerialization)
    {
    }

    @Override
    public void notifySerializationComplete(final ControlProgram controlProgram)
    {
        // A clean serialization shows nothing, so no dialog appears when the list is missing or
        // empty.
        if (errors == null || errors.size() == 0)
            return;

        displayErrors(controlProgram);
    }

    private void displayErrors(final ControlProgram controlProgram)
    {
        // On the event dispatch thread the errors are shown directly; from any other thread they
        // are queued with invokeLater, and this method returns at once, before they are displayed.
        if (EventQueue.isDispatchThread()) {
            displayErrorsInternalInsideEventQueueThread(controlProgram);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    displayErrorsInternalInsideEventQueueThread(controlProgram);
                }
            });
        }
    }

    /**
     * Must run on the event dispatch thread. Example: when errors arrive while the main window is
     * hidden and an alternate parent is set, they are shown over the alternate parent; without an
     * alternate, the hidden main parent is still used.
     */
    protected ReportError displayErrorsInternalInsideEventQueueThread(ControlProgram controlProgram)
    {
        BlockingParent blockingParentToUse;

        blockingParentToUse = this.blockingParent;

        if (!blockingParentToUse.getWindow().isVisible() && this.alternateBlockingParent != null)
            blockingParentToUse = this.alternateBlockingParent;

        return ReportError.displayError(blockingParentToUse, languageInfo, this.errors, this.errorCorrectionInteraction, this.controlProgramLord, controlProgram);
    }

    @Override
    public LanguageInfo getLanguageInfo()
    {
        return this.languageInfo;
    }

    @Override
    public boolean hasFatalErrors()
    {
        // Unlike hasErrors, which only checks for any entry, this asks the list whether an entry
        // is fatal.
        return errors != null && errors.hasFatalErrors();
    }

    public boolean hasErrors()
    {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Returns the field itself, or null when nothing has been reported.
     */
    public ErrorList getErrors()
    {
        return errors;
    }

    public ControlProgramLord getControlProgramLord()
    {
        return controlProgramLord;
    }
}
