/*
 * Shows a microblock definition's protocol mappable properties as a tree of BACnet objects, their
 * properties, units, default values, conditionals and path nodes, and lets the user create, edit,
 * remap, copy and remove those entries. The constructor builds the Swing panel and then registers
 * this tab for editor changes, definition changes and validity changes; performCleanup removes
 * those three registrations. Each editor change, and each massive or protocol property change,
 * rebuilds the tree from the editor's list of BACnet objects. Edits go through the user object of
 * the selected tree node. The source property is the first selection in the shared property tree
 * panel, and small dialog helpers collect display keys, read-only settings and object info. Button
 * enabling depends on the current editor, the read-only flag and the selections in both trees.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.SwingUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.BoolReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ConditionalReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditReadOnlyInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.BACnetDefaultValuePropertyProxy;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.BACnetObjectNetworkVisibleProxy;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.BACnetObjectObjectInstanceProxy;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.BACnetObjectPropertyProxy;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.BACnetUnitsPropertyProxy;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.Conditional;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorBACnetObject.ConditionalPropertyProxy;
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
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This is for the Protocol Mappable Properties list.
 */
public class ProtocolMappablePropertiesTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver, MicroblockDefinitionEditorService.ValidityChangeObserver
{
    /**
     * Root component returned by getComponent. It is created when the field is declared, so
     * setupUI in the constructor can add the tree panel to it right away.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Owner frame for the path dialogs and the option dialogs opened by the BACnet object prompt
     * and the missing-property message.
     */
    private JFrame parent;

    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private ErrorReporter errorReporter;
    /**
     * Starts at NONE. It changes only when a protocol mappable property validation arrives for the
     * current editor, and getErrorLevel reports it.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    /**
     * When true, the button column is never built, so its selection listeners are never attached.
     * changePathOfSelectedItem returns early, and add and remove stay disabled.
     */
    private boolean isReadOnly;

    /**
     * Current definition editor. It stays null until editorChanged runs, and most handlers return
     * early or disable the buttons while it is null.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Property tree panel taken from the PropertiesPane. Its first selected value is the source
     * property for every add, set and edit action, and this tab also pushes selections back into
     * it.
     */
    private PropertyTreePanel propertyTreePanel;

    private JTree destinationTree;
    /**
     * Hidden root of destinationTree. populateDestinationList clears its children and refills them
     * on every rebuild.
     */
    private RootTreeNode destinationRoot;
    private JTextArea descriptionTextArea;

    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton findInTreeButton;
    /**
     * Built lazily by displayPopup and replaced right after each showing, so the node-specific
     * items added for one right-click never pile up on the next.
     */
    private JPopupMenu popup;
    /**
     * Passed to the editor objects whenever they need a display key, default flag, read-only value
     * or conditional value from the user.
     */
    private ProtocolPropertiesInfo protocolPropertyInfoUI;
    private EditReadOnlyInteractionUI editReadOnlyInteractionUI;
    private LanguageInfo languageInfo;
    /**
     * Loaded after setupUI, but the property-like nodes read it only at render time, so it is set
     * before any node is painted.
     */
    private ImageIcon propertyIcon;
    private BuilderButton plusButton;
    private BACnetObjectInteractionUI baCnetObjectInteractionUI;

    /**
     * The order matters. propertyTreePanel must be set before setupUI, because the button panel
     * attaches a listener to its tree. setupUI must build the tree and buttons before the observer
     * registrations, because editorChanged and populate use them.
     */
    public ProtocolMappablePropertiesTabPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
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
        this.languageInfo = languageInfo;

        propertyTreePanel = propertiesPane.getPropertyTreePanel();

