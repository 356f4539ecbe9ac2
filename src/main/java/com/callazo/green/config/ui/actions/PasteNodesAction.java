/*
 * A Swing "Paste" action that moves or copies the clipboard's nodes under the node selected in the
 * active tree view. Its constructor registers it with the database, run-mode, clipboard and
 * tree-view notifiers, and each relevant notification recomputes its enabled state through
 * determineState. When triggered, it commits the session and takes the first selected node as the
 * new parent. It then disables itself and runs the paste on a SwingWorker, whose background step
 * moves each node on a cut or hands it to the paste task on a copy, then commits. done() purges
 * the clipboard after a cut, refreshes the new parent in the tree and re-enables the action.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.commissioningtree.utility.MoveNodeHelper;
import com.callazo.green.commissioningtree.utility.MoveNodeReferenceNameException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.CoreNodeClipboard;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.PasteNodesTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class PasteNodesAction  extends AbstractAction 
                                implements DatabaseLord.DatabaseObserver, RunMode.RunModeObserver, TreeViewObserver, CoreNodeClipboard.ClipboardObserver
{
    private static final CJTrace trace = new CJTrace(PasteNodesAction.class);

    /**
     * Decides in determineState whether the first clipboard node may be pasted under the selected
     * node; one instance serves every check.
     */
    AttachEquipmentHelper attachEquipmentHelper = new AttachEquipmentHelper();

    /**
     * All state the action reads comes through this controller: database, run mode, clipboard,
     * tree views, status bar and task lookup.
     */
    private SiteBuilderController siteBuilderController;

    /**
     * Owner window for the error dialogs shown during a paste.
     */
    private Window parent;

    /**
     * Does the copy-pastes; looked up once in the constructor and used for every paste afterwards.
     */
    private PasteNodesTask pasteNodesTask;

    public PasteNodesAction(Window parent, final SiteBuilderController siteBuilderController)
    {
        super("Paste");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;

        // These four registrations keep the enabled state current; each callback below either
        // recomputes it or clears it.
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
        siteBuilderController.getClipboard().addClipboardObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);

        pasteNodesTask = siteBuilderController.getTaskLord().getTask(PasteNodesTask.class);

        // Starts disabled and becomes enabled only when a later notification runs determineState
        // and it returns true.
        setEnabled(false);
    }

    /**
     * Delegates straight to AbstractAction; every enable change in this class goes through here.
     */
    @Override
	public void setEnabled(boolean newValue)
    {
        super.setEnabled(newValue);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Commits pending session work before the paste begins, so that work is not part of the
        // single commit made at the end of pasteNodesInternal.
        siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();

        final CoreNodeClipboard theClipboard = siteBuilderController.getClipboard();
        // Only the first selected node is used as the destination, even when several are selected;
        // the cast expects the active view to hold ConfigTreeNode instances.
        ConfigTreeNode selectedNode = (ConfigTreeNode) siteBuilderController.getTreeViewLord().getActiveView().getFirstSelectedTreeNode();

        // With no selection nothing happens and the action stays enabled.
        if(selectedNode != null)
        {
            // Disabled while the worker runs so a second paste cannot start; done() enables it
            // again.
            setEnabled(false);
            final CoreNode newParent = selectedNode.getCoreNode();
            performPaste(theClipboard, newParent);
        }
    }

    private void performPaste(final CoreNodeClipboard theClipboard, final CoreNode newParent)
    {
        // The wait cursor begun here is ended in done(), which runs after doInBackground whether
        // it returned normally or not.
        siteBuilderController.getStatusBar().beginWaitCursor();
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                // A duplicate reference name gets a dialog, and any other CJException is only
                // traced; in both cases the remaining clipboard nodes are not processed and the
                // closing commit is not reached.
                try {
                    pasteNodesInternal(theClipboard, newParent);
                }
                catch (MoveNodeReferenceNameException exception)
                {
                    JOptionPane.showMessageDialog(parent, "Duplicate reference name found at the node's new location. Cannot move node(s).", "Error", JOptionPane.ERROR_MESSAGE);
                }
                catch (CJException exception)
                {
                    if(trace.general)
                     trace.error("Exception occurred.  Paste not performed.  Exception: ", exception);
                }
                return null;
            }

            @Override
            protected void done()
            {
                // After a cut the clipboard is purged so the moved nodes cannot be pasted a second
                // time, and this happens even when the move failed; after a copy the contents stay
                // for further pastes.
                CoreNodeClipboard theClipboard = siteBuilderController.getClipboard();
                if(theClipboard.getLastClipboardOperation() == CoreNodeClipboard.ClipboardOperation.Cut)
                    theClipboard.purgeClipboard();
                // Refreshes the destination so its moved or copied children appear in the tree.
                siteBuilderController.getTreeViewLord().updateNode(newParent);
                siteBuilderController.getStatusBar().displayIdleStatusText();
                siteBuilderController.getStatusBar().endWaitCursor();
                // Re-enabled unconditionally, without running determineState again.
                setEnabled(true);
            }
        };
        worker.execute();
    }

    /**
     * Walks the clipboard in order, moves each node on a cut or copies it on a copy under
     * newParent, then commits once. Any RuntimeException is wrapped in a CJException so the
     * worker's catch handles it, while checked exceptions from the helpers pass through as they
     * are.
     */
    private void pasteNodesInternal(CoreNodeClipboard theClipboard, CoreNode newParent)
            throws CJException, MoveNodeReferenceNameException
    {
        List<CoreNode> nodesToPaste = theClipboard.getClipboardContents();
        Iterator<CoreNode> iterator = nodesToPaste.iterator();
        // One move helper serves every node in this paste.
        MoveNodeHelper moveHelper = new MoveNodeHelper();
        try     // try to recover from any RuntimeExceptons
        {
            while (iterator.hasNext())
            {
                CoreNode coreNode = iterator.next();
                // The operation is read again for each node. If it is neither Cut nor Copy, the
                // first node throws; an empty list skips the loop and goes straight to the commit.
                if(theClipboard.getLastClipboardOperation() == CoreNodeClipboard.ClipboardOperation.Cut)
                {
                    siteBuilderController.getStatusBar().setStatusText("Moving Node(s)...");
                    moveHelper.execute(coreNode, newParent);
                    // Tells the tree views the node has left its old place; its new place is shown
                    // by the updateNode call in done().
                    siteBuilderController.getTreeViewLord().nodeDeleted(coreNode);
                }
                else if(theClipboard.getLastClipboardOperation() == CoreNodeClipboard.ClipboardOperation.Copy)
                {
                    siteBuilderController.getStatusBar().setStatusText("Pasting Nodes");
                    // Errors reported by the paste task appear as dialogs owned by parent, and the
                    // loop continues with the next node unless paste throws.
                    pasteNodesTask.paste(coreNode, newParent, new PasteNodesTask.PasteInteraction()
                    {
                        public void reportError(String errorMessage)
                        {
                            JOptionPane.showMessageDialog(parent, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                else
                    throw new RuntimeException("There is nothing on the clipboard.");
            }

        }
        catch (RuntimeException exception)
        {
            // Keeps the original exception as the cause; the commit below is skipped because this
            // throw leaves the method.
            throw new CJException("Paste failed:  Operation not performed. " + exception, exception);
        }

        // One commit covers every node pasted in this call.
        siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();
    }

    public void databaseLoaded()
    {
    }

    /**
     * Nothing can be pasted without a database, so unloading disables the action. Loading does not
     * enable it; that waits for the next selection, view, clipboard or run-mode notification.
     */
    public void databaseUnloaded()
    {
        setEnabled(false);
    }

    public void databaseSaved()
    {
    }

    /**
     * The clipboard notification carries no view, so the active view is fetched here.
     */
    public void clipboardContentsChanged()
    {
        setEnabled(determineState(siteBuilderController.getTreeViewLord().getActiveView()));
    }

    public void activeViewChanged(TreeView tree)
    {
        setEnabled(determineState(tree));
    }

    public void treeSelectionChanged(TreeView tree)
    {
        setEnabled(determineState(tree));
    }

    public void viewPopulated(TreeView view)
    {
        
    }

    public void runModeChanged(RunMode.Mode newMode)
    {
        setEnabled(determineState(siteBuilderController.getTreeViewLord().getActiveView()));
    }

    /**
     * Returns true only when the run mode allows edits, a database is loaded, the view exists and
     * has a selection, the clipboard is not empty, and the helper accepts the paste. The helper
     * checks the target of the first clipboard node against the first selected node; the other
     * clipboard nodes are not checked here.
     */
    private boolean determineState(TreeView controllerTree)
    {
        if(siteBuilderController.getFoundation().getRunMode().isReadOnly())
            return false;
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            return false;
        if (controllerTree == null)
            return false;
        TreeViewNode treeNode = controllerTree.getFirstSelectedTreeNode();
        if (treeNode == null)
            return false;
        CoreNodeClipboard theClipboard = siteBuilderController.getClipboard();
        if (theClipboard.isEmpty())
            return false;

        // Is there a good paste destination?
        CoreNode pasteDestinationCoreNode = treeNode.getCoreNode();                                          // The parent node to paste the contents of the clipboard to
        CoreNode firstNodeOnClipboard = theClipboard.getFirstNode();                                         // The first node on the clipboard
        // The validity check uses the node that the first clipboard entry resolves to through
        // getTargetCoreNode, not the entry itself.
        CoreNode targetOfFirstNodeOnClipboard = CoreNodeUtility.getTargetCoreNode(firstNodeOnClipboard);

        // The cut flag lets the helper judge a move differently from a copy.
        if(attachEquipmentHelper.isValidPasteOperation(targetOfFirstNodeOnClipboard, pasteDestinationCoreNode,
                (theClipboard.getLastClipboardOperation() == CoreNodeClipboard.ClipboardOperation.Cut)))
            return true;
        else
            return false;
    }
}
