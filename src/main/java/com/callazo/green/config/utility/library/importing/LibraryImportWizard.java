/*
 * Defines the page order of the library import wizard on top of the shared library wizard base.
 * The constructor creates one LibraryInfo from the operator's locale, and instantiateSteps hands
 * that same object to every step, so the selection, overwrite choices, import results and
 * conflicts pass from page to page through it. getNextStep walks select, overwrite, progress,
 * post-import issues and last step, and isFinishStep marks the last step as the end.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.AbstractLibraryWizard;
import com.callazo.green.config.utility.library.LastStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.library.OverwriteComponentStep;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.controller.proxy.LibraryInfo;

public class LibraryImportWizard extends AbstractLibraryWizard
{
  private ImportSelectLibraryStep selectLibraryStep = null;
  private PostImportIssuesStep postImportIssuesStep = null;
  private ImportProgressStep importProgressStep = null;
  private OverwriteComponentStep overwriteComponentStep = null;
  private  LastStep lastStep = null;
  private LibraryInfo libraryContainer = null;
  private ConfigMainFrame configMainFrame;

  public LibraryImportWizard(ConfigMainFrame configMainFrame, LibraryEntryOverlord overlord)
  {
    super(configMainFrame.getWindow(), overlord);
    this.configMainFrame = configMainFrame;
    libraryContainer = new LibraryInfo(configMainFrame.getSiteBuilderController().getUserSession().getOperator().getUserLocale());
  }

  /**
   * Reads parentNode, initialEntry, stepManager and overlord from the base class, so it must run
   * after those are set; otherwise the steps would capture null values.
   */
  protected void instantiateSteps()
  {
    selectLibraryStep = new ImportSelectLibraryStep(configMainFrame, stepManager, overlord, parentNode, libraryContainer, initialEntry);
    overwriteComponentStep = new OverwriteComponentStep(stepManager, libraryContainer);
    postImportIssuesStep = new PostImportIssuesStep(configMainFrame, stepManager, libraryContainer);
    importProgressStep = new ImportProgressStep(configMainFrame, stepManager, overlord, libraryContainer);
    lastStep = new LastStep(false, stepManager, libraryContainer);
  }

  /**
   * Steps are matched by identity, so the fields must still hold the instances made in
   * instantiateSteps. A null current step means the wizard is starting, and the last step or any
   * unrecognised step yields null.
   */
  public StepInterface getNextStep(final StepInterface currentStep)
  {

    if (currentStep == null)
      return selectLibraryStep;
    if (currentStep == selectLibraryStep)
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
    return "Library Import Wizard";
  }


}
