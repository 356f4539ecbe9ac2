/*
 * Builds a Swing tab that shows the current editor's compiled properties as a tree and lets the
 * user add, edit, remove, search and cross-reference them. Each top-level node stands for one
 * EditorCompiledProperty, with child nodes for its property path, compiler operation, compile
 * conditional, hint, operation properties and version range. Buttons, a context menu, double
 * clicks and key shortcuts act on the selection, and each edit goes to the editor or
 * EditorCompiledProperty along with a small dialog-backed interaction object defined here. Edits
 * never touch the tree directly: editorChanged and change notifications rebuild it from
 * editor.getCompiledProperties() and restore the previous selection. Validity notifications
 * recompute the tab's error level for the ErrorReporter, and performCleanup undoes the three
 * observer registrations made in the constructor.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.CompiledPropertyEditorInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorCompiledProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.Pathable;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperFindDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * Acts as its own observer for editor swaps, definition changes and validity changes. It also
 * serves as the CompileConditionalInteraction that addCompileConditional hands to
 * EditorCompiledProperty.editConditionalCompiledOperation, which is how editCompileConditional
 * gets called. Listener and observer callbacks both touch the state below, and editor is null
 * whenever no definition is open, so every path that reads editor either checks it or runs only
 * while its button is enabled.
 */
public class CompiledPropertiesTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver, MicroblockDefinitionEditorService.ValidityChangeObserver, EditorCompiledProperty.CompileConditionalInteraction
{
    private JPanel mainPanel = new JPanel(new BorderLayout());

    private MicroblockDefinitionEditor editor;
    private PropertyTreePanel propertyTreePanel;

    private JTree destinationTree;
    private Root destinationRoot;

    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton editButton;
    private BuilderButton setCompilerOperationButton;
    private BuilderButton addHintButton;
    private BuilderButton addCompileConditional;
    private BuilderButton addCompilePropertyButton;
    private BuilderButton editVersionButton;

    private BuilderButton findInListButton;
    private BuilderButton findInTreeButton;

    private JButton addDisplayedFieldsButton;
    private JButton addConditionalReceptaclesButton;

    private JCheckBox confirmNoCompiledPropertiesExistCheckBox;

    private JPopupMenu popup;

    /**
     * Holds the last combined severity computed in validityChanged and returned by getErrorLevel.
     * It starts at NONE, so the tab reports no errors until the first compiled-property validation
     * arrives.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    private JFrame parentFrame;

    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;
    /**
     * In read-only mode the left button column is never built, double-click editing is blocked,
     * and every selection-dependent button stays disabled.
     */
    private boolean isReadOnly;
    private boolean isAdvancedMode;

    private SelectAttributeInteractionUI selectAttributeInteractionUI;
    /**
     * A single GQLEditor serves add() and every top-level node's edit(), so its panel and text
     * fields are reused between prompts.
     */
    private GQLEditor gqlEditor;

    private ImageIcon pathIcon;
    private ImageIcon conditionalCompileIcon;
    private ImageIcon compilerOperationIcon;
    private ImageIcon compileOperationProperty;
    private ImageIcon hintIcon;
    private ImageIcon minmaxVersionIcon;

    /**
     * Search state survives between calls. It holds the text last entered in the find dialog, the
     * flag passed back to that dialog, and the live enumeration that repeatLastSearch keeps
     * walking, so F3 continues after the previous hit instead of starting over.
     */
    private String lastSearchedReferenceName = null;
    private boolean lastSearchFromRoot = false;
    private Enumeration lastSearchEnumeration;

    /**
     * Both dialogs are built on first use and then reused, so their components keep whatever they
     * last showed until they are filled again.
     */
    private CompilerOperationDialog compilerOperationDialog;
    private ConditionalCompileEditorDialog conditionalCompileEditorDialog;

