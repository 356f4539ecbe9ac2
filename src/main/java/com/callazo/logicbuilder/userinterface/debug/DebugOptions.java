/*
 * Group of debug display toggles. initialize copies the stored dirty-region outline flag onto the
 * canvas and announces the resulting state under SHOW_DIRTY_REGION. shuttingDown writes the
 * canvas's current flag back. initialize must run first, since shuttingDown uses the canvas it
 * stores.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.util.prefs.Preferences;

public class DebugOptions extends BasicSynchronizationGroup
{
  /**
   * The key announced to the synchronization group, kept apart from the preferences key below.
   */
  public static final String SHOW_DIRTY_REGION = "show-dirty-region";
  private static final String SHOW_DIRTY_REGION_PREF_ID = "show-dirty-regions";

  private LogicBlockCanvas logicBlockCanvas;

  public void initialize(LogicBlockCanvas logicBlockCanvas)
  {
    this.logicBlockCanvas = logicBlockCanvas;

    Preferences pref = Preferences.userNodeForPackage(this.getClass());

    // The canvas's own current setting is the default when no preference is saved.
    logicBlockCanvas.enablePaintingDirtyRegionOutline(
       pref.getBoolean(SHOW_DIRTY_REGION_PREF_ID, logicBlockCanvas.isPaintingDirtyRegionOutlineEnabled()));

    notifySelectionChange(SHOW_DIRTY_REGION, logicBlockCanvas.isPaintingDirtyRegionOutlineEnabled());
  }

  public void shuttingDown()
  {
    Preferences pref = Preferences.userNodeForPackage(this.getClass());

    pref.putBoolean(SHOW_DIRTY_REGION_PREF_ID, logicBlockCanvas.isPaintingDirtyRegionOutlineEnabled());
  }
}
