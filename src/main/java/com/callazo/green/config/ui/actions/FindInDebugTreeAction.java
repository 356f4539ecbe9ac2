/*
 * Menu action that opens a find dialog to search debug text from the node selected in the active
 * view, then lets the user jump to matches in the debug view. actionPerformed builds the dialog
 * and an inner interaction object, and the dialog calls back into that object to search, select
 * results and close. Each search runs on a SwingWorker, and its matches and progress come back
 * through SearchInteraction callbacks that are passed on to the dialog. The interaction registers
 * as a pre-database observer when created and unregisters in closed(), so unloading the database
 * cancels the running search and closes the dialog.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.ui.FindReplaceDialog;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.EditDebugNodePropertiesTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.search.CoreNodeDebugTextSearchCriteria;
import com.callazo.green.config.foundation.services.search.CoreNodeSearchResults;
import com.callazo.green.config.foundation.services.search.SearchDebugTreeEditor;
import com.callazo.green.config.foundation.services.search.SearchEditor;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class FindInDebugTreeAction extends AbstractAction
{

	private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;

	public FindInDebugTreeAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
	{
		super("Find...");

		this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
        // Without a loaded database there is nothing to search, so the action does nothing and no
        // dialog is shown.
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            return;

        FindReplaceDialog<CoreNodeSearchResults> dialog =
                new FindReplaceDialog<CoreNodeSearchResults>(configMainFrame.getWindow(), true, false, false, true,
                                                                                           siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo(),
                                                                                           FindInDebugTreeAction.class);

        // The interaction registers itself with the database lord on construction, so the dialog
        // must later call closed() to remove it again.
        SiteBuilderFindReplaceDialogInteraction interaction = new SiteBuilderFindReplaceDialogInteraction(dialog);
        dialog.show(interaction);
	}

    /**
     * Bridges the dialog, the background search and database events for one dialog instance,
     * holding the dialog, the time of the last status update and the running worker.
     */
    private class SiteBuilderFindReplaceDialogInteraction implements FindReplaceDialog.FindReplaceDialogInteraction<CoreNodeSearchResults>,
                                                                     SearchEditor.SearchInteraction,
                                                                     DatabaseLord.PreDatabaseObserver
    {
        private FindReplaceDialog<CoreNodeSearchResults> dialog;
        /**
         * Time in milliseconds of the last status text shown; starting at 0 makes the first node
         * notification always update the status.
         */
        private long lastStatusUpdate = 0;
        /**
         * Most recent search worker; each performSearch replaces it, so only the latest search is
         * canceled when the database unloads.
         */
        private SwingWorker worker;

        public SiteBuilderFindReplaceDialogInteraction(FindReplaceDialog dialog)
        {
            this.dialog = dialog;
            siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);
        }

        public void performSearch(final String searchedForText, final boolean caseSensitive, final boolean matchWholeText)
        {
            // The active view is read here, before the worker starts, so the background thread
            // uses the view that was active when the search was requested.
            final TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
            worker = new  SwingWorker()
            {

                protected Object doInBackground() throws Exception
                {
                    CoreNodeDebugTextSearchCriteria searchCriteria = new CoreNodeDebugTextSearchCriteria(searchedForText, caseSensitive, matchWholeText, true);

                    SearchDebugTreeEditor editor = new SearchDebugTreeEditor();
                    // The search starts at the node selected in that view and reports matches and
                    // progress back to this interaction.
                    editor.startSearch(searchCriteria, activeView.getSelectedCoreNode(), SiteBuilderFindReplaceDialogInteraction.this);
                    editor.editingComplete();
                    return null;
                }

                // done() runs on the event thread after the background work ends, whether it
                // finished, failed or was canceled, so the dialog is always told the search is
                // over.
                protected void done()
                {
                    dialog.searchComplete();
                }
            };

            worker.execute();
        }

        public void matchFoundNotification(final CoreNodeSearchResults coreNodeSearchResults)
        {
            // Matches may arrive on the worker thread, so the dialog is updated on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog.foundAMatch(coreNodeSearchResults, coreNodeSearchResults.getMatchingTextInfo(), false);
                }
            });

        }

        public void searchingNodeNotification(CoreNode coreNode)
        {
            long currentTime = System.currentTimeMillis();
            // Status text changes at most every 500 ms: after an update at 1000, a notification at
            // 1300 is skipped (300 < 500) and one at 1600 is shown.
            if (currentTime - lastStatusUpdate < 500)
                return;

            lastStatusUpdate = currentTime;
            dialog.setStatusText("Searching " + coreNode.getLongPath());
        }

        public Map<CoreNodeSearchResults, String> performReplace(List<CoreNodeSearchResults> replaceWhichObjects, String searchedForText, String replaceWithText, boolean caseSensitive)
        {
            return Collections.emptyMap();  //todo - figure out how to support this
        }

        public void resultsSelected(CoreNodeSearchResults results)
        {

            // Results are shown in the debug view; when no such view exists the selection is
            // ignored.
            TreeView treeView = getTreeViewOfResults();
            if (treeView != null)
            {
                siteBuilderController.getTreeViewLord().setActiveView(treeView);
                treeView.setSelectedCoreNode(results.getCoreNode());
            }
        }

        public TreeView getTreeViewOfResults()
        {
            // results are assumed to live in the debug view
            return siteBuilderController.getTreeViewLord().getTreeFromViewType(TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType());
        }

        public void resultsDoubleClicked(CoreNodeSearchResults results)
        {
            TreeView treeView = getTreeViewOfResults();
            if (treeView != null)
            {
                siteBuilderController.getTreeViewLord().setActiveView(treeView);
                // The node is selected first because the edit task is then asked to edit the
                // properties of the selected nodes in the now active view.
                treeView.setSelectedCoreNode(results.getCoreNode());

                EditDebugNodePropertiesTask task = configMainFrame.getSiteBuilderController().getTaskLord().getTask(EditDebugNodePropertiesTask.class);
                task.editSelectedNodesProperties(configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(), configMainFrame.getCreatePropertyEditorSwingUIInteraction());
            }
        }

        public void displayHelp(Window parent)
        {
        }

        public void closed()
        {
            // Undoes the registration made in the constructor, so the closed dialog gets no more
            // database events.
            siteBuilderController.getFoundation().getDatabaseLord().removePreDatabaseObserver(this);
        }

        public boolean hasCanceled()
        {
            // Lets the search see when the user has canceled in the dialog.
            return dialog.hasCanceled();
        }

        public void databasePreUnloaded()
        {
            // A running search is interrupted, if one was started, before the database goes away;
            // then the search is ended and the dialog closed.
            if (worker != null)
                worker.cancel(true);

            dialog.searchComplete();
            dialog.closeOrCancel();
        }

        public void databasePreSaved()
        {
            //we do not care
        }
    }
}
