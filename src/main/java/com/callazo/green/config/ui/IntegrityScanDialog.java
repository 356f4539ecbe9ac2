/*
 * Runs a step-by-step dialog that scans the database for integrity problems, optionally fixes them
 * and reports the outcome. One info panel swaps between five step panels: category selection, a
 * scan wait screen, a tree of fixable problems, a fix progress screen and a results tree. The OK
 * and Cancel buttons are relabelled on each step, and their handlers branch on which panel is
 * active. The scan and the fixes run in SwingWorker subclasses that call the Manager and its
 * tools, while the shared isCancelled flag and the reporter carry progress and cancellation
 * between the workers and the dialog. Both trees use one TreeModel class, filled from the selected
 * tools' problems after a scan, and the results tree can be saved as an indented text report.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJDialogEx;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Constant;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.IndeterminateProgressIndicator;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.DialogUtility;
import com.callazo.green.common.ui.JCheckBoxList;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.core.integritycheck.AbstractTool;
import com.callazo.green.core.integritycheck.Manager;
import com.callazo.green.core.integritycheck.OperationCanceledException;
import com.callazo.green.core.integritycheck.Problem;
import com.callazo.green.core.integritycheck.SelectionPanel;
import com.callazo.green.core.integritycheck.UIPrompter;
import com.callazo.green.core.main.Core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.IOUtils;

/**
 * The dialog is modal to its document until the results step, which switches it to modeless;
 * showDialog creates a new manager, prompter and reporter each time it is called.
 */
public class IntegrityScanDialog extends CJDialogEx {

    /**
     * Integrity check manager obtained in showDialog; its tool list drives the category data, the
     * selected tools and the problem counts.
     */
    private Manager manager;
    private Prompter myPrompter;
    /**
     * Progress and cancel callback handed to the manager; it refreshes the found-problems label
     * while the scan runs.
     */
    private IntegrityCheckReporter reporter;
    /**
     * Set by the Cancel button during the scan or fix steps and reset by showDialog; the reporter
     * reads it to answer hasCancelled, and the scan worker checks it before moving to the next
     * step.
     */
    private boolean isCancelled;

    // Common panels
    private JPanel activeStepPanel;
    /**
     * Container whose only child is the current step panel, swapped by activateStep.
     */
    private JPanel infoPanel;
    private JButton okButton;
    private JButton cancelButton;
    private HelpLinks.HelpButton helpButton;

    // Step 1 - category selection panel
    private JPanel step1Panel;
    /**
     * Holds one CategoryData per manager category; an entry counts as selected only when it is
     * both checked and enabled.
     */
    private JCheckBoxList categories;
    /**
     * Enables the categories that need a full check; while it is off those entries stay disabled
     * and so are left out of the scan.
     */
    private JCheckBox fullCheck;

    // Step 2 - wait panel
    private JPanel step2Panel;
    /**
     * Rewritten by the reporter with the running totals during the scan.
     */
    private JLabel problemFoundCount;
    private IndeterminateProgressIndicator progressIcon;

    // Step 3 - fix panel
    private JPanel step3Panel;
    /**
     * Shows only tools with fixable problems, and only those problems; the fix worker walks this
     * tree's model.
     */
    private JTree problemTree;

    // Step 4 - progress panel
    private JPanel step4Panel;
    /**
     * Refreshed by the fix worker's timer as "n of m problems fixed".
     */
    private JLabel problemsFixedCount;

    // Step 5 - results panel
    private JPanel step5Panel;
    /**
     * Shows every selected tool with all its problems; Save Report writes this tree's model.
     */
    private JTree resultsTree;

