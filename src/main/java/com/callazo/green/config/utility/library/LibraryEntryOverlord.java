/*
 * Keeps the "Import From Library" submenus for the edit menu and the tree context menu, together
 * with a list of at most six recently used library entries, and runs library export and import.
 * The constructor registers the object with the database, application, tree-view and run-mode
 * sources, so every event that can change whether import is allowed comes back to
 * enableThingsAppropriately. A successful export or import moves the entry to the front of the
 * recent list and rebuilds both submenus; a failed import drops the entry from the list. The
 * recent list is written to preferences on exit and read back once startup completes.
 */
package com.callazo.green.config.utility.library;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.ImportFromLibraryAction;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class LibraryEntryOverlord implements RunMode.RunModeObserver, DatabaseLord.DatabaseObserver, DatabaseLord.PreDatabaseObserver,
        TreeViewObserver, ApplicationObserver {
    /**
     * Holds ImportFromLibraryAction objects, not LibraryEntry objects, with the newest at index 0;
     * both submenus are built from it in this order.
     */
    private List mostRecentlyUsed = new Vector();
    /**
     * Upper bound kept by removeExcessFromMostRecentlyUsed after every add; with 7 entries the one
     * at index 6, the oldest, is dropped.
     */
    private int maximumSizeOfMRU = 6;
    private JMenu importContextMenu = null;
    private JMenu importEditMenu = null;
    private ImportFromLibraryAction browseAction;
    private LongOperationInteractionInterface feedback;
    /**
     * Static, so it is shared by every instance; getCurrentDirectory falls back to it when the
     * entry has no usable parent folder.
     */
    private static File lastDirectory = null;
    private static final CJTrace trace = new CJTrace(LibraryEntryOverlord.class);
    private ConfigMainFrame configMainFrame;

    /**
     * Both menus start empty and get their items only in startupComplete, once the recent list has
     * been restored.
     */
    public LibraryEntryOverlord(ConfigMainFrame configMainFrame) {
        this.configMainFrame = configMainFrame;
        browseAction = new ImportFromLibraryAction(configMainFrame, this);

        importEditMenu = new JMenu("Import From Library");
        importEditMenu.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
        importEditMenu.setMnemonic('Y');

        importContextMenu = new JMenu("Import From Library");
        importContextMenu.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
        importContextMenu.setMnemonic('Y');

        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().addPreDatabaseObserver(this);
        configMainFrame.getSiteBuilderController().addApplicationObserver(this);
        configMainFrame.getSiteBuilderController().getTreeViewLord().addTreeViewObserver(this, true);
        configMainFrame.getSiteBuilderController().getFoundation().getRunMode().addRunModeObserver(this, true);
    }

    // **** APPLICATION OBSERVER
    public void aboutToExit() {
        saveSettings();
    }

    public void startupComplete() {
        // Restore must come first so the rebuilt submenus already show the saved entries.
        restoreSettings();
        updateImportSubMenus();  // go ahead and update menus for the first display
    }

    // **** TREE VIEW OBSERVER

    public void activeViewChanged(TreeView tree) {
        enableThingsAppropriately();
    }

    public void treeSelectionChanged(TreeView tree) {
        enableThingsAppropriately();
    }

    public void viewPopulated(TreeView view) {}

    /**
     * Recomputes the top-level menu state and each recent-entry action's state from the active
     * view's selection. With no active view, both menus and all recent actions are disabled. If
     * any step throws, both menus are disabled and the method returns quietly, so a bad selection
     * never leaves import enabled.
     */
    private void enableThingsAppropriately() {
        try {
            boolean enabled = false;
            CoreNode coreNode = null;
            TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
            if (view != null) {
                coreNode = view.getSelectedCoreNode();
                enabled = determineImportMenuState();
            }
            getImportContextMenu().setEnabled(enabled);
            getImportEditMenu().setEnabled(enabled);
            determineImportSubMenuStates(coreNode);
        }
        catch (Throwable t) {
            getImportContextMenu().setEnabled(false);
            getImportEditMenu().setEnabled(false);
        }
    }
    public void databaseLoaded() {
        enableThingsAppropriately();
    }
    public void databasePreUnloaded() {
        enableThingsAppropriately();
    }
    public void runModeChanged(RunMode.Mode newMode) {
        enableThingsAppropriately();
    }

    public void databaseUnloaded() {}
    public void databaseSaved() {}
    public void databasePreSaved() {}

    /**
     * Checks in this order: a database is loaded, the run mode is not read-only, a first selected
     * node exists, that node carries the CanImportLibrary flag, and exactly one node is selected.
     * Any failed check returns false. The caller has already checked that the active view is not
     * null.
     */
    private boolean determineImportMenuState() {
        if (!configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded())
            return false;
        if (configMainFrame.getSiteBuilderController().getFoundation().getRunMode().isReadOnly())
            return false;
        ConfigTreeNode viewNode = (ConfigTreeNode) configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView().getFirstSelectedTreeNode();
        if (viewNode == null)
            return false;

        if (!viewNode.getSiteBuilderNode().hasFlagSet(SiteBuilderNodeFlag.CanImportLibrary))
            return false;

        if (configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView().getSelectionCount() != 1)
            return false;         // do not allow if there is an invalid selection (> 1)

        return true;
    }

    /**
     * Each recent action is enabled only when the selected node may take a child of that entry's
     * node type, so one menu can show some entries enabled and others disabled. A null node
     * disables all of them.
     */
    private void determineImportSubMenuStates(CoreNode currentNode) {
        Iterator iterator = mostRecentlyUsed.iterator();
        while (iterator.hasNext()) {
            ImportFromLibraryAction action = (ImportFromLibraryAction) iterator.next();
            if (currentNode == null) {
                action.setEnabled(false);
                continue;
            }
            // The entry's node type is narrowed to short to fit the NodeChildrenRules signature.
            boolean enabled = NodeChildrenRules.canAddChild((short) action.getLibraryEntry().getNodeType(), currentNode);
            action.setEnabled(enabled);
        }
    }

    /**
     * Opens a modal chooser limited to ".library" files. Returns null when the user cancels or
     * closes the dialog.
     */
    public File browseForLibrary(JComponent parent, LibraryEntry initialEntry) {
        JFileChooser chooser = new JFileChooser(CJProductDirectories.getSystemsDir());
        setupFileChooser(chooser, initialEntry);

        if (chooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile();

        return null;
    }

    private void setupFileChooser(JFileChooser chooser, LibraryEntry initialEntry) {
        File initialLibraryFile = null;
        if (initialEntry != null) {
            initialLibraryFile = initialEntry.getLibraryFile();
        }

        // The start folder comes from getCurrentDirectory. The chooser is created on the systems
        // directory, but that is replaced here.
        chooser.setCurrentDirectory(getCurrentDirectory(initialEntry));
        chooser.setSelectedFile(initialLibraryFile);
        FileFilter simpleFileFilter = new SimpleFileFilter("library", "Library Files");
        chooser.addChoosableFileFilter(simpleFileFilter);
        chooser.setFileFilter(simpleFileFilter);
    }

    /**
     * Fallback chain: the initial entry's library folder if it exists, then lastDirectory, then
     * Core's system directory, then the product systems directory. A deleted library folder
     * therefore falls through to the next choice instead of opening a missing path.
     */
    private File getCurrentDirectory(LibraryEntry initialEntry) {
        if (initialEntry != null && initialEntry.getLibraryFile() != null &&
                initialEntry.getLibraryFile().getParentFile() != null &&
                initialEntry.getLibraryFile().getParentFile().exists()) {
            return initialEntry.getLibraryFile().getParentFile();
        }
        else if (lastDirectory != null) {
            return lastDirectory;
        }
        else if (Core.getSystemDirectory() != null) {
            return Core.getSystemDirectory();
        }
        else {
            return (CJProductDirectories.getSystemsDir());
        }
    }

    /**
     * An entry already in the list keeps its action object, which is moved to the front and given
     * the new entry so changed details such as the description show up. A new entry gets a new
     * action. The list is then trimmed to the maximum and both submenus are rebuilt.
     */
    public void addToMostRecentlyUsed(LibraryEntry libraryEntry) {
        int index = getLibraryEntryMRUIndex(libraryEntry);
        ImportFromLibraryAction importAction;
        if (index != -1) {
            importAction = (ImportFromLibraryAction) mostRecentlyUsed.get(index);
            mostRecentlyUsed.remove(index);
            importAction.setLibraryEntry(libraryEntry);
        }
        else
            importAction = new ImportFromLibraryAction(configMainFrame, this, libraryEntry);
        mostRecentlyUsed.add(0, importAction);
        removeExcessFromMostRecentlyUsed();
        updateImportSubMenus();
    }

    /**
     * Always removes index maximumSizeOfMRU, which while the list is over the limit is the oldest
     * entry past the limit, so one pass per excess entry brings the list back to the maximum.
     */
    private boolean removeExcessFromMostRecentlyUsed() {
        boolean didSomething = false;
        while (mostRecentlyUsed.size() > maximumSizeOfMRU) {
            if (removeFromMostRecentlyUsedInternal(maximumSizeOfMRU))
                didSomething = true;
        }
        return didSomething;
    }

    /**
     * Submenus are rebuilt only when something was actually removed; an entry not in the list
     * gives index -1 and changes nothing.
     */
    public void removeFromMostRecentlyUsed(LibraryEntry libraryEntry) {
        int index = getLibraryEntryMRUIndex(libraryEntry);
        if (removeFromMostRecentlyUsedInternal(index)) {
            updateImportSubMenus();
        }
    }

    /**
     * Remove the selected LE from the most recently used list.
     *
     * @param index is the int of the LE to remove
     * @return true of a LE was removed, false otherwise
     */
    private boolean removeFromMostRecentlyUsedInternal(int index) {
        if (index == -1)
            return false;
        mostRecentlyUsed.remove(index);
        return true;
    }

    /**
     * Returns the index of libraryEntry in the most recently used list.  If libraryEntry is not
     * in the list, then returns -1.
     * @param libraryEntry is the LE to find in the list
     * @return int of the index where the libraryEntry is located or -1 if it is not in the list
     */
    private int getLibraryEntryMRUIndex(LibraryEntry libraryEntry) {
        boolean foundIt = false;
        int index = 0;
        // Linear search that compares with equals and skips actions with no entry. The first match
        // wins, so the index is the most recent occurrence.
        while (!foundIt && index < mostRecentlyUsed.size()) {
            ImportFromLibraryAction importAction = (ImportFromLibraryAction) mostRecentlyUsed.get(index);
            if (importAction.getLibraryEntry() != null &&
                    importAction.getLibraryEntry().equals(libraryEntry)) {
                foundIt = true;
            }
            else
                index++;
        }
        if (foundIt)
            return index;
        else
            return -1;
    }

    public JMenu getImportContextMenu() {
        return importContextMenu;
    }

    public JMenu getImportEditMenu() {
        return importEditMenu;
    }

    /**
     * Restore MRU from preferences.
     */
    private void restoreSettings() {
        // The stored list is oldest-first (see saveSettings), and each addToMostRecentlyUsed call
        // puts its entry at the front. For example, saved [C, B, A] is re-added as C, then B, then
        // A, giving [A, B, C], the original newest-first order.
        List entries = (List) configMainFrame.getSiteBuilderController().getPreferences().get("LibraryEntryMRU");
        if (entries == null)
            return;

        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            LibraryEntry entry = (LibraryEntry) iterator.next();
            addToMostRecentlyUsed(entry);
        }
    }

    /**
     * Save MRU to preferences
     */
    private void saveSettings() {
        List entries = new Vector();
        // Walks from the end so the oldest entry is written first; restoreSettings depends on this
        // reversal.
        for (int index = mostRecentlyUsed.size() - 1; index > -1; index--) {
            ImportFromLibraryAction importAction = (ImportFromLibraryAction) mostRecentlyUsed.get(index);
            LibraryEntry entry = importAction.getLibraryEntry();
            entries.add(entry);
        }
        configMainFrame.getSiteBuilderController().getPreferences().put("LibraryEntryMRU", entries);
    }

    private void updateImportSubMenus() {
        updateImportSubMenu(getImportEditMenu());
        updateImportSubMenu(getImportContextMenu());
    }

    /**
     * Clears and rebuilds the menu. The browse action always comes first, and a separator and the
     * recent entries follow only when the list is not empty.
     */
    private void updateImportSubMenu(JMenu importMenu) {
        importMenu.removeAll();
        importMenu.add(browseAction);
        if (mostRecentlyUsed.isEmpty())
            return;
        importMenu.addSeparator();

        Iterator iterator = mostRecentlyUsed.iterator();
        while (iterator.hasNext()) {
            ImportFromLibraryAction importAction = (ImportFromLibraryAction) iterator.next();
            JMenuItem jmi = new JMenuItem(importAction);
            importMenu.add(jmi);
            jmi.setIcon(ConfigIconContainer.getNodeIcon(importAction.getLibraryEntry().getNodeType(), false));
            if (jmi.getIcon() == null)  // ensure that all menu items have some kind of icon so that things don't get bumped around
                jmi.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
            String description = importAction.getLibraryEntry().getDescription();
            if (description != null && !description.equals("")) {
                // Long descriptions are wrapped to a width of 300 using the menu item's own font
                // metrics, then turned into HTML so the tooltip shows several lines.
                description = ComponentUtility.breakUpTextIntoLines(description, jmi.getFontMetrics(jmi.getFont()), 300);
                jmi.setToolTipText(ComponentUtility.getHTMLFormattedString(description, jmi.getFont()));
            }
        }
    }

    /**
     * The feedback object is handed to the copy context during export, so it must be set before
     * exportToLibrary if progress reporting is wanted.
     */
    public void setFeedback(LongOperationInteractionInterface feedback) {
        this.feedback = feedback;
    }

    public LongOperationInteractionInterface getFeedback() {
        return feedback;
    }

    /**
     * Export this library object to an external library file.
     *
     * @param info is the LE retrieved from the wizard
     * @return false if unable to export the library object (e.g. file permissions, etc.)
     *         true on success
     */
    public boolean exportToLibrary(LibraryInfo info) {
        // Only a successful export is added to the recent list; a failure leaves the list
        // unchanged, and the reason is stored on info.
        if (exportToLibraryInternal(info)) {
            addToMostRecentlyUsed(info.getLibraryEntry());
            return true;
        }
        return false;
    }

    private boolean exportToLibraryInternal(LibraryInfo info) {
        try {
            // The rules apply the export-to-library set and take the selected node as the only
            // top-level node. ProxyManager copies that subtree into the zip library, and commit
            // writes it.
            CopyRules rules = new CopyRules();
            rules.applyExportToLibraryRules();
            rules.addTopLevelNode(info.getNode(), null);
            CopyContext context = ProxyManager.createCopyContext(info.getZipLibrary(), rules, null, feedback);
            ProxyManager.copy(context);
            info.getZipLibrary().commit();
            return true;
        }
        catch (Exception ex) {
            if (trace.general)
                trace.error("Error", ex);
            ex.printStackTrace();
            // The error message is stored on info so the calling wizard can show it; the method
            // then returns false.
            info.setError(ex.getMessage());
        }
        finally {
            // Runs on success and on failure, so the zip library is closed exactly once on every
            // path through this method.
            info.getZipLibrary().close();
        }
        return false;
    }

    /**
     * Import a library object into the current system.
     *
     * @param info --the LibraryEntry returned from the wizard
     * @param session CoreDataSession
     * @return true if successful, false otherwise
     */
    public boolean importFromLibrary(LibraryInfo info, CoreDataSession session) {

        // A missing file is caught before any import work. libraryFileNotFound removes the entry
        // from the recent list and tells the user.
        if (!info.getLibraryEntry().getLibraryFile().exists()) {
            libraryFileNotFound(info.getLibraryEntry());
            return false;
        }

        if (importFromLibraryInternal(info, session)) {
            addToMostRecentlyUsed(info.getLibraryEntry());
            return true;
        }
        // could not do import, clear it from MRU
        removeFromMostRecentlyUsed(info.getLibraryEntry());
        return false;
    }

    public void libraryFileNotFound(LibraryEntry libraryEntry) {
        removeFromMostRecentlyUsed(libraryEntry);
        // In MessageFormat, the doubled single quotes print as one quote around the absolute path.
        String message = MessageFormat.format("The library file ''{0}'' does not exist.", libraryEntry.getLibraryFile().getAbsolutePath());
        JOptionPane.showMessageDialog(configMainFrame.getWindow(), message, "Library Import Error", JOptionPane.ERROR_MESSAGE);
    }

    private boolean importFromLibraryInternal(LibraryInfo info, CoreDataSession session) {
        try {
            // see if there was a conflict with any equipment, drivers, or reports
            if (info.resolveFileConflicts(session)) {
                //reload the definition if it has been overwritten.
                LibraryEntryOverlord.refreshViewForReloadedDefinitions(configMainFrame, info.getUnreconciledCompList(), session);
            }
            // Creates the library content under the target node using the paste context, then
            // commits that node's session so the import is saved in one step.
            ProxyManager.create(info.getPasteContext(), info.getNode());
            info.getNode().getSession().commit();
            return true;
        }
        catch (CJException ex) {
            if (trace.general) {
                trace.error("Error on library import", ex);
            }
            // A CJException gives only its message; any other exception uses toString, which also
            // names the exception class.
            info.setError(ex.getMessage());
        }
        catch (Exception ex) {
            if (trace.general) {
                trace.error("Error on library import", ex);
            }
            info.setError(ex.toString());
        }
        finally {
            // The zip library is closed whether the import succeeded or failed.
            info.getZipLibrary().close();
        }
        return false;
    }

    /**
     * Given a list of imported components (equipment, driver, or report) that need to
     * been reloaded, update the tree view nodes that use them.
     *
     * @param configMainFrame ConfigMainFrame
     * @param componentList   List of Library.Component objects from the library
     * @param session the CoreDataSession
     * @throws Exception on error
     */
    public static void refreshViewForReloadedDefinitions(ConfigMainFrame configMainFrame, List componentList, CoreDataSession session) throws Exception {
        // Passing the list through a TreeSet removes duplicates and sorts it, so each definition
        // is refreshed once; the components must be mutually comparable for this.
        List definitions = getDefinitionComponents(new TreeSet(componentList));

        Iterator iterator = definitions.iterator();
        while (iterator.hasNext()) {
            Library.Component definitionComponent = (Library.Component) iterator.next();

            try {
                refreshView(configMainFrame, definitionComponent, session);
            }
            catch (CoreNotFoundException e) {
                //ignore it.
            }
        }
    }

    /**
     * Given a set of library components, create a list of only those that represent
     * equipment, drivers, or reports.
     *
     * @param componentList Set of Library.Component objects from the library
     * @return List of the equipment, driver and report components
     * @throws Exception on error
     */

    private static List getDefinitionComponents(Set componentList) throws Exception {
        List definitions = new Vector();

        Iterator iterator = componentList.iterator();

        while (iterator.hasNext()) {
            Library.Component entry = (Library.Component) iterator.next();
            // Only equipment, driver and report components are kept; every other component type
            // needs no view refresh.
            if (entry.getType() == ComponentType.EQUIPMENT || entry.getType() == ComponentType.DRIVER || entry.getType() == ComponentType.REPORT)
                definitions.add(entry);
        }
        return definitions;
    }

    /**
     * Update the tree view nodes and links that use the given definition.
     * Report definitions are skipped.
     *
     * @param configMainFrame ConfigMainFrame
     * @param definitionComponent the library component of the definition
     * @param session the CoreDataSession
     * @throws Exception on error
     */
    private static void refreshView(ConfigMainFrame configMainFrame, Library.Component definitionComponent, CoreDataSession session) throws Exception {
        String definition = definitionComponent.getName();

        // the actual resolution depends on the type of definition that is being overwritten.
        if (definitionComponent.getType() != ComponentType.REPORT) {
            // Finds every node and link in the session that uses this definition name, and the
            // tree view redraws them.
            List<CoreNode> nodes = ControlProgramService.getAllNodesAndLinksWithDefinition(session, definition);

            configMainFrame.getSiteBuilderController().getTreeViewLord().updateNodes(nodes);
        }
    }
}
