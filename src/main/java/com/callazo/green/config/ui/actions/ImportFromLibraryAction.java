/*
 * Swing action that runs the library import wizard on the core node selected in the active tree
 * view, then refreshes and expands that node. Without a LibraryEntry it is a generic "Browse..."
 * item. With an entry it is labelled by the entry's menu name and first checks the entry: the
 * library file must exist, open as a ZipLibrary, pass the product and version check and contain
 * the entry name. When any check fails, it shows an error dialog and removes the entry from the
 * overlord's most-recently-used list.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.AbstractSelectLibraryStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.library.exporting.ExportSelectLibraryStep;
import com.callazo.green.config.utility.library.importing.LibraryImportWizard;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Concrete Action which imports library object from a library.  There
 * are two 'modes' of operation depending if a LibraryEntry is
 * specified. If one is specified, then it imports from that library entry.
 */
public class ImportFromLibraryAction extends AbstractAction
{

    /**
     * Null selects browse mode, in which validateEntry skips every check and the wizard receives a
     * null entry.
     */
    private LibraryEntry entry = null;           // if !null, then import from that entry
    /**
     * Both constructors set it; validateEntry calls removeFromMostRecentlyUsed on it whenever a
     * check on the entry fails.
     */
    private LibraryEntryOverlord overlord = null;	// !null, if entry!=null

    private ConfigMainFrame configMainFrame;

    public LibraryEntry getLibraryEntry()
    {
        return entry;
    }

    /**
     * Replaces the target entry but keeps the action's name, which only the constructor sets;
     * passing null switches actionPerformed to browse mode.
     */
    public void setLibraryEntry(LibraryEntry entry)
    {
        this.entry = entry;
    }

    public ImportFromLibraryAction(ConfigMainFrame configMainFrame, LibraryEntryOverlord overlord)
    {
        super("Browse...");
        this.configMainFrame = configMainFrame;
        this.putValue(SMALL_ICON, ConfigIconContainer.getIcon("BLANK_ICON", false));
        this.overlord = overlord;
    }

    /**
     * Entry mode: the action name comes from entry.getMenuName(), so entry must be non-null, and
     * unlike the browse constructor no icon is set.
     */
    public ImportFromLibraryAction(ConfigMainFrame configMainFrame, LibraryEntryOverlord overlord, LibraryEntry entry)
    {
        super(entry.getMenuName());
        this.configMainFrame = configMainFrame;
        this.overlord = overlord;
        this.entry = entry;
    }

    public void actionPerformed(ActionEvent event)
    {
        // Validation runs before the selection is read, so a bad entry is reported and pruned even
        // when nothing is selected.
        if (!validateEntry())
            return;

        /*
         * Since this Action deals with targeting, we need to know what is selected.
         */
        final TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        // Without an active view or a selected core node there is no import target, so the action
        // does nothing.
        if (view == null)
            return;
        CoreNode coreNode = view.getSelectedCoreNode();
        if (coreNode == null)
            return;

        // The wizard receives the overlord from the menu lord, not the one passed to this action's
        // constructor.
        LibraryImportWizard wizard = new LibraryImportWizard(configMainFrame, configMainFrame.getMenuLord().getLibraryEntryOverlord());

        // The refresh below treats the import as finished once show returns.
        wizard.show(coreNode, entry);

        // Force update of view after import
        configMainFrame.getSiteBuilderController().getTreeViewLord().updateNode(coreNode);
        // Expanding the target node after updateNode makes the newly imported children visible.
        TreeViewNode treeViewNode = view.getTreeViewNode(coreNode);
        view.expand(treeViewNode);
    }

    /**
     * Early on try to figure out if the file exists and if is the
     * right type.
     */
    private boolean validateEntry()
    {
        String message;
        if (entry == null)
        {
            return true;
        }
        // The checks run in order (file exists, library opens, product and version, entry name);
        // each returns false at the first failure, so later checks rely on the earlier ones having
        // passed.
        if (!entry.getLibraryFile().exists())
        {
            message = MessageFormat.format("The library file ''{0}'' was not found.", entry.getLibraryFile().getAbsolutePath());
            JOptionPane.showMessageDialog(configMainFrame.getWindow(), message, "Library Import Error", JOptionPane.ERROR_MESSAGE);
            overlord.removeFromMostRecentlyUsed(entry);
            return false;
        }

        ZipLibrary zipLib = null;
        try
        {
            // Opening in read mode is the corruption check: a LibraryInvalidException means the
            // file is not a usable library.
            zipLib = new ZipLibrary(entry.getLibraryFile().getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
        }
        catch (LibraryInvalidException e)
        {
            JOptionPane.showMessageDialog(configMainFrame.getWindow(), "The selected library is invalid or corrupt.", "Error Reading Library", JOptionPane.ERROR_MESSAGE);
            overlord.removeFromMostRecentlyUsed(entry);
            return false;
        }
        finally
        {
            if (zipLib != null)
            {
                zipLib.close();
            }
        }

        if (!AbstractSelectLibraryStep.validateLibraryProductAndVersion(configMainFrame.getWindow(), zipLib))
        {
            overlord.removeFromMostRecentlyUsed(entry);
            return false;
        }

        // Checks that the entry name stored in the LibraryEntry is present in the library file.
        if (!ExportSelectLibraryStep.doesEntryExist(zipLib, entry.getEntryName()))
        {
            message = MessageFormat.format("The library entry ''{0}'' was not found in file ''{1}''", entry.getEntryName(), entry.getLibraryFile().getAbsolutePath());
            JOptionPane.showMessageDialog(configMainFrame.getWindow(), message, "Library Import Error", JOptionPane.ERROR_MESSAGE);
            overlord.removeFromMostRecentlyUsed(entry);
            return false;
        }

        return true;
    }

}
