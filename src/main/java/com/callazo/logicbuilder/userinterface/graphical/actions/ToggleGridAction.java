/*
 * Shows or hides the editor grid on each invocation and asks the editor to repaint. The selection
 * ID tracks whether the grid is currently shown.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.ViewableGrid;

import java.awt.event.ActionEvent;

public class ToggleGridAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable
{
  private EditorInteraction interaction;
  private ViewableGrid viewableGrid;

  public ToggleGridAction(EditorInteraction interaction, LanguageInfo languageInfo, ViewableGrid viewableGrid)
  {
    super(languageInfo, "toggle-grid", "resources/toolbar/empty.gif", "grid-mnemonic", null, "toggle-grid-accelerator");
    this.interaction = interaction;
    this.viewableGrid = viewableGrid;
  }

  public void actionPerformed(ActionEvent e)
  {
    // showGrid is used both as a getter with no argument and as a setter with one, so this line
    // flips the current visibility.
    viewableGrid.showGrid(!viewableGrid.showGrid());
    // A repaint is requested after the change so that the grid appears or disappears; null is
    // passed as the argument.
    interaction.needsRepainting(null);
  }

  /**
   * Returns the selection ID of this action, which is whether the grid is currently shown.
   *
   * @return whether the grid is currently shown.
   */
  public Object getSelectionID()
  {
    // The primitive boolean is autoboxed, so the ID changes with the grid state, unlike the
    // constant IDs of the other toggle actions.
    return viewableGrid.showGrid();
  }
}