    public CompiledPropertiesTabPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, ErrorReporter errorReporter, boolean isReadOnly, boolean isAdvancedMode, PropertiesPane propertiesPane)
    {
        gqlEditor = new GQLEditor();

        parentFrame = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;

        // The left-hand tree comes from the properties pane. add(), both find buttons and
        // enableButtonsAppropriately all read its selection.
        propertyTreePanel = propertiesPane.getPropertyTreePanel();

        // Images must load before setupUI, because initializeButtons passes compilerOperationIcon
        // straight into the compiler-operation button's action. Swapping these two calls would
        // leave that button without an icon.
        initializeImages(languageInfo);
        setupUI(languageInfo);

        // Registration comes last so that a notification arriving during registration finds the
        // tree, buttons and check box already built when editorChanged and populate run.
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public String getName()
    {
        return "Compiled Properties";
    }

    public boolean isOnlyForAdvancedUsers()
    {
        return true;
    }

    /**
     * Undoes the three registrations made in the constructor. Until it runs, this tab stays
     * registered with the services.
     */
    public void performCleanup()
    {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible)
    {
    }

    /**
     * Receives the newly current editor, which may be null, and rebuilds the tree from it. With
     * null, populate clears the tree and disables every control.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
        populate();
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        initializeButtons(languageInfo);

        // getDestinationList must run before getAddRemoveButtonPanel, because the latter attaches
        // a selection listener to destinationTree, which is created in getDestinationList.
        mainPanel.add(getDestinationList(languageInfo), BorderLayout.CENTER);
        // The button column, and with it the selection listeners that keep button states in step,
        // exists only when the tab is editable.
        if (!isReadOnly) mainPanel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private void initializeButtons(LanguageInfo languageInfo)
    {
        // Every button wraps an icon-only action whose body just forwards to a private method.
        // Whether a button is enabled is decided centrally in enableButtonsAppropriately.
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                add();
            }
        });
        addButton.setToolTipText("Add a property");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("remove.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
        removeButton.setToolTipText("Remove the selected compiled property");

        setCompilerOperationButton = new BuilderButton(new AbstractAction(null, compilerOperationIcon)
        {
            public void actionPerformed(ActionEvent e)
            {
                editCompiledProperty(getSelectedEditorCompiledProperties());
            }
        });
        setCompilerOperationButton.setToolTipText("Edit compiler operation");

        editButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelected();
            }
        });
        editButton.setToolTipText("Edit the selected items properties (Varies based on the type of thing selected)");

        addHintButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("check.gif"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addHint();
            }
        });
        addHintButton.setToolTipText("Edit Hint");

        addCompileConditional = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("conditional-compile.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addCompileConditional();
            }
        });
        addCompileConditional.setToolTipText("Edit compile conditional");

        addCompilePropertyButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("compile-operation-property.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addOperationProperty();
            }
        });
        addCompilePropertyButton.setToolTipText("Add compiler-operation property (only needed by certain compiler operations)");

        editVersionButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("min-max-version.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Acts only on the lead selection when it is a top-level property node. A fresh
                // CompileVersionEditorDialog is passed each time, and the property runs the prompt
                // through it.
                EditorCompiledProperty editorCompiledProperty= getSelectedEditorCompiledProperty();
                if (editorCompiledProperty != null) editorCompiledProperty.editMinimumMaximumCompileVersion(new CompileVersionEditorDialog());
            }
        });
        editVersionButton.setToolTipText("Sets the minimum and maximum version of LogicBuilder that uses the selected compiled property");

        findInTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInTree();
            }
        });
        findInTreeButton.setToolTipText("Show selected property from the right in the tree on the left");

        findInListButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInList();
            }
        });
        findInListButton.setToolTipText("Show selected property from the left in the list on the right");
    }

    private Component getDestinationList(LanguageInfo languageInfo)
    {
        // Root is a CompiledTreeNode with a null user object. It stays hidden, and its direct
        // children are the top-level property nodes.
        destinationRoot = new Root();
        destinationTree = new JTree(destinationRoot);
        // The custom renderer colours red the text of any node whose isValid() returns false.
        destinationTree.setCellRenderer(new MyDecorativeTreeCellRenderer(languageInfo));

        destinationTree.setShowsRootHandles(true);
        destinationTree.setRootVisible(false);

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);
        // The lower panel is always built, even when isAdvancedMode keeps it off screen.
        // enableButtonsAppropriately, populate and validityChanged use its buttons and check box
        // without checking whether they are shown.
        Component lowerPanel = getLowerPanel();
        if (isAdvancedMode) panel.add(lowerPanel, BorderLayout.SOUTH);

        // With editor still null, this first enableButtonsAppropriately call disables everything.
        // That requires the buttons from initializeButtons and the lower panel created just above
        // to exist already.
        setupListeners();
        enableButtonsAppropriately();

        return panel;
    }

    private Component getLowerPanel()
    {
        confirmNoCompiledPropertiesExistCheckBox = new JCheckBox("Confirm No Compiled Properties Exist (Prevents validation warnings)");
        confirmNoCompiledPropertiesExistCheckBox.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Pushes the check box state straight into the editor. populate reads it back
                // through isConfirmedHasNoCompiledProperties, so the box mirrors each newly
                // current editor.
                if (editor != null) editor.setConfirmedHasNoCompiledProperties(confirmNoCompiledPropertiesExistCheckBox.isSelected());
            }
        });

        addDisplayedFieldsButton = new JButton(new AbstractAction("Add Editable Properties")
        {
            public void actionPerformed(ActionEvent e)
            {
                // There is no null check on editor here. These two buttons are enabled only once
                // enableButtonsAppropriately sees an editor, and they are disabled again when it
                // becomes null.
                editor.createCompiledPropertiesFromDisplayedFields();
            }
        });
        addDisplayedFieldsButton.setToolTipText("Add each displayed field as a compiled property.");

        addConditionalReceptaclesButton = new JButton(new AbstractAction("Add Conditional Receptacles")
        {
            public void actionPerformed(ActionEvent e)
            {
                // The interaction object lets the editor report a message, which is shown in a
                // plain dialog over the parent frame.
                editor.createCompiledPropertiesFromConditionalReceptacles(new SwingConditionalReceptaclesCompilerPropertiesInteraction());
            }
        });
        addConditionalReceptaclesButton.setToolTipText("Add compiled properties for all currently optional I/O nibs");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(addDisplayedFieldsButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(addConditionalReceptaclesButton);
        buttonPanel.add(Box.createHorizontalGlue());

        JPanel lowerPanel = new JPanel();
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));
        lowerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        lowerPanel.add(buttonPanel);
        lowerPanel.add(Box.createVerticalStrut(10));
        lowerPanel.add(CompilerTabPane.getLeftJustifiedComponent(confirmNoCompiledPropertiesExistCheckBox));

        return lowerPanel;
    }

    private class SwingConditionalReceptaclesCompilerPropertiesInteraction implements MicroblockDefinitionEditor.ConditionalReceptaclesCompilerPropertiesInteraction
    {
        public void reportMessage(String message)
        {
            JOptionPane.showMessageDialog(parentFrame, message);
        }
    }

    private class MyDecorativeTreeCellRenderer extends DecorativeTreeCellRenderer
    {
        public MyDecorativeTreeCellRenderer(LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        /**
         * The base renderer calls this for each rendered node. The cast holds because every node
         * placed in this tree is built from a CompiledTreeNode subclass.
         */
        protected void postProcess(DecorativeTreeNode decorativeTreeNode)
        {
            CompiledTreeNode treeNode = (CompiledTreeNode) decorativeTreeNode;
            if (!treeNode.isValid()) setForeground(Color.red);
        }
    }

    private void setupListeners()
    {
        destinationTree.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the node's own editor, so what opens depends on the node
                // type: a GQL prompt for a top-level node, the path fixer for a path node, the
                // operation picker for an operation node, and so on.
                if (e.getClickCount() == 2 && !isReadOnly)
                {
                    TreePath selectionPath = destinationTree.getSelectionPath();
                    if (selectionPath != null)
                    {
                        CompiledTreeNode treeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();
                        treeNode.edit();
                    }
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                // Releasing the right mouse button opens the context menu at the click point.
                if (e.getButton() == MouseEvent.BUTTON3) displayPopup(e.getPoint());
            }
        });

        destinationTree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
            {
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
            {
                // The root is hidden, so collapsing it would hide every property with no handle
                // left to reopen it. Vetoing the collapse keeps the list visible.
                if (event.getPath().getLastPathComponent() == destinationRoot)
                {
                    throw new ExpandVetoException(event);
                }
            }
        });

        destinationTree.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                // Ctrl+F3 and Ctrl+F open the find dialog. A plain F3 repeats the previous search
                // starting from the selected node.
                if (e.getKeyCode() == KeyEvent.VK_F3)
                {
                    if ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
                    {
                        find();
                    }
                    else
                    {
                        repeatLastSearch();
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
                {
                    find();
                }
            }
        });
    }

    private void populate()
    {
        // The tree is cleared and nodeStructureChanged is fired first, so the view drops its old
        // nodes even when editor is null and the method returns early.
        destinationRoot.removeAllChildren();
        ((DefaultTreeModel) destinationTree.getModel()).nodeStructureChanged(destinationRoot);
        // Because the selection is cleared here, the populateDestinationList call below finds
        // nothing to restore, so switching editors always starts with no selection.
        destinationTree.clearSelection();
        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        populateDestinationList();

        // Syncs the check box with the confirmation stored in the new editor.
        confirmNoCompiledPropertiesExistCheckBox.setSelected(editor.isConfirmedHasNoCompiledProperties());

        enableButtonsAppropriately();
    }

    /**
     * Continues the last search instead of starting a new one. startOver is false, so
     * findByAttribute keeps walking lastSearchEnumeration unless that is missing or used up. If
     * nothing has been searched yet, the sought text is null, the search returns false and the
     * selection is cleared.
     */
    private void repeatLastSearch()
    {
        DefaultMutableTreeNode fromNode;

        TreePath selectionPath = destinationTree.getSelectionPath();

        if (selectionPath == null)
        {
            fromNode = destinationRoot;
        }
        else
        {
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        }

        boolean isMatch = findByAttribute(fromNode, lastSearchedReferenceName, false);

        if (!isMatch)
        {
            destinationTree.clearSelection();
        }
    }

    private void displayPopup(Point point)
    {
        // The menu is built on first use and then reused.
        if (popup == null) createPopup();

        int row = destinationTree.getRowForLocation(point.x, point.y);
        // Selecting the row under the pointer first makes the menu's Copy, Validate Path and Edit
        // entries act on that row. A click on empty space keeps the existing selection.
        if (row != -1) destinationTree.setSelectionRow(row);

        popup.show(destinationTree, point.x, point.y);
    }

    private void createPopup()
    {
        popup = new JPopupMenu();
        popup.add(new AbstractAction("Copy")
        {
            public void actionPerformed(ActionEvent e)
            {
                copySelectedItem();
            }
        });

        popup.add(new AbstractAction("Validate Path...")
            {
            public void actionPerformed(ActionEvent e)
            {
                validateSelectedItemPath();
            }
        });

        popup.add(new AbstractAction("Edit...")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectedItem();
            }
        });

        popup.addSeparator();

        popup.add(new JMenuItem(new AbstractAction("Find...")
        {
            public void actionPerformed(ActionEvent e)
            {
                find();
            }
        }));

        popup.addSeparator();

        popup.add(new JMenuItem(new AbstractAction("Expand All")
        {
            public void actionPerformed(ActionEvent e)
            {
                expandAll();
            }
        }));

        popup.add(new JMenuItem(new AbstractAction("Collapse All")
        {
            public void actionPerformed(ActionEvent e)
            {
                collapseAll();
            }
        }));
    }

    /**
     * Collects the properties of selected top-level nodes only. The root and selected child nodes
     * such as a path or hint node are skipped, so the list can be empty but is never null. If a
     * property node and its own hint node are both selected, the list holds that property once.
     */
    private List<EditorCompiledProperty> getSelectedEditorCompiledProperties()
    {
        List<EditorCompiledProperty> selectedCompiledProperties = new ArrayList<EditorCompiledProperty>();

        TreePath[] paths = destinationTree.getSelectionPaths();
        if (paths == null) return selectedCompiledProperties;

        for (int i = 0; i < paths.length; i++)
        {
            TreePath treePath = paths[i];

            if (treePath.getLastPathComponent() == destinationRoot) continue;
            CompiledTreeNode compiledTreeNode = (CompiledTreeNode) treePath.getLastPathComponent();
            if (compiledTreeNode instanceof EditorCompiledPropertyTreeNode) selectedCompiledProperties.add(compiledTreeNode.getEditorCompiledProperty());
        }
        return selectedCompiledProperties;
    }

    /**
     * Looks only at the lead selection path. Returns null unless that node is a top-level property
     * node; Copy, Validate Path, hint, operation-property and version actions all rely on this.
     */
    private EditorCompiledProperty getSelectedEditorCompiledProperty()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) return null;
        if (selectionPath.getLastPathComponent() == destinationRoot) return null;

        CompiledTreeNode compiledTreeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();
        if (compiledTreeNode instanceof EditorCompiledPropertyTreeNode) return compiledTreeNode.getEditorCompiledProperty();

        return null;
    }

    /**
     * Unlike getSelectedEditorCompiledProperties, this returns null when nothing is selected.
     * Otherwise it keeps every selected node except the root, because remove() asks each node to
     * remove its own part.
     */
    private List<CompiledTreeNode> getSelectedCompiledTreeNodes()
    {
        TreePath[] paths = destinationTree.getSelectionPaths();
        if (paths == null) return null;
        List<CompiledTreeNode> selection = new ArrayList<CompiledTreeNode>();

        for (TreePath path : paths)
        {
            if (path.getLastPathComponent() == destinationRoot) continue;
            CompiledTreeNode treeNode = (CompiledTreeNode) path.getLastPathComponent();
            selection.add(treeNode);
        }
        return selection;
    }

    /**
     * Backs the popup's Edit entry. It opens the lead node's editor; an empty selection or the
     * root does nothing.
     */
    private void editSelectedItem()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) return;

        if (selectionPath.getLastPathComponent() == destinationRoot) return;

        CompiledTreeNode treeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();
        treeNode.edit();
    }

    /**
     * Wraps the path in a throwaway Pathable so FixPathEditor can write its result into it. After
     * beginEdit returns, a path equal to the old one yields null and a different one is returned,
     * so null tells whoever called getNewPath that nothing changed.
     */
    private Path editPathInternal(Path oldPath)
    {
        Pathable pathable = new DummyPathable(oldPath);

        FixPathDialog fixPathDialog = new FixPathDialog(parentFrame, languageInfo);
        FixPathEditor fixPathEditor = new FixPathEditor(pathable, editor, fixPathDialog);
        fixPathEditor.beginEdit();

        if (pathable.getPath().equals(oldPath)) return null;
        return pathable.getPath();
    }

    /**
     * Minimal mutable holder that carries the path between editPathInternal and the FixPathEditor.
     */
    private class DummyPathable implements Pathable
    {
        private Path path;

        public DummyPathable(Path path)
        {
            this.path = path;
        }

        public Path getPath()
        {
            return path;
        }

        public void setPath(Path path)
        {
            this.path = path;
        }
    }

    /**
     * Checks the full path of the lead selected property in a dialog. Nothing happens unless a
     * top-level node is selected.
     */
    private void validateSelectedItemPath()
    {
        EditorCompiledProperty selected = getSelectedEditorCompiledProperty();
        if (selected == null) return;

        ValidatePathDialog dialog = new ValidatePathDialog(parentFrame);
        dialog.show(editor, selected.getFullPath());
    }

    /**
     * Puts the property's getDetails text on the system clipboard as a plain string. Passing null
     * as the owner means nothing is notified when the clipboard content is later replaced.
     */
    private void copySelectedItem()
    {
        EditorCompiledProperty selected = getSelectedEditorCompiledProperty();
        if (selected == null) return;

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringSelection string = new StringSelection(selected.getDetails());
        clipboard.setContents(string, null);
    }

    /**
     * This is the single place that decides every control's enabled state. It runs when the tab is
     * built, after each tree rebuild, on selection changes in either tree and after validation.
     */
    private void enableButtonsAppropriately()
    {
        if (editor == null)
        {
            addButton.setEnabled(false);
            removeButton.setEnabled(false);
            editButton.setEnabled(false);
            setCompilerOperationButton.setEnabled(false);
            addHintButton.setEnabled(false);
            addCompileConditional.setEnabled(false);
            addCompilePropertyButton.setEnabled(false);
            editVersionButton.setEnabled(false);
            findInListButton.setEnabled(false);
            findInTreeButton.setEnabled(false);
            addDisplayedFieldsButton.setEnabled(false);
            addConditionalReceptaclesButton.setEnabled(false);
            confirmNoCompiledPropertiesExistCheckBox.setEnabled(false);
            return;
        }

        // In read-only mode both flags stay false, so the remove, edit, compile and find-in-tree
        // buttons stay disabled even when something is selected.
        boolean hasSelectionInDestination = false;

        boolean areCompileButtonsEnabled = false;

        if (!isReadOnly)
        {

            TreePath selectionPath = destinationTree.getSelectionPath();
            if (selectionPath != null)
            {
                hasSelectionInDestination = true;
                CompiledTreeNode treeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();

                // The class is compared exactly, so the compile buttons turn on only for a
                // top-level property node. Selecting one of its children, such as its hint node,
                // keeps them off.
                if (treeNode.getClass() == EditorCompiledPropertyTreeNode.class)
                {
                    areCompileButtonsEnabled = true;
                }
            }
        }

        removeButton.setEnabled(hasSelectionInDestination);
        editButton.setEnabled(hasSelectionInDestination);
        setCompilerOperationButton.setEnabled(areCompileButtonsEnabled);
        addHintButton.setEnabled(areCompileButtonsEnabled);
        addCompileConditional.setEnabled(areCompileButtonsEnabled);
        addCompilePropertyButton.setEnabled(areCompileButtonsEnabled);
        editVersionButton.setEnabled(areCompileButtonsEnabled);
        findInTreeButton.setEnabled(hasSelectionInDestination);


        // The add and find-in-list buttons depend on the left-hand tree's selection rather than on
        // this one.
        boolean hasSelectionInPropertyTree = propertyTreePanel.getTree().getSelectionCount() != 0;
        hasSelectionInPropertyTree = hasSelectionInPropertyTree && !isReadOnly;
        addButton.setEnabled(hasSelectionInPropertyTree);
        findInListButton.setEnabled(hasSelectionInPropertyTree);

        // The confirm check box needs three things at once: the editor must offer the option, the
        // tab must be editable, and advanced mode must be on.
        boolean confirmNoCompiledPropertiesAvailable = editor.isConfirmedHasNoCompiledPropertiesOptionAvailable() && !isReadOnly && isAdvancedMode;
        confirmNoCompiledPropertiesExistCheckBox.setEnabled(confirmNoCompiledPropertiesAvailable);

        // These two buttons are enabled whenever an editor exists, regardless of read-only mode or
        // selection.
        addDisplayedFieldsButton.setEnabled(true);
        addConditionalReceptaclesButton.setEnabled(true);
    }

    private Component getAddRemoveButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(editButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(setCompilerOperationButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addHintButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addCompileConditional);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addCompilePropertyButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(editVersionButton);
        panel.add(Box.createVerticalStrut(20));

        panel.add(findInTreeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(findInListButton);

        panel.add(Box.createVerticalGlue());

        Insets emptyInsets = new Insets(0, 0, 0, 0);
        addButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        editButton.setMargin(emptyInsets);
        setCompilerOperationButton.setMargin(emptyInsets);
        addHintButton.setMargin(emptyInsets);
        addCompileConditional.setMargin(emptyInsets);
        addCompilePropertyButton.setMargin(emptyInsets);
        editVersionButton.setMargin(emptyInsets);
        findInListButton.setMargin(emptyInsets);
        findInTreeButton.setMargin(emptyInsets);

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // The listeners are attached here, so they exist only when this column is built. Without
        // them, button states would not follow selection changes in either tree.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });


        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });


        return panel;
    }

    private void add()
    {
        // Adds one compiled property for each node selected in the left-hand tree, in the order
        // returned, casting each to ImmutablePropertyNode. The editor may prompt through the
        // shared SelectAttributeInteractionUI and GQLEditor. This method does not touch the
        // destination tree, which changes only when a change notification triggers
        // populateDestinationList.
        List selectedValues = propertyTreePanel.getSelectedValues();
        if (selectedValues == null) return;

        if (selectAttributeInteractionUI == null) selectAttributeInteractionUI = new SelectAttributeInteractionUI(parentFrame);
        for (Object selectedValue : selectedValues)
        {
            ImmutablePropertyNode treeNode = (ImmutablePropertyNode) selectedValue;
            editor.addCompiledProperty(selectAttributeInteractionUI, gqlEditor, treeNode.getProperty());
        }
    }

    private void remove()
    {
        // Each node removes its own part. A top-level node removes the whole property from the
        // editor; child nodes clear their operation, hint, operation property or conditional; path
        // and version nodes do nothing.
        List<CompiledTreeNode> selectedValues = getSelectedCompiledTreeNodes();
        if (selectedValues == null) return;

        for (CompiledTreeNode selectedValue : selectedValues)
        {
            selectedValue.remove();
        }
    }

    /**
     * Rebuilds the whole tree from editor.getCompiledProperties(). It first captures the selected
     * properties, then recreates the nodes, expands the root so the top-level nodes show, and
     * finally reselects the previous properties by identity. For example, if P was selected and
     * getCompiledProperties returns the same P object afterwards, P's new node is found and
     * selected again.
     */
    private void populateDestinationList()
    {
        List<EditorCompiledProperty> lastSelectedEditorCompiledProperties = getSelectedEditorCompiledProperties();
        destinationRoot.removeAllChildren();
        destinationTree.clearSelection();
        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        List compiledProperties = editor.getCompiledProperties();
        addCompiledProperties(compiledProperties);

        ((DefaultTreeModel) destinationTree.getModel()).nodeStructureChanged(destinationRoot);
        destinationTree.expandPath(new TreePath(destinationRoot.getPath()));

        selectNodes(lastSelectedEditorCompiledProperties);

        enableButtonsAppropriately();
    }

    /**
     * Each entry is cast to EditorCompiledProperty. Nodes are appended in list order, each with
     * its children already built.
     */
    private void addCompiledProperties(List compiledProperties)
    {
        for (Object property : compiledProperties)
        {
            EditorCompiledProperty compiledProperty = (EditorCompiledProperty) property;

            EditorCompiledPropertyTreeNode node = new EditorCompiledPropertyTreeNode(compiledProperty);
            updateCompiledTreeNodeChildren(node);


            destinationRoot.add(node);
        }
    }

    /**
     * Child order is fixed. The path node always comes first, then the compiler operation, compile
     * conditional and hint nodes when present, one node per operation property, and a version node
     * when either bound is set. For example, a property with a hint and two operation properties
     * gets path, hint, operation property, operation property.
     */
    private void updateCompiledTreeNodeChildren(EditorCompiledPropertyTreeNode node)
    {
        node.removeAllChildren();

        EditorCompiledProperty editorCompiledProperty = node.getEditorCompiledProperty();

        PathNode pathNode = new PathNode(editorCompiledProperty);
        node.add(pathNode);

        if (editorCompiledProperty.getEditorCompilerOperation() != null)
        {
            CompilerOperationNode compilerOperationNode = new CompilerOperationNode(editorCompiledProperty);
            node.add(compilerOperationNode);
        }

        if (editorCompiledProperty.getEditorCompileConditional() != null)
        {
            CompileConditionalNode compileConditionalNode = new CompileConditionalNode(editorCompiledProperty);
            node.add(compileConditionalNode);
        }

        if (editorCompiledProperty.getHint() != null)
        {
            CompilerOperationHintNode compilerOperationHintNode = new CompilerOperationHintNode(editorCompiledProperty);
            node.add(compilerOperationHintNode);
        }

        List<EditorCompiledProperty.EditorOperationProperty> children = editorCompiledProperty.getEditorOperationProperties();
        if (children != null)
        {
            for (EditorCompiledProperty.EditorOperationProperty operationProperty : children)
            {
                CompilerOperationPropertyNode compilerOperationChildNode = new CompilerOperationPropertyNode(editorCompiledProperty, operationProperty);
                node.add(compilerOperationChildNode);
            }
        }

        if (editorCompiledProperty.getMinimumCompileVersion() != null || editorCompiledProperty.getMaximumCompileVersion() != null)
        {
            VersionNode versionNode = new VersionNode(editorCompiledProperty);
            node.add(versionNode);
        }
    }

    /**
     * Breadth-first order matters because every child node carries the same EditorCompiledProperty
     * as its parent. Walking level by level reaches the top-level node before any of its children,
     * and the loop stops there. setSelectionPath replaces any earlier selection.
     */
    private void selectNode(EditorCompiledProperty property, boolean ensureVisible, boolean expand)
    {
        boolean foundAMatch = false;
        Enumeration e = destinationRoot.breadthFirstEnumeration();
        while (e.hasMoreElements() && !foundAMatch)
        {
            Object treeNode = e.nextElement();
            if (treeNode == destinationRoot) continue;
            CompiledTreeNode compiledTreeNode = (CompiledTreeNode) treeNode;
            if (compiledTreeNode.getEditorCompiledProperty() == property)
            {
                foundAMatch = true;
                TreePath treePath = new TreePath(compiledTreeNode.getPath());
                destinationTree.setSelectionPath(treePath);

                if (ensureVisible) destinationTree.scrollPathToVisible(treePath);
                if (expand) destinationTree.expandPath(treePath);
            }
        }
    }

    /**
     * ensureVisible is always true, so each reselected node is scrolled into view and expanded.
     */
    private void selectNodes(List<EditorCompiledProperty> properties)
    {
        boolean ensureVisible = true;
        Iterator<EditorCompiledProperty> iterator = properties.iterator();
        while (iterator.hasNext())
        {
            EditorCompiledProperty editorCompiledProperty =  iterator.next();
            selectNode(editorCompiledProperty, ensureVisible, true);
        }
    }

    /**
     * Rebuilds only for massive or compiled-property changes. Other change types, and the case
     * with no editor, leave the tree as it is.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        if (editor == null) return;
        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE)
        {
            populateDestinationList();
        }
    }

    /**
     * Ignores notifications about any other editor. The tab's level is the more severe of the
     * compiled-properties level and the missing-properties level, so if the first is NONE and the
     * second is any other level, the tab reports the second. The check box turns red while the
     * missing-properties level is not NONE. Other validation types leave the stored level
     * untouched.
     */
    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
    {
        if (this.editor == null || this.editor != editor) return;

        ErrorLevel maxErrorLevel = ErrorLevel.NONE;

        if (validationType == MicroblockDefinitionEditorService.COMPILED_PROPERTY_VALIDATION)
        {
            maxErrorLevel = ErrorLevel.getMostSevereErrorLevel(maxErrorLevel, editor.getCompiledPropertiesErrorLevel());
            maxErrorLevel = ErrorLevel.getMostSevereErrorLevel(maxErrorLevel, editor.getCompiledPropertiesNonExistantErrorLevel());

            if (editor.getCompiledPropertiesNonExistantErrorLevel() != ErrorLevel.NONE)
            {
                confirmNoCompiledPropertiesExistCheckBox.setForeground(Color.red);
            }
            else
            {
                confirmNoCompiledPropertiesExistCheckBox.setForeground(Color.black);
            }

            enableButtonsAppropriately();

            ourErrorLevel = maxErrorLevel;
            errorReporter.setErrorLevel(this, ourErrorLevel);
        }
    }

    public ErrorLevel getErrorLevel() {
        return ourErrorLevel;
    }

    /**
     * Shortcut overload that re-runs the compiled-property branch above for this editor.
     */
    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || this.editor != editor) return;
        validityChanged(editor, MicroblockDefinitionEditorService.COMPILED_PROPERTY_VALIDATION, editor.getCompiledPropertiesErrorLevel());
    }


    /**
     * Backs the Edit button. It opens the lead node's editor; an empty selection or the root does
     * nothing.
     */
    private void editSelected()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) return;

        if (selectionPath.getLastPathComponent() == destinationRoot) return;

        CompiledTreeNode treeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();
        treeNode.edit();
    }

    /**
     * Prompt for a compiled property's GQL expression and reference name, shared by adding and by
     * editing top-level nodes.
     */
    private class GQLEditor implements CompiledPropertyEditorInteraction
    {
        private JTextField gqlTextField = new JTextField();
        private JTextField referenceNameTextField = new JTextField();

        private JPanel panel;

        public GQLEditor()
        {
            setupUI();
        }

        public void setupUI()
        {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            panel.add(AddResourcePanel.getComponentWithHeaderPanel(gqlTextField, "GQL Expression:"));
            panel.add(Box.createVerticalStrut(10));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(referenceNameTextField, "Reference Name:"));
            panel.add(Box.createVerticalGlue());
        }

        /**
         * Loads the two fields from info and shows an OK/Cancel dialog whose message type of -1 is
         * JOptionPane.PLAIN_MESSAGE. Only on OK are both fields written back into info and true
         * returned. Cancelling or closing the dialog returns false and leaves info untouched.
         */
        public boolean promptUserForInput(CompiledPropertyEditorInteraction.Info info)
        {
            referenceNameTextField.setText(info.referenceName);
            gqlTextField.setText(info.gqlExpression);

            int option = JOptionPane.showOptionDialog(parentFrame, panel, "Edit Compiled Property", JOptionPane.OK_CANCEL_OPTION, -1, null, null, null);
            if (option != JOptionPane.OK_OPTION) return false;

            info.gqlExpression = gqlTextField.getText();
            info.referenceName = referenceNameTextField.getText();
            return true;
        }
    }

    /**
     * Every node stores an EditorCompiledProperty as its user object, and child nodes store their
     * parent's property. That is how selection, search and actions reach the property from any
     * node in the tree.
     */
    private abstract class CompiledTreeNode extends DefaultMutableTreeNode implements DecorativeTreeNode
    {
        public CompiledTreeNode(EditorCompiledProperty property)
        {
            super(property);
        }

        public EditorCompiledProperty getEditorCompiledProperty()
        {
            return (EditorCompiledProperty) getUserObject();
        }

        /**
         * The default icon and text are null. Every subclass except Root overrides getText, and
         * search skips the root, so search never reads this null text.
         */
        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return null;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color invertTextColor, LanguageInfo languageInfo)
        {
            // by default do nothing
        }

        /**
         * These defaults make revealing in the left-hand tree and editing do nothing for node
         * types that do not override them.
         */
        protected void selectInPropertiesTree()
        {
        }

        protected void edit()
        {
            // nothing by default
        }

        protected abstract boolean isValid();

        protected abstract void remove();

        /**
         * Used by selectInDestinationTree to decide whether a node refers to the given property
         * path.
         */
        protected abstract boolean isForPath(Path path);
    }

    /**
     * Hidden root with a null property. It is always valid, removing it does nothing, and it
     * matches no path.
     */
    private class Root extends CompiledTreeNode
    {
        public Root()
        {
            super(null);
        }

        protected boolean isValid()
        {
            return true;
        }

        protected void remove()
        {

        }

        protected boolean isForPath(Path path)
        {
            return false;
        }
    }

    private class EditorCompiledPropertyTreeNode extends CompiledTreeNode
    {
        public EditorCompiledPropertyTreeNode(EditorCompiledProperty property)
        {
            super(property);
        }

        public EditorCompiledProperty getEditorCompiledProperty()
        {
            return (EditorCompiledProperty) getUserObject();
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getEditorCompiledProperty().toString();
        }

        /**
         * This no-argument getIcon is an overload, not the DecorativeTreeNode
         * getIcon(LanguageInfo), so top-level nodes keep the inherited null icon.
         */
        protected ImageIcon getIcon()
        {
            return null;
        }

        /**
         * Reveals the property's XPath in the left-hand tree, or shows a message when it is not
         * found there.
         */
        protected void selectInPropertiesTree()
        {
            if (!propertyTreePanel.selectProperty(getEditorCompiledProperty().getPropertyXPath(), true))
            {
                JOptionPane.showMessageDialog(parentFrame, "Property not found");
            }
        }


        /**
         * Editing a top-level node edits its GQL expression through the shared GQLEditor.
         */
        protected void edit()
        {
            getEditorCompiledProperty().editGqlExpression(gqlEditor);
        }

        protected boolean isValid()
        {
            return getEditorCompiledProperty().isValid();
        }

        protected void remove()
        {
            editor.removeCompiledProperty(getEditorCompiledProperty());
        }

        /**
         * Compares only the path strings returned by getPath(), so paths that differ only in their
         * attribute still match.
         */
        protected boolean isForPath(Path path)
        {
            return getEditorCompiledProperty().getPath().getPath().equals(path.getPath());
        }
    }

    /**
     * Shows the property path. Editing goes through editProperty and the path fixer, while removal
     * does nothing, so the path cannot be removed on its own.
     */
    private class PathNode extends CompiledTreeNode
    {
        public PathNode(EditorCompiledProperty property)
        {
            super(property);
        }

        public String getText(LanguageInfo languageInfo)
        {
            return "Property: " + getEditorCompiledProperty().getPropertyXPath();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return pathIcon;
        }

        protected void selectInPropertiesTree()
        {
            if (!propertyTreePanel.selectProperty(getEditorCompiledProperty().getPropertyXPath(), true))
            {
                JOptionPane.showMessageDialog(parentFrame, "Property not found");
            }
        }

        protected void edit()
        {
            editProperty(getEditorCompiledProperty());
        }

        protected boolean isValid()
        {
            return getEditorCompiledProperty().isValid();
        }

        protected void remove()
        {

        }

        protected boolean isForPath(Path path)
        {
            return getEditorCompiledProperty().getPath().getPath().equals(path.getPath());
        }
    }

    /**
     * Text and validity are read from the property each time rather than from the field set at
     * construction, so they reflect the property's current state when rendered.
     */
    private class CompilerOperationNode extends CompiledTreeNode
    {
        private CompilerOperation compilerOperation;

        public CompilerOperationNode(EditorCompiledProperty property)
        {
            super(property);

            compilerOperation = property.getEditorCompilerOperation();
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getEditorCompiledProperty().getCompilerOperationToString();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return compilerOperationIcon;
        }

        /**
         * Wraps the single property in a list because editCompiledProperty works on a selection of
         * several properties.
         */
        protected void edit()
        {
            ArrayList<EditorCompiledProperty> tempList = new ArrayList<EditorCompiledProperty>();
            tempList.add(getEditorCompiledProperty());
            editCompiledProperty(tempList);
        }

        protected boolean isValid()
        {
            return getEditorCompiledProperty().isCompilerOperationValid();
        }

        protected void remove()
        {
            // Clears the operation by setting it to null, so the next rebuild through
            // updateCompiledTreeNodeChildren leaves this node out.
            getEditorCompiledProperty().setCompilerOperation(null);
        }

        protected boolean isForPath(Path path)
        {
            return false;
        }
    }

    /**
     * The hint text is captured when the node is built, so the display stays as it was until the
     * next rebuild.
     */
    private class CompilerOperationHintNode extends CompiledTreeNode
    {
        private String hint;

        public CompilerOperationHintNode(EditorCompiledProperty property)
        {
            super(property);

            hint = property.getHint();
        }

        public String getText(LanguageInfo languageInfo)
        {
            return "Compiler Hint: " + hint;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return hintIcon;
        }

        protected void edit()
        {
            editHint(getEditorCompiledProperty());
        }

        /**
         * Hints are never shown in red.
         */
        protected boolean isValid()
        {
            return true;
        }

        protected void remove()
        {
            getEditorCompiledProperty().removeHint();
        }

        protected boolean isForPath(Path path)
        {
            return false;
        }
    }

    /**
     * One node per operation property. It keeps that operation property so edit, remove and path
     * matching act on it rather than on the parent property.
     */
    private class CompilerOperationPropertyNode extends CompiledTreeNode
    {
        private EditorCompiledProperty.EditorOperationProperty operationProperty;

        public CompilerOperationPropertyNode(EditorCompiledProperty property, EditorCompiledProperty.EditorOperationProperty operationProperty)
        {
            super(property);
            this.operationProperty = operationProperty;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return "Compiler Operation Property: " + operationProperty;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return compileOperationProperty;
        }

        protected void selectInPropertiesTree()
        {
            // Looks up the operation property in the left-hand tree by its toString text.
            if (!propertyTreePanel.selectProperty(operationProperty.toString(), true))
            {
                JOptionPane.showMessageDialog(parentFrame, "Property not found");
            }
        }

        protected void edit()
        {
            editCompilerOperationProperty(getEditorCompiledProperty(), operationProperty);
        }

        protected boolean isValid()
        {
            return operationProperty.isValidPath();
        }

        protected void remove()
        {
            getEditorCompiledProperty().removeCompilerOperationProperty(operationProperty);
        }

        protected boolean isForPath(Path path)
        {
            return operationProperty.getPath().getPath().equals(path.getPath());
        }
    }

    /**
     * Holds the conditional captured at build time. Its path may be null, so the reveal and match
     * methods check for that first.
     */
    private class CompileConditionalNode extends CompiledTreeNode
    {
        private EditorCompiledProperty.EditorCompileConditional compileConditional;

        public CompileConditionalNode(EditorCompiledProperty property)
        {
            super(property);

            compileConditional = property.getEditorCompileConditional();
        }

        public String getText(LanguageInfo languageInfo)
        {
            return "Conditional Compile: " + compileConditional;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return conditionalCompileIcon;
        }

        protected void selectInPropertiesTree()
        {
            // A conditional without a path has nothing to show on the left, so this returns
            // without a message.
            if (compileConditional.getPath() == null) return;

            if (!propertyTreePanel.selectProperty(compileConditional.getPath().toString(), true))
            {
                JOptionPane.showMessageDialog(parentFrame, "Property not found");
            }
        }

        protected void edit()
        {
            editCompileConditional(compileConditional);
        }

        protected boolean isValid()
        {
            return compileConditional.isValidPath();
        }

        protected void remove()
        {
            getEditorCompiledProperty().removeConditionalCompile();
        }

        protected boolean isForPath(Path path)
        {
            return compileConditional.getPath() != null && compileConditional.getPath().getPath().equals(path.getPath());
        }
    }

    /**
     * Added only when either version bound is set. Each edit opens a fresh
     * CompileVersionEditorDialog.
     */
    private class VersionNode extends CompiledTreeNode
    {
        private VersionNode(EditorCompiledProperty property)
        {
            super(property);
        }

        protected void edit()
        {
            getEditorCompiledProperty().editMinimumMaximumCompileVersion(new CompileVersionEditorDialog());
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return minmaxVersionIcon;
        }

        /**
         * With only a minimum set, the text is " minimum: " followed by that version. With both
         * set, the maximum part is appended after the minimum.
         */
        public String getText(LanguageInfo languageInfo)
        {
            CompileVersion minimum = getEditorCompiledProperty().getMinimumCompileVersion();
            CompileVersion maximum = getEditorCompiledProperty().getMaximumCompileVersion();

            StringBuilder builder = new StringBuilder();
            if (minimum != null) builder.append(" minimum: ").append(minimum);
            if (maximum != null) builder.append(" maximum: ").append(maximum);

            return builder.toString();
        }

        protected boolean isValid()
        {
            return true;
        }

        protected void remove()
        {

        }

        protected boolean isForPath(Path path)
        {
            return false;
        }
    }

    private void editCompiledProperty(List<EditorCompiledProperty> editorCompiledProperties)
    {
        // Does nothing for an empty selection. Otherwise the whole list goes to
        // EditorCompiledProperty.editCompilerOperation together with an interaction that builds
        // one CompilerOperationDialog on first use; that dialog returns null when the user
        // cancels.
        if (editorCompiledProperties == null || editorCompiledProperties.isEmpty()) return;

        EditorCompiledProperty.editCompilerOperation(editorCompiledProperties, new EditorCompiledProperty.CompilerOperationInteraction()
        {
            public CompilerOperation selectNewCompilerOperation(List<CompilerOperation> availableOperations, CompilerOperation currentOperation)
            {
                if (compilerOperationDialog == null) compilerOperationDialog = new CompilerOperationDialog();
                return compilerOperationDialog.show(availableOperations, currentOperation);
            }
        });
    }

    /**
     * Modal picker that lists the offered operations and shows a read-only, word-wrapped
     * description of the selected one.
     */
    private class CompilerOperationDialog
    {
        private JComboBox comboBox = new JComboBox();
        private JTextArea descriptionField = new JTextArea();
        private JPanel panel;

        public CompilerOperationDialog()
        {
            setupUI();
        }

        private void setupUI()
        {
            JScrollPane scrollPane = new JScrollPane(descriptionField);
            JPanel innerPanel = new JPanel(new BorderLayout());
            innerPanel.add(new JLabel("Description:"), BorderLayout.NORTH);
            innerPanel.add(scrollPane, BorderLayout.CENTER);

            descriptionField.setEditable(false);
            descriptionField.setLineWrap(true);
            descriptionField.setWrapStyleWord(true);

            scrollPane.setPreferredSize(new Dimension(400, 200));
            scrollPane.setMinimumSize(descriptionField.getPreferredSize());

            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

            // Keeps the description in step with the combo box. A new selection shows that
            // operation's instructions scrolled to the top, and no selection clears the text.
            comboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    CompilerOperation compilerOperation = (CompilerOperation) comboBox.getSelectedItem();
                    if (compilerOperation == null)
                    {
                        descriptionField.setText("");
                    }
                    else
                    {
                        descriptionField.setText(compilerOperation.getInstructions());
                        descriptionField.setCaretPosition(0);
                    }
                }
            });

            JPanel comboBoxPanel = new JPanel(new BorderLayout());
            comboBoxPanel.add(new JLabel("Operations:"), BorderLayout.NORTH);
            comboBoxPanel.add(comboBox, BorderLayout.SOUTH);
            comboBoxPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            panel = new JPanel(new BorderLayout());
            panel.add(comboBoxPanel, BorderLayout.SOUTH);
            panel.add(innerPanel);
        }

        private CompilerOperation show(List<CompilerOperation> availableOperations, CompilerOperation currentOperation)
        {
            // Refilled on every show because the offered operations can differ from call to call.
            comboBox.removeAllItems();
            for (CompilerOperation o : availableOperations)
            {
                comboBox.addItem(o);
            }

            // With a null currentOperation the combo selection is cleared, and the listener
            // empties the description.
            comboBox.setSelectedItem(currentOperation);

            // showOptionDialog blocks until the dialog closes, so the focus request is queued to
            // run once the dialog is up and processing events.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    comboBox.requestFocus();
                }
            });

            int option = JOptionPane.showOptionDialog(parentFrame, panel, "Compiler Operation", JOptionPane.OK_CANCEL_OPTION, -1, null, null, null);
            // Cancelling or closing returns null. OK returns the selected operation, which can
            // itself be null if nothing is selected.
            if (option != JOptionPane.OK_OPTION) return null;

            return (CompilerOperation) comboBox.getSelectedItem();
        }
    }

    /**
     * Also serves as the CompileConditionalInteraction callback. It returns true only when the
     * user confirmed and the values were saved.
     */
    public boolean editCompileConditional(EditorCompiledProperty.EditorCompileConditional compileConditional)
    {
        if (conditionalCompileEditorDialog == null) conditionalCompileEditorDialog = new ConditionalCompileEditorDialog();
        return conditionalCompileEditorDialog.show(compileConditional);
    }

    /**
     * Editor for a single compare-property or multi-state conditional. The three radio buttons
     * choose always, property comparison or multi-state, and the fields below supply the values
     * saved for either non-always choice.
     */
    private class ConditionalCompileEditorDialog
    {
        private JPanel panel;

        private JRadioButton alwaysCompileRadioButton = new JRadioButton("Always Compile");
        private JRadioButton conditionallyCompileRadioButton = new JRadioButton("Conditionally Compile Based on a Property's Value");
        private JRadioButton multistateCompileRadioButton = new JRadioButton("Conditionally Compile for Multi-State");

        private JTextField pathField = new JTextField();
        private JTextField attributeField = new JTextField();
        private JTextField expectedValueField = new JTextField();

        private JComboBox arrayTypeComboBox = new JComboBox();

        private EditorCompiledProperty.EditorCompileConditional editorCompileConditional;

        public ConditionalCompileEditorDialog()
        {
            setupUI();
        }

        private void setupUI()
        {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            panel.add(getLeftJustifiedComponent(alwaysCompileRadioButton));
            panel.add(Box.createVerticalStrut(20));
            panel.add(getLeftJustifiedComponent(conditionallyCompileRadioButton));
            panel.add(createConditionalPropertyPanel());
            panel.add(Box.createVerticalStrut(20));

            panel.add(getLeftJustifiedComponent(multistateCompileRadioButton));
            panel.add(createMultiStatePanel());

            // Fixes the width at 400 while keeping the computed height.
            Dimension preferredSize = panel.getPreferredSize();
            panel.setPreferredSize(new Dimension(400, preferredSize.height));
        }

        public Component getLeftJustifiedComponent(Component c)
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(c);
            panel.add(Box.createHorizontalGlue());

            return panel;
        }

        private Component createMultiStatePanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            arrayTypeComboBox.addItem(MultistateExtraInfo.Alarm);
            arrayTypeComboBox.addItem(MultistateExtraInfo.Fault);

            panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

            panel.add(arrayTypeComboBox);

            return panel;
        }

        private JPanel createConditionalPropertyPanel()
        {
            JPanel indentedPanel = new JPanel();
            indentedPanel.setLayout(new BoxLayout(indentedPanel, BoxLayout.Y_AXIS));

            indentedPanel.add(getLeftJustifiedComponent(new JLabel("Path:")));
            indentedPanel.add(pathField);
            indentedPanel.add(Box.createVerticalStrut(5));
            indentedPanel.add(getLeftJustifiedComponent(new JLabel("Attribute:")));
            indentedPanel.add(attributeField);
            indentedPanel.add(Box.createVerticalStrut(5));
            indentedPanel.add(getLeftJustifiedComponent(new JLabel("Expected Value:")));
            indentedPanel.add(expectedValueField);


            indentedPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

            // The group is created while building the property panel, but it holds all three radio
            // buttons, which makes them mutually exclusive.
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(alwaysCompileRadioButton);
            buttonGroup.add(conditionallyCompileRadioButton);
            buttonGroup.add(multistateCompileRadioButton);

            return indentedPanel;
        }

        /**
         * Compound conditionals are refused with a message and false. Otherwise the conditional is
         * remembered for saveValues and the fields are loaded; only OK saves the values and
         * returns true.
         */
        public boolean show(EditorCompiledProperty.EditorCompileConditional editorCompileConditional)
        {
            if (editorCompileConditional.isCompoundConditionalCompile())
            {
                JOptionPane.showMessageDialog(parentFrame, "You must edit Compound Compile Conditionals in xml manually.");
                return false;
            }

            this.editorCompileConditional = editorCompileConditional;

            populateFields();

            int option = JOptionPane.showOptionDialog(parentFrame, panel, "Edit Compile Conditional", JOptionPane.OK_CANCEL_OPTION, -1, null, null, null);
            if (option != JOptionPane.OK_OPTION) return false;

            saveValues();
            return true;
        }

        /**
         * Fills the form from the remembered conditional, and the selected radio follows its type.
         * An unknown type is reported but the fields are still filled. getPath() is read here
         * without a null check.
         */
        private void populateFields()
        {
            if (editorCompileConditional == null)
            {
                conditionallyCompileRadioButton.setSelected(false);
                pathField.setText("");
                attributeField.setText("");
                expectedValueField.setText("");
            }
            else
            {
                if (editorCompileConditional.isComparePropertyConditionalCompile())
                {
                    conditionallyCompileRadioButton.setSelected(true);
                }
                else if (editorCompileConditional.isMultiStateArrayConditionalCompile())
                {
                    multistateCompileRadioButton.setSelected(true);
                }
                else
                {
                    JOptionPane.showMessageDialog(getComponent(), "Unknown conditional compile type: " + editorCompileConditional);
                }

                pathField.setText(editorCompileConditional.getPath().getPath());
                attributeField.setText(editorCompileConditional.getPath().getAttribute());
                expectedValueField.setText(editorCompileConditional.getExpectedValue());
                arrayTypeComboBox.setSelectedItem(editorCompileConditional.getArrayType());
            }
        }

        private void saveValues()
        {
            // Choosing always calls setToCompileAlways. Both other radio buttons lead to the same
            // set call with all four values, including the combo's array type whichever of them
            // was chosen.
            if (alwaysCompileRadioButton.isSelected())
            {
                editorCompileConditional.setToCompileAlways();
            }
            else
            {
                MultistateExtraInfo multistateExtra = (MultistateExtraInfo) arrayTypeComboBox.getSelectedItem();
                editorCompileConditional.set(pathField.getText(), attributeField.getText(), expectedValueField.getText(), multistateExtra);
            }
        }
    }

    private void editHint(EditorCompiledProperty editorCompiledProperty)
    {
        editorCompiledProperty.editHint(new MyEditHintInteraction());
    }

    private class MyEditHintInteraction implements EditorCompiledProperty.EditHintInteraction
    {
        /**
         * showInputDialog returns null on cancel, and that null is returned to the property as the
         * answer.
         */
        public String editHint(String hint)
        {
            return JOptionPane.showInputDialog(parentFrame, "Enter a new Hint:", hint);
        }
    }

    private void editCompilerOperationProperty(EditorCompiledProperty editorCompiledProperty, EditorCompiledProperty.EditorOperationProperty operationProperty)
    {
        // Paths for an operation property are edited through editPathInternal, which returns null
        // when nothing changed.
        editorCompiledProperty.editCompilerOperationProperty(operationProperty, new EditorCompiledProperty.EditCompilerOperationPropertyInteraction()
        {
            public Path getNewPath(Path oldPath)
            {
                return editPathInternal(oldPath);
            }
        });
    }

    private void editProperty(EditorCompiledProperty editorCompiledProperty)
    {
        // The property's own path uses the same editPathInternal route.
        editorCompiledProperty.editPropertyPath(new EditorCompiledProperty.EditPropertyInteraction()
        {
            public Path getNewPath(Path oldPath)
            {
                return editPathInternal(oldPath);
            }
        });
    }

    private void selectPropertyInList()
    {
        // Only the first property selected on the left is looked up. If it is not found, a message
        // is shown.
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        if (list.isEmpty()) return;

        ImmutableProperty immutableProperty = list.get(0);
        if (!selectInDestinationTree(immutableProperty))
        {
            JOptionPane.showMessageDialog(parentFrame, "Property Not Found");
            return;
        }
    }

    /**
     * Clears the selection, builds the property's "value" XPath through the editor, and adds every
     * node whose isForPath matches. A property referenced by several nodes, for example as one
     * property's path and another's compile conditional, is therefore selected in all of them.
     * Returns whether anything matched.
     */
    private boolean selectInDestinationTree(ImmutableProperty property)
    {
        destinationTree.clearSelection();
        if (property == null) return false;

        boolean foundAMatch = false;

        Path path = editor.getXPath(property, "value");

        Enumeration e = destinationRoot.depthFirstEnumeration();
        while (e.hasMoreElements())
        {
            Object treeNode = e.nextElement();
            if (treeNode == destinationRoot) continue;
            CompiledTreeNode compiledTreeNode = (CompiledTreeNode) treeNode;
            if (compiledTreeNode.isForPath(path))
            {
                TreePath treePath = new TreePath(compiledTreeNode.getPath());
                destinationTree.addSelectionPath(treePath);

                destinationTree.scrollPathToVisible(treePath);
                foundAMatch = true;
            }
        }

        return foundAMatch;
    }

    private void selectPropertyInTree()
    {
        // Asks the lead node to reveal itself in the left-hand tree. Compiler-operation, hint and
        // version nodes inherit the empty default and do nothing.
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) return;

        CompiledTreeNode treeNode = (CompiledTreeNode) selectionPath.getLastPathComponent();
        treeNode.selectInPropertiesTree();
    }

    /**
     * Prompt for a property's version bounds. A new instance is made for each edit, and its panel
     * is built the first time it prompts.
     */
    private class CompileVersionEditorDialog implements EditorCompiledProperty.MinimumMaximumInteraction
    {
        private JComboBox minimumVersionComboBox;
        private JComboBox maximumVersionComboBox;
        private JPanel versionMainPanel;

        /**
         * The list starts with a "No Version" entry, and Unknown is dropped unless it is the
         * current value. For example, a null current value selects "No Version"; a current value
         * of Unknown keeps Unknown in the list and selects it; any other value selects its
         * matching entry.
         */
        private void populateComboBox(JComboBox comboBox, CompileVersion currentCompileVersion)
        {
            ((DefaultComboBoxModel)comboBox.getModel()).removeAllElements();

            List<CompileVersion> compileVersionList = new ArrayList<CompileVersion>(Arrays.asList(CompileVersion.values()));

            if (currentCompileVersion != CompileVersion.Unknown) compileVersionList.remove(CompileVersion.Unknown);

            CompileVersionUI selectedCompileVersionUI = null;
            CompileVersionUI noVersionCompiledVersion = new CompileVersionUI("No Version");
            ((DefaultComboBoxModel)comboBox.getModel()).addElement(noVersionCompiledVersion);
            if (currentCompileVersion == null) selectedCompileVersionUI = noVersionCompiledVersion;

            for (CompileVersion compileVersion : compileVersionList)
            {
                CompileVersionUI compileVersionUI = new CompileVersionUI(compileVersion);
                ((DefaultComboBoxModel)comboBox.getModel()).addElement(compileVersionUI);
                if (compileVersion == currentCompileVersion) selectedCompileVersionUI = compileVersionUI;
            }

            comboBox.setSelectedItem(selectedCompileVersionUI);
        }

        private CompileVersion getSelectedVersion(JComboBox comboBox)
        {
            // The "No Version" entry carries null, so choosing it clears that bound.
            CompileVersionUI compileVersionUI = (CompileVersionUI) comboBox.getSelectedItem();
            return compileVersionUI.compileVersion;
        }

        private void setupUI()
        {
            if (versionMainPanel != null) return;

            versionMainPanel = new JPanel();
            versionMainPanel.setLayout(new BoxLayout(versionMainPanel, BoxLayout.Y_AXIS));
            versionMainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            JLabel minLabel = new JLabel("Minimum Compile Version");
            JLabel maxLabel = new JLabel("Maximum Compile Version");

            minimumVersionComboBox = new JComboBox();
            maximumVersionComboBox = new JComboBox();

            versionMainPanel.add(CompilerTabPane.getLeftJustifiedComponent(minLabel));
            versionMainPanel.add(Box.createVerticalStrut(5));
            versionMainPanel.add(minimumVersionComboBox);
            versionMainPanel.add(Box.createVerticalStrut(10));
            versionMainPanel.add(CompilerTabPane.getLeftJustifiedComponent(maxLabel));
            versionMainPanel.add(Box.createVerticalStrut(5));
            versionMainPanel.add(maximumVersionComboBox);
        }


        /**
         * Both combo boxes are filled from versionHolder. Only OK writes the two chosen values
         * back, and either may be null.
         */
        public boolean promptToEditCompileVersions(EditorCompiledProperty.VersionHolder versionHolder)
        {
            setupUI();
            populateComboBox(minimumVersionComboBox, versionHolder.minimumVersion);
            populateComboBox(maximumVersionComboBox, versionHolder.maximumVersion);

            int result = JOptionPane.showOptionDialog(parentFrame, versionMainPanel, "Edit Compile Versions", JOptionPane.OK_CANCEL_OPTION, -1, null, null, null);
            if (result != JOptionPane.OK_OPTION) return false;

            versionHolder.minimumVersion = getSelectedVersion(minimumVersionComboBox);
            versionHolder.maximumVersion = getSelectedVersion(maximumVersionComboBox);

            return true;
        }
    }

    /**
     * Combo entry that pairs a version, or null for "No Version", with its display text captured
     * at construction.
     */
    private class CompileVersionUI
    {
        CompileVersion compileVersion;
        String toString;

        private CompileVersionUI(CompileVersion compileVersion)
        {
            this.compileVersion = compileVersion;
            this.toString = compileVersion.toString();
        }

        private CompileVersionUI(String toString)
        {
            this.compileVersion = null;
            this.toString = toString;
        }

        public String toString() {

            return toString;
        }
    }

    public void expandAll()
    {
        // The breadth-first walk expands every node; expanding a leaf has no effect.
        Enumeration enumerator = destinationRoot.breadthFirstEnumeration();
        while (enumerator.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumerator.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            destinationTree.expandPath(path);
        }
    }

    private void collapseAll()
    {
        // Collapses only the top-level property nodes. The hidden root stays expanded, which the
        // collapse veto also enforces.
        Enumeration enumeration = destinationRoot.children();
        while (enumeration.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumeration.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            destinationTree.collapsePath(path);
        }
    }

    /**
     * Opens the find dialog seeded with the last search text. On confirm it stores the new text
     * and searches from the selected node, or from the root when nothing is selected, and clears
     * the selection when there is no match.
     */
    private void find()
    {
        if (destinationRoot == null) return;

        DefaultMutableTreeNode fromNode;

        DeveloperFindDialog findDialog = new DeveloperFindDialog((Window) destinationRoot.getParent());
        boolean usePrevious = findDialog.show(true, lastSearchFromRoot, lastSearchedReferenceName);
        if (!usePrevious) return;

        lastSearchedReferenceName = findDialog.getTextFieldValue();
        boolean startOver = findDialog.getSearchFromBeginningValue();

        TreePath selectionPath = destinationTree.getSelectionPath();

        if (selectionPath == null)
        {
            fromNode = destinationRoot;
        }
        else
        {
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        }


        boolean isMatch = findByAttribute(fromNode, lastSearchedReferenceName, startOver);

        if (!isMatch)
        {
            destinationTree.clearSelection();
        }
    }

    /**
     * Search position lives in lastSearchEnumeration, so consecutive calls resume after the last
     * hit. The walk restarts from the root when startOver is set, no enumeration exists yet, or it
     * is used up, and startingNode then becomes the root. The walk is post-order, so children come
     * before their parent: for a property with path and hint nodes, the order is path, hint, then
     * the property node.
     */
    private boolean findByAttribute(DefaultMutableTreeNode startingNode, String soughtValue, boolean startOver)
    {
        if (soughtValue == null) return false;
        boolean foundAMatch = false;

        if (startOver || lastSearchEnumeration == null || !lastSearchEnumeration.hasMoreElements())
        {
            startingNode = destinationRoot;
            lastSearchEnumeration = startingNode.depthFirstEnumeration();
        }

        while (lastSearchEnumeration.hasMoreElements() && !foundAMatch)
        {
            Object treeNode = lastSearchEnumeration.nextElement();
            // The root and the start node are never reported, so a repeated search does not match
            // the node it started from.
            if (treeNode == destinationRoot || treeNode == startingNode) continue;
            CompiledTreeNode compiledTreeNode = (CompiledTreeNode) treeNode;

            String value = compiledTreeNode.getText(languageInfo);
            if (isAMatch(value, soughtValue))
            {
                foundAMatch = true;
                TreePath treePath = new TreePath(compiledTreeNode.getPath());
                destinationTree.setSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
            }
        }

        return foundAMatch;
    }

    /**
     * Case-insensitive substring test. For example, a search for "HINT" matches "Compiler Hint:
     * x".
     */
    private boolean isAMatch(String value, String soughtValue)
    {
        soughtValue = soughtValue.toLowerCase();
        value = value.toLowerCase();

        return value.indexOf(soughtValue) != -1;
    }

    private void initializeImages(LanguageInfo languageInfo)
    {
        pathIcon = languageInfo.getImageIcon("junction.gif");
        conditionalCompileIcon = languageInfo.getImageIcon("conditional-compile.png");
        compilerOperationIcon=languageInfo.getImageIcon("compiler-operation.png");
        compileOperationProperty = languageInfo.getImageIcon("compile-operation-property.png");
        hintIcon = languageInfo.getImageIcon("check.gif");
        minmaxVersionIcon = languageInfo.getImageIcon("min-max-version.png");
    }

    private void addHint()
    {
        // Works only on the lead top-level property and hands the hint prompt to that property's
        // addHint.
        EditorCompiledProperty selectedEditorCompiledProperty = getSelectedEditorCompiledProperty();
        if (selectedEditorCompiledProperty == null) return;

        selectedEditorCompiledProperty.addHint(new MyEditHintInteraction());
    }

    private void addCompileConditional()
    {
        // Passes every selected property node, plus this tab as the interaction that opens the
        // conditional editor.
        List<EditorCompiledProperty> selectedEditorCompiledProperty = getSelectedEditorCompiledProperties();
        if (selectedEditorCompiledProperty == null) return;

        EditorCompiledProperty.editConditionalCompiledOperation(selectedEditorCompiledProperty, this, editor);
    }

    private void addOperationProperty()
    {
        // The path of a new operation property is chosen through editPathInternal.
        EditorCompiledProperty selectedEditorCompiledProperty = getSelectedEditorCompiledProperty();
        if (selectedEditorCompiledProperty == null) return;
        selectedEditorCompiledProperty.addCompilerOperationProperty(new EditorCompiledProperty.EditCompilerOperationPropertyInteraction()
        {
            public Path getNewPath(Path oldPath)
            {
                return editPathInternal(oldPath);
            }
        });
    }
}
