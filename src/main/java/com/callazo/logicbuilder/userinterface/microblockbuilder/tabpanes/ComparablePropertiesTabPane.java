/*
 * Shows a microblock definition's comparable properties as a two-level tree: one row for each
 * comparable property, with one child row for each property mapped to it. It also offers buttons
 * and a context menu that create, extend, rename, remove, re-path, validate and copy those
 * entries. The tab follows an editor supplied through the observable passed in and rebuilds the
 * tree whenever that editor changes or a comparable-property or massive change is reported.
 * Buttons are enabled from three things: whether an editor is present, the selection here and in
 * the shared property tree on the left, and the read-only flag. The constructor registers three
 * observers, and performCleanup must be called to undo them.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.SwingUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditedComparableProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.RenameInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ComparablePropertiesTabPane
        implements TabPane,
                   MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
                   MicroblockDefinitionEditorService.ValidityChangeObserver
{
    /**
     * Root container returned by getComponent; the destination list goes in the centre and the
     * well-known-properties button row goes along the bottom.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private ErrorReporter errorReporter;
    /**
     * Stays NONE until the first comparable-property validation event for the current editor
     * arrives; after that it mirrors the editor's comparable-properties error level.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    private boolean isReadOnly;
    private boolean isAdvancedMode;

    /**
     * The editor currently shown, or null before one is supplied; every action that calls into it
     * is either guarded by a null check or reached only through a button that
     * enableButtonsAppropriately disables while it is null.
     */
    private MicroblockDefinitionEditor editor;

    /**
     * The shared tree of available properties on the left, taken from the properties pane; its
     * selection feeds the add, create and find actions.
     */
    private PropertyTreePanel propertyTreePanel;

    private JTree destinationTree;
    private RootTreeNode destinationRoot;
    private JTextArea descriptionTextArea;

    private BuilderButton plusButton;
    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton editButton;
    private JButton addWellKnownPropertiesButton;
    private BuilderButton findInTreeButton;

    private JPopupMenu popup;

    private static final String SPLITTER_PREF_ID = "compared-properties-splitter";

    /**
     * Built on the first addComparableProperty call and reused for later ones.
     */
    private SelectAttributeInteractionUI selectAttributeInteractionUI;
    private LanguageInfo languageInfo;
    private ImageIcon propertyIcon;

    /**
     * Each field must be assigned before setupUI runs, because building the button panel reads
     * propertyTreePanel and isReadOnly.
     */
    public ComparablePropertiesTabPane(JFrame parent,
                                       CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                       LanguageInfo languageInfo,
                                       ErrorReporter errorReporter,
                                       boolean isReadOnly,
                                       boolean isAdvanced,
                                       PropertiesPane propertiesPane)
    {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvanced;
        this.languageInfo = languageInfo;

        propertyTreePanel = propertiesPane.getPropertyTreePanel();

        setupUI(languageInfo);

        // Observers are registered only after the UI exists, since every callback touches the tree
        // and buttons.
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // The icon is read at paint time by EditorPropertyTreeNode.getIcon, so rows drawn after
        // this assignment pick it up.
        propertyIcon = languageInfo.getImageIcon("junction_sm.gif");
    }

    /**
     * Must run before getDestinationList and createBottomPanel, which place these buttons and call
     * enableButtonsAppropriately on them.
     */
    private void initializeButtons(LanguageInfo languageInfo)
    {
        plusButton = new BuilderButton(
                new AbstractAction(null, languageInfo.getImageIcon("add.png"))
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        createComparableProperty();
                    }
                });
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addComparableProperty();
            }
        });
        findInTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInList();
            }
        });
        findInTreeButton.setToolTipText("Show selected property from the left in the list on the right");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
        editButton = new BuilderButton(
                new AbstractAction(null, languageInfo.getImageIcon("edit.png"))
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        edit();
                    }
                });
        // Plain JButton, unlike the icon-only BuilderButtons above, because it carries a text
        // label.
        addWellKnownPropertiesButton = new JButton(new AbstractAction("Add Well Known Properties")
        {
            public void actionPerformed(ActionEvent e)
            {
                addWellKnownProperties();
            }
        });
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        initializeButtons(languageInfo);

        mainPanel.add(getDestinationList(languageInfo), BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public String getName()
    {
        return "Compared Properties";
    }

    /**
     * Returns true regardless of the isAdvanced flag passed to the constructor.
     */
    public boolean isOnlyForAdvancedUsers()
    {
        return true;
    }

    /**
     * Removes exactly the three registrations made in the constructor; until this is called the
     * observable and the service keep calling back into this tab.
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
     * Swapping editors rebuilds the whole tree and button state; passing null empties the tree and
     * disables every button.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
        populate();
    }

    /**
     * The definition argument is not consulted; any change type other than the two checked here
     * leaves the tree as it is.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                            MicroblockDefinitionEditorService.ChangeType changeType)
    {
        if (editor == null)
            return;

        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE ||
            changeType == MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE)
            populateDestinationList();
    }

    /**
     * Funnels into the three-argument overload as a comparable-property validation, so both paths
     * update the error level in one place.
     */
    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || this.editor != editor)
            return;
        validityChanged(editor, MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION, editor.getComparablePropertiesErrorLevel());
    }

    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType,
                                ErrorLevel errorLevel)
    {
        // Uses identity, so events for any other editor instance are ignored.
        if (this.editor == null || this.editor != editor)
            return;

        if (validationType == MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION)
        {
            // The errorLevel argument is ignored and the level is re-read from the editor, so it
            // always matches what getErrorLevel reports.
            ourErrorLevel = editor.getComparablePropertiesErrorLevel();
            errorReporter.setErrorLevel(this, ourErrorLevel);
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    /**
     * Common view of the three node kinds, so handlers can cast any selected node and dispatch
     * without checking its type; only EditorPropertyTreeNode gives isForPath, remove and edit real
     * behaviour.
     */
    private static interface MappedPropertyTreeNode extends DecorativeTreeNode
    {
        String getDetails();

        TreeNode getParent();

        void remove();

        String getError();

        boolean isForPath(Path path);

        void edit();
    }

    //
    // Our list of target properties.
    //
    private class RootTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public RootTreeNode()
        {
        }

        public String getDetails()
        {
            return null;
        }

        public void remove()
        {
        }

        public String getError()
        {
            return null;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return null;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color textColor, LanguageInfo languageInfo)
        {
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public void edit()
        {
        }
    }

    /**
     * Top-level row wrapping one EditedComparableProperty; its children are EditorPropertyTreeNode
     * rows.
     */
    private class PropertyConstantTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public PropertyConstantTreeNode(EditedComparableProperty editorMappableProperty)
        {
            super(editorMappableProperty);
        }

        public EditedComparableProperty getEditorMappableProperty()
        {
            return (EditedComparableProperty)getUserObject();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        /**
         * Appends the error description after the label with a single space, so an entry shows as
         * its label followed by its message.
         */
        public String getText(LanguageInfo languageInfo)
        {
            String error = getError();
            if (error == null)
                return getUserObject().toString();
            else
                return getUserObject().toString() + " " + error;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color textColor, LanguageInfo languageInfo)
        {
        }

        public String getDetails()
        {
            return ((EditedComparableProperty)getUserObject()).getDetails();
        }

        public void remove()
        {
        }

        /**
         * A null result means no error, which both getText and the renderer's red colouring rely
         * on.
         */
        public String getError()
        {
            EditedComparableProperty editedComparableProperty = (EditedComparableProperty)getUserObject();
            if (editedComparableProperty.getError().hasError())
                return editedComparableProperty.getError().getDescription();
            else
                return null;
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public void edit()
        {
        }
    }

    /**
     * Child row wrapping one property mapped to its parent comparable property; it is the only
     * node kind that remove, edit and the path-based actions act on.
     */
    private class EditorPropertyTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public EditorPropertyTreeNode(EditedComparableProperty.Property property)
        {
            super(property);
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return propertyIcon;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color textColor, LanguageInfo languageInfo)
        {
        }

        public EditedComparableProperty.Property getProperty()
        {
            return (EditedComparableProperty.Property)getUserObject();
        }

        public String getDetails()
        {
            return getUserObject().toString();
        }

        public void remove()
        {
            getProperty().remove();
        }

        public String getError()
        {
            return getProperty().getErrorMessage();
        }

        /**
         * Compares the inner path values with equals, so two Path objects with the same path text
         * match even when they are different instances.
         */
        public boolean isForPath(Path path)
        {
            return getProperty().getPath().getPath().equals(path.getPath());
        }

        /**
         * Starts a rename of the property's display name key through a dialog owned by the outer
         * frame.
         */
        public void edit()
        {
            // The tree node's own "parent" field would shadow the frame here.
            getProperty().editDisplayNameKey(new RenameInteractionUI(ComparablePropertiesTabPane.this.parent, languageInfo));
        }
    }

    /**
     * Colours any node reporting an error red and leaves the foreground unchanged otherwise.
     */
    private class ComparableMappablePropertyTreeCellRenderer extends DecorativeTreeCellRenderer
    {
        public ComparableMappablePropertyTreeCellRenderer(LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        protected void postProcess(DecorativeTreeNode decorativeTreeNode)
        {
            String error = ((MappedPropertyTreeNode)decorativeTreeNode).getError();
            if (error != null)
                setForeground(Color.RED);
        }
    }

    //
    // Our destination panel.  We show the editor's connection points / properties in a tree, like we show the class's
    // properties over on the left.
    //
    private Component getDestinationList(LanguageInfo languageInfo)
    {
        // A fresh root is created here, and populateDestinationList later clears and refills this
        // same instance.
        destinationRoot = new RootTreeNode();

        destinationTree = new JTree(destinationRoot);
        destinationTree.setRootVisible(false);
        destinationTree.setShowsRootHandles(true);
        destinationTree.setCellRenderer(new ComparableMappablePropertyTreeCellRenderer(languageInfo));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);
        panel.add(getDescriptionPanel(), BorderLayout.SOUTH);
        // In read-only mode the side button panel is never built, so the selection listeners it
        // installs are also absent; selecting here then does not highlight the property on the
        // left.
        if (!isReadOnly)
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);

        destinationTree.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // A right-button release opens the context menu, and its actions work on the
                // current selection rather than on the row under the pointer.
                if (e.getButton() == MouseEvent.BUTTON3)
                    displayPopup(e.getPoint());
                else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && !isReadOnly)
                {
                    edit();
                }
            }
        });

        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                updateDescription();
            }
        });

        // Called during construction, when editor is still null, so every button starts disabled.
        enableButtonsAppropriately();

        return panel;
    }

    //
    // Display the description of the selected tree node.
    //
    private Component getDescriptionPanel()
    {
        descriptionTextArea = new JTextArea();
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Description:"), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));

        // Setting the minimum equal to the preferred size keeps the description box about 200
        // pixels tall in the SOUTH slot when the window is shrunk.
        scrollPane.setPreferredSize(new Dimension(100, 200));
        scrollPane.setMinimumSize(scrollPane.getPreferredSize());

        return panel;
    }

    private void displayPopup(Point point)
    {
        // The menu is built on first use and reused for later clicks.
        if (popup == null)
            createPopup();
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
        popup.add(new AbstractAction("Change Path...")
        {
            public void actionPerformed(ActionEvent e)
            {
                changePathOfSelectedItem();
            }
        });
    }

    /**
     * Acts only when a mapped property row is selected; if a comparable property row is selected,
     * getSelectedEditorProperty returns null and nothing happens.
     */
    private void changePathOfSelectedItem()
    {
        EditedComparableProperty.Property selected = getSelectedEditorProperty();
        if (selected == null || isReadOnly)
            return;

        // Get a dialog that lets us flip to/from the various property paths.
        FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
        // FixPathEditor drives the dialog from beginEdit onward, so this method does not touch the
        // tree itself.
        FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
        fixPathEditor.beginEdit();
    }

    /**
     * Allowed in read-only mode as well, because validation only inspects the path.
     */
    private void validateSelectedItemPath()
    {
        EditedComparableProperty.Property selected = getSelectedEditorProperty();
        if (selected == null)
            return;

        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, selected.getPath().toString());
    }

    /**
     * For a comparable property row this copies that property's details; for a mapped property row
     * it copies the label text.
     */
    private void copySelectedItem()
    {
        TreePath selection = destinationTree.getSelectionPath();
        if (selection == null)
            return;

        MappedPropertyTreeNode node = (MappedPropertyTreeNode)selection.getLastPathComponent();

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection string = new StringSelection(node.getDetails());
        clipboard.setContents(string, null);
    }

    private Component getAddRemoveButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());

        panel.add(plusButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(editButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(findInTreeButton);

        panel.add(Box.createVerticalGlue());

        Insets emptyInsets = new Insets(0, 0, 0, 0);
        plusButton.setMargin(emptyInsets);
        addButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        editButton.setMargin(emptyInsets);
        findInTreeButton.setMargin(emptyInsets);

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // Selection in the left tree decides whether plus, add and find are enabled, so this tab
        // has to listen to a tree it does not own.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableButtonsAppropriately();
            }
        });

        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // Mirrors the selection onto the left tree so the user can see which source
                // property a mapped row refers to.
                selectComparableMappablePropertyInTree();
                enableButtonsAppropriately();
            }
        });

        return panel;
    }

    private void selectComparableMappablePropertyInTree()
    {
        EditedComparableProperty.Property selected = getSelectedEditorProperty();
        if (selected == null)
            return;

        propertyTreePanel.selectProperty(selected.getPath().toString(), true);
    }

    /**
     * Recomputes every button's state from scratch and is safe to call at any time, which is why
     * refresh and validation paths all end with it.
     */
    private void enableButtonsAppropriately()
    {
        if (editor == null)
        {
            plusButton.setEnabled(false);
            addButton.setEnabled(false);
            findInTreeButton.setEnabled(false);
            removeButton.setEnabled(false);
            editButton.setEnabled(false);
            addWellKnownPropertiesButton.setEnabled(false);
            return;
        }

        // Remove and edit need a selection in this tree; plus and add need one in the left tree;
        // find works even in read-only mode. For example, with the left selection set, nothing
        // selected here and read-only off, only plus, add, find and well-known are enabled.
        boolean hasComparableMappablePropertySelection = (destinationTree.getSelectionModel().getSelectionCount() != 0);
        boolean canAlterProperties = hasComparableMappablePropertySelection && !isReadOnly;

        boolean gotSelection = (propertyTreePanel.getTree().getSelectionCount() != 0);
        boolean canAdd = gotSelection && !isReadOnly;

        plusButton.setEnabled(canAdd);
        addButton.setEnabled(canAdd);
        findInTreeButton.setEnabled(gotSelection);
        removeButton.setEnabled(canAlterProperties);
        editButton.setEnabled(canAlterProperties);
        addWellKnownPropertiesButton.setEnabled(!isReadOnly);
    }

    /**
     * Sends the whole left selection to the editor in one call; a null result is taken as a
     * cancelled or failed creation and leaves the tree untouched.
     */
    private void createComparableProperty()
    {
        List<ImmutableProperty> propertyInfos = propertyTreePanel.getSelectedProperties();
        EditedComparableProperty mappableProperty = editor.createComparableProperty(new SwingCreateComparablePropertyInteraction(mainPanel), propertyInfos);
        if (mappableProperty == null)
            return;
        // The tree is rebuilt here directly rather than waiting for a change notification.
        populateDestinationList();
    }

    /**
     * Supplies the Swing dialog the editor uses to ask for the new entry's display key.
     */
    private class SwingCreateComparablePropertyInteraction extends SelectAttributeInteractionUI
            implements MicroblockDefinitionEditor.CreateComparablePropertyInteraction
    {
        private SwingCreateComparablePropertyInteraction(Component parent)
        {
            super(parent);
        }

        public String getKey(List<String> availableKeys)
        {
            JPanel panel = new JPanel(new BorderLayout());
            JLabel displayKeyLabel = new JLabel("Display Key:");
            // Editable so the user can type a key that is not in availableKeys.
            JComboBox displayKeyComboBox = new JComboBox(new Vector(availableKeys));
            displayKeyComboBox.setEditable(true);
            panel.add(SwingUtility.createLabelComponentPanel(displayKeyLabel, displayKeyComboBox, 3, 0, 0), BorderLayout.NORTH);

            String[] choices = { "OK", "Cancel" };
            int response = JOptionPane.showOptionDialog(parent, panel, "Add New Compared", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);

            // Did they cancel?  If so, bail out.
            if (response != 0)
                return null;

            // For an editable combo this can be typed text rather than one of the offered keys.
            Object choice = displayKeyComboBox.getSelectedItem();

            if (choice == null)
                return null;

            return choice.toString();
        }
    }

    /**
     * Needs both a left selection and a target row here; selecting a mapped property row targets
     * its parent, for example adding two properties while a child of entry A is selected attaches
     * both to A.
     */
    private void addComparableProperty()
    {
        List<ImmutableProperty> properties = propertyTreePanel.getSelectedProperties();
        if (properties == null || properties.isEmpty())
            return;

        TreePath selection = destinationTree.getSelectionPath();
        if (selection == null)
            return;

        PropertyConstantTreeNode propertyConstantNode = null;

        MappedPropertyTreeNode node = (MappedPropertyTreeNode)selection.getLastPathComponent();
        if (node instanceof EditorPropertyTreeNode)
            propertyConstantNode = (PropertyConstantTreeNode)node.getParent();
        else if (node instanceof PropertyConstantTreeNode)
            propertyConstantNode = (PropertyConstantTreeNode)node;

        if (propertyConstantNode == null)
            return;

        if (selectAttributeInteractionUI == null)
            selectAttributeInteractionUI = new SelectAttributeInteractionUI(mainPanel);

        // The tree is not rebuilt here; new rows appear only once microblockDefinitionChanged
        // reports a comparable-property or massive change.
        for (ImmutableProperty property : properties)
            propertyConstantNode.getEditorMappableProperty().addComparableProperty(property, selectAttributeInteractionUI);
    }

    /**
     * Each selected node handles its own removal: mapped property rows delegate to their property,
     * while comparable property rows do nothing here.
     */
    private void remove()
    {
        TreePath[] selection = destinationTree.getSelectionPaths();
        if (selection == null)
            return;

        for (TreePath element : selection)
        {
            MappedPropertyTreeNode node = (MappedPropertyTreeNode)element.getLastPathComponent();
            node.remove();
        }
    }

    //
    // Fill in all of our fields.
    //
    private void populate()
    {
        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        populateDestinationList();
        enableButtonsAppropriately();
    }

    /**
     * Rebuilds every row from the editor, so the previous selection is lost and updateDescription
     * falls back to its prompt text.
     */
    private void populateDestinationList()
    {
        destinationRoot.removeAllChildren();
        if (editor != null)
            addMappableProperties();

        enableButtonsAppropriately();

        ((DefaultTreeModel)destinationTree.getModel()).nodeStructureChanged(destinationRoot);

        // Expands each top-level entry so its mapped properties are visible right after a rebuild.
        for (Enumeration enumeration = destinationRoot.children(); enumeration.hasMoreElements();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumeration.nextElement();
            destinationTree.expandPath(new TreePath(node.getPath()));
        }

        updateDescription();
    }

    private void addMappableProperties()
    {
        for (EditedComparableProperty mappableProperty : editor.getComparableProperties())
        {
            // Add in a tree node for each property constant.
            PropertyConstantTreeNode propertyConstantNode = new PropertyConstantTreeNode(mappableProperty);
            destinationRoot.add(propertyConstantNode);

            for (EditedComparableProperty.Property property : mappableProperty.getProperties())
            {
                // Add in a tree node for each property we have mapped to this property constant.
                EditorPropertyTreeNode propertyNode = new EditorPropertyTreeNode(property);
                propertyConstantNode.add(propertyNode);
            }
        }
    }

    /**
     * Returns null unless exactly a mapped property row is the lead selection, which gates the
     * popup path actions and the left-tree sync.
     */
    private EditedComparableProperty.Property getSelectedEditorProperty()
    {
        TreePath selection = destinationTree.getSelectionPath();
        if (selection == null)
            return null;

        Object last = selection.getLastPathComponent();
        if (!(last instanceof EditorPropertyTreeNode))
            return null;

        return ((EditorPropertyTreeNode)last).getProperty();
    }

    /**
     * Either row kind shows the description of its comparable property, so selecting a child shows
     * the same text as selecting its parent.
     */
    private void updateDescription()
    {
        PropertyConstantTreeNode propertyConstantNode = null;

        TreePath selection = destinationTree.getSelectionPath();
        if (selection != null)
        {
            MappedPropertyTreeNode node = (MappedPropertyTreeNode)selection.getLastPathComponent();
            if (node instanceof PropertyConstantTreeNode)
                propertyConstantNode = (PropertyConstantTreeNode)node;
            else if (node instanceof EditorPropertyTreeNode)
                propertyConstantNode = (PropertyConstantTreeNode)node.getParent();
        }

        if (propertyConstantNode == null)
            descriptionTextArea.setText("Select a node above to see its description.");
        else
        {
            descriptionTextArea.setText(propertyConstantNode.getEditorMappableProperty().getDescription());
            // Moves the caret to the top so long descriptions are shown from their beginning
            // instead of scrolled to the end.
            descriptionTextArea.setCaretPosition(0);
        }
    }

    /**
     * Only the first left-selected property is searched for; the tree itself shows no result, so a
     * dialog reports when nothing matched.
     */
    private void selectPropertyInList()
    {
        List<ImmutableProperty> immutableProperties = propertyTreePanel.getSelectedProperties();
        if (immutableProperties.isEmpty())
            return;

        ImmutableProperty immutableProperty = immutableProperties.get(0);
        if (!select(immutableProperty))
            JOptionPane.showMessageDialog(parent, "Property Not Found");
    }

    //
    // Go hunt out that property.
    //
    private boolean select(ImmutableProperty immutableProperty)
    {
        // The selection is cleared before the lookup, so a failed search leaves nothing selected.
        destinationTree.clearSelection();

        if (immutableProperty == null)
            return false;

        boolean gotMatch = false;
        // Matching is done against the editor's path for the property's value, so rows are found
        // by path rather than by name.
        Path valuePath = editor.getXPath(immutableProperty, "value");
        // Depth-first order visits the root too, which is skipped; every matching row is added to
        // the selection, so a property mapped under several entries is highlighted in each.
        Enumeration enumeration = destinationRoot.depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            Object next = enumeration.nextElement();
            if (next == destinationRoot)
                continue;

            MappedPropertyTreeNode node = (MappedPropertyTreeNode)next;
            if (node.isForPath(valuePath))
            {
                TreePath selectedPath = new TreePath(((DefaultMutableTreeNode)node).getPath());
                destinationTree.addSelectionPath(selectedPath);
                destinationTree.scrollPathToVisible(selectedPath);
                gotMatch = true;
            }
        }

        return gotMatch;
    }

    ///
    /// Setup the Well Known Properties panel
    ///
    private Component createBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(addWellKnownPropertiesButton);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    /**
     * Delegates entirely to the editor; the tree is refreshed only through the change notification
     * path.
     */
    private void addWellKnownProperties()
    {
        if (editor == null)
            return;

        editor.addWellKnownPropertiesToComparableProperties();
    }

    /**
     * Applies edit to every selected row; only mapped property rows respond, each opening its own
     * rename dialog in turn.
     */
    private void edit()
    {
        TreePath[] selection = destinationTree.getSelectionPaths();
        if (selection == null)
            return;

        for (TreePath element : selection)
        {
            MappedPropertyTreeNode node = (MappedPropertyTreeNode)element.getLastPathComponent();
            node.edit();
        }
    }
}
