/*
 * Lists the conflicts recorded after an import, reusing the shared issues page and locking
 * navigation once the page appears.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;

import java.util.List;

public class PostImportIssuesStep extends AbstractIssuesStep
{
  public PostImportIssuesStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryInfo libraryContainer)
  {
    super(configMainFrame, stepManager, libraryContainer);
  }

  @SuppressWarnings({"unchecked"})
  protected List getConflicts()
  {
    // Conflict nodes are converted to the current database session before the list is read.
    libraryContainer.getPostConflicts().convertNodesToSession(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession());
    return libraryContainer.getPostConflicts().getConflicts();
  }

  public boolean displayed()
  {
    // In both import wizards this page follows the progress step, so Previous and Cancel are
    // turned off.
    stepManager.enablePreviousButton(false);
    stepManager.enableCancelButton(false);
    return super.displayed();
  }
}
