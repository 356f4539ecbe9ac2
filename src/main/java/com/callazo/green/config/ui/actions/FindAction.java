/*
 * Provides the Find command for the site tree: when a database is loaded it opens a find-only
 * dialog whose extra panel of checkboxes chooses where to search, then runs the search on a
 * background SwingWorker. The inner interaction object answers the dialog's callbacks. It builds
 * search criteria from the panel, hands each match back to the dialog on the event thread,
 * throttles progress text, and on selection or double click moves the matching tree view to the
 * found node. It listens for the database being unloaded so a running search is cancelled and the
 * dialog closed, and on close it saves the checkbox states to the INI file and unregisters itself.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.ini.INIFile;
import com.callazo.green.common.ui.FindReplaceDialog;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.search.CoreNodeSearchResults;
import com.callazo.green.config.foundation.services.search.CoreNodeTextSearchCriteria;
import com.callazo.green.config.foundation.services.search.SearchEditor;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Menu action that keeps the main frame and controller it needs to build a new dialog each time it
 * fires.
 */
public class FindAction extends AbstractAction {


    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;

    public FindAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController) {
        super("Find...");
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Does nothing while no database is loaded, so the dialog never opens without a session to
     * search. Each invocation builds a fresh dialog and interaction, so the panel's starting state
     * comes from the INI file rather than from an earlier dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) {
            return;
        }

        FindReplaceDialog<CoreNodeSearchResults> dialog = new FindReplaceDialog<CoreNodeSearchResults>(configMainFrame.getWindow(), true, false, true, true, siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo(), FindAction.class);
        FindAction.SiteBuilderFindReplaceDialogInteraction fri = new FindAction.SiteBuilderFindReplaceDialogInteraction(dialog);
        // The extra panel is attached before show, which receives the interaction that will answer
        // the dialog's callbacks.
        dialog.setExtraFindPanel(fri.extraFindPanel.mainPanel);
        dialog.show(fri);
    }

    /**
     * Combines three roles: dialog callbacks, search progress callbacks from SearchEditor, and
     * database lifecycle notifications. One instance exists per dialog.
     */
    private class SiteBuilderFindReplaceDialogInteraction implements FindReplaceDialog.FindReplaceDialogInteraction<CoreNodeSearchResults>, SearchEditor.SearchInteraction, DatabaseLord.PreDatabaseObserver {

        private ExtraFindPanel extraFindPanel = new ExtraFindPanel();
        private FindReplaceDialog<CoreNodeSearchResults> dialog;

        /**
         * Time in milliseconds of the last status text shown; starting at zero lets the first node
         * notification pass the 500 ms gate.
         */
        private long lastStatusUpdate = 0L;
        private SwingWorker worker;

        /**
         * Registers with the database before the dialog is shown; closed() performs the matching
         * removal.
         */
        public SiteBuilderFindReplaceDialogInteraction(FindReplaceDialog dialog) {
            this.dialog = dialog;
            FindAction.this.siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);
        }

        public void performSearch(final String searchedForText, final boolean caseSensitive, final boolean matchWholeText) {
            // The active view is read here on the calling thread, before the worker starts; the
            // worker later asks it for its selected node as the search's starting point.
            final TreeView activeView = FindAction.this.siteBuilderController.getTreeViewLord().getActiveView();
            worker = new javax.swing.SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    // Criteria combine the dialog's text options with every checkbox in the extra
                    // panel, read at the moment the worker runs.
                    CoreNodeTextSearchCriteria searchCriteria = new CoreNodeTextSearchCriteria(searchedForText, caseSensitive, matchWholeText, extraFindPanel.fromCurrentLocationCheckBox.isSelected(), extraFindPanel.searchCurrentTreeOnlyCheckBox.isSelected(), extraFindPanel.referenceNameCheckBox.isSelected(), extraFindPanel.displayNameCheckBox.isSelected(), extraFindPanel.addressCheckBox.isSelected(), extraFindPanel.typeCheckBox.isSelected(), extraFindPanel.viewsCheckBox.isSelected(), extraFindPanel.notationsCheckBox.isSelected(), extraFindPanel.bacnetObjectIDCheckBox.isSelected(), extraFindPanel.otherCheckBox.isSelected());
                    SearchEditor editor = new SearchEditor();
                    // startSearch runs entirely inside the worker thread, with this interaction
                    // receiving each match and each visited node; editingComplete follows it.
                    editor.startSearch(searchCriteria, siteBuilderController.getFoundation().getDatabaseLord().getSession(), activeView.getSelectedCoreNode(), FindAction.SiteBuilderFindReplaceDialogInteraction.this);
                    editor.editingComplete();
                    return null;
                }

                @Override
                protected void done() {
                    // done runs on the event thread after doInBackground returns, throws or is
                    // cancelled, so the dialog leaves its searching state in each case.
                    dialog.searchComplete();
                }
            };
            worker.execute();
        }

        /**
         * Match callbacks arrive on the worker thread; invokeLater hands each result to the dialog
         * on the event thread, in the order reported.
         */
        public void matchFoundNotification(final CoreNodeSearchResults coreNodeSearchResults) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.foundAMatch(coreNodeSearchResults, coreNodeSearchResults.getMatchingTextInfo(), false);
                }
            });
        }

        /**
         * Limits status updates to one per 500 ms: with a last update at 1000, a node reported at
         * 1300 is skipped, while one at 1600 updates the text and resets the clock.
         */
        public void searchingNodeNotification(CoreNode coreNode) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastStatusUpdate) < 500) {
                return; // too soon for an update
            }
            lastStatusUpdate = currentTime;
            dialog.setStatusText("Searching " + coreNode.getLongPath());
        }


        public Map<CoreNodeSearchResults, String> performReplace(List<CoreNodeSearchResults> replaceWhichObjects, String searchedForText, String replaceWithText, boolean caseSensitive) {
            return Collections.emptyMap();
        }

        /**
         * Selecting a result makes the tree holding that node the active view, then selects the
         * node; when no view is returned for the node's tree type, nothing happens.
         */
        public void resultsSelected(CoreNodeSearchResults results) {
            TreeView treeView = getTreeViewOfResults(results);
            if (treeView != null) {
                FindAction.this.siteBuilderController.getTreeViewLord().setActiveView(treeView);
                treeView.setSelectedCoreNode(results.getCoreNode());
            }
        }

        public TreeView getTreeViewOfResults(CoreNodeSearchResults results) {
            return FindAction.this.siteBuilderController.getTreeViewLord().getTreeView(results.getCoreNode().getTreeType());
        }

        /**
         * Same navigation as resultsSelected, followed by opening the node's property editor
         * through the task registry with the main frame's editing interactions.
         */
        public void resultsDoubleClicked(CoreNodeSearchResults results) {
            TreeView treeView = getTreeViewOfResults(results);
            if (treeView != null) {
                FindAction.this.siteBuilderController.getTreeViewLord().setActiveView(treeView);
                treeView.setSelectedCoreNode(results.getCoreNode());
                EditNodePropertiesTask nodePropertiesTask = FindAction.this.siteBuilderController.getTaskLord().getTask(EditNodePropertiesTask.class);
                nodePropertiesTask.editNodeProperties(results.getCoreNode(), configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction(), null);
            }
        }

        /**
         * Called when the dialog closes: persists the checkbox states, then stops listening for
         * database events.
         */
        public void closed() {
            extraFindPanel.saveSettings();
            FindAction.this.siteBuilderController.getFoundation().getDatabaseLord().removePreDatabaseObserver(this);
        }

        public boolean hasCanceled() {
            return dialog.hasCanceled();
        }

        /**
         * Before the database unloads, any running search is interrupted and the dialog is told
         * the search finished before it is closed, so nothing keeps searching a session that is
         * going away.
         */
        public void databasePreUnloaded() {
            if (worker != null) {
                worker.cancel(true);
            }
            dialog.searchComplete();
            dialog.closeOrCancel();
        }

        public void databasePreSaved() {
        }

        public void displayHelp(Window parent) {
            HTMLViewer.runViewer(HelpLinks.HELP_LINK_FIND.toString(), parent);
        }
    }

    /**
     * Holds the Search Where checkboxes; their state is restored from, and saved to, the find
     * section of the INI file.
     */
    private class ExtraFindPanel {

        private JPanel mainPanel;
        private JCheckBox fromCurrentLocationCheckBox;
        private JCheckBox searchCurrentTreeOnlyCheckBox;
        private JCheckBox referenceNameCheckBox;
        private JCheckBox displayNameCheckBox;
        private JCheckBox typeCheckBox;
        private JCheckBox viewsCheckBox;
        private JCheckBox notationsCheckBox;
        private JCheckBox bacnetObjectIDCheckBox;
        private JCheckBox addressCheckBox;
        private JCheckBox otherCheckBox;

        /**
         * Order matters: the boxes must exist before settings are restored, and the enable rule
         * runs last so a stored From Current Location is cleared when Active Tree Only was stored
         * off.
         */
        private ExtraFindPanel() {
            setupUI();
            restoreSettings();
            enableButtonsAppropriately();
        }

        private void setupUI() {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Search Where"), BorderFactory.createEmptyBorder(0,10,0,0)));
            fromCurrentLocationCheckBox = new JCheckBox("From Current Location");
            searchCurrentTreeOnlyCheckBox = new JCheckBox("Active Tree Only");
            referenceNameCheckBox = new JCheckBox("Reference Name");
            displayNameCheckBox = new JCheckBox("Display Name");
            typeCheckBox = new JCheckBox("Type");
            viewsCheckBox = new JCheckBox("Views");
            notationsCheckBox = new JCheckBox("Notes");
            bacnetObjectIDCheckBox = new JCheckBox("Object/Device ID");
            addressCheckBox = new JCheckBox("Address");
            otherCheckBox = new JCheckBox("Other");

            // Toggling Active Tree Only reapplies the rule that makes From Current Location depend
            // on it.
            searchCurrentTreeOnlyCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableButtonsAppropriately();
                }
            });

            fromCurrentLocationCheckBox.setMnemonic('l');
            searchCurrentTreeOnlyCheckBox.setMnemonic('e');
            referenceNameCheckBox.setMnemonic('r');
            displayNameCheckBox.setMnemonic('d');
            typeCheckBox.setMnemonic('t');
            viewsCheckBox.setMnemonic('v');
            notationsCheckBox.setMnemonic('n');
            bacnetObjectIDCheckBox.setMnemonic('i');
            addressCheckBox.setMnemonic('a');
            otherCheckBox.setMnemonic('o');

            Insets emptyInsets = new Insets(0,0,0,0);

            fromCurrentLocationCheckBox.setMargin(emptyInsets);
            searchCurrentTreeOnlyCheckBox.setMargin(emptyInsets);
            referenceNameCheckBox.setMargin(emptyInsets);
            displayNameCheckBox.setMargin(emptyInsets);
            typeCheckBox.setMargin(emptyInsets);
            viewsCheckBox.setMargin(emptyInsets);
            notationsCheckBox.setMargin(emptyInsets);
            bacnetObjectIDCheckBox.setMargin(emptyInsets);
            addressCheckBox.setMargin(emptyInsets);
            otherCheckBox.setMargin(emptyInsets);

            // The constraints use rows 0 to 5 and columns 0 to 1; row 1 holds only a 15 by 15
            // spacer that separates the scope options from the field options.
            JPanel tablePanel = new JPanel(new TableLayout(6,2,0,20));
            tablePanel.add(searchCurrentTreeOnlyCheckBox, new TableLayout.Constraints(0,0));
            tablePanel.add(fromCurrentLocationCheckBox, new TableLayout.Constraints(0,1));
            tablePanel.add(Box.createRigidArea(new Dimension(15,15)), new TableLayout.Constraints(1,0));
            tablePanel.add(referenceNameCheckBox, new TableLayout.Constraints(2,0));
            tablePanel.add(displayNameCheckBox, new TableLayout.Constraints(2,1));
            tablePanel.add(addressCheckBox, new TableLayout.Constraints(3,0));
            tablePanel.add(typeCheckBox, new TableLayout.Constraints(3,1));
            tablePanel.add(viewsCheckBox, new TableLayout.Constraints(4,0));
            tablePanel.add(notationsCheckBox, new TableLayout.Constraints(4,1));
            tablePanel.add(bacnetObjectIDCheckBox, new TableLayout.Constraints(5,0));
            tablePanel.add(otherCheckBox, new TableLayout.Constraints(5,1));
            mainPanel.add(tablePanel, BorderLayout.SOUTH);
        }

        /**
         * From Current Location is usable only with Active Tree Only; when that is off it is both
         * disabled and unchecked, so it is not passed to the criteria as true while Active Tree
         * Only is off.
         */
        private void enableButtonsAppropriately(){
            if (searchCurrentTreeOnlyCheckBox.isSelected()){
                fromCurrentLocationCheckBox.setEnabled(true);
            }else{
                fromCurrentLocationCheckBox.setEnabled(false);
                fromCurrentLocationCheckBox.setSelected(false);
            }
        }

        /**
         * Defaults used when a key is absent: both scope options and the two name fields start
         * checked, and the remaining field options start unchecked.
         */
        private void restoreSettings() {
            INIFile iniFile = FindAction.this.siteBuilderController.getINIFile();
            fromCurrentLocationCheckBox.setSelected(iniFile.getBoolean("find", "fromCurrentLocation", true));
            searchCurrentTreeOnlyCheckBox.setSelected(iniFile.getBoolean("find", "searchCurrentTreeOnly", true));
            referenceNameCheckBox.setSelected(iniFile.getBoolean("find", "referenceName", true));
            displayNameCheckBox.setSelected(iniFile.getBoolean("find", "displayName", true));
            addressCheckBox.setSelected(iniFile.getBoolean("find", "address", false));
            typeCheckBox.setSelected(iniFile.getBoolean("find", "type", false));
            viewsCheckBox.setSelected(iniFile.getBoolean("find", "views", false));
            notationsCheckBox.setSelected(iniFile.getBoolean("find", "notations", false));
            bacnetObjectIDCheckBox.setSelected(iniFile.getBoolean("find", "bacnetObjectID", false));
            otherCheckBox.setSelected(iniFile.getBoolean("find", "other", false));
        }

        /**
         * Writes the same keys restoreSettings reads, so each checkbox carries over from one
         * dialog to the next.
         */
        private void saveSettings() {
            INIFile iniFile = FindAction.this.siteBuilderController.getINIFile();
            iniFile.setBoolean("find", "fromCurrentLocation", fromCurrentLocationCheckBox.isSelected());
            iniFile.setBoolean("find", "searchCurrentTreeOnly", searchCurrentTreeOnlyCheckBox.isSelected());
            iniFile.setBoolean("find", "referenceName", referenceNameCheckBox.isSelected());
            iniFile.setBoolean("find", "displayName", displayNameCheckBox.isSelected());
            iniFile.setBoolean("find", "address", addressCheckBox.isSelected());
            iniFile.setBoolean("find", "type", typeCheckBox.isSelected());
            iniFile.setBoolean("find", "views", viewsCheckBox.isSelected());
            iniFile.setBoolean("find", "notations", notationsCheckBox.isSelected());
            iniFile.setBoolean("find", "bacnetObjectID", bacnetObjectIDCheckBox.isSelected());
            iniFile.setBoolean("find", "other", otherCheckBox.isSelected());
        }
    }
}