    /**
     * Builds all five step panels up front; no step is shown until showDialog, which also loads
     * the categories.
     */
    public IntegrityScanDialog(Window parent) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        setupUI();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Scan Database for Integrity Problems");
        setSize(460, 500);
    }

    /**
     * Lays out an empty info panel above a centred row of OK, Cancel and Help; the button labels
     * stay blank here because each showStep method sets them.
     */
    private void setupUI() {
        setupStep1Panel();
        setupStep2Panel();
        setupStep3Panel();
        setupStep4Panel();
        setupStep5Panel();

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        infoPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        okButton = new JButton();
        // Both buttons delegate to handlers that act on whichever step panel is active.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleOkButton();
            }
        });
        cancelButton = new JButton();
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleCancelButton();
            }
        });
        helpButton = new HelpLinks.HelpButton("Help");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HTMLViewer.runViewer(HelpLinks.HELP_LINK_33.toString(), IntegrityScanDialog.this);
            }
        });

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        buttonPanel.add(helpButton);
        buttonPanel.add(Box.createHorizontalGlue());

        mainPanel.add(infoPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        mainPanel.add(buttonPanel);

        setContentPane(mainPanel);
    }

    private void setupStep1Panel() {
        step1Panel = new JPanel();
        step1Panel.setLayout(new BoxLayout(step1Panel, BoxLayout.Y_AXIS));

        JPanel catPanel = new JPanel();
        catPanel.setLayout(new BoxLayout(catPanel, BoxLayout.Y_AXIS));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(new JLabel("Select from categories: "));
        labelPanel.add(Box.createHorizontalGlue());

        categories = new JCheckBoxList();
        categories.setBackground(getBackground());
        JScrollPane catSP = new JScrollPane(categories,
                                            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        catPanel.add(labelPanel);
        catPanel.add(catSP);

        JPanel fullCheckPanel = new JPanel();
        fullCheckPanel.setLayout(new BoxLayout(fullCheckPanel, BoxLayout.X_AXIS));
        fullCheck = new JCheckBox("Enable full check (can cause the scan to take substantially longer)");
        // Recomputes the enabled state of every entry: quick categories stay enabled, and
        // full-check categories are enabled only while the box is ticked. Checked state is
        // untouched, so a category ticked earlier counts as selected again once it is re-enabled.
        fullCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int size = categories.getModel().getSize();
                for (int i = 0; i < size; i++) {
                    CategoryData data  = (CategoryData)categories.getElementAt(i);
                    categories.enableElement(i, !data.requiresFullSpeed || fullCheck.isSelected());
                }
                // Repaints so the new enabled states show at once.
                categories.repaint();
            }
        });
        fullCheckPanel.add(fullCheck);
        fullCheckPanel.add(Box.createHorizontalGlue());

        step1Panel.add(catPanel);
        step1Panel.add(Box.createRigidArea(new Dimension(0, 15)));
        step1Panel.add(fullCheckPanel);
    }

    private void setupStep2Panel() {
        step2Panel = new JPanel();
        step2Panel.setLayout(new BoxLayout(step2Panel, BoxLayout.Y_AXIS));

        JPanel waitPanel = new JPanel();
        waitPanel.setLayout(new BoxLayout(waitPanel, BoxLayout.X_AXIS));
        waitPanel.add(new JLabel("Scanning database..."));

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
		// Started and stopped by the scan worker and nudged by the reporter on each progress
		// report.
		progressIcon = new IndeterminateProgressIndicator(1000, 50);
        progressPanel.add(progressIcon);

        JPanel problemCountPanel = new JPanel();
        problemCountPanel.setLayout(new BoxLayout(problemCountPanel, BoxLayout.X_AXIS));
        problemFoundCount = new JLabel();
        problemCountPanel.add(problemFoundCount);

        step2Panel.add(waitPanel);
        step2Panel.add(Box.createRigidArea(new Dimension(0, 15)));
        step2Panel.add(progressPanel);
        step2Panel.add(Box.createRigidArea(new Dimension(0, 15)));
        step2Panel.add(problemCountPanel);
    }

    private void setupStep3Panel() {
        step3Panel = new JPanel();
        step3Panel.setLayout(new BoxLayout(step3Panel, BoxLayout.Y_AXIS));
        // Each tree gets its own model instance, which stays empty until showStep3 calls init.
        MyTreeModel model = new MyTreeModel();
        problemTree = new JTree(model);
        problemTree.setRootVisible(false);
        problemTree.setShowsRootHandles(true);
        problemTree.setCellRenderer(new MyTreeCellRenderer());
        // A JTree shows cell tool tips only when registered with the ToolTipManager, so this is
        // needed for the renderer's tips.
        ToolTipManager.sharedInstance().registerComponent(problemTree);

        step3Panel.add(new JScrollPane(problemTree));
    }

    private void setupStep4Panel() {
        step4Panel = new JPanel();
        step4Panel.setLayout(new BoxLayout(step4Panel, BoxLayout.Y_AXIS));

        JPanel waitPanel = new JPanel();
        waitPanel.setLayout(new BoxLayout(waitPanel, BoxLayout.X_AXIS));
        waitPanel.add(new JLabel("Fixing problems in database..."));

        JPanel problemsFixedPanel = new JPanel();
        problemsFixedPanel.setLayout(new BoxLayout(problemsFixedPanel, BoxLayout.X_AXIS));
        problemsFixedCount = new JLabel();
        problemsFixedPanel.add(problemsFixedCount);

        step4Panel.add(waitPanel);
        step4Panel.add(Box.createRigidArea(new Dimension(0, 15)));
        step4Panel.add(problemsFixedPanel);
    }

    private void setupStep5Panel() {
        step5Panel = new JPanel();
        step5Panel.setLayout(new BoxLayout(step5Panel, BoxLayout.Y_AXIS));
        // Filled by showStep5 with init(true), so it also lists problems that cannot be fixed.
        MyTreeModel model = new MyTreeModel();
        resultsTree = new JTree(model);
        resultsTree.setRootVisible(false);
        resultsTree.setShowsRootHandles(true);
        resultsTree.setCellRenderer(new MyTreeCellRenderer());
        ToolTipManager.sharedInstance().registerComponent(resultsTree);

        step5Panel.add(new JScrollPane(resultsTree));
    }

    /**
     * Resets cancellation, creates a new reporter and prompter and obtains the manager, then fills
     * the category list and shows step 1 before handing over to the superclass. If the manager
     * cannot be created, the failure is logged and shown and 2 is returned without showing the
     * dialog.
     */
    @Override
    public int showDialog() {
        isCancelled = false;

        reporter = new IntegrityCheckReporter();
        myPrompter = new Prompter(this);

        try {
            manager = Manager.getInstance(reporter);
        } catch (CJException e) {
            String msg = "Couldn't create integrity check manager: " + e.getMessage();
            CJProduct.logFault(msg, e);
            myPrompter.alertAboutToolFailure(msg);
            return 2;
        }

        // Each category is added with the flags true and !requiresFullSpeed, which matches the
        // enable rule the full-check box applies while it is unticked.
        Iterator it = manager.getAllCategories().iterator();
        while (it.hasNext()) {
            String cat = (String)it.next();
            CategoryData cd = new CategoryData(cat);
            categories.addElement(cd, true, !cd.requiresFullSpeed);
        }

        showStep1();
        return super.showDialog();
    }

    /**
     * Records the panel so the button handlers can tell the current step, and revalidates so the
     * swapped panel gets laid out.
     */
    private void activateStep(JPanel panel) {
        activeStepPanel = panel;
        infoPanel.removeAll();
        infoPanel.add(panel);
        infoPanel.revalidate();
    }

    private void showStep1() {
        okButton.setEnabled(true);
        okButton.setText("Start");
        cancelButton.setEnabled(true);
        cancelButton.setText("Cancel");

        activateStep(step1Panel);
    }

    /**
     * OK is disabled so a second scan cannot start; the count label is reset before the worker
     * begins reporting.
     */
    private void showStep2() {
        okButton.setEnabled(false);
        cancelButton.setEnabled(true);
        cancelButton.setText("Cancel");
        problemFoundCount.setText("No problems found");

        activateStep(step2Panel);
    }

    /**
     * Builds the fix tree from the problems the scan left in the selected tools and expands every
     * node, so all problems and resolutions are visible.
     */
    private void showStep3() {
        MyTreeModel model = (MyTreeModel)problemTree.getModel();
        model.init(false);
        model.expandAll();

        okButton.setText("Fix All Problems");
        okButton.setEnabled(true);
        cancelButton.setText("Do Not Fix");
        cancelButton.setEnabled(true);

        activateStep(step3Panel);
    }

    /**
     * Both buttons stay disabled for the whole fix run; FixWorker.finished moves on to step 5.
     */
    private void showStep4() {
        okButton.setText("Next");
        okButton.setEnabled(false);
        cancelButton.setText("Close");
        cancelButton.setEnabled(false);

        activateStep(step4Panel);
    }

    /**
     * Builds the report tree with every problem and expands only the root path, so the categories
     * are shown collapsed.
     */
    private void showStep5() {
        MyTreeModel model = (MyTreeModel)resultsTree.getModel();
        model.init(true);
        resultsTree.expandPath(new TreePath(model.getRoot()));

        okButton.setText("Save Report");
        okButton.setEnabled(true);
        cancelButton.setText("Close");
        cancelButton.setEnabled(true);

        // The results dialog should not be modal.
        setModal(false);
        activateStep(step5Panel);
    }

    /**
     * Start launches the scan worker, Fix All Problems launches the fix worker and Save Report
     * writes the results tree; on steps 2 and 4 OK is disabled and no branch matches.
     */
    private void handleOkButton() {
        if (activeStepPanel == step1Panel) {
            showStep2();
            (new IntegrityWorker()).start();
        } else if (activeStepPanel == step3Panel) {
            showStep4();
            (new FixWorker()).start();
        } else if (activeStepPanel == step5Panel) {
            onSaveStatusButton();
        }
    }

    /**
     * During the scan or fix steps Cancel only raises the flag, which reaches the running check
     * through the reporter's hasCancelled. On the problem step it skips fixing and shows the
     * results, and on step 1 or 5 it closes the dialog.
     */
    private void handleCancelButton() {
        if ((activeStepPanel == step2Panel) || (activeStepPanel == step4Panel)) {
            isCancelled = true;
        } else if (activeStepPanel == step3Panel) {
            showStep5();
        } else {
            dispose();
        }
    }

    /**
     * Collects the category names that are both checked and enabled, then keeps the manager's
     * tools whose category is among them, in the manager's order. For example, with category A
     * checked and B unchecked only A's tools are returned; with nothing selected the list is
     * empty, which MyTreeModel.init shows as a placeholder node.
     */
    private List getSelectedTools() {
        List selectedCategories = new ArrayList();
        for (int index = 0; index < categories.getModel().getSize(); index++) {
            if (categories.isChecked(index) && categories.isEnabled(index)) {
                selectedCategories.add(((CategoryData)categories.getElementAt(index)).category);
            }
        }

        List selectedTools = new ArrayList();
        Iterator it = manager.getAllTools().iterator();
        while (it.hasNext()) {
            AbstractTool tool = (AbstractTool)it.next();
            if (selectedCategories.contains(tool.getCategory())) {
                selectedTools.add(tool);
            }
        }
        return selectedTools;
    }

    /**
     * Uses an open dialog with its approve button relabelled Save, starting in the system
     * directory. A name such as report becomes report.txt, while REPORT.TXT is kept because the
     * suffix test ignores case. An IOException is shown to the user, and closeQuietly in finally
     * also copes with a writer that was never created.
     */
    private void onSaveStatusButton() {
        final JFileChooser chooser = new JFileChooser();

        chooser.addChoosableFileFilter(new SimpleFileFilter("txt", "Text Files"));
        chooser.setApproveButtonText("Save");
        chooser.setCurrentDirectory(Core.getSystemDirectory());

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String fileName = chooser.getSelectedFile().getPath();
            if (!fileName.toLowerCase().endsWith(".txt")) {
                fileName += ".txt";
            }
            PrintWriter outWriter = null;
            try {
                outWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
                MyTreeModel model = (MyTreeModel)resultsTree.getModel();
                model.writeTree(outWriter);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                                              "Unable to write to file: " + e.getMessage(),
                                              "Error Saving Report",
                                              JOptionPane.ERROR_MESSAGE);
            } finally {
                IOUtils.closeQuietly(outWriter);
            }
        }
    }

    /**
     * Picks an icon for each node type and colours each row blue when getIsFixed holds and red
     * otherwise; problem icons follow the problem's severity.
     */
    private static class MyTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * The icons are loaded from fixed paths under the webroot directory each time a renderer
         * is created, which happens once per tree.
         */
        File webrootDir = CJProductDirectories.getWebrootDir();
        ImageIcon warningIcon = new ImageIcon(webrootDir.getAbsolutePath() + "/_common/lvl5/graphics/event_categories/system_error.png");
        ImageIcon errorIcon = new ImageIcon(webrootDir.getAbsolutePath() + "/_common/lvl5/graphics/event_categories/general_alarm.png");
        ImageIcon criticalErrorIcon = new ImageIcon(webrootDir.getAbsolutePath() + "/_common/lvl5/graphics/event_categories/accesscontrol_critical.png");
        ImageIcon toolIcon = new ImageIcon(webrootDir.getAbsolutePath() + "/_common/lvl5/graphics/main/config.gif");

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            // Calling the superclass first puts the default label, selection colours and icon in
            // place before they are overridden.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            MyTreeModel.Node treeNode = (MyTreeModel.Node)value;
            int type = treeNode.getType();
            if (type == MyTreeModel.Node.TYPE_TOOL) {
                setIcon(toolIcon);
                setToolTipText(treeNode.toString());
			} else if (type == MyTreeModel.Node.TYPE_PROBLEM) {
                ImageIcon myIcon = getSeverityIcon((Problem)treeNode.getData());
                setIcon(myIcon);
                setToolTipText(treeNode.toString());
			} else if (type == MyTreeModel.Node.TYPE_SOLUTION) {
				// Solution rows keep the default icon set by the superclass call and only get a
				// tool tip.
				setToolTipText(treeNode.toString());
			}

            // Colour applies to every node type, so a category row is blue only when all of its
            // tools are fixed.
            if (treeNode.getIsFixed()) {
                setForeground(Color.BLUE);
            } else {
                setForeground(Color.RED);
            }

            return this;
        }

        /**
         * Maps the three known severities to their icons by identity; any other severity gets no
         * icon.
         */
        private ImageIcon getSeverityIcon(Problem problem) {
			Constant severity = problem.getSeverity();
            if (severity == Problem.WARNING) {
                return warningIcon;
            } else if (severity == Problem.ERROR) {
                return errorIcon;
            } else if (severity == Problem.CRITICAL_ERROR) {
                return criticalErrorIcon;
            } else {
                return null;
            }
        }
    }

    /**
     * Tree model over Node objects: the root holds category nodes, each category holds tool nodes,
     * each tool holds problem nodes, and a problem may hold one resolution node. It stores
     * listeners but fires no events, so init is called just before its step panel is activated.
     */
    private class MyTreeModel implements TreeModel {

        /**
         * Hidden because both trees hide the root; its TreePath is the base of every child's path.
         */
        private Node root = new Node("Selected Categories", Node.TYPE_ROOT);

        private final EventListenerList listenerList = new EventListenerList();
        /**
         * Counts every fixable problem that addProblemsForTool adds; FixWorker reads it from the
         * fix tree's model as the total in its progress label.
         */
        private int fixableProblemCount = 0;

        /**
         * Rebuilds the tree from the selected tools. For the report, every tool gets a node with
         * all its problems; otherwise only tools with at least one fixable problem appear, with
         * only their fixable problems. Category nodes are created on first use, so two tools of
         * category X share one X node, and with no selected tools a single placeholder category
         * node is added instead.
         */
        public void init(boolean forReport) {
            if (root.getChildCount() > 0) {
                root.getChildren().clear();
            }
            List selectedTools = getSelectedTools();
            if (selectedTools.isEmpty()) {
                root.addChild("No category selected", Node.TYPE_CATEGORY);
                return;
            }

            Iterator it = selectedTools.iterator();
            while (it.hasNext()) {
                AbstractTool myTool = (AbstractTool)it.next();
                List problems = myTool.getProblems();
                if (forReport || hasFixableProblem(problems)) {
                    String cat = myTool.getCategory();
                    Node catNode = findCategory(cat);
                    if (catNode == null) {
                        catNode = root.addChild(cat, Node.TYPE_CATEGORY);
                    }
                    Node toolNode = catNode.addChild(myTool, Node.TYPE_TOOL);
                    addProblemsForTool(problems, toolNode, !forReport);
                }
            }
        }

        /**
         * Returns on the first fixable problem; an empty list gives false.
         */
        private boolean hasFixableProblem(List problems) {
            Iterator it = problems.iterator();
            while (it.hasNext()) {
                Problem problem = (Problem)it.next();
                if (problem.isFixable()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Linear search of the root's children, comparing the name with each node's data string;
         * null tells init to create a new category node.
         */
        private Node findCategory(String cat) {
            for (int i = 0; i < root.getChildCount(); i++) {
                Node catNode = root.getChild(i);
                if (cat.equals(catNode.getData())) {
                    return catNode;
                }
            }
            return null;
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            return ((Node)parent).getChild(index);
        }

        @Override
        public int getChildCount(Object parent) {
            return ((Node)parent).getChildCount();
        }

        /**
         * Any node without children is a leaf, including a placeholder category.
         */
        @Override
        public boolean isLeaf(Object node) {
            return ((Node)node).getChildCount() == 0;
        }

        /**
         * The trees are never made editable, so there are no edits to apply.
         */
        @Override
        public void valueForPathChanged(TreePath treePath, Object o) {
            // do nothing
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return ((Node)parent).indexOf((Node)child);
        }

        /**
         * Listeners are only stored; nothing in this class notifies them.
         */
        @Override
        public void addTreeModelListener(TreeModelListener l) {
            listenerList.add(TreeModelListener.class, l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listenerList.remove(TreeModelListener.class, l);
        }

        /**
         * Each fixable problem raises fixableProblemCount before it is added; a non-fixable one is
         * skipped when fixableOnly is set and added otherwise. A problem with a non-null
         * resolution gets a solution child, and that child is what makes getIsFixed report it as
         * fixed.
         */
        private void addProblemsForTool(List problems, Node toolNode, boolean fixableOnly) {
            Iterator problemIter = problems.iterator();
            while (problemIter.hasNext()) {
                Problem myProblem = (Problem)problemIter.next();
                if (myProblem.isFixable()) {
                    fixableProblemCount++;
                } else if (fixableOnly) {
                    continue;
                }
                Node problemNode = toolNode.addChild(myProblem, Node.TYPE_PROBLEM);
                String resolution = myProblem.getResolution();
                if (resolution != null) {
                    problemNode.addChild(resolution, Node.TYPE_SOLUTION);
                }
            }
        }

        /**
         * Expands the root path and then, depth first, every descendant's path in problemTree.
         */
        public void expandAll() {
            problemTree.expandPath(root.getPath());
            expandChildren(root.getChildren());
        }

        private void expandChildren(List children) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Node child = (Node)it.next();
                problemTree.expandPath(child.getPath());
                expandChildren(child.getChildren());
            }
        }

        /**
         * Writes each top-level category with its subtree, starting with no indent; the root
         * itself is not written.
         */
        public void writeTree(PrintWriter writer) {
            String indent = "";
            Iterator it = root.getChildren().iterator();
            while (it.hasNext()) {
                Node child = (Node)it.next();
                writeTreeNode(child, writer, indent);
            }
        }

        /**
         * Prints one line per node, putting the tool's current mode in brackets before a tool and
         * the severity and a colon before a problem, then recurses with two more spaces of indent.
         * A category line thus has no indent, its tool two spaces, a problem four and that
         * problem's resolution six.
         */
        private void writeTreeNode(Node node, PrintWriter writer, String indent) {
            writer.print(indent);
            if (node.type == Node.TYPE_TOOL) {
                writer.print('[');
                writer.print(((AbstractTool)node.data).getCurrentMode());
                writer.print("] ");
            } else if (node.type == Node.TYPE_PROBLEM) {
                writer.print(((Problem)node.data).getSeverity());
                writer.print(": ");
            }
            writer.println(node.toString());

            if (node.getChildCount() > 0) {
                // indent is a parameter, so growing it here affects only this node's children, not
                // its siblings.
                indent += "  ";
                Iterator it = node.getChildren().iterator();
                while (it.hasNext()) {
                    Node child = (Node)it.next();
                    writeTreeNode(child, writer, indent);
                }
            }
        }

        /**
         * Node holding a payload and its type; the display text is taken from the payload once at
         * creation, and each node keeps its parent and full TreePath for expansion and fixing.
         */
        private class Node {
            public static final int TYPE_ROOT = 0;
            public static final int TYPE_CATEGORY = 1;
            public static final int TYPE_TOOL = 2;
            public static final int TYPE_PROBLEM = 3;
            public static final int TYPE_SOLUTION = 4;

            private String msg;
            private final int type;
            private final Object data;
            private List children = null;
            private Node parent = null;
            private TreePath path = null;

            /**
             * Only the root builds its own one-element path here; other nodes get theirs in
             * addChild. data must not be null because toString is called on it.
             */
            public Node(Object data, int type) {
                msg = data.toString();
                this.type = type;
                this.data = data;
                if (type == TYPE_ROOT) {
                    path = new TreePath(this);
                }
            }

            public int getType() {
                return type;
            }

            public String toString() {
                return msg;
            }

            public Object getData() {
                return data;
            }

            public TreePath getPath() {
                return path;
            }

            /**
             * A resolution node is fixed, and a problem is fixed when it has a resolution child;
             * any other node is fixed only when all its children are, so a node with no children
             * counts as fixed. For example, a tool with two problems of which one has a resolution
             * is not fixed and renders red.
             */
            public boolean getIsFixed() {
				if (type == TYPE_SOLUTION) {
					return true;
				} else if (type == TYPE_PROBLEM) {
					return getChildCount() > 0;
				} else {
					boolean allFixed = true;
					Iterator it = getChildren().iterator();
					while (it.hasNext()) {
						Node child = (Node)it.next();
						allFixed &= child.getIsFixed();
					}
					return allFixed;
				}
            }

            public void setMsg(String msg) {
                this.msg = msg;
            }

            /**
             * Creates the list on first use and gives the child a parent link and a path extending
             * this node's path; this relies on this node already having a path, which holds for
             * the root and every node added through addChild.
             */
            public Node addChild(Object obj, int type) {
                if (children == null) {
                    children = new ArrayList();
                }
                Node newNode = new Node(obj, type);
                newNode.parent = this;
                newNode.path = path.pathByAddingChild(newNode);
                children.add(newNode);
                return newNode;
            }

            /**
             * Returns null rather than throwing for a missing list or an index out of range.
             */
            public Node getChild(int idx) {
                if ((children == null) || (idx < 0) || (idx >= children.size())) {
                    return null;
                } else {
                    return (Node)children.get(idx);
                }
            }

            public int indexOf(Node child) {
                return (children == null) ? -1 : children.indexOf(child);
            }

            public int getChildCount() {
                return (children == null) ? 0 : children.size();
            }

            /**
             * Returns a shared empty list when there are no children, so callers can iterate
             * without a null check but must not add to the result.
             */
            public List getChildren() {
                return (children == null) ? Collections.EMPTY_LIST : children;
            }

            public void removeChild(Node child) {
                if (children != null) {
                    children.remove(child);
                }
            }
        }
    }

    /**
     * Runs the report-only scan in construct and then picks the next step; the step change is
     * posted with invokeLater because it touches Swing components.
     */
    private class IntegrityWorker extends SwingWorker {

        public Object construct() {
			// Started here and stopped in finished, so the indicator runs only while the scan
			// does.
			progressIcon.start();
			startInReportMode();
            return null;
        }

        /**
         * Method to start the integrity check in report only mode
         */
        private void startInReportMode() {
            // Start integrity check for selected categories in report only mode
            List selTools = getSelectedTools();
            try {
                // After this call each selected tool holds the problems it found, which the fix
                // and report trees read; when the scan was cancelled no next step is shown.
                manager.startIntegrityCheck(selTools);
                if (!isCancelled) {
                    // A single fixable problem in any selected tool is enough to offer the fix
                    // step; otherwise the dialog goes straight to the results.
                    boolean foundFixableProblem = false;
                    Iterator toolsIter = selTools.iterator();
                    while (toolsIter.hasNext()) {
                        AbstractTool tool = (AbstractTool)toolsIter.next();
                        Iterator problemIter = tool.getProblems().iterator();
                        while (problemIter.hasNext()) {
                            Problem problem = (Problem)problemIter.next();
                            if (problem.isFixable()) {
                                foundFixableProblem = true;
                                break;
                            }
                        }
                    }
                    final boolean showFixStep = foundFixableProblem;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (showFixStep) {
                                showStep3();
                            } else {
                                showStep5();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure during the scan is shown, logged and ends the dialog.
                String msg = "Error occurred while examining database. Integrity check can't continue.\n" +
                      "Please, contact Technical Support.";
                myPrompter.alertAboutToolFailure(msg);
                CJProduct.logFault(msg, e);
                dispose();
            }
        }

        /**
         * Stops the indicator whether the scan finished, was cancelled or failed.
         */
        @Override
        public void finished() {
			progressIcon.stop();
        }
    }

    /**
     * Applies fixes by walking the fix tree, first in interactive mode when any tool supports it
     * and then in autofix mode over the whole tree, while a timer reports progress; finished shows
     * the results step.
     */
    private class FixWorker extends SwingWorker {

        /**
         * Counts the fix attempts after which the problem reported a resolution; the timer reads
         * it.
         */
        private int numProblemsFixed = 0;

        public Object construct() {
            final MyTreeModel myTreeModel = (MyTreeModel)problemTree.getModel();

            // Fires every second and rewrites the label only when the count changed; lastCount
            // starts at -1 so the first tick writes "0 of N" even before any fix.
            new Timer(1000, new ActionListener() {
                private int lastCount = -1;
                public void actionPerformed(ActionEvent e) {
                    if (lastCount != numProblemsFixed) {
                        lastCount = numProblemsFixed;
                        problemsFixedCount.setText(lastCount + " of " + myTreeModel.fixableProblemCount + " problems fixed");
                    }
                }
            }).start();

            // First, fix all problems in interactive mode
            if (anyToolSupportsMode(myTreeModel.root, AbstractTool.MODE_INTERACTIVE)) {
                // The notice about automatic fixes is shown only after an interactive pass, right
                // before the autofix pass.
                fixNodeProblem(myTreeModel.root, AbstractTool.MODE_INTERACTIVE);
                myPrompter.alertInformation("The remaining problems will be fixed automatically.", "Starting Non-Interactive Fixes");
            }

            // Now, fix all remaining problems in non-interactive mode.
            fixNodeProblem(myTreeModel.root, AbstractTool.MODE_AUTOFIX);
            return null;
        }

        /**
         * Depth-first search for a tool node that supports the mode; it stops at tool nodes rather
         * than descending into their problems, and an empty tree gives false.
         */
        private boolean anyToolSupportsMode(MyTreeModel.Node root, NumericConstant mode) {
            Iterator it = root.getChildren().iterator();
            while (it.hasNext()) {
                MyTreeModel.Node node = (MyTreeModel.Node)it.next();
                if (node.type == MyTreeModel.Node.TYPE_TOOL) {
                    AbstractTool tool = (AbstractTool)node.data;
                    if (tool.isSupportedMode(mode)) {
                        return true;
                    }
                } else if (anyToolSupportsMode(node, mode)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * On a tool node it sets the tool's mode, or skips that tool's whole subtree when the mode
         * is unsupported. On a problem node it asks the parent tool to fix it with the dialog's
         * prompter and counts it when a resolution is set afterwards. An exception from one fix is
         * logged and the walk goes on, so one failing problem does not stop the rest.
         */
        private void fixNodeProblem(MyTreeModel.Node node, NumericConstant mode) {
            AbstractTool tool;

            if (node.type == MyTreeModel.Node.TYPE_TOOL) {
                tool = (AbstractTool) node.data;
                if (!tool.isSupportedMode(mode)) {
                    return;
                }
                tool.setCurrentMode(mode);
            } else if (node.type == MyTreeModel.Node.TYPE_PROBLEM) {
                Problem problem = (Problem) node.data;
                // A problem node's parent is always its tool node, because addProblemsForTool adds
                // problems only under tool nodes.
                tool = (AbstractTool) node.parent.data;

                try {
                    tool.fixProblem(problem, myPrompter);
                    String resolution = problem.getResolution();
                    if (resolution != null) {
                        numProblemsFixed++;
                    }
                } catch (Exception e) {
                    CJProduct.logFault("Error fixing problem " + problem + " found by tool " + tool, e);
                }
            }

            // Recursing after the node itself means a tool's mode is set before its problems are
            // fixed; solution children match no branch and do nothing.
            Iterator it = node.getChildren().iterator();
            while (it.hasNext()) {
                MyTreeModel.Node child = (MyTreeModel.Node)it.next();
                fixNodeProblem(child, mode);
            }
        }

        /**
         * Moves to the results step once both passes are done.
         */
        @Override
        public void finished() {
            showStep5();
        }
    }

    /**
     * Progress and cancel callback given to the manager; it tickles the progress indicator on
     * every report and rebuilds the found-problem text at most once a second.
     */
    private class IntegrityCheckReporter implements IndeterminateLongOperationInteractionInterface {

        long lastProblemCountUpdate = 0;
        int lastProblemCount = 0;

        public void reportProgress() {
            progressIcon.tickle();
            long curTime = System.currentTimeMillis();
            // With the last update at time t, reports before t plus 1000 ms only tickle the
            // indicator.
            if (curTime >= (lastProblemCountUpdate + 1000)) {
                updateProblemCount();
                lastProblemCountUpdate = curTime;
            }
        }

        /**
         * A hidden or closed dialog also counts as a cancel, as does the Cancel button's flag.
         */
        public boolean hasCancelled() {
            return isCancelled || !isVisible();
        }

        /**
         * Closes the dialog when told the operation was cancelled.
         */
        public void operationHasBeenCanceled() {
            dispose();
        }

        /**
         * Totals problems and fixable problems over all of the manager's tools, not only the
         * selected ones. For example, 3 problems with none fixable read "3 problems found (none
         * fixable)", and a single fixable problem reads "1 problem found (1 fixable)".
         */
        private void updateProblemCount() {
            int curProblemCount = 0;
            int fixableCount = 0;
            Iterator it = manager.getAllTools().iterator();
            while (it.hasNext()) {
                AbstractTool tool = (AbstractTool)it.next();
                List problems = tool.getProblems();
                curProblemCount += problems.size();
                try {
                    Iterator problemIter = problems.iterator();
                    while (problemIter.hasNext()) {
                        Problem problem = (Problem)problemIter.next();
                        if (problem.isFixable()) {
                            fixableCount++;
                        }
                    }
                } catch (ConcurrentModificationException cme) {
                    // ignored; the count is only shown in the dialog
                }
            }

            // The label is rewritten only when the total changes, so a change in the fixable count
            // alone leaves it as it was.
            if (curProblemCount != lastProblemCount) {
                lastProblemCount = curProblemCount;
                final String fixableNum = fixableCount == 0 ? "none" : String.valueOf(fixableCount);
                final String text = curProblemCount + " problem" + ((curProblemCount == 1) ? "" : "s") +
                                    " found (" + fixableNum + " fixable)";
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        problemFoundCount.setText(text);
                    }
                });
            }
        }
    }

    /**
     * List entry for one category; requiresFullSpeed stays true unless at least one tool in the
     * category has quick speed, so a category with no tools also requires the full check.
     */
    private class CategoryData {
        String category;
        boolean requiresFullSpeed;

        public CategoryData(String category) {
            this.category = category;

            requiresFullSpeed = true;
            Iterator it = manager.getAllTools().iterator();
            while (it.hasNext()) {
                AbstractTool tool = (AbstractTool)it.next();
                if (category.equals(tool.getCategory())) {
                    if (tool.getSpeed() == AbstractTool.SPEED_QUICK) {
                        requiresFullSpeed = false;
                        break;
                    }
                }
            }
        }

        @Override
        public String toString() {
            // This text is what the category list displays.
            return requiresFullSpeed ? category + " (requires full check)" : category;
        }
    }

    /**
     * Answers tool questions with modal option panes parented to the dialog; cancelling or closing
     * a prompt turns into OperationCanceledException.
     */
    private static class Prompter implements UIPrompter {
        CJDialogEx dialog;
        /**
         * Static, so it is shared by all Prompter instances and holds the panel of the latest
         * selection prompt.
         */
        private static SelectionPanel myPanel;

        public Prompter(CJDialogEx dialog) {
            this.dialog = dialog;
        }

        /**
         * Yes gives true and No gives false; Cancel or closing the pane returns any other code and
         * throws.
         */
        public boolean askYesNo(String question) throws OperationCanceledException {
            int answer = JOptionPane.showConfirmDialog(dialog, question, "", JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                return true;
            } else if (answer == JOptionPane.NO_OPTION) {
                return false;
            } else {
                throw new OperationCanceledException("Operation canceled by user");
            }
        }

        public String askQuestion(String question) throws OperationCanceledException {
            return null;
        }

        /**
         * Shows the choices in a SelectionPanel with OK and Cancel; OK returns the checked items,
         * while Cancel (index 1) or closing the pane (-1) throws.
         */
        @Override
        public List selectFromList(String question, List choices) throws OperationCanceledException {
            Object[] buttons = new Object[2];
            buttons[0] = "OK";
            buttons[1] = "Cancel";
            myPanel = new SelectionPanel(choices);
            int answer = JOptionPane.showOptionDialog(dialog, myPanel, question, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                                      buttons, "OK");
            // with custom buttons the result is the index of the pressed button
            if (answer != 0) {
                throw new OperationCanceledException("Operation canceled by user");
            } else {
                return myPanel.getCheckedItems();
            }
        }

        /**
         * Every error message, including scan failures, is shown under the title Initialization
         * Failed.
         */
        @Override
        public void alertAboutToolFailure(String msg) {
            DialogUtility.showLongMessageDialog(dialog, msg, "Initialization Failed", JOptionPane.ERROR_MESSAGE);
        }

        public void alertInformation(String msg, String title) {
            DialogUtility.showLongMessageDialog(dialog, msg, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
