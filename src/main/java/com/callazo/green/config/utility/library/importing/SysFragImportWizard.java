/*
 * Runs the clipping import wizard as a standalone StepOrderAssistant rather than through the
 * library wizard base, so it builds its own dialog and StepManager. show commits the database
 * session, creates the manager and a document-modal dialog, builds the steps, then lays out the
 * panel and starts the manager before displaying the dialog. Every step shares one LibraryInfo
 * created from the operator's locale. getNextStep orders the steps as select, location, event
 * template, overwrite, progress, post-import issues and last.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.EventTemplateStep;
import com.callazo.green.config.utility.library.LastStep;
import com.callazo.green.config.utility.library.OverwriteComponentStep;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.config.utility.wizard.StepOrderAssistant;
import com.callazo.green.config.utility.wizard.WizardDialog;
import com.callazo.green.controller.proxy.LibraryInfo;

import java.awt.Dialog;

import javax.swing.BorderFactory;

public class SysFragImportWizard implements StepOrderAssistant
{
    private SysFragSelectLibraryStep selectLibraryStep = null;
    private SysFragLocationStep importLocationStep = null;
    private EventTemplateStep eventTemplateStep = null;
    private PostImportIssuesStep postImportIssuesStep = null;
    private SysFragProgressStep importProgressStep = null;
    private OverwriteComponentStep overwriteComponentStep = null;
    private  LastStep lastStep = null;
    /**
     * Both this field and stepManager stay null until show runs, and instantiateSteps and setupUI
     * both read them, so neither may be called before show.
     */
    protected WizardDialog dialog;
    protected StepManager stepManager;
    private LibraryInfo libraryContainer = null;
    private ConfigMainFrame configMainFrame;

    public SysFragImportWizard(ConfigMainFrame configMainFrame)
    {
        this.configMainFrame = configMainFrame;
        libraryContainer = new LibraryInfo(configMainFrame.getSiteBuilderController().getUserSession().getOperator().getUserLocale());
    }

    protected void instantiateSteps()
    {
        // Unlike the other steps, the select step takes the dialog itself, which is why show
        // builds the dialog before calling this.
        selectLibraryStep = new SysFragSelectLibraryStep(dialog, stepManager, libraryContainer);
         importLocationStep = new SysFragLocationStep(configMainFrame, stepManager, libraryContainer);
        eventTemplateStep = new EventTemplateStep(configMainFrame, stepManager, libraryContainer);
        overwriteComponentStep = new OverwriteComponentStep(stepManager, libraryContainer);
        postImportIssuesStep = new PostImportIssuesStep(configMainFrame, stepManager, libraryContainer);
        importProgressStep = new SysFragProgressStep(configMainFrame, stepManager, libraryContainer);
        lastStep = new LastStep(false, stepManager, libraryContainer);
    }

    /**
     * Steps are matched by identity against the step fields. A null current step means the wizard
     * is starting, and the last step or any unrecognised step returns null.
     */
    public StepInterface getNextStep(final StepInterface currentStep)
    {

        if (currentStep == null)
            return selectLibraryStep;
		    if (currentStep == selectLibraryStep)
		      return importLocationStep;
		    if (currentStep == importLocationStep)
		      return eventTemplateStep;
		    if (currentStep == eventTemplateStep)
		        return overwriteComponentStep;
		    if (currentStep == overwriteComponentStep)
		      return importProgressStep;
		    if (currentStep == importProgressStep)
		      return postImportIssuesStep;
		    if (currentStep == postImportIssuesStep)
		      return lastStep;
		    return null;
    }

    public boolean isFinishStep(final StepInterface currentStep)
    {
        return currentStep == lastStep;
    }

    protected String getTitle()
    {
        return "Import Clipping Wizard";
    }
    
  public void show()
  {
	// The database session is committed before anything is built. The order that follows matters:
	// the dialog needs the manager, the steps need the dialog, and setupUI needs the steps in
	// place before it starts the manager.
	configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().commit();
    stepManager = new StepManager(this);
    dialog = new WizardDialog(configMainFrame.getWindow(), Dialog.ModalityType.DOCUMENT_MODAL, stepManager, true);
    instantiateSteps();
    setupUI();
    dialog.showDialog();
  }

  protected void setupUI()
  {
    dialog.setTitle(getTitle());
    // The dialog has a fixed size of 750 by 600 pixels, with a 15-pixel empty margin on each side
    // of the panel.
    dialog.setSize(750, 600);
    MainWizardPanel wizardPanel = new MainWizardPanel(stepManager);
    wizardPanel.setBorder(BorderFactory.createEmptyBorder(15,15, 15,15));
    stepManager.setMainWizardPanel(wizardPanel);
    stepManager.setWizardDialog(dialog);
    // The manager is given the panel and the dialog before start, and the panel is added to the
    // content pane before showDialog displays it.
    stepManager.start();
    dialog.getContentPane().add(wizardPanel);
  }

}
