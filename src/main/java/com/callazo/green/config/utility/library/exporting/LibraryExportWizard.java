package com.callazo.green.config.utility.library.exporting;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.AbstractLibraryWizard;
import com.callazo.green.config.utility.library.LastStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.controller.proxy.LibraryInfo;

/**
 * The wizard for Exporting objects to library files.
 */
public class LibraryExportWizard extends AbstractLibraryWizard {
    private ExportSelectLibraryStep selectLibraryStep = null;
    private ExportProgressStep      exportProgressStep = null;
    private LastStep                lastStep = null;
    private LibraryInfo libraryContainer = null;
    private ConfigMainFrame configMainFrame;

    public LibraryExportWizard(ConfigMainFrame mainFrame, LibraryEntryOverlord overlord)
    {
        super(mainFrame.getWindow(), overlord);

        configMainFrame = mainFrame;
        // Library info is created with the operator's locale and shared by all three steps, which
        // pass the chosen entry, cancel flag and results between them.
        libraryContainer = new LibraryInfo(configMainFrame.getSiteBuilderController().getUserSession().getOperator().getUserLocale());
    }

    /**
     * Creates an instance of each of the steps for this wizard.  This method
     * will not need to be called by external clients.
     */
    protected void instantiateSteps()
    {
        // Uses parentNode, initialEntry and stepManager from the base wizard, so these must be set
        // before this runs.
        selectLibraryStep=new ExportSelectLibraryStep(configMainFrame, stepManager, overlord, parentNode,
            libraryContainer, initialEntry);
        exportProgressStep=new ExportProgressStep(stepManager, overlord, libraryContainer);
        // The true flag is passed to LastStep; its meaning is defined there.
        lastStep=new LastStep(true, stepManager, libraryContainer);
    }

    /**
     * Returns the next step to proceed to
     * @param currentStep - the current step, or null for a new wizard instance
     */
    public StepInterface getNextStep(StepInterface currentStep)
    {
        StepInterface stepToReturn = null;

        // The order is fixed: select library, export progress, last step; any other step,
        // including the last, returns null.
        if ( currentStep == null )            // this implies that we have a new wizard instance.
            stepToReturn = selectLibraryStep;
        else if ( currentStep == selectLibraryStep )
            stepToReturn = exportProgressStep;
        else if ( currentStep == exportProgressStep )
            stepToReturn = lastStep;

        return(stepToReturn);
    }

    /**
     * Returns whether the given step is the last step in this collection of steps.
     */
    public boolean isFinishStep(StepInterface currentStep)
    {
        // Compared by identity with the instance made in instantiateSteps.
        if ( currentStep == lastStep )
            return(true);
        else
            return(false);
    }

    /**
     * The title of this wizard.
     */
    protected String getTitle()
    {
        return("Library Export Wizard");
    }
}
