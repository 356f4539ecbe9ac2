/*
 * Pre-import variant of the shared issues page; its conflict list is null, leaving the base
 * class's handling of null to decide what appears.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;

import java.util.List;

public class PreImportIssuesStep extends AbstractIssuesStep
{
  public PreImportIssuesStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryInfo libraryContainer)
  {
    super(configMainFrame, stepManager, libraryContainer);
  }

  protected List getConflicts()
  {
    return null;
  }
}
