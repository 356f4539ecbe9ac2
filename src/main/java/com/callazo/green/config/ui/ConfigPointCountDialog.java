/*
 * Counts points below a chosen configuration node and then shows the results in a small tree whose
 * rows carry used and maximum point counts. The constructor builds two panes: a progress pane with
 * an indeterminate indicator and a Cancel button, and a result pane with the tree and a Close
 * button. The progress pane is installed first. showDialog starts PCWorker, whose construct fills
 * pcElement through CoreNodeElement.startCounting while polling the shared userCancelledVisitor
 * flag. Its finished swaps in the result pane and rebuilds the tree model. MiniTreeNodeRenderer
 * then reads pcElement to append the counts to each row.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJDialogEx;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.IndeterminateProgressIndicator;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.config.ui.tree.ConfigTreeNodeRenderer;
import com.callazo.green.config.ui.tree.MinimalConfigTree;
import com.callazo.green.config.ui.tree.SiteBuilderTreeNode;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class ConfigPointCountDialog extends CJDialogEx
{
    /**
     * Created in the constructor but only started from showDialog, so counting begins when the
     * dialog is about to be shown.
     */
    private PCWorker worker;

    /**
     * Filled by the worker with the counting results and null until construct runs; the renderer
     * checks for null before reading it.
     */
    private CoreNodeElement pcElement;
    private JPanel mainPanel;
    private JPanel progressPanel;
    /**
     * Shared cancel flag. closeDialog sets it and the counting callback reads it through
     * hasCancelled, so closing the dialog asks startCounting to stop.
     */
    private boolean userCancelledVisitor;
    private MinimalConfigTree myMiniTree;
    private IndeterminateProgressIndicator progressIcon;
    private ConfigMainFrame configMainFrame;

    public ConfigPointCountDialog(ConfigMainFrame configMainFrame, Window parent, CoreNode nodeToStartPCFrom)
    {
        // Document modality blocks only the windows in the parent's document while this dialog is
        // open.
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.configMainFrame = configMainFrame;
        worker = new PCWorker(nodeToStartPCFrom);

        setTitle("Point Count Estimator");
        // Close requests go through the listener below, so closing the window sets the cancel flag
        // just as the buttons do; the default close action would skip closeDialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeDialog();
            }
        });

        setupUI(nodeToStartPCFrom);
    }

    @Override
    public int showDialog()
    {
        setSize(460, 500);

        // Must be false before the worker starts, because the counting callback reports a cancel
        // as soon as it reads true.
        userCancelledVisitor = false;

        // Counting starts before the dialog is shown; the value of super.showDialog is returned
        // unchanged.
        worker.start();

        return super.showDialog();
    }

    /**
     * Builds both panes up front; the result pane is kept in mainPanel and only installed later by
     * PCWorker.finished.
     */
    private void setupUI(CoreNode nodeToStartPCFrom)
    {
        mainPanel = new JPanel();
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The tree is created now with the start node as its root, but finished replaces its model
        // with MyConfigTreeNode nodes once counting ends.
        mainPanel.add(getTreeResults(nodeToStartPCFrom));
        mainPanel.add(getBottomPanel(false));

        // setup progress panel
        progressPanel = new JPanel();
        progressPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
        progressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        progressPanel.add(getStatus());
        // The four glue boxes share the leftover height, pushing the Cancel panel toward the
        // bottom of the pane.
        progressPanel.add(Box.createVerticalGlue());
        progressPanel.add(Box.createVerticalGlue());
        progressPanel.add(Box.createVerticalGlue());
        progressPanel.add(Box.createVerticalGlue());
        progressPanel.add(getBottomPanel(true));

        // show the progress panel until counting has finished
        setContentPane(progressPanel);
    }

    private JPanel getTreeResults(CoreNode nodeToStartPCFrom)
    {
        ConfigTreeNodeRenderer renderer = new MiniTreeNodeRenderer(configMainFrame);
        // Every row of this tree is drawn by MiniTreeNodeRenderer, which is where pcElement is
        // read for the counts.
        myMiniTree = new MinimalConfigTree(SiteBuilderNodeFactory.create(nodeToStartPCFrom), renderer);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setPreferredSize(new Dimension(400, 350));

        myMiniTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        JScrollPane scrollPane = new JScrollPane(myMiniTree);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        return mainPanel;
    }

    private JPanel getStatus()
    {
        final JLabel progressLabel = new JLabel("Collecting Point Information now ...");
        progressLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Kept in a field so the worker can start it and the counting callback can tick it.
        progressIcon = new IndeterminateProgressIndicator(1000, 40);
        progressIcon.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
        statusPanel.setPreferredSize(new Dimension(400, 350));

        statusPanel.add(Box.createRigidArea(new Dimension(0, 20)));
        statusPanel.add(progressLabel);
        statusPanel.add(Box.createRigidArea(new Dimension(0, 40)));
        statusPanel.add(progressIcon);
        return statusPanel;
    }

    /**
     * The flag picks the button: Cancel for the progress pane, Close for the result pane. Both
     * buttons end in closeDialog, so both set the cancel flag.
     */
    private JPanel getBottomPanel(boolean progressPanel)
    {
        JButton button;
        if (progressPanel)
        {
            button = new JButton("Cancel");
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeDialog();
                }
            });
        }
        else
        {
            button = new JButton("Close");
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeDialog();
                }
            });
        }

        JPanel panel = new JPanel();
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, false, false, false));

        panel.add(Box.createHorizontalGlue());
        panel.add(button);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Sets the cancel flag before disposing, so a count still running is asked to stop through
     * hasCancelled. The status bar is reset here as well because the dialog can close before
     * finished runs.
     */
    private void closeDialog()
    {
        userCancelledVisitor = true;
        dispose();
        
        configMainFrame.getSiteBuilderController().getStatusBar().displayIdleStatusText();
    }

    private class PCWorker extends SwingWorker
    {
        private CoreNode startNode;

        public PCWorker(CoreNode startNode)
        {
            this.startNode = startNode;
        }

        /**
         * Starts the indicator, creates a fresh CoreNodeElement and passes it a callback whose
         * hasCancelled reads userCancelledVisitor and whose reportProgress ticks the indicator. A
         * CJException is only printed, and construct still returns null normally.
         */
        public Object construct()
        {
            try
            {
                if(progressIcon != null)
                    progressIcon.start();
                
                // Assigned before counting starts; until then the renderer treats a null pcElement
                // as having no data.
                pcElement = new CoreNodeElement();
                pcElement.startCounting(startNode, false, new IndeterminateLongOperationInteractionInterface()
                {
                    public boolean hasCancelled()
                    {
                        return userCancelledVisitor;
                    }

                    public void operationHasBeenCanceled()
                    {
                        // no clean up needs to be done in our case.
                    }

                    public void reportProgress()
                    {
                        // tick the progress, ignoring possible null pointer ex.
                        if (progressIcon != null)
                            progressIcon.tickle();
                    }
                });
            } catch (CJException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Swaps the progress pane for the result pane and roots a new model at a MyConfigTreeNode
         * for the start node, so rows are filtered and drawn with the counts now held in
         * pcElement. The false argument makes the model decide leaves through isLeaf. validate and
         * repaint are needed because the content pane changed after layout.
         */
        public void finished()
        {
            setContentPane(mainPanel);
            myMiniTree.setModel(new DefaultTreeModel(new MyConfigTreeNode(SiteBuilderNodeFactory.create(startNode)), false));

            validate();
            repaint();
            
            configMainFrame.getSiteBuilderController().getStatusBar().displayIdleStatusText();
        }
    }

    /**
     * Decides which children the result tree shows. createChildTreeNode keeps every descendant a
     * MyConfigTreeNode, so the same filtering applies at each level.
     */
    private static class MyConfigTreeNode extends ConfigTreeNode
    {
        private MyConfigTreeNode(SiteBuilderNode node)
        {
            super(node);
        }

        @Override
        protected List<CoreNode> loadChildrenCoreNodes()
        {
            // A node in category 8192 lists no children here.
            if (getCoreNode().isInCategory(8192))
            {
                return Collections.emptyList();
            }

            // Children are taken only from the category this node's tree display uses, in the
            // order given by CoreNode.sort.
            int treeCategory = getNodeTreeCategory(getCoreNode());

            List<CoreNode> children = CoreNode.sort(getCoreNode().getChildrenByCategory(treeCategory));

            // remove nodes that don't belong to tree display
            for (Iterator<CoreNode> it = children.iterator(); it.hasNext(); )
            {
                CoreNode child = it.next();

                // Children of node type 2 are kept without any category check.
                if (child.getNodeType() == 2)
                    continue;

                // Children in category 524288, 134217728 or 1048576 are dropped. Any other child
                // stays only if it has children of the tree category itself; for example, a plain
                // container with none is removed.
                if (child.isInCategory(524288))
                    it.remove();
                else if (child.isInCategory(134217728))
                    it.remove();
                else if (child.isInCategory(1048576))
                    it.remove();
                    // Don't show containers that have no children of the tree category.
                else
                {
                    boolean showContainer = child.hasChildrenOfCategory(treeCategory);
                    if (!showContainer)
                        it.remove();
                }
            }

            return children;
        }

        @Override
        public boolean isExpandable()
        {
            // Checks the target node rather than the node itself, so a node whose target is in
            // category 8192 is not expandable. Otherwise it runs the full child filter and is
            // expandable only if some child survives.
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(getCoreNode());

            if (targetNode.isInCategory(8192))
                return false;

            return !loadChildrenCoreNodes().isEmpty();
        }

        @Override
        protected SiteBuilderTreeNode createChildTreeNode(SiteBuilderNode node)
        {
            return new MyConfigTreeNode(node);
        }
    }

    /**
     * Appends point counts after the base renderer has built the row; it returns itself, so the
     * added labels become part of the component drawn for that row.
     */
    private class MiniTreeNodeRenderer extends ConfigTreeNodeRenderer
    {

        public MiniTreeNodeRenderer(ConfigMainFrame configMainFrame)
        {
            super(configMainFrame, 2);
            useNodeDisplayOptions = false;
        }

        @Override
        public Component getConfigNodeRenderer(ConfigTreeNode treeNode, boolean selected, boolean hasFocus)
        {
            // -1 means unknown. While usedPoints stays -1 no count labels are added; availPoints
            // stays -1 when no device definition supplies a maximum.
            int availPoints = -1;
            int usedPoints = -1;

            CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(treeNode.getCoreNode());

            // Rows in category 4096 show the points used on the target node's path and, for a
            // CoreHWDevice, the maximum taken from its device definition.
            if (treeNode.getSiteBuilderNode().isInCategory(4096))
            {
                if (pcElement != null)  // seems pcElement gets created too late -> sometimes it's null
                {
                    Collection points = pcElement.getModuleIntegrationPoints(targetCoreNode.getPath());
                    if (points != null)
                        usedPoints = points.size();

                    try
                    {
                        if (targetCoreNode instanceof CoreHWDevice)
                        {
                            DeviceDefinition dd = ((CoreHWDevice) targetCoreNode).getDeviceDefinition();

                            availPoints = dd.getMaxIntegrationPoints();
                        }
                    } catch (CoreNotFoundException e)
                    {
                        // A missing definition is logged and the row still shows its used count;
                        // availPoints stays -1, so the maximum reads N/A.
                        CJProduct.logFault("Cannot find definition of a module (" + targetCoreNode.getPath() + "), definition was: " + targetCoreNode.getAttribute(CoreNode.DEFINITION));
                    }
                }
            }
            else if (targetCoreNode.isInCategory(8192))
            {
                // Rows whose target is in category 8192 count points for the pair made of the
                // parent's target path and this target's path; a null collection is counted as 0.
                if (pcElement != null)
                {
                    CoreNode parentNode = treeNode.getCoreNode().getParent();
                    String myDevice = CoreNodeUtility.getTargetCoreNode(parentNode).getPath();
                    Collection points = pcElement.getModuleIntegrationPoints(myDevice, targetCoreNode.getPath());
                    if (points != null)
                        usedPoints = points.size();
                    else
                        usedPoints= 0;
                }
            }

            // The base renderer runs first so its content comes before the count labels added
            // below.
            super.getConfigNodeRenderer(treeNode, selected, hasFocus);

            if (usedPoints > -1)
            {
                add(new JLabel("( "));
                String label;
                if (CJProduct.doesCcnProtocol())
                    label = "non BACnet/CCN=";
                else
                    label = "non BACnet=";

                add(new JLabel(label));

                JLabel usedLabel = new JLabel(String.valueOf(usedPoints));
                // Red marks an overflow only when a maximum is known: 70 used against 64 allowed
                // turns red, while any count against -1 stays plain.
                if (availPoints >= 0 && usedPoints > availPoints)
                    usedLabel.setForeground(Color.RED);

                add(usedLabel);

                // Rows in category 8192 show only the used count, with no maximum.
                if (!targetCoreNode.isInCategory(8192))
                {
                    add(new JLabel("; max allowed="));
                    add(new JLabel(getMaxAllowedText(availPoints)));
                }
                add(new JLabel(" )"));
            }

            return this;
        }

        /**
         * Maps -1 to N/A and any value of 65535 or more to Unlimited; for example, 64 gives "64"
         * and 70000 gives "Unlimited".
         */
        private String getMaxAllowedText(int availPoints)
        {
            if (availPoints == -1)
                return "N/A";
            if (availPoints >= 65535)
                return "Unlimited";

            return String.valueOf(availPoints);
        }
    }
}
