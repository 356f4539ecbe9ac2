/*
 * Builds the Swing tab that edits the shape part of a microblock definition: a fixed-size preview
 * drawn by the current editor, a tree of layout entries, a property area on the right, and buttons
 * that add layouts and generate images. It listens to the current-editor observable and to the
 * editor service. Editor switches and structural definition changes rebuild the tree, while plain
 * shape changes only repaint it. Selecting a tree node asks that node to build its own editor
 * component, and validity events for the current editor are forwarded to the error reporter.
 * performCleanup unregisters the observers and stores the splitter position.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.LayoutInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.ReceptacleInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.StaticImageDecoratorInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.StaticTextDecoratorInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.VariableImageDecoratorInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor.VariableTextDecoratorInformationPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree.GenericTreeNode;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree.LayoutInformationTreeNode;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree.ShapeTreeNode;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree.ShapeTreeRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the main tab pane for the Shape Editor.
 */
public class ShapeEditorTabPane
        implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
        MicroblockDefinitionEditorService.ValidityChangeObserver {

    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;

    /**
     * When true, the button row is never added and the buttons stay disabled; the flag is also
     * handed to every information pane.
     */
    private boolean isReadOnly;
    
    /**
     * The main panel for the viewer
     */
    private JPanel mainPanel;

    /**
     * The microblock definition editor and its shape definition editor
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Set from editor.getMicroblockShapeDefinitionEditor() on each editor change and, while an
     * editor exists, on each definition change; null whenever editor is null.
     */
    private MicroblockShapeDefinitionEditor shapeEditor;

    /**
     * The tree panel initially at the left
     */
    private GenericTreeNode root;
    private JTree partsTree;

    /**
     * The property panel pops up in the right.
     */
    private JPanel propertyPanel;
    /**
     * Shown in the property area whenever no tree node is selected, so that area never ends up
     * empty.
     */
    private JPanel placeholderPanel = new JPanel();
    private JSplitPane splitter;

    private JButton addLayoutButton;
    private JButton generatePreviewButton;
    private JButton generateMenuImageButton;

    /*
     * The property panels
     */
    private LayoutInformationPane layoutInformationPane;
    private ReceptacleInformationPane receptacleInformationPane;
    private StaticImageDecoratorInformationPane staticImageDecoratorInformationPane;
    private VariableImageDecoratorInformationPane variableImageDecoratorInformationPane;
    private StaticTextDecoratorInformationPane staticTextDecoratorInformationPane;
    private VariableTextDecoratorInformationPane variableTextDecoratorInformationPane;

    /**
     * Preference key, scoped by this class, under which the divider location is stored by
     * performCleanup and read back in setupUI.
     */
    private static final String SPLITTER_LOCATION_PREF_ID = "splitter-location";

    private JFrame frame; // passed up to functions that need a parent component

    /** Keeps track of the current editor */
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    /** Private validity support */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;

    /**
     * Creates the shape editor tab pane and registers it as an observer.
     */
    public ShapeEditorTabPane(final JFrame frame,
                              final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                              LanguageInfo languageInfo,
                              ImageLord imageLord,
                              ErrorReporter errorReporter,
                              boolean isReadOnly)
    {
        this.frame = frame;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // All panes share the same read-only flag and are exposed through the getters below;
        // handleSelectionChange passes this tab pane to the selected node when it builds its
        // editor.
        layoutInformationPane = new LayoutInformationPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo, isReadOnly);
        receptacleInformationPane = new ReceptacleInformationPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo, isReadOnly);
        staticImageDecoratorInformationPane = new StaticImageDecoratorInformationPane(languageInfo, imageLord, isReadOnly);
        variableImageDecoratorInformationPane = new VariableImageDecoratorInformationPane(languageInfo, imageLord, isReadOnly);
        staticTextDecoratorInformationPane = new StaticTextDecoratorInformationPane(currentMicroblockDefinitionEditorObserverable, languageInfo, isReadOnly);
        variableTextDecoratorInformationPane = new VariableTextDecoratorInformationPane(currentMicroblockDefinitionEditorObserverable, languageInfo, isReadOnly);
        mainPanel = new JPanel(new BorderLayout());

        // setupUI creates the buttons, so it has to run before enableAppropriately, which calls
        // setEnabled on them.
        setupUI();
        enableAppropriately();
    }

    /**
     * Method getLayoutInformationPane returns layoutInformationPane
     * 
     * @return LayoutInformationPane
     */
    public LayoutInformationPane getLayoutInformationPane() {
        return layoutInformationPane;
    }

    /**
     * Method getReceptacleInformationPane returns receptacleInformationPane
     * 
     * @return ReceptacleInformationPane
     */
    public ReceptacleInformationPane getReceptacleInformationPane() {
        return receptacleInformationPane;
    }

    /**
     * Method StaticImageDecoratorInformationPane.
     * 
     * @return StaticImageDecoratorInformationPane
     */
    public StaticImageDecoratorInformationPane getStaticImageDecoratorInformationPane() {
        return staticImageDecoratorInformationPane;
    }

    /**
     * Method VariableImageDecoratorInformationPane.
     * 
     * @return VariableImageDecoratorInformationPane
     */
    public VariableImageDecoratorInformationPane getVariableImageDecoratorInformationPane() {
        return variableImageDecoratorInformationPane;
    }

    /**
     * Method getStaticTextDecoratorInformationPane.
     * 
     * @return StaticTextDecoratorInformationPane
     */
    public StaticTextDecoratorInformationPane getStaticTextDecoratorInformationPane() {
        return staticTextDecoratorInformationPane;
    }

    /**
     * Method getVariableTextDecoratorInformationPane.
     * 
     * @return VariableTextDecoratorInformationPane
     */
    public VariableTextDecoratorInformationPane getVariableTextDecoratorInformationPane() {
        return variableTextDecoratorInformationPane;
    }

    /**
     * @see TabPane#getComponent()
     */
    public Component getComponent() {
        return mainPanel;
    }

    /**
     * @see TabPane#getName()
     */
    public String getName() {
        return "Shape";
    }

    /**
     * see TabPane.isOnlyForAdvancedUsers
     */
    public boolean isOnlyForAdvancedUsers() {
        return true;
    }

    /**
     * Switches to a new current editor, possibly null: the preview repaints, the property area
     * drops back to the placeholder, shapeEditor follows the new editor, and the tree is rebuilt
     * before the buttons are enabled or disabled to match.
     */
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        shapePreviewDisplay.repaint();
        // Clearing the property panel first keeps a pane bound to the previous editor from staying
        // on screen; populateTree may then reselect an equivalent node, which builds a fresh one.
        setPropertyPanel(null);
        if (editor == null) {
            shapeEditor = null;
        } else {
            shapeEditor = editor.getMicroblockShapeDefinitionEditor();
        }
        populateTree();
        enableAppropriately();
    }

    /**
     * Undoes the three registrations made in the constructor and saves the current divider
     * location so the next construction can restore it.
     */
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
        PreferencesAssistant.saveSettings(splitter, SPLITTER_LOCATION_PREF_ID, getClass());
    }

    /**
     * @see TabPane#setVisible(boolean)
     */
    public void setVisible(boolean isVisible) {
        // NOOP
    }
    
    /**
     * React to microblock changes.
     * 
     * @see MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver#microblockDefinitionChanged(MicroblockDefinition,
     *      MicroblockDefinitionEditorService.ChangeType)
     * 
     * @param microblockDefinition
     * @param changeType
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                            MicroblockDefinitionEditorService.ChangeType changeType) {
        // With no current editor there is no shape to show or tree to rebuild.
        if (editor == null) {
            return; // Nothing to do
        }
        // shapeEditor is fetched again on every change, so the tree below is rebuilt from whatever
        // shape editor the editor returns now.
        shapeEditor = editor.getMicroblockShapeDefinitionEditor();

        // Structural changes rebuild the whole tree; SHAPE_CHANGE only repaints the preview and
        // the tree, keeping the existing nodes and selection; any other change type leaves both
        // untouched.
        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE
            || changeType == MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE
            || changeType == MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE) {
            shapePreviewDisplay.repaint();
            populateTree();
        } else if (changeType == MicroblockDefinitionEditorService.SHAPE_CHANGE) {
            shapePreviewDisplay.repaint();
            partsTree.repaint();
        }
    }

    /*
     * Create the buttons
     */
    private void initializeControls() {
        // The three actions call shapeEditor directly; enableAppropriately keeps every button
        // disabled while editor is null.
        addLayoutButton = new JButton(new AbstractAction("Add Shape"){
            public void actionPerformed(ActionEvent e) {
                shapeEditor.addLayout();
            }
        });
        generatePreviewButton = new JButton(new AbstractAction("Generate Preview Image"){
            public void actionPerformed(ActionEvent e) {
                shapeEditor.generatePreviewImage();
            }
        });
        generateMenuImageButton = new JButton(new AbstractAction("Generate Menu Image"){
            public void actionPerformed(ActionEvent e) {
                // A new MenuImageInteraction lets the shape editor ask the user, through dialogs
                // parented on frame, for the face text, the shape and the text color.
                shapeEditor.generateMenuImage(new MenuImageInteraction());
            }
        });
    }

    /* Setup the tab pane's UI */

    private void setupUI() {
        initializeControls();
        propertyPanel = new JPanel(new BorderLayout());
        splitter = new JSplitPane();
        splitter.setContinuousLayout(true);
        splitter.setLeftComponent(getTreePanel());
        splitter.setRightComponent(propertyPanel);
        // 250 is only the default; restoreSettings is called right after so a location saved by
        // performCleanup can replace it.
        splitter.setDividerLocation(250);
        PreferencesAssistant.restoreSettings(splitter, SPLITTER_LOCATION_PREF_ID, getClass());

        // In read-only mode the button row is left out of the layout entirely.
        if (!isReadOnly) {
            mainPanel.add(getButtonPanel(), BorderLayout.NORTH);
        }
        mainPanel.add(splitter, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /*
     * Get the tree panel in a scroll pane
     */
    private Component getTreePanel() {
        // root only holds the layout nodes and is hidden by setRootVisible(false) below, so each
        // layout shows as a top-level row.
        root = new GenericTreeNode("root");
        partsTree = new JTree(root);
        partsTree.setCellRenderer(new ShapeTreeRenderer());
        JScrollPane scroll = new JScrollPane(partsTree);
        BasicTreeUI ui = (BasicTreeUI)partsTree.getUI();
        // Removing the expand and collapse icons, together with vetoing every collapse below,
        // keeps the tree permanently expanded.
        ui.setCollapsedIcon( null);
        ui.setExpandedIcon( null);
        // Single selection matches the single property area and lets handleSelectionChange work
        // from one selection path.
        partsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        partsTree.setRootVisible(false);
        partsTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                handleSelectionChange();
            }
        });
        partsTree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // Throwing the veto cancels every collapse request, however the user triggers it.
                throw new ExpandVetoException(event);
            }
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                // Allow expand to happen
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        // The preview sits above the tree in the left half of the splitter.
        panel.add(getPreviewPanel(), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    /*
     * A shape preview panel
     */
    private ShapePreviewDisplay shapePreviewDisplay;
    /**
     * Fills its whole area black and then lets the current editor paint the shape on top; with no
     * editor only the black area shows. The editor field is read at paint time, so a repaint is
     * all a change needs.
     */
    private class ShapePreviewDisplay extends JPanel {
        public ShapePreviewDisplay() {
            super();
        }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D)g;
            Dimension size = getSize();
            g2.setColor(Color.black);
            g2.fillRect(0,0,size.width,size.height);
            if (editor != null) {
                editor.paintShape( g2);
            }
        }
    }

    /*
     * Get the shape preview panel
     */
    private Component getPreviewPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        shapePreviewDisplay = new ShapePreviewDisplay();
        panel.add(shapePreviewDisplay, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Size, preferred, minimum and maximum are all 150 by 200; placed at NORTH of a
        // BorderLayout, the panel takes its preferred height of 200 while its width follows the
        // left pane.
        Dimension size = new Dimension(150, 200);
        panel.setSize(size);
        panel.setPreferredSize(size);
        panel.setMinimumSize(size);
        panel.setMaximumSize(size);
        return panel;
    }

    /*
     * Get the tab pane's button panel.
     */
    private Component getButtonPanel() {
        JPanel panel = new JPanel();
        // Buttons run left to right with 5-pixel gaps, and the trailing glue takes up the spare
        // width so they stay on the left.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(addLayoutButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(generatePreviewButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(generateMenuImageButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return panel;
    }

    /*
     * Populate the tree.
     */
    private void populateTree() {
        // The rebuild discards the selected node object, so it is kept only as a template for
        // selectEquivalentTreeNode at the end.
        ShapeTreeNode lastSelectedTreeNode = null;

        /* Remember the current selection if any */
        TreePath selectionPath = partsTree.getSelectionPath();
        if (selectionPath != null) {
            lastSelectedTreeNode = (ShapeTreeNode)selectionPath.getLastPathComponent();
        }

        // The tree is emptied even when shapeEditor is null, so a missing shape editor leaves an
        // empty tree.
        emptyTree();
        if (shapeEditor == null) {
            return; // nothing to do.
        }

        /* Add the layout information */
        Iterator iterator = shapeEditor.getLayoutInformationList().iterator();
        while (iterator.hasNext()) {
            MicroblockShapeDefinitionEditor.LayoutInformation layoutInformation =
                (MicroblockShapeDefinitionEditor.LayoutInformation)iterator.next();
            LayoutInformationTreeNode node = new LayoutInformationTreeNode(layoutInformation);
            root.add(node);
        }
        // Newly added nodes start collapsed and collapses are vetoed, so the tree is expanded
        // again after every rebuild.
        expandAll();
        // Reselecting fires the selection listener, which builds the property panel for the
        // matching new node; with no match nothing is selected.
        selectEquivalentTreeNode(lastSelectedTreeNode);
    }

    /**
     * Empty the tree.
     */
    private void emptyTree() {
        // Clearing the selection while the old nodes are still present fires the selection
        // listener, which drops the property area to the placeholder.
        partsTree.clearSelection();
        root.removeAllChildren();
        ((DefaultTreeModel)partsTree.getModel()).nodeStructureChanged(root);
    }

    /**
     * Expand the entire tree.
     */
    public void expandAll() {
        expandBranch(root);
    }

    /**
     * Expand the branch.
     * 
     * @param node
     */
    public void expandBranch(DefaultMutableTreeNode node) {
        // A null branch is ignored instead of failing.
        if (node == null)
            return;
        // Breadth-first order visits each parent before its children and includes the starting
        // node itself; expandPath has no effect on leaves.
        Enumeration enumerator = node.breadthFirstEnumeration();
        while (enumerator.hasMoreElements()) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)enumerator.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            partsTree.expandPath(path);
        }
    }
    
    /*
     * Handle a tree selection change.
     */
    private void handleSelectionChange() {
        // A null path means the selection was cleared, so the property area falls back to the
        // placeholder.
        TreePath selectionPath = partsTree.getSelectionPath();
        if (selectionPath == null) {
            setPropertyPanel(null);
            return;
        }
        ShapeTreeNode node = (ShapeTreeNode)selectionPath.getLastPathComponent();
        // Each node type builds its own editor component; passing this tab pane gives it access to
        // the shared information panes through the getters.
        Component editorComponent = node.initializeEditorComponent( this);
        setPropertyPanel(editorComponent);
    }

    /**
     * Set the property panel.
     * 
     * @param component
     */
    private void setPropertyPanel(Component component) {
        if (component == null) {
            component = placeholderPanel;
        }
        // Swapping the children of a displayed container does not relayout by itself; invalidating
        // up to the splitter and validating it lays out the new component, and the repaint clears
        // what the old one drew.
        propertyPanel.removeAll();
        propertyPanel.add(component, BorderLayout.CENTER);
        component.invalidate();
        propertyPanel.invalidate();
        splitter.invalidate();
        splitter.validate();
        splitter.repaint();
    }

    /**
     * Enable things appropriately.
     */
    private void enableAppropriately() {
        // For example, with an editor present and isReadOnly false all three buttons enable; with
        // no editor, or in read-only mode, all three disable.
        boolean enabled = editor != null && !isReadOnly;
        addLayoutButton.setEnabled(enabled);
        generatePreviewButton.setEnabled(enabled);
        generateMenuImageButton.setEnabled(enabled);
    }

    /**
     * Select the tree node that equals the one specified, if possible.
     * Uses comparison in lieu of equals for determining equality
     * @param soughtTreeNode
     */
    private void selectEquivalentTreeNode(ShapeTreeNode soughtTreeNode) {
        // Selecting through setSelectionPath fires the tree selection listener like a user click
        // would.
        ShapeTreeNode equivalentNode = getEquivalentTreeNode(soughtTreeNode);
        if (equivalentNode == null) {
            return;
        }
        partsTree.setSelectionPath(new TreePath(equivalentNode.getPath()));
    }
    
    /**
     * Returns a tree node equivalent to the one specified.
     * This method uses isEquivalent rather than equals to
     * locate the soughtTreeNode. 
     * @param soughtTreeNode
     * @return ShapeTreeNode soughtTreeNode. 
     */
    private ShapeTreeNode getEquivalentTreeNode(ShapeTreeNode soughtTreeNode) {
        // null means nothing was selected before the rebuild, so there is nothing to look for.
        if (soughtTreeNode == null) {
            return null;
        }
        ShapeTreeNode foundShapeTreeNode = null;
        // Depth-first enumeration visits children before their parents; the loop stops at the
        // first node whose isEquivalent accepts the sought node and returns null when none does.
        Enumeration enumeration = root.depthFirstEnumeration();
        while (enumeration.hasMoreElements() && foundShapeTreeNode == null) {
            foundShapeTreeNode = (ShapeTreeNode)enumeration.nextElement();
            if (!(foundShapeTreeNode.isEquivalent(soughtTreeNode))) {
                foundShapeTreeNode = null;
            }
        }
        return foundShapeTreeNode;
    }

    /**
     * React to changes of error level.
     * 
     * @see MicroblockDefinitionEditorService.ValidityChangeObserver#validityChanged(MicroblockDefinitionEditor, MicroblockDefinitionEditorService.ValidationType, ErrorLevel)
     */
    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel) {
        // Events while there is no current editor, or for any other editor compared by identity,
        // are ignored.
        if (this.editor == null || this.editor != editor) {
            return;
        }
        // Only decorator and receptacle validations change this tab's level; other validation
        // types leave ourErrorLevel as it was.
        if (validationType == MicroblockDefinitionEditorService.DECORATOR_VALIDATION
            || validationType == MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION) {
            // Both levels are read fresh from the editor for either validation type, so the result
            // covers decorators and receptacles together, not just the kind that fired the event;
            // getMostSevereErrorLevel combines the two into one.
            ErrorLevel mostSevereErrorLevel = ErrorLevel.getMostSevereErrorLevel(
                editor.getDecoratorErrorLevel().getErrorLevel(), editor.getReceptacleErrorLevel().getErrorLevel());
            ourErrorLevel = mostSevereErrorLevel;
            // The reporter is told the level for this tab, passed as the source.
            errorReporter.setErrorLevel(this, mostSevereErrorLevel);
        }
    }

    /**
     * Returns the error level last computed for decorators and receptacles.
     */
    public ErrorLevel getErrorLevel() {
        // Starts at NONE and is not updated by the one-argument validityChanged, so it can differ
        // from the level last sent to the reporter.
        return ourErrorLevel;
    }

    /**
     * Report the shape editor's error level when the current editor's validity changes.
     */
    public void validityChanged(MicroblockDefinitionEditor editor) {
        // Same filter as the other validityChanged: no editor, or a different editor, means no
        // report.
        if (this.editor == null || this.editor != editor) {
            return;
        }
        // Reports the shape editor's own level without touching ourErrorLevel.
        errorReporter.setErrorLevel(this, shapeEditor.getErrorLevel());
    }

    /*
     * Interaction with the user to get data for the menu image.
     */
    private class MenuImageInteraction implements MicroblockShapeDefinitionEditor.MenuImageInteraction {

        /**
         * @see MicroblockShapeDefinitionEditor.MenuImageInteraction#getMenuFaceText(int)
         */
        public String getMenuFaceText(int maximumCharacters) {
            // showInputDialog returns null when the user cancels; the character limit only appears
            // in the prompt and is not checked here.
            return JOptionPane.showInputDialog(frame, "Enter text to appear on the microblock face. " + maximumCharacters
                                                      + " characters maximum.");
        }

        /**
         * @see MicroblockShapeDefinitionEditor.MenuImageInteraction#getMenuShape()
         */
        public MicroblockShapeDefinitionEditor.MenuShape getMenuShape() {
            // The chosen option index maps back to a shape: 0 is Square and 1 is Oblong.
            String[] options = {"Square", "Oblong"};
            int result =
                JOptionPane.showOptionDialog(frame, "Select a shape for the menu image", "Menu Image Shape", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, 0);
            // Closing the dialog without a choice gives CLOSED_OPTION, which becomes null.
            if (result == JOptionPane.CLOSED_OPTION) {
                return null;
            }
            // With these two options the only other result is 0, which falls through to Square.
            if (result == 1) {
                return MicroblockShapeDefinitionEditor.MenuShape.Oblong;
            } else {
                return MicroblockShapeDefinitionEditor.MenuShape.Square;
            }
        }

        /**
         * @see MicroblockShapeDefinitionEditor.MenuImageInteraction#getMenuFaceTextColor()
         */
        public Color getMenuFaceTextColor() {
            // The chooser starts on white and returns null if the user cancels it.
            return JColorChooser.showDialog(frame, "Select a color for the text on the menu image", Color.white);
        }
    }

}
