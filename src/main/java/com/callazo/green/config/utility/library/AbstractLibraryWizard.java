package com.callazo.green.config.utility.library;

import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.config.utility.wizard.StepOrderAssistant;
import com.callazo.green.config.utility.wizard.WizardDialog;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.core.data.CoreNode;

import java.awt.Dialog;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/**
 * Base class for wizards working on a LibraryEntry instance.
 * Subclasses supply the steps and the title of the wizard.
 *
 */
public abstract class AbstractLibraryWizard implements StepOrderAssistant
{
    protected WizardDialog dialog;
    protected StepManager  stepManager;
    private Window parent;
    protected LibraryEntryOverlord overlord;
    protected LibraryEntry         initialEntry;
    protected CoreNode             parentNode;

    public AbstractLibraryWizard(Window parent, LibraryEntryOverlord overlord)
    {
        this.parent = parent;
        this.overlord = overlord;
    } // end of ctor()

    public void show(CoreNode parent)
    {
        show(parent, null);
    }// end of show()

    public void show(CoreNode parent, LibraryEntry entry)
    {
        parentNode = parent;

        // A null parent node makes show do nothing, and no dialog is created.
        if (parentNode == null)
            return;

        // Pending changes are committed before the modal wizard opens.
        parent.getSession().commit();
        stepManager = new StepManager(this);
        dialog = new WizardDialog(this.parent, Dialog.ModalityType.DOCUMENT_MODAL, stepManager, true);

        // This must run before instantiateSteps so that the steps see initialEntry already cleared
        // when its library file is gone.
        setEntry(entry);
        instantiateSteps();
        setupUI();
        dialog.showDialog();
    }// end of show()

    protected abstract void instantiateSteps();

    protected abstract String getTitle();

    private void setEntry(LibraryEntry entry)
    {
        initialEntry = entry;

        // it is possible that the user requests to edit an entry for a Library that doesn't exist anymore.
        // This can happen if the library as been deleted or moved. So  we need to ascertain this fact and let the user
        // know so that they can browse for the correct library
        //
        if (initialEntry != null && !initialEntry.getLibraryFile().exists())
        {
            String message = MessageFormat.format("The Library file ''{0}'' doesn't exist. Please select a new one.",
                            initialEntry.getLibraryFile().getAbsolutePath()) ;
            JOptionPane.showMessageDialog(parent, message, "Library File Not Found", JOptionPane.ERROR_MESSAGE);
            // The user is told, the entry is dropped and it is removed from the most-recently-used
            // list, so the wizard starts as if no entry had been given.
            initialEntry = null;
            overlord.removeFromMostRecentlyUsed(entry);
        } // end if
    } // end of setEntry()

    protected void setupUI()
    {
        dialog.setTitle(getTitle());
        dialog.setSize(750, 600);

        MainWizardPanel wizardPanel = new MainWizardPanel(stepManager);
        wizardPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        stepManager.setMainWizardPanel(wizardPanel);
        stepManager.setWizardDialog(dialog);
        // The manager needs both the panel and the dialog before start is called.
        stepManager.start();

        dialog.getContentPane().add(wizardPanel);
    } // end of setupUI()

    public abstract StepInterface getNextStep(StepInterface step);

    public abstract boolean isFinishStep(StepInterface step);

} // end of abstract class AbstractLibraryWizard