        setupUI(languageInfo);

        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        propertyIcon = languageInfo.getImageIcon("junction_sm.gif");
        protocolPropertyInfoUI = new ProtocolPropertyInfoUI(mainPanel);
        editReadOnlyInteractionUI = new EditReadOnlyInteractionUI(parent);
        baCnetObjectInteractionUI = new BACnetObjectInteractionUI();
    }

    /**
     * Creates four icon-only buttons, one for each action: create object, add property, find in
     * list and remove. They must exist before getDestinationList runs, because
     * enableButtonsAppropriately there sets their enabled state.
     */
    private void initializeButtons(LanguageInfo languageInfo)
    {
        plusButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("add.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                createBACnetObject();
            }
        });
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addProtocolMappableProperty();
            }
        });
        findInTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInList();
            }
        });
        // Only the find button gets a tooltip. The other three show just their icons.
        findInTreeButton.setToolTipText("Show selected property from the left in the list on the right");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
    }

    /**
     * Buttons come first, because getDestinationList may place them in the west column and
     * immediately updates their enabled state.
     */
    private void setupUI(LanguageInfo languageInfo)
    {
        initializeButtons(languageInfo);

        // The tree, the description and the optional button column are all wrapped in one panel in
        // the center of mainPanel, with a 10 pixel empty border around it.
        mainPanel.add(getDestinationList(languageInfo), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public String getName()
    {
        return "Protocol Properties";
    }

    /**
     * Always true, whatever isAdvanced the constructor received.
     */
    public boolean isOnlyForAdvancedUsers()
    {
        return true;
    }

    /**
     * Undoes the three observer registrations made in the constructor, so this tab stops receiving
     * editor, definition and validity callbacks.
     */
    public void performCleanup()
    {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    /**
     * Does nothing. Visibility changes have no effect on this tab's state.
     */
    public void setVisible(boolean isVisible)
    {
    }

    /**
     * Stores the new editor and rebuilds from it. If the editor is null, populate only disables
     * the buttons.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
        populate();
    }

    /**
     * Ignored while no editor is set. Only a massive change or a protocol property change rebuilds
     * the tree, and every other change type leaves it as it is.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        if (editor == null)
        {
            return;
        }
        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE)
        {
            populateDestinationList();
        }
    }

    /**
     * Forwards to the three-argument form as a protocol mappable property validation. The editor
     * check compares references, so events for any other editor instance are dropped.
     */
    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || this.editor != editor)
        {
            return;
        }
        validityChanged(editor, MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_VALIDATION, editor.getProtocolMappablePropertiesErrorLevel());
    }

    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType,
                                ErrorLevel errorLevel)
    {
        // Same reference check as above, so a validity event for another editor instance never
        // touches this tab's error level.
        if (this.editor == null || this.editor != editor)
        {
            return;
        }
        if (validationType == MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_VALIDATION)
        {
            // The level is read fresh from the editor rather than taken from the errorLevel
            // argument. It is then reported to the error reporter under this tab.
            ourErrorLevel = editor.getProtocolMappablePropertiesErrorLevel();
            errorReporter.setErrorLevel(this, ourErrorLevel);
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    /**
     * Builds destinationTree and destinationRoot. The tree is created before
     * getAddRemoveButtonPanel is called, because that method adds a selection listener to it.
     */
    private Component getDestinationList(LanguageInfo languageInfo)
    {
        destinationRoot = new RootTreeNode();
        destinationTree = new JTree(destinationRoot);
        // The root node is hidden, and root handles are shown, so each BACnet object node looks
        // like a top-level entry with its own expand handle.
        destinationTree.setRootVisible(false);
        destinationTree.setShowsRootHandles(true);
        destinationTree.setCellRenderer(new ProtocolMappablePropertyTreeCellRenderer(languageInfo));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);
        panel.add(getDescriptionPanel(), BorderLayout.SOUTH);
        // In read-only mode the west button column is left out entirely.
        if (!isReadOnly)
        {
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
        }
        // A right-button release opens the popup at the pointer. Its actions all work on the
        // tree's current selection path.
        destinationTree.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    displayPopup(e.getPoint());
                }
        }
    });
        // Keeps the description area in step with the selection. When the button column exists, it
        // adds a second listener to this tree.
        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
                                        {
                                            public void valueChanged(TreeSelectionEvent e)
                                            {
                                                updateDescription();
                                            }
                                        });
        // editor is still null at this point, so this disables all four buttons until an editor
        // arrives.
        enableButtonsAppropriately();
        return panel;
    }

    /**
     * Creates descriptionTextArea as a read-only, word-wrapping area with no horizontal scroll
     * bar.
     */
    private Component getDescriptionPanel()
    {
        descriptionTextArea = new JTextArea();
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Description:"), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));
        // A preferred height of 200 holds the description's height in the SOUTH slot of the
        // BorderLayout, and the minimum is set to the same size.
        scrollPane.setPreferredSize(new Dimension(100, 200));
        scrollPane.setMinimumSize(scrollPane.getPreferredSize());
        return panel;
    }

    /**
     * Paints a node's text red when it reports an error. Every node in the tree is cast to
     * MappedPropertyTreeNode here, so any new node type must implement that interface.
     */
    private class ProtocolMappablePropertyTreeCellRenderer extends DecorativeTreeCellRenderer
    {

        public ProtocolMappablePropertyTreeCellRenderer(LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        protected void postProcess(DecorativeTreeNode decorativeTreeNode)
        {
            if (((MappedPropertyTreeNode)decorativeTreeNode).hasError())
            {
                setForeground(Color.RED);
            }
        }
    }

    /**
     * Returns without showing anything when nothing is selected. Object nodes get object-level
     * path items and property nodes get units and default value items, on top of the four base
     * actions.
     */
    private void displayPopup(Point point)
    {
        if (popup == null)
        {
            createPopup();
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }

        // Conditional properties are also EditorPropertyTreeNodes, so they get the Add Units and
        // Add Default Value items too.
        MappedPropertyTreeNode treeNode = (MappedPropertyTreeNode)selectionPath.getLastPathComponent();
        if (treeNode instanceof BACnetObjectTreeNode)
        {
            addBACnetObjectPopup();
        }
        else if (treeNode instanceof EditorPropertyTreeNode)
        {
            addBACnetPropertyPopup();
        }
        // The popup is shown first and the field is then swapped for a fresh base menu. The menu
        // on screen keeps its extra items, while the next right-click starts from the four base
        // actions.
        popup.show(destinationTree, point.x, point.y);
        createPopup();
    }

    /**
     * Appends items that attach the selected left-tree property as units or as a default value of
     * the selected BACnet property.
     */
    private void addBACnetPropertyPopup()
    {
        popup.addSeparator();
        popup.add(new AbstractAction("Add Units")
        {
            public void actionPerformed(ActionEvent e)
            {
                addUnits();
            }
        });
        popup.add(new AbstractAction("Add Default Value")
        {
            public void actionPerformed(ActionEvent e)
            {
                addDefaultValue();
            }
        });
    }

    /**
     * Appends items that attach the selected left-tree property as the object instance path or the
     * network visible path of the selected object.
     */
    private void addBACnetObjectPopup()
    {
        popup.addSeparator();
        popup.add(new AbstractAction("Add Object Instance Path")
        {
            public void actionPerformed(ActionEvent e)
            {
                addObjectInstance();
            }
        });
        popup.add(new AbstractAction("Add Network Visible Path")
        {
            public void actionPerformed(ActionEvent e)
            {
                addNetworkVisible();
            }
        });
    }

    /**
     * Needs a selection in both trees, and acts only when the selected right-hand node holds an
     * EditorBACnetObject. The tree is rebuilt even when nothing was set, so a new child node
     * appears under the object.
     */
    private void addObjectInstance()
    {
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (property == null)
        {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof EditorBACnetObject)
        {
            ((EditorBACnetObject) userObject).setBACnetObjectInstance(property.getProperty(), protocolPropertyInfoUI);
        }
        populate();
        destinationTree.updateUI();
    }

    /**
     * Same flow as addObjectInstance, but it sets the network visible path. The rebuild then adds
     * a network visible node as the object's first child.
     */
    private void addNetworkVisible()
    {
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (property == null)
        {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof EditorBACnetObject)
        {
            ((EditorBACnetObject) userObject).setBACnetObjectNetworkVisible(property.getProperty(), protocolPropertyInfoUI);
        }
        populate();
        destinationTree.updateUI();
    }

    /**
     * Acts only when the selected node's user object is a BACnetObjectPropertyProxy. The rebuild
     * then adds a units child under that property if the proxy now reports units.
     */
    private void addUnits()
    {
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (property == null)
        {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof BACnetObjectPropertyProxy)
        {
            ((BACnetObjectPropertyProxy) userObject).setUnitsPath(property.getProperty(), protocolPropertyInfoUI);
        }
        populate();
        destinationTree.updateUI();
    }

    /**
     * Same flow as addUnits, but it sets the default value path, which the rebuild shows as a
     * default value child of the property.
     */
    private void addDefaultValue()
    {
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (property == null)
        {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof BACnetObjectPropertyProxy)
        {
            ((BACnetObjectPropertyProxy) userObject).setDefaultValuePath(property.getProperty(), protocolPropertyInfoUI);
        }
        populate();
        destinationTree.updateUI();
    }

    /**
     * Base menu shared by every node type: copy details, validate path, change path and edit.
     */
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
        popup.add(new AbstractAction("Edit")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectedItem();
            }
        });
    }

    /**
     * Works only for EditorPropertyTreeNode selections, and does nothing in read-only mode.
     * FixPathEditor takes the property, the editor and the dialog, and beginEdit runs the edit.
     */
    private void changePathOfSelectedItem()
    {
        EditorBACnetObject.PropertyNode selected = getSelectedEditorProperty();
        if (selected == null || isReadOnly)
        {
            return;
        }
        FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
        FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
        fixPathEditor.beginEdit();
    }

    /**
     * Works only for EditorPropertyTreeNode selections. It passes the property path as a string to
     * a ValidatePathDialog checked against the current editor.
     */
    private void validateSelectedItemPath()
    {
        EditorBACnetObject.PropertyNode selected = getSelectedEditorProperty();
        if (selected == null)
        {
            return;
        }
        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, selected.getPath().toString());
    }

    /**
     * Puts the selected node's getDetails text on the system clipboard. For a plain property node,
     * that text is the user object's toString.
     */
    private void copySelectedItem()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        MappedPropertyTreeNode node = (MappedPropertyTreeNode) selectionPath.getLastPathComponent();
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection string = new StringSelection(node.getDetails());
        clipboard.setContents(string, null);
    }

    /**
     * The three checks are independent ifs, so a user object matching more than one type gets each
     * edit. The property edit also needs a selection in the left tree, while conditional and
     * object edits do not.
     */
    private void editSelectedItem()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (userObject instanceof BACnetObjectPropertyProxy && property != null)
        {
            ((BACnetObjectPropertyProxy) userObject).editBACnetObjectProperty(property.getProperty(), protocolPropertyInfoUI);
        }
        if (userObject instanceof EditorBACnetObject.Conditional)
        {
            ((EditorBACnetObject.Conditional) userObject).editConditional(editReadOnlyInteractionUI);
        }
        if (userObject instanceof EditorBACnetObject)
        {
            editBACnetObject((EditorBACnetObject)userObject);
        }
    }

    /**
     * Stacks the four buttons vertically, with glue above and below to centre them. Zero margins
     * keep the buttons tight around their icons.
     */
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
        panel.add(findInTreeButton);
        panel.add(Box.createVerticalGlue());
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        addButton.setMargin(emptyInsets);
        plusButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        findInTreeButton.setMargin(emptyInsets);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // Any change in the left tree's selection re-evaluates which buttons are usable.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableButtonsAppropriately();
            }
        });
        // A selection in the right tree is mirrored into the left tree before the buttons are
        // updated. This listener exists only when the tree is not read-only.
        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                selectProtocolmappableMappablePropertyInTree();
                enableButtonsAppropriately();
            }
        });
        return panel;
    }

    /**
     * Nodes whose getPropertyPath is null, such as the root, object and conditional nodes, leave
     * the left tree untouched. Other nodes select their path's string form in the property tree
     * panel.
     */
    private void selectProtocolmappableMappablePropertyInTree()
    {
        Path selected = getSelectedNodePath();
        if (selected == null)
        {
            return;
        }
        propertyTreePanel.selectProperty(selected.getPath().toString(), true);
    }

    /**
     * With no editor, all four buttons are off. Otherwise the create button is always on. Example:
     * editor set, not read-only, left selection present and right selection empty gives add on,
     * find on and remove off. Add is enabled by the left selection alone, but
     * addProtocolMappableProperty still returns without a right-hand selection.
     */
    private void enableButtonsAppropriately()
    {
        if (editor == null)
        {
            addButton.setEnabled(false);
            plusButton.setEnabled(false);
            findInTreeButton.setEnabled(false);
            removeButton.setEnabled(false);
            return;
        }

        boolean hasProtocolMappablePropertySelection = destinationTree.getSelectionModel().getSelectionCount() != 0;
        boolean canAlterProtocolProperties = hasProtocolMappablePropertySelection && !isReadOnly;

        boolean hasPropertyTreeSelection = propertyTreePanel.getTree().getSelectionCount() != 0;
        boolean canAdd = hasPropertyTreeSelection && !isReadOnly;

        plusButton.setEnabled(true);

        addButton.setEnabled(canAdd);
        findInTreeButton.setEnabled(hasPropertyTreeSelection);
        removeButton.setEnabled(canAlterProtocolProperties);
    }

    /**
     * Runs only if the prompt was confirmed. The editor creates the object, and the new node is
     * appended directly under the root without a full rebuild. updateUI then repaints the tree.
     */
    private void createBACnetObject()
    {
        if (baCnetObjectInteractionUI.promptForInfo())
        {
            EditorBACnetObject editorBACnetObject = editor.createBACnetObject(baCnetObjectInteractionUI.getReferenceName(), baCnetObjectInteractionUI.getBaCnetObjectType(), baCnetObjectInteractionUI.getObjectIndex(), baCnetObjectInteractionUI.getObjectNamePath());
            BACnetObjectTreeNode baCnetObjectTreeNode = new BACnetObjectTreeNode(editorBACnetObject);
            destinationRoot.add(baCnetObjectTreeNode);
            destinationTree.updateUI();
        }
    }

    /**
     * The prompt starts from blank fields and object number 1, not from the object's current
     * values. Cancel or an invalid number leaves the object unchanged.
     */
    private void editBACnetObject(EditorBACnetObject editorBACnetObject)
    {
        if (baCnetObjectInteractionUI.promptForInfo())
        {
            editorBACnetObject.editBACnetObject(baCnetObjectInteractionUI.getReferenceName(), baCnetObjectInteractionUI.getBaCnetObjectType(),  baCnetObjectInteractionUI.getObjectIndex(), baCnetObjectInteractionUI.getObjectNamePath());
        }
    }

    /**
     * Holds the answers from the last confirmed prompt. One instance serves both create and edit,
     * so getters return the previous confirmed values until the next prompt succeeds.
     */
    private class BACnetObjectInteractionUI
    {
        private String referenceName;
        private String objectNamePath;
        private int objectIndex;
        private BACnetObjectType baCnetObjectType;

        /**
         * Shows display key, object number and type in one option dialog. The type combo lists
         * every BACnetObjectType and starts on the first one, and the number field starts at 1.
         */
        public boolean promptForInfo()
        {
            JPanel panel = new JPanel();
            LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
            panel.setLayout(layout);

            JLabel referenceNameLabel = new JLabel("Display Key:");
            JTextField referenceNameField = new JTextField();
            panel.add(SwingUtility.createLabelComponentPanel(referenceNameLabel, referenceNameField, 3, 0, 0));

            panel.add(Box.createVerticalStrut(5));

            JLabel objectNumberLabel = new JLabel("Object Number:");
            JTextField objectNumberField = new JTextField("1");
            panel.add(SwingUtility.createLabelComponentPanel(objectNumberLabel, objectNumberField, 3, 0, 0));

            JLabel typeLabel = new JLabel("Type:");
            JComboBox typeCombo = new JComboBox(BACnetObjectType.values());
            panel.add(SwingUtility.createLabelComponentPanel(typeLabel, typeCombo, 3, 0, 0));

            String[] choices = { "OK", "Cancel" };
            int response = JOptionPane.showOptionDialog(parent, panel, "Add New Protocol Prop", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, choices, choices[0]);

            // Index 0 is OK in the choices array. Cancel gives 1 and closing the dialog gives -1,
            // and both return false.
            if (response != 0)
            {
                return false;
            }

            // Non-numeric text in the object number field is reported and treated as not confirmed.
            int enteredIndex;
            // Integer.valueOf accepts "12" and "-3" but rejects "1.5" and " 12", because it does
            // not trim spaces.
            try
            {
                enteredIndex = Integer.valueOf(objectNumberField.getText());
            }
            catch (NumberFormatException e)
            {
                JOptionPane.showMessageDialog(parent, "Object Number must be a whole number.");
                return false;
            }
            // The fields are assigned only after parsing succeeds, so a failed prompt keeps the
            // previous confirmed values.
            referenceName = referenceNameField.getText();
            objectIndex = enteredIndex;
            baCnetObjectType = (BACnetObjectType)typeCombo.getSelectedItem();

            return true;
        }

        public String getReferenceName()
        {
            return referenceName;
        }

        public String getObjectNamePath()
        {
            return objectNamePath;
        }

        public int getObjectIndex()
        {
            return objectIndex;
        }

        public BACnetObjectType getBaCnetObjectType()
        {
            return baCnetObjectType;
        }
    }

    /**
     * Common contract of every node in the destination tree. getParent is declared so code holding
     * only this interface can walk upward, and DefaultMutableTreeNode supplies it.
     */
    private interface MappedPropertyTreeNode extends DecorativeTreeNode
    {
        String getDetails();
        TreeNode getParent();
        void remove();
        boolean hasError();
        boolean isForPath(Path path);
        Path getPropertyPath();
    }

    /**
     * Needs selections in both trees. A property directly under an object, or the object node
     * itself, adds to that object, and a conditional node adds a conditional property. Selecting
     * units, default value, path or conditional property nodes does nothing. The tree is not
     * rebuilt here.
     */
    private void addProtocolMappableProperty()
    {
        ImmutablePropertyNode property = (ImmutablePropertyNode) propertyTreePanel.getFirstSelectedValue();
        if (property == null)
        {
            return;
        }
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return;
        }
        BACnetObjectTreeNode baCnetObjectTreeNode = null;
        MappedPropertyTreeNode treeNode = (MappedPropertyTreeNode) selectionPath.getLastPathComponent();
        if (treeNode instanceof EditorPropertyTreeNode && treeNode.getParent() instanceof BACnetObjectTreeNode)
        {
            // Conditional properties are also EditorPropertyTreeNodes but sit under a
            // ConditionalTreeNode, so only a property under an object node is used here.
            baCnetObjectTreeNode = (BACnetObjectTreeNode) treeNode.getParent();
        }
        else if (treeNode instanceof BACnetObjectTreeNode)
        {
            baCnetObjectTreeNode = (BACnetObjectTreeNode) treeNode;
        }
        if (baCnetObjectTreeNode != null)
        {
            baCnetObjectTreeNode.getEditorMappableProperty().addBACnetObjectProperty(property.getProperty(), protocolPropertyInfoUI);
        }
        if (treeNode instanceof ConditionalTreeNode)
        {
            ConditionalTreeNode conditionalTreeNode = (ConditionalTreeNode) treeNode;
            conditionalTreeNode.getEditorMappableProperty().addConditionalProperty(property.getProperty(), protocolPropertyInfoUI);
        }
    }

    /**
     * Handles multiple selected nodes. Each node forwards remove to its own user object. Root and
     * conditional nodes ignore it, and the tree is not rebuilt here.
     */
    private void remove()
    {
        TreePath[] selectionPaths = destinationTree.getSelectionPaths();
        if (selectionPaths == null)
        {
            return;
        }
        for (TreePath selectionPath : selectionPaths)
        {
            MappedPropertyTreeNode mappedPropertyTreeNode = (MappedPropertyTreeNode) selectionPath.getLastPathComponent();
            mappedPropertyTreeNode.remove();
        }
    }

    /**
     * Buttons are updated in both branches, so a null editor leaves them all disabled.
     */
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
     * Clears and refills the root, then calls nodeStructureChanged, because the nodes were changed
     * directly rather than through the model. The breadth-first walk expands parents before
     * children, so the whole tree ends up open. The description is refreshed afterward, since the
     * old selection no longer points at live nodes.
     */
    private void populateDestinationList()
    {
        destinationRoot.removeAllChildren();
        if (editor != null)
        {
            addMappableProperties();
        }
        enableButtonsAppropriately();
        ((DefaultTreeModel) destinationTree.getModel()).nodeStructureChanged(destinationRoot);
        // Expanding a leaf path has no effect, so visiting every node is enough to open every
        // branch.
        Enumeration enumeration = destinationRoot.breadthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumeration.nextElement();
            destinationTree.expandPath(new TreePath(treeNode.getPath()));
        }
        updateDescription();
    }

    /**
     * Under each object, the order is network visible node, object instance node, then one node
     * per property. Example: an object with a network visible path and two properties, one with
     * units, gets three children, and that property gets one child.
     */
    private void addMappableProperties()
    {
        for (EditorBACnetObject editorMappable : editor.getProtocolMappableProperties())
        {
            BACnetObjectTreeNode baCnetObjectTreeNode = new BACnetObjectTreeNode(editorMappable);
            destinationRoot.add(baCnetObjectTreeNode);
            if (editorMappable.hasBACnetObjectNetworkVisible())
            {
                BACnetObjectNetworkVisibleProxy networkVisibleProxy = editorMappable.getBACnetObjectNetworkVisibleProxy();
                NetworkVisibleTreeNode networkVisibleTreeNode = new NetworkVisibleTreeNode(networkVisibleProxy);
                baCnetObjectTreeNode.add(networkVisibleTreeNode);
            }
            if (editorMappable.hasBACnetObjectObjectInstance())
            {
                BACnetObjectObjectInstanceProxy objectInstanceProxy = editorMappable.getBACnetObjectObjectInstanceProxy();
                ObjectInstanceTreeNode objectInstanceTreeNode = new ObjectInstanceTreeNode(objectInstanceProxy);
                baCnetObjectTreeNode.add(objectInstanceTreeNode);
            }
            for (BACnetObjectPropertyProxy property : editorMappable.getBACnetProperties())
            {
                EditorPropertyTreeNode propertyTreeNode = new EditorPropertyTreeNode(property);
                baCnetObjectTreeNode.add(propertyTreeNode);
                if (property.hasUnits())
                {
                    // Units and default values are fetched from the object by the property's
                    // BACnet object property, and each becomes a child of the property node.
                    BACnetUnitsPropertyProxy unitsPropertyProxy = editorMappable.getBACnetUnitsProperty(property.getBaCnetObjectProperty());
                    propertyTreeNode.add(new UnitsPropertyTreeNode(unitsPropertyProxy));
                }
                if (property.hasDefaultValue())
                {
                    BACnetDefaultValuePropertyProxy defaultValuePropertyProxy = editorMappable.getBACnetDefaultValueProperty(property.getBaCnetObjectProperty());
                    propertyTreeNode.add(new DefaultValuePropertyTreeNode(defaultValuePropertyProxy));
                }
                Conditional conditional = property.getConditional();
                if (conditional != null)
                {
                    // A conditional hangs under its property, and each of its conditional
                    // properties becomes an EditorPropertyTreeNode under the conditional.
                    ConditionalTreeNode conditionalTreeNode = new ConditionalTreeNode(conditional);
                    propertyTreeNode.add(conditionalTreeNode);

                    List<ConditionalPropertyProxy> list = conditional.getConditionalProperties();
                    for(ConditionalPropertyProxy conditionalProperty : list)
                    {
                        EditorPropertyTreeNode conditionalPropertyTreeNode = new EditorPropertyTreeNode(conditionalProperty);
                        conditionalTreeNode.add(conditionalPropertyTreeNode);
                    }
                }
            }
        }
    }

    /**
     * Returns null when nothing is selected or when the first selected node is not an
     * EditorPropertyTreeNode. With several nodes selected, only the first selection path counts.
     */
    private EditorBACnetObject.PropertyNode getSelectedEditorProperty()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return null;
        }
        Object treeNode = selectionPath.getLastPathComponent();
        if (!(treeNode instanceof EditorPropertyTreeNode))
        {
            return null;
        }
        return ((EditorPropertyTreeNode) treeNode).getProperty();
    }

    /**
     * Returns null for no selection. Otherwise it returns the node's own property path, which is
     * null for root, object and conditional nodes.
     */
    private Path getSelectedNodePath()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath == null)
        {
            return null;
        }
        Object treeNode = selectionPath.getLastPathComponent();
        if (!(treeNode instanceof MappedPropertyTreeNode))
        {
            return null;
        }
        return ((MappedPropertyTreeNode) treeNode).getPropertyPath();
    }

    /**
     * Hidden root. It implements the node interface so renderer and popup casts never fail on it.
     * Every method returns null or false or does nothing.
     */
    private class RootTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public String getDetails()
        {
            return null;
        }

        public void remove()
        {
        }

        public boolean hasError()
        {
            return false;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return null;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Path getPropertyPath()
        {
            return null;
        }
    }

    /**
     * Wraps an EditorBACnetObject. isForPath is false and getPropertyPath is null, so find never
     * selects an object node, and selecting one does not move the left tree.
     */
    private class BACnetObjectTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public BACnetObjectTreeNode(EditorBACnetObject editorBACnetObject)
        {
            super(editorBACnetObject);
        }

        /**
         * updateDescription, addProtocolMappableProperty and createBACnetObject reach the wrapped
         * object through this method.
         */
        public EditorBACnetObject getEditorMappableProperty()
        {
            return (EditorBACnetObject) getUserObject();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getDetails()
        {
            return ((EditorBACnetObject) getUserObject()).getDetails();
        }

        public void remove()
        {
            ((EditorBACnetObject) getUserObject()).remove();
        }

        public boolean hasError()
        {
            return ((EditorBACnetObject) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Path getPropertyPath()
        {
            return null;
        }
    }

    /**
     * Used both for an object's BACnet properties and for a conditional's properties. With
     * ObjectInstanceTreeNode, it is one of the two node types that find can match.
     */
    private class EditorPropertyTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public EditorPropertyTreeNode(EditorBACnetObject.PropertyNode property)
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

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public EditorBACnetObject.PropertyNode getProperty()
        {
            return (EditorBACnetObject.PropertyNode) getUserObject();
        }

        public String getDetails()
        {
            return getUserObject().toString();
        }

        public void remove()
        {
            getProperty().remove();
        }

        public boolean hasError()
        {
            return getProperty().hasError();
        }

        /**
         * Matches when the wrapped property's path equals the path built by select from the
         * left-tree property.
         */
        public boolean isForPath(Path path)
        {
            return ((EditorBACnetObject.PropertyNode) getUserObject()).getPath().equals(path);
        }

        public Path getPropertyPath()
        {
            return ((EditorBACnetObject.PropertyNode) getUserObject()).getPath();
        }
    }

    /**
     * Wraps a Conditional. Its remove does nothing, so removing a selected conditional has no
     * effect, while its child properties can still be removed one by one.
     */
    private class ConditionalTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public ConditionalTreeNode(Conditional conditional)
        {
            super(conditional);
        }

        public Conditional getEditorMappableProperty()
        {
            return (Conditional) getUserObject();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getDetails()
        {
            return ((Conditional) getUserObject()).getDetails();
        }

        public void remove()
        {
        }

        public boolean hasError()
        {
            return ((Conditional) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Path getPropertyPath()
        {
            return null;
        }
    }

    /**
     * isForPath is false even though a path exists, so find never selects a units node. Selecting
     * it does still push its path into the left tree.
     */
    public class UnitsPropertyTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public UnitsPropertyTreeNode(BACnetUnitsPropertyProxy unitsPropertyProxy)
        {
            super(unitsPropertyProxy);
        }

        public String getDetails()
        {
            return ((BACnetUnitsPropertyProxy) getUserObject()).getDetails();
        }

        public void remove()
        {
            ((BACnetUnitsPropertyProxy) getUserObject()).remove();
        }

        public boolean hasError()
        {
            return ((BACnetUnitsPropertyProxy) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return propertyIcon;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public Path getPropertyPath()
        {
            return ((BACnetUnitsPropertyProxy) getUserObject()).getPath();
        }
    }

    /**
     * Same as the units node: find skips it, but selecting it pushes its path into the left tree.
     */
    public class DefaultValuePropertyTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public DefaultValuePropertyTreeNode(BACnetDefaultValuePropertyProxy defaultValuePropertyProxy)
        {
            super(defaultValuePropertyProxy);
        }

        public String getDetails()
        {
            return ((BACnetDefaultValuePropertyProxy) getUserObject()).getDetails();
        }

        public void remove()
        {
            ((BACnetDefaultValuePropertyProxy) getUserObject()).remove();
        }

        public boolean hasError()
        {
            return ((BACnetDefaultValuePropertyProxy) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return propertyIcon;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public Path getPropertyPath()
        {
            return ((BACnetDefaultValuePropertyProxy) getUserObject()).getPath();
        }
    }

    /**
     * Wraps the object's network visible proxy. find skips it, but selecting it pushes its path
     * into the left tree.
     */
    public class NetworkVisibleTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public NetworkVisibleTreeNode(BACnetObjectNetworkVisibleProxy networkVisibleProxy)
        {
            super(networkVisibleProxy);
        }

        /**
         * The user object here is a BACnetObjectNetworkVisibleProxy, which gives the details.
         */
        public String getDetails()
        {
            return ((BACnetObjectNetworkVisibleProxy) getUserObject()).getDetails();
        }

        public void remove()
        {
            ((BACnetObjectNetworkVisibleProxy) getUserObject()).remove();
        }

        public boolean hasError()
        {
            return ((BACnetObjectNetworkVisibleProxy) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return false;
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return propertyIcon;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public Path getPropertyPath()
        {
            return ((BACnetObjectNetworkVisibleProxy) getUserObject()).getPath();
        }
    }

    /**
     * Unlike the units, default value and network visible nodes, this node answers isForPath from
     * its path, so find can select it.
     */
    public class ObjectInstanceTreeNode extends DefaultMutableTreeNode implements MappedPropertyTreeNode
    {
        public ObjectInstanceTreeNode(BACnetObjectObjectInstanceProxy ObjectInstanceProxy)
        {
            super(ObjectInstanceProxy);
        }

        /**
         * The user object here is a BACnetObjectObjectInstanceProxy, which gives the details.
         */
        public String getDetails()
        {
            return ((BACnetObjectObjectInstanceProxy) getUserObject()).getDetails();
        }


        public void remove()
        {
            ((BACnetObjectObjectInstanceProxy) getUserObject()).remove();
        }

        public boolean hasError()
        {
            return ((BACnetObjectObjectInstanceProxy) getUserObject()).hasError();
        }

        public boolean isForPath(Path path)
        {
            return ((BACnetObjectObjectInstanceProxy) getUserObject()).getPath().equals(path);
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return propertyIcon;
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color backgroundColor, LanguageInfo languageInfo)
        {
        }

        public String getText(LanguageInfo languageInfo)
        {
            return getUserObject().toString();
        }

        public Path getPropertyPath()
        {
            return ((BACnetObjectObjectInstanceProxy) getUserObject()).getPath();
        }
    }

    /**
     * Only a selected BACnet object node has a description. Any other node, or no selection, shows
     * the prompt text instead.
     */
    private void updateDescription()
    {
        BACnetObjectTreeNode baCnetObjectTreeNode = null;
        TreePath selectionPath = destinationTree.getSelectionPath();
        if (selectionPath != null)
        {
            MappedPropertyTreeNode treeNode = (MappedPropertyTreeNode)selectionPath.getLastPathComponent();
            if (treeNode instanceof BACnetObjectTreeNode)
            {
                baCnetObjectTreeNode = (BACnetObjectTreeNode) treeNode;
            }
        }
        if (baCnetObjectTreeNode == null)
        {
            descriptionTextArea.setText("Select a node above to see its description.");
        }
        else
        {
            descriptionTextArea.setText(baCnetObjectTreeNode.getEditorMappableProperty().getDescription());
            // Moves the caret back to the start, so a long description is scrolled to its top.
            descriptionTextArea.setCaretPosition(0);
        }
    }

    /**
     * Searches only for the first property selected in the left tree. A message box reports when
     * no node in the right tree matches.
     */
    private void selectPropertyInList()
    {
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        if (list.isEmpty())
        {
            return;
        }
        ImmutableProperty immutableProperty = list.get(0);
        if (!select(immutableProperty))
        {
            JOptionPane.showMessageDialog(parent, "Property Not Found");
        }
    }

    /**
     * Clears the selection first, so a failed search leaves nothing selected. The target path is
     * the editor's XPath for the property's value attribute. The depth-first walk adds every
     * matching node, so more than one node can end up selected. Each addition fires the selection
     * listeners, which also sync the left tree when the button column exists.
     */
    private boolean select(ImmutableProperty property)
    {
        destinationTree.clearSelection();
        if (property == null)
        {
            return false;
        }
        boolean foundAMatch = false;

        Path path = editor.getXPath(property, "value");
        Enumeration enumeration = destinationRoot.depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            Object treeNode = enumeration.nextElement();

            if (treeNode == destinationRoot)
            {
                continue;
            }

            MappedPropertyTreeNode mappedPropertyTreeNode = (MappedPropertyTreeNode)treeNode;
            if (mappedPropertyTreeNode.isForPath(path))
            {
                TreePath treePath = new TreePath(((DefaultMutableTreeNode)mappedPropertyTreeNode).getPath());
                destinationTree.addSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
                foundAMatch = true;
            }
        }

        return foundAMatch;
    }

    /**
     * Passed to editor objects as their ProtocolPropertiesInfo. It keeps the last confirmed
     * display key, default flag, ReadOnly value and conditional value for the editor to read back
     * through the getters.
     */
    public static class ProtocolPropertyInfoUI extends SelectAttributeInteractionUI implements ProtocolPropertiesInfo
    {
        private String displayKey;
        private boolean isDefault;
        private ReadOnly readOnly;
        private String value;

        private ProtocolPropertyInfoUI(Component parent)
        {
            super(parent);
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Opens an input dialog with no parent component. Cancel stores null as the value.
         */
        public void promptForValue()
        {
            value = JOptionPane.showInputDialog("Conditional Value");
        }

        /**
         * Prompts with blank fields. The read-only combo then starts on its first entry, True.
         */
        public boolean promptForInfo()
        {
            return promptForInfo(null);
        }

        /**
         * When a property is given, the fields start from its display key, default flag and
         * matching read-only preset. A preset choice stores a copy() of the enum's ReadOnly rather
         * than the constant the enum holds.
         */
        public boolean promptForInfo(BACnetObjectProperty baCnetObjectProperty)
        {
            JPanel panel = new JPanel();
            LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
            panel.setLayout(layout);

            JLabel displayKeyLabel = new JLabel("Display Key:");
            JTextField displayKeyField = new JTextField();
            panel.add(SwingUtility.createLabelComponentPanel(displayKeyLabel, displayKeyField, 3, 0, 0));

            panel.add(Box.createVerticalStrut(10));
            JPanel checkPanel = new JPanel();
            LayoutManager checkLayout = new BoxLayout(checkPanel, BoxLayout.X_AXIS);
            checkPanel.setLayout(checkLayout);
            JCheckBox isDefaultCheckBox = new JCheckBox("is Default");
            isDefaultCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
            checkPanel.add(isDefaultCheckBox);
            checkPanel.add(Box.createHorizontalGlue());
            panel.add(checkPanel);

            panel.add(Box.createVerticalStrut(10));

            JLabel typeLabel = new JLabel("Read Only:");
            JComboBox typeCombo = new JComboBox(ReadOnlyTypes.values());
            panel.add(SwingUtility.createLabelComponentPanel(typeLabel, typeCombo, 3, 0, 0));

            String[] choices = { "OK", "Cancel" };

            if (baCnetObjectProperty != null)
            {
                displayKeyField.setText(baCnetObjectProperty.getDisplayNameKey());
                isDefaultCheckBox.setSelected(baCnetObjectProperty.isDefault());
                // If the property's ReadOnly equals none of the preset values, the lookup returns
                // null, the combo shows no selection and OK keeps the property's own value.
                typeCombo.setSelectedItem(ReadOnlyTypes.getReadOnlyType(baCnetObjectProperty.getReadOnly()));
            }

            int response = JOptionPane.showOptionDialog(parent, panel, "Protocol Property Info", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, choices, choices[0]);

            // Same convention as the object prompt: only index 0, OK, counts as confirmed, and no
            // field is changed otherwise.
            if (response != 0)
            {
                return false;
            }

            displayKey = displayKeyField.getText();
            isDefault = isDefaultCheckBox.isSelected();
            ReadOnlyTypes readOnlyType = (ReadOnlyTypes)typeCombo.getSelectedItem();
            readOnly = readOnlyType == null ? baCnetObjectProperty.getReadOnly() : readOnlyType.getReadOnly().copy();

            return true;
        }

        public String getDisplayKey()
        {
            return displayKey;
        }

        public boolean isDefault()
        {
            return isDefault;
        }

        public ReadOnly getReadOnly()
        {
            return readOnly;
        }
    }

    /**
     * Four read-only presets offered in the combos. getReadOnlyType maps an existing ReadOnly back
     * to a preset.
     */
    private enum ReadOnlyTypes
    {
        True(new BoolReadOnly(true)),
        False(new BoolReadOnly(false)),
        And(new ConditionalReadOnly(new ArrayList<>(), ConditionalReadOnly.Type.AND)),
        Or(new ConditionalReadOnly(new ArrayList<>(), ConditionalReadOnly.Type.OR));

        ReadOnly readOnly;

        ReadOnlyTypes(ReadOnly readOnly)
        {
            this.readOnly = readOnly;
        }

        public ReadOnly getReadOnly()
        {
            return readOnly;
        }

        /**
         * Returns the first preset whose ReadOnly is equal to the argument, in declaration order,
         * or null when none matches.
         */
        public static ReadOnlyTypes getReadOnlyType(ReadOnly readOnly)
        {
            for (ReadOnlyTypes readOnlyType : ReadOnlyTypes.values())
            {
                if (readOnlyType.getReadOnly().equals(readOnly))
                {
                    return readOnlyType;
                }
            }
            return null;
        }
    }

    /**
     * Prompt used by Conditional.editConditional. It keeps the read-only value from the last
     * confirmed dialog, which stays null until one is confirmed.
     */
    private class EditReadOnlyInteractionUI implements EditReadOnlyInteraction
    {
        private ReadOnly readOnly;
        private Component parent;

        private EditReadOnlyInteractionUI(Component parent)
        {
            this.parent = parent;
        }

        /**
         * Cancel or closing the dialog leaves the stored value unchanged. OK replaces it with a
         * new object built for the chosen preset.
         */
        public void promptForInfo()
        {
            JPanel panel = new JPanel();
            LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
            panel.setLayout(layout);
            JLabel typeLabel = new JLabel("Read Only:");
            JComboBox typeCombo = new JComboBox(ReadOnlyTypes.values());
            panel.add(SwingUtility.createLabelComponentPanel(typeLabel, typeCombo, 3, 0, 0));

            String[] choices = { "OK", "Cancel" };
            int response = JOptionPane.showOptionDialog(parent, panel, "Read Only Info", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, choices, choices[0]);

            if (response != 0)
            {
                return;
            }

            ReadOnlyTypes readOnlyType = (ReadOnlyTypes)typeCombo.getSelectedItem();
            createReadOnlyObject(readOnlyType);
        }

        /**
         * Builds a new ReadOnly for each choice rather than reusing the enum's own instance. False
         * has no case of its own and takes the default branch.
         */
        private void createReadOnlyObject(ReadOnlyTypes readOnlyType)
        {
            switch (readOnlyType)
            {
                case True:
                    readOnly = new BoolReadOnly(true);
                    break;

                case And:
                    readOnly = new ConditionalReadOnly(new ArrayList<>(), ConditionalReadOnly.Type.AND);
                    break;

                case Or:
                    readOnly = new ConditionalReadOnly(new ArrayList<>(), ConditionalReadOnly.Type.OR);
                    break;

                default:
                    readOnly = new BoolReadOnly(false);
                    break;
            }
        }

        public ReadOnly getReadOnly()
        {
            return readOnly;
        }
    }
}
