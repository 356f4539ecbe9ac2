/*
 * Supplies the import-specific hooks of the library selection page, while the shared base class
 * drives the page itself. The selected LibraryEntry passes through validate in four checks: the
 * file must exist on disk, open as a read-mode zip library, pass the product and version check,
 * and have a node type the parent node may hold as a child. Once the entry is accepted,
 * instantiateLibraryInfo hands it and the parent node to the LibraryInfo shared with later wizard
 * steps. Other overrides fix the display: entry and description are read-only, nothing is
 * preselected, and Next depends on having a file and a selection.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.AbstractSelectLibraryStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class ImportSelectLibraryStep extends AbstractSelectLibraryStep
{
  public ImportSelectLibraryStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryEntryOverlord overlord, CoreNode parentNode, LibraryInfo libraryContainer, LibraryEntry initialEntry)
  {
    super(configMainFrame, stepManager, overlord, parentNode, libraryContainer, initialEntry);
  }

  /**
   * Fills the LibraryInfo shared by the wizard's steps, passing the overlord's feedback object
   * along with the entry and parent node.
   */
  protected void instantiateLibraryInfo(final LibraryEntry selectedLibraryEntry, final CoreNode parentNode)
  {
    libraryContainer.instantiateForImport(selectedLibraryEntry, parentNode, overlord.getFeedback());
  }

  protected String getInstructionsFormat()
  {
    return "Import library underneath node ({0}).";
  }

  protected boolean areEntryAndDescriptionEditable()
  {
    return false;
  }

  protected String getNodeTypeText()
  {
    // Yields an empty string, not null, when no entry is selected.
    if (getSelectedEntry() == null)
      return "";
    else
      return getSelectedEntry().getNodeTypeText();
  }

  protected String getInitialSelectedEntry()
  {
    return "";
  }

  protected void enableNextAppropriately()
  {
    // Next stays disabled unless both a library file is known and the combo box has a selection;
    // either one being null keeps it off.
    if (getLibraryFile() == null || entryComboBox.getSelectedItem() == null)
      stepManager.enableNextButton(false);
    else
      stepManager.enableNextButton(true);
  }

  protected boolean validate()
  {

    final LibraryEntry selectedEntry = getSelectedEntry();
    // Returning false here shows no dialog; each later failure explains itself to the user.
    if (selectedEntry == null)
      return false;
    
    if(!selectedEntry.getLibraryFile().exists())
    {
      // The doubled apostrophes are MessageFormat's escape for a literal quote, so /tmp/a.zip
      // shows as '/tmp/a.zip'; a single apostrophe would instead quote out the {0} placeholder.
      final String errorMessage = MessageFormat.format("The library file ''{0}'' was not found.", selectedEntry.getLibraryFile().getAbsolutePath());
      JOptionPane.showMessageDialog(mainPanel, errorMessage, "Library Import Error", JOptionPane.ERROR_MESSAGE);
      // A missing file and an unreadable library both drop the entry from the most-recently-used
      // list; a node-type mismatch below leaves it there.
      overlord.removeFromMostRecentlyUsed(selectedEntry);
      return false;
    }

    ZipLibrary zipLib = null;
    try
    {
      zipLib = new ZipLibrary(selectedEntry.getLibraryFile().getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
    }
    catch(LibraryInvalidException e)
    {
      JOptionPane.showMessageDialog(mainPanel, "The selected library is invalid or corrupt.", "Error Reading Library", JOptionPane.ERROR_MESSAGE);
      overlord.removeFromMostRecentlyUsed(selectedEntry);
      return false;
    }
    finally
    {
      if(zipLib != null)
        zipLib.close();
    }

    if(!validateLibraryProductAndVersion(mainPanel, zipLib))
      return false;

    // The node type is narrowed to short for the child rules; when the parent accepts it,
    // validation succeeds without any dialog.
    if (NodeChildrenRules.canAddChild((short)selectedEntry.getNodeType(), parentNode))
      return true;

    // category 4: network library files
    if (NodeType.isInCategory((short)selectedEntry.getNodeType(), 4))
    {
      JOptionPane.showMessageDialog(mainPanel, "This library entry cannot be imported. Network library files are not supported in this version.", "Invalid Import", JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      final String message = MessageFormat.format("This library entry cannot be imported. {0} nodes cannot be added to the selected node ''{1}''.", selectedEntry.getNodeTypeText(), parentNode.getDisplayName());
      JOptionPane.showMessageDialog(mainPanel, message, "Invalid Import", JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  @SuppressWarnings({"unchecked"})
  protected short getNodeType()
  {
    return getSelectedEntryNodeTypeInternal();
  }


  @SuppressWarnings({"unchecked", "RefusedBequest"})
  @Override protected EntryForComboBoxes createComboBoxEntry(final LibraryEntry libraryEntry)
  {
    // Each combo entry carries a flag computed from the same child rule that validate applies,
    // checked against the parent node given at construction.
    return new EntryForComboBoxes(libraryEntry, NodeChildrenRules.canAddChild((short)libraryEntry.getNodeType(), parentNode));
  }
}
