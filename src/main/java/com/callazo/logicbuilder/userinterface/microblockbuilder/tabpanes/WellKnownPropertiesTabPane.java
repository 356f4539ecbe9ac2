/*
 * Builds a Swing tab that shows and edits the well-known property constants of the microblock
 * definition held by the current editor. A hidden root holds one node per EditorWellKnownProperty,
 * and each of those holds one child node per property mapped to it; the tree is rebuilt from the
 * editor when the editor changes or the service reports a massive or well-known-property change.
 * The tab works with the property tree of the PropertiesPane: a property selected there can be
 * added to the selected constant, and a property row selected here selects its path there.
 * Validity notifications push this tab's error level to the ErrorReporter and re-evaluate which
 * buttons are enabled, and performCleanup unregisters the three observers that the constructor
 * registers.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorWellKnownProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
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

/**
 * Listens to three sources: editor switches from the observable, definition changes from the
 * service, and validity changes from the service.
 */
public class WellKnownPropertiesTabPane implements TabPane,
        MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
        MicroblockDefinitionEditorService.ValidityChangeObserver {
    /**
     * Root of the tab; setupUI places the destination panel in its centre and the panel is what
     * getComponent returns.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private ErrorReporter errorReporter;
    /**
     * Starts at NONE and changes only when a well-known-property validation arrives for the
     * current editor.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    /**
     * When true, the add/remove button column is never built, and add, remove, mark-used and
     * change-path are blocked or disabled.
     */
    private boolean isReadOnly;
    private boolean isAdvancedMode;
    /**
     * Null until editorChanged runs; most handlers return early or disable every button while it
     * is null.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Property tree borrowed from the PropertiesPane; its selection is the source for add and
     * find, and its tree gets a selection listener from this tab.
     */
    private PropertyTreePanel propertyTreePanel;
    private JTree destinationTree;
    /**
     * Hidden root whose children are PropertyConstantTreeNode objects, each with
     * EditorPropertyTreeNode children; cleared and refilled by populateDestinationList.
     */
    private RootTreeNode destinationRoot;
    private JTextArea descriptionTextArea;
    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton markUsedButton;
    private BuilderButton findInTreeButton;
    /**
     * Context menu for the destination tree, created lazily on the first right-click and reused
     * afterwards.
     */
    private JPopupMenu popup;
    private static final String SPLITTER_PREF_ID = "well-known-properties-splitter";
    /**
     * Created on the first add and then reused for every later add.
     */
    private SelectAttributeInteractionUI selectAttributeInteractionUI;
    private LanguageInfo languageInfo;
    private PropertySelectorPanel propertySelectorPanel;
    /**
     * Icon shown on every property leaf row by EditorPropertyTreeNode.getIcon.
     */
    private ImageIcon propertyIcon;

    public WellKnownPropertiesTabPane(JFrame parent,
                                      CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                      LanguageInfo languageInfo,
                                      ErrorReporter errorReporter,
                                      boolean isReadOnly,
                                      boolean isAdvanced,
                                      PropertiesPane propertiesPane) {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        isAdvancedMode = isAdvanced;
        this.languageInfo = languageInfo;
        // Must be assigned before setupUI, because getAddRemoveButtonPanel attaches a selection
        // listener to this panel's tree.
        propertyTreePanel = propertiesPane.getPropertyTreePanel();
        // The widgets are built before any observer is registered, since editorChanged,
        // microblockDefinitionChanged and validityChanged all touch the tree, the description area
        // and the buttons.
        setupUI(languageInfo);
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
        propertyIcon = languageInfo.getImageIcon("junction_sm.gif");
    }

    /**
     * Creates the four icon-only buttons; each one delegates to a private method, and their
     * enabled states are managed only by enableButtonsAppropriately.
     */
    private void initializeButtons(LanguageInfo languageInfo) {
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png")) {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });
        // Enabled by a selection in the property tree, not in the destination tree, because it
        // searches this tab's tree for the property picked on the left.
        findInTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png")){
            @Override
            public void actionPerformed(ActionEvent e) {
                selectPropertyInList();
            }
        });
        findInTreeButton.setToolTipText("Show selected property from the left in the list on the right");
        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png")) {
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });
        markUsedButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("check.gif")) {
            public void actionPerformed(ActionEvent e) {
                markUsage();
            }
        });
        markUsedButton.setToolTipText("Mark used or not used.");
    }

    /**
     * Buttons are created first because getDestinationList may lay them out and then calls
     * enableButtonsAppropriately on them.
     */
    private void setupUI(LanguageInfo languageInfo) {
        initializeButtons(languageInfo);
        mainPanel.add(getDestinationList(languageInfo));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Only the combo-box panel is constructed here; nothing in this class adds it to a visible
        // container.
        propertySelectorPanel = new PropertySelectorPanel();
    }
    
    public Component getComponent() {
        return mainPanel;
    }

    public String getName() {
        return "Well-Known Properties";
    }

    public boolean isOnlyForAdvancedUsers() {
        return true;
    }

    /**
     * Removes the same three registrations made in the constructor; the tab keeps receiving
     * notifications if this is not called.
     */
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible) {
    }

    /**
     * Called on each editor switch; populate rebuilds the tree for the new editor, or only
     * disables the buttons when the new editor is null.
     */
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        populate();
    }

    /**
     * Rebuilds only for MASSIVE_CHANGE or WELL_KNOWN_PROPERTY_CHANGE, and ignores every other
     * change type, so edits elsewhere in the definition leave the tree and its selection
     * untouched.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                            MicroblockDefinitionEditorService.ChangeType changeType) {
        if (editor == null) {
            return;
        }
        if ( changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE ||
                changeType == MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE) {
            populateDestinationList();
        }
    }

    /**
     * Notifications about any editor other than the current one are dropped; for the current one
     * it delegates with WELL_KNOWN_PROPERTY_VALIDATION, so the three-argument overload always
     * takes its update branch.
     */
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if (this.editor == null || this.editor != editor) {
            return;
        }
        validityChanged(editor, MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_VALIDATION,
                editor.getWellKnownPropertiesErrorLevel());
    }

    /**
     * Only well-known-property validations for the current editor are handled; the stored level is
     * read again from the editor rather than taken from the errorLevel argument.
     */
    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel) {
        if (this.editor == null || this.editor != editor) {
            return;
        }
        if (validationType == MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_VALIDATION) {
            ourErrorLevel = editor.getWellKnownPropertiesErrorLevel();
            errorReporter.setErrorLevel(this, ourErrorLevel);
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel() {
        return ourErrorLevel;
    }

    /**
     * Builds the destination tree with its description area below it and, unless read-only, the
     * button column on the left.
     */
    private Component getDestinationList(LanguageInfo languageInfo) {
        destinationRoot = new RootTreeNode();
        destinationTree = new JTree(destinationRoot);
        // The root is hidden with handles shown, so each constant appears as a top-level row that
        // can be expanded.
        destinationTree.setRootVisible(false);
        destinationTree.setShowsRootHandles(true);
        destinationTree.setCellRenderer(new WellKnownPropertyTreeCellRenderer(languageInfo));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);
        panel.add(getDescriptionPanel(), BorderLayout.SOUTH);
        if (!isReadOnly) {
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
        }
        // Only BUTTON3 releases open the popup; the popup acts on the current tree selection, not
        // on the row under the cursor.
        destinationTree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    displayPopup(e.getPoint());
                }
            }
        });
        destinationTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateDescription();
            }
        });
        // No editor is set yet at this point, so this call disables all four buttons.
        enableButtonsAppropriately();
        return panel;
    }

    private Component getDescriptionPanel() {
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
        // The preferred size is also applied as the minimum so the 200-pixel-high description
        // keeps its height when the tab shrinks.
        scrollPane.setPreferredSize(new Dimension(100, 200));
        scrollPane.setMinimumSize(scrollPane.getPreferredSize());
        return panel;
    }

    /**
     * Draws every node through the DecorativeTreeNode contract and turns the text red for nodes
     * that report an error.
     */
    private class WellKnownPropertyTreeCellRenderer extends DecorativeTreeCellRenderer {
        public WellKnownPropertyTreeCellRenderer( LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        protected void postProcess(DecorativeTreeNode decorativeTreeNode) {
            // The cast assumes every node in this tree implements WellKnownPropertyTreeNode, which
            // holds for the root, constant and property nodes built here.
            if (((WellKnownPropertyTreeNode) decorativeTreeNode).hasError()) {
                setForeground(Color.RED);
            }
        }
    }

    private void displayPopup(Point point) {
        if (popup == null) {
            createPopup();
        }
        popup.show(destinationTree, point.x, point.y);
    }

    /**
     * Each item reads the current selection when it is chosen, so the same menu serves every row.
     */
    private void createPopup() {
        popup = new JPopupMenu();
        popup.add(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                copySelectedItem();
            }
        });
        popup.add(new AbstractAction("Validate Path...") {
            public void actionPerformed(ActionEvent e) {
                validateSelectedItemPath();
            }
        });
        popup.add(new AbstractAction("Change Path...") {
            public void actionPerformed(ActionEvent e) {
                changePathOfSelectedItem();
            }
        });
    }

    /**
     * Acts only on a selected property leaf; a constant row, an empty selection or read-only mode
     * returns without a dialog.
     */
    private void changePathOfSelectedItem() {
        EditorWellKnownProperty.Property selected = getSelectedEditorProperty();
        if (selected == null || isReadOnly) {
            return;
        }
        FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
        // A new dialog and FixPathEditor are created per request, so nothing carries over from one
        // edit to the next.
        FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
        fixPathEditor.beginEdit();
    }

    /**
     * Unlike changing the path, validation is allowed in read-only mode; it passes the path of the
     * selected property as text.
     */
    private void validateSelectedItemPath() {
        EditorWellKnownProperty.Property selected = getSelectedEditorProperty();
        if (selected == null) {
            return;
        }
        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, selected.getPath().toString());
    }

    /**
     * Copies the details of the lead selected row: a constant yields its EditorWellKnownProperty
     * details, a property leaf its toString text.
     */
    private void copySelectedItem() {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) {
            return;
        }
        WellKnownPropertyTreeNode node = ((WellKnownPropertyTreeNode) selectionPath.getLastPathComponent());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection string = new StringSelection(node.getDetails());
        // No ClipboardOwner is given, so the tab is not told when another program replaces the
        // contents.
        clipboard.setContents(string, null);
    }

    private Component getAddRemoveButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(markUsedButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(findInTreeButton);
        panel.add(Box.createVerticalGlue());
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        addButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        markUsedButton.setMargin(emptyInsets);
        findInTreeButton.setMargin(emptyInsets);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // A selection change on the left must re-evaluate add and find, which depend on that tree.
        propertyTreePanel.getTree().addTreeSelectionListener( new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });
        // Registered only when not read-only, and runs after the listener added in
        // getDestinationList; it mirrors the selection to the left tree before recomputing the
        // buttons.
        destinationTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                selectWellKnownPropertyInTree();
                enableButtonsAppropriately();
            }
        });
        return panel;
    }

    /**
     * Only a selected property leaf is mirrored; selecting a constant row leaves the left tree
     * unchanged.
     */
    private void selectWellKnownPropertyInTree() {
        EditorWellKnownProperty.Property selected = getSelectedEditorProperty();
        if (selected == null) {
            return;
        }
        propertyTreePanel.selectProperty(selected.getPath().toString(), true);
    }

    /**
     * Recomputes all four buttons from the two tree selections and the read-only flag; with no
     * editor every button is disabled. Example: read-only with a property selected on the left
     * gives add disabled and find enabled, while remove and mark-used stay disabled whatever is
     * selected on the right.
     */
    private void enableButtonsAppropriately() {
        if (editor == null) {
            addButton.setEnabled(false);
            findInTreeButton.setEnabled(false);
            removeButton.setEnabled(false);
            markUsedButton.setEnabled(false);
            return;
        }
        boolean hasWellKnownPropertySelection = destinationTree.getSelectionModel().getSelectionCount() != 0;
        boolean canAlterWellKnownProperites = hasWellKnownPropertySelection && !isReadOnly;
        boolean hasPropertyTreeSelection = propertyTreePanel.getTree().getSelectionCount() != 0;
        boolean canAdd = hasPropertyTreeSelection && !isReadOnly;
        addButton.setEnabled(canAdd);
        findInTreeButton.setEnabled(hasPropertyTreeSelection);
        removeButton.setEnabled(canAlterWellKnownProperites);
        markUsedButton.setEnabled(canAlterWellKnownProperites);
    }

    /**
     * Needs both a selection in the property tree and one in the destination tree; every selected
     * property is attached to a single constant chosen from the lead destination selection.
     */
    private void add() {
        List<ImmutableProperty> properties = propertyTreePanel.getSelectedProperties();
        if (properties.isEmpty()) {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) {
            return;
        }
        PropertyConstantTreeNode propertyConstantTreeNode = null;
        WellKnownPropertyTreeNode wellKnownPropertyTreeNode = (WellKnownPropertyTreeNode) selectionPath.getLastPathComponent();
        // A selected property leaf stands for its parent constant, so adding beside an existing
        // property adds to the same constant.
        if (wellKnownPropertyTreeNode instanceof EditorPropertyTreeNode) {
            propertyConstantTreeNode = (PropertyConstantTreeNode) wellKnownPropertyTreeNode.getParent();
        } else if (wellKnownPropertyTreeNode instanceof PropertyConstantTreeNode) {
            propertyConstantTreeNode = (PropertyConstantTreeNode) wellKnownPropertyTreeNode;
        }
        if (propertyConstantTreeNode == null) {
            return;
        }
        if( selectAttributeInteractionUI == null)
            selectAttributeInteractionUI = new SelectAttributeInteractionUI(mainPanel);
        // This method does not rebuild the tree; that happens in populateDestinationList, which
        // runs on a MASSIVE_CHANGE or WELL_KNOWN_PROPERTY_CHANGE notification.
        for (ImmutableProperty immutableProperty : properties) {
            propertyConstantTreeNode.getEditorWellKnownProperty().addWellKnownProperty(immutableProperty, selectAttributeInteractionUI);
        }
    }

    /**
     * Small panel with a labelled combo box of WellKnownProperty constants; initialize replaces
     * its whole content.
     */
    private class PropertySelectorPanel {
        private JPanel mainPanel;
        private JComboBox comboBox = new JComboBox();

        public PropertySelectorPanel() {
            mainPanel = new JPanel( new BorderLayout());
            mainPanel.add( new JLabel("Select a Well Know Property constant:"), BorderLayout.NORTH);
            mainPanel.add(comboBox, BorderLayout.SOUTH);
        }

        /**
         * Every element is cast to WellKnownProperty, so a list holding any other type throws
         * ClassCastException.
         */
        public void initialize( List properties) {
            comboBox.removeAllItems();
            for (Object property : properties) {
                WellKnownProperty wellKnownPropertyConstants = (WellKnownProperty) property;
                comboBox.addItem(wellKnownPropertyConstants);
            }
        }

        public JPanel getMainPanel() {
            return mainPanel;
        }

        /**
         * Returns null when the list is empty; otherwise returns the combo box's current
         * selection.
         */
        public WellKnownProperty getSelectedWellKnownPropertyConstant() {
            if( comboBox.getItemCount() == 0)
                return null;
            return (WellKnownProperty) comboBox.getSelectedItem();
        }
    }

    /**
     * Common contract of the three node kinds, so code can cast any node of this tree to it and
     * call remove, getDetails or isForPath without knowing which kind it is.
     */
    private interface WellKnownPropertyTreeNode extends DecorativeTreeNode {
        String getDetails();

        /**
         * Declared so getParent can be called through this interface; the DefaultMutableTreeNode
         * method of the same signature satisfies it.
         */
        TreeNode getParent();

        void remove();

        boolean hasError();

        boolean isForPath(Path path);
    }

    /**
     * Calls remove on each selected node; the root and constant nodes do nothing, so only selected
     * property leaves are removed from the editor.
     */
    private void remove() {
        TreePath[] selectionPaths = destinationTree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        for (TreePath selectionPath : selectionPaths) {
            WellKnownPropertyTreeNode wellKnownPropertyTreeNode = (WellKnownPropertyTreeNode) selectionPath.getLastPathComponent();
            wellKnownPropertyTreeNode.remove();
        }
    }

    private void populate() {
        if (editor == null) {
            enableButtonsAppropriately();
            return;
        }
        populateDestinationList();
        enableButtonsAppropriately();
    }

    /**
     * Rebuilds the tree from the editor; with a null editor it leaves an empty root and still
     * refreshes buttons, view and description.
     */
    private void populateDestinationList() {
        destinationRoot.removeAllChildren();
        if (editor != null) {
            addWellKnownProperties();
        }
        enableButtonsAppropriately();
        ((DefaultTreeModel) destinationTree.getModel()).nodeStructureChanged(destinationRoot);
        // Expands each top-level constant so its property rows are visible right after a rebuild.
        Enumeration enumeration = destinationRoot.children();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumeration.nextElement();
            destinationTree.expandPath(new TreePath(treeNode.getPath()));
        }
        // The rebuild clears the selection, so the description is reset to its prompt.
        updateDescription();
    }

    /**
     * Two levels are built: one constant node per EditorWellKnownProperty and under it one leaf
     * per Property, in the order the editor returns them.
     */
    private void addWellKnownProperties() {
        for (EditorWellKnownProperty editorWellKnownProperty : editor.getWellKnownProperties()) {
            PropertyConstantTreeNode propertyConstantNode = new PropertyConstantTreeNode(editorWellKnownProperty);
            destinationRoot.add(propertyConstantNode);
            for (EditorWellKnownProperty.Property property : editorWellKnownProperty.getProperties()) {
                EditorPropertyTreeNode propertyNode = new EditorPropertyTreeNode(property);
                propertyConstantNode.add(propertyNode);
            }
        }
    }

    /**
     * Looks only at the lead selection and returns its Property if it is a leaf; a constant row or
     * no selection yields null.
     */
    private EditorWellKnownProperty.Property getSelectedEditorProperty() {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        Object treeNode = selectionPath.getLastPathComponent();
        if (!(treeNode instanceof EditorPropertyTreeNode)) {
            return null;
        }
        return ((EditorPropertyTreeNode) treeNode).getProperty();
    }

    /**
     * Invisible root; every method is a no-op or returns null or false, so it never matches a path
     * or renders any content.
     */
    private class RootTreeNode extends DefaultMutableTreeNode implements WellKnownPropertyTreeNode {
        public RootTreeNode() {
        }

        public String getDetails() {
            return null;
        }

        public void remove() {
        }

        public boolean hasError() {
            return false;
        }

        public Icon getIcon(LanguageInfo languageInfo) {
            return null;
        }

        public String getText(LanguageInfo languageInfo) {
            return null;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color defaultTreeTextColor, LanguageInfo languageInfo) {
        }

        public boolean isForPath(Path path) {
            return false;
        }
    }

    /**
     * Wraps an EditorWellKnownProperty as its user object; its text, details, error flag and
     * description all come from that object.
     */
    private class PropertyConstantTreeNode extends DefaultMutableTreeNode implements WellKnownPropertyTreeNode {
        public PropertyConstantTreeNode(EditorWellKnownProperty editorWellKnownProperty) {
            super(editorWellKnownProperty);
        }

        public EditorWellKnownProperty getEditorWellKnownProperty() {
            return (EditorWellKnownProperty) getUserObject();
        }

        public Icon getIcon(LanguageInfo languageInfo) {
            return null;
        }

        public String getText( LanguageInfo languageInfo) {
            return getUserObject().toString();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color defaultTreeTextColor, LanguageInfo languageInfo) {
        }

        public String getDetails() {
            return ((EditorWellKnownProperty) getUserObject()).getDetails();
        }

        /**
         * Left empty so that remove, when a constant and its properties are selected together,
         * deletes only the property leaves.
         */
        public void remove() {
        }

        public boolean hasError() {
            return ((EditorWellKnownProperty) getUserObject()).hasError();
        }

        /**
         * Always false, so select only ever highlights property leaves, never a constant row.
         */
        public boolean isForPath(Path path) {
            return false;
        }
    }

    /**
     * Wraps one EditorWellKnownProperty.Property; removal and the error flag are delegated to it.
     */
    private class EditorPropertyTreeNode extends DefaultMutableTreeNode implements WellKnownPropertyTreeNode {
        public EditorPropertyTreeNode(EditorWellKnownProperty.Property property) {
            super(property);
        }

        public Icon getIcon(LanguageInfo languageInfo) {
            return propertyIcon;
        }

        public String getText(LanguageInfo languageInfo) {
            return getUserObject().toString();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color defaultTreeTextColor, LanguageInfo languageInfo) {
        }

        public EditorWellKnownProperty.Property getProperty() {
            return (EditorWellKnownProperty.Property) getUserObject();
        }

        public String getDetails() {
            return getUserObject().toString();
        }

        public void remove() {
            getProperty().remove();
        }

        public boolean hasError()
        {
            return getProperty().hasError();
        }

        /**
         * Matches when the inner getPath values of this property's path and the given path are
         * equal according to equals.
         */
        public boolean isForPath( Path path) {
            return ((EditorWellKnownProperty.Property)getUserObject()).getPath().getPath().equals(path.getPath());
        }
    }

    /**
     * Applies one Used or Not Used answer to every constant covered by the selection, whether the
     * constant itself or one of its property leaves is selected.
     */
    private void markUsage() {
        TreePath[] selectionPaths = destinationTree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        List<PropertyConstantTreeNode> selectedNodes = getSelectedPropertyConstantTreeNodes(selectionPaths);
        if (selectedNodes.isEmpty()) {
            return;
        }
        String message;
        if (selectedNodes.size() == 1) {
            message = "Is this constant used by this microblock";
        } else {
            message = "Are these constants used by this microblock";
        }
        String[] options = new String[]{"Not Used", "Used"};
        int result = JOptionPane.showOptionDialog(parent, message, "Mark Usage", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Option index 0 is "Not Used", so only that choice gives true; "Used" (1) gives false, as
        // does any other return value.
        boolean confirmEmpty = result == 0;
        for (PropertyConstantTreeNode propertyConstantTreeNode : selectedNodes) {
            propertyConstantTreeNode.getEditorWellKnownProperty().confirmEmpty(confirmEmpty);
        }
    }

    /**
     * Maps each selected row to its constant and removes duplicates while keeping first-seen
     * order. Example: selecting constant A and two of A's properties gives the list [A].
     */
    private List<PropertyConstantTreeNode> getSelectedPropertyConstantTreeNodes(TreePath[] selectionPaths) {
        List<PropertyConstantTreeNode> selectedNodes = new ArrayList<PropertyConstantTreeNode>();
        for (TreePath selectionPath : selectionPaths) {
            PropertyConstantTreeNode propertyConstantNode = null;
            WellKnownPropertyTreeNode treeNode = (WellKnownPropertyTreeNode) selectionPath.getLastPathComponent();
            if (treeNode instanceof PropertyConstantTreeNode) {
                propertyConstantNode = (PropertyConstantTreeNode) treeNode;
            } else if (treeNode instanceof EditorPropertyTreeNode) {
                propertyConstantNode = (PropertyConstantTreeNode) treeNode.getParent();
            }
            // contains relies on DefaultMutableTreeNode equality, which is identity, so the same
            // node object is never added twice.
            if (propertyConstantNode != null && !selectedNodes.contains(propertyConstantNode)) {
                selectedNodes.add(propertyConstantNode);
            }
        }
        return selectedNodes;
    }

    /**
     * Shows the description of the constant for the lead selection, walking up from a property
     * leaf; with no usable selection it shows the prompt text instead.
     */
    private void updateDescription() {
        PropertyConstantTreeNode propertyConstantNode = null;
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath != null) {
            WellKnownPropertyTreeNode treeNode = (WellKnownPropertyTreeNode) selectionPath.getLastPathComponent();
            if (treeNode instanceof PropertyConstantTreeNode) {
                propertyConstantNode = (PropertyConstantTreeNode) treeNode;
            } else if (treeNode instanceof EditorPropertyTreeNode) {
                propertyConstantNode = (PropertyConstantTreeNode) treeNode.getParent();
            }
        }
        if (propertyConstantNode == null) {
            descriptionTextArea.setText("Select a node above to see its description.");
        } else {
            descriptionTextArea.setText(propertyConstantNode.getEditorWellKnownProperty().getDescription());
            // Moves the caret to the start so a long, wrapped description is shown from its top
            // rather than its end.
            descriptionTextArea.setCaretPosition(0);
        }
    }

    /**
     * Only the first property selected on the left is searched for; a failed search shows a
     * message dialog.
     */
    private void selectPropertyInList() {
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        if (list.isEmpty()) {
            return;
        }
        ImmutableProperty immutableProperty = list.get(0);
        if (!select(immutableProperty)) {
            JOptionPane.showMessageDialog(parent, "Property Not Found");
        }
    }

    /**
     * Clears the selection, then selects and scrolls to every property leaf whose path equals the
     * editor's path for the property's "value"; returns whether at least one leaf matched.
     */
    private boolean select(ImmutableProperty property) {
        destinationTree.clearSelection();
        if (property == null) {
            return false;
        }
        boolean foundAMatch = false;
        Path path = editor.getXPath(property, "value");
        // Depth-first order visits the leaves before their parents and the root last; the root is
        // skipped because a match on it would be meaningless.
        Enumeration enumeration = destinationRoot.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            Object treeNode = enumeration.nextElement();
            if (treeNode == destinationRoot) {
                continue;
            }
            WellKnownPropertyTreeNode wellKnownPropertyTreeNode = (WellKnownPropertyTreeNode) treeNode;
            if (wellKnownPropertyTreeNode.isForPath(path)) {
                TreePath treePath = new TreePath(((DefaultMutableTreeNode) wellKnownPropertyTreeNode).getPath());
                destinationTree.addSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
                foundAMatch = true;
            }
        }
        return foundAMatch;
    }
}
