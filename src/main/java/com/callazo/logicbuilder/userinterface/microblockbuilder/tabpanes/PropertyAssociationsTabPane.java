/*
 * Shows the current editor's property associations, with their child links, as a tree on the right
 * of this tab, next to the property tree taken from the properties pane on the left. A column of
 * buttons sits between the two trees to add, link, edit, remove and cross-locate entries.
 * editorChanged stores the editor and rebuilds the tree. microblockDefinitionChanged rebuilds it
 * after massive or association changes, and validityChanged pushes this tab's error level to the
 * ErrorReporter. Every edit goes through the editor, using the inner PropertyAssociationUI as the
 * dialog callback; nodes change only when populateDestinationTree rebuilds the tree.
 * performCleanup must be called to undo the three observer registrations made by the constructor.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorPropertyAssociation;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.PropertyAssociationInteraction;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperFindDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class PropertyAssociationsTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
                                                    MicroblockDefinitionEditorService.ValidityChangeObserver
{
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private MicroblockDefinitionEditor editor;
    private PropertyTreePanel propertyTreePanel;
    private JTree destinationTree;
    private RootNode destinationRoot;
    private BuilderButton addButton;
    private BuilderButton addLinkButton;
    private BuilderButton editButton;
    private BuilderButton removeButton;
    private BuilderButton findInPropertiesTreeButton;
    private BuilderButton findInAssociationsTreeButton;
    private JPopupMenu popup;
    /**
     * Set on focus gain to whichever of the two trees, left or right, most recently received
     * focus.
     */
    private Object activeObject;
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;
    private boolean isReadOnly;
    private boolean isAdvancedMode;
    /**
     * Level last sent to the errorReporter; it stays NONE until a property-associations validation
     * arrives for the current editor.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;

    /**
     * Search state shared by find and repeatLastSearch: the last search text, the from-beginning
     * choice offered to the dialog, and an enumeration that resumes across repeated searches.
     */
    private String lastSearchedReferenceName = null;
    private boolean lastSearchFromRoot = false;
    private Enumeration lastSearchEnumeration;

    /**
     * One dialog helper is reused for every add and edit, so callers set its title immediately
     * before handing it to the editor.
     */
    private PropertyAssociationUI propertyAssociationUI;

    public PropertyAssociationsTabPane(JFrame parent,
                                       CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                       LanguageInfo languageInfo, ErrorReporter errorReporter, boolean isReadOnly,
                                       boolean isAdvancedMode, PropertiesPane propertiesPane)
    {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;
        // Assigned before setupUI, because setupUI and the button panel both attach listeners to
        // this panel's tree.
        this.propertyTreePanel = propertiesPane.getPropertyTreePanel();
        // The observers are registered only after the tree and buttons exist, since their
        // callbacks rebuild destinationTree and toggle the buttons.
        setupUI(languageInfo);
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this,true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        // Buttons must exist before getDestinationList, which places them in the side panel and
        // immediately calls enableButtonsAppropriately on them.
        initializeButtons(languageInfo);
        mainPanel.add(getDestinationList(), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        propertyAssociationUI = new PropertyAssociationUI(parent);

        // Focus on the left tree re-evaluates the buttons, because add, link and find-to-right
        // depend on what is selected there.
        propertyTreePanel.getTree().addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                activeObject = propertyTreePanel;
                enableButtonsAppropriately();
            }
        });
    }

    private void initializeButtons(LanguageInfo languageInfo)
    {
        // All six buttons are created even in read-only mode, because enableButtonsAppropriately
        // disables every one of them; they are added to a visible panel only when the tab is
        // editable.
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addAssociation();
            }
        });
        addButton.setToolTipText("Add property association");

        findInPropertiesTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAssociatedPropertyInTree();
            }
        });
        findInPropertiesTreeButton.setToolTipText("Show selected property from the right in the tree on the left");
        
        findInAssociationsTreeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInList();
            }
        });
        findInAssociationsTreeButton.setToolTipText("Show selected property from the left in the list on the right");

        addLinkButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("add-link.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addAssociationLink();
            }
        });
        addLinkButton.setToolTipText("Add property association link");

        editButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectedItem();
            }
        });
        editButton.setToolTipText("Edit selected item");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
        removeButton.setToolTipText("Remove property association");

    }

    private void addAssociation()
    {
        // A null list from the left tree means nothing is selected, and nothing is added.
        List selectedValues = propertyTreePanel.getSelectedValues();
        if(selectedValues == null)
            return;

        // Each selected property becomes its own association through the editor, which uses
        // propertyAssociationUI to ask for the values. The association it returns is then looked
        // up by identity in the right tree and selected.
        for(Object selectedValue : selectedValues)
        {
            ImmutablePropertyNode treeNode = (ImmutablePropertyNode) selectedValue;
            propertyAssociationUI.setTitle(PropertyAssociationUI.PROPERTY_ASSOCIATION);
            EditorPropertyAssociation association = editor.addPropertyAssociation(propertyAssociationUI, treeNode.getProperty());
            selectNode(association);
        }
    }

    private void addAssociationLink()
    {
        // A link needs both a property on the left and an association on the right; if either is
        // missing, the method returns without changes.
        List selectedValues = propertyTreePanel.getSelectedValues();
        if(selectedValues == null)
            return;

        List selectedDestinations = getSelectedDestinationValues();
        if(selectedDestinations == null || selectedDestinations.isEmpty())
            return;

        // Only the first selected destination counts. If it is a link rather than an association,
        // the method returns silently, because links hang only under an association.
        AssociationTreeNode selectedDestinationObject = (AssociationTreeNode) selectedDestinations.get(0);

        if(!(selectedDestinationObject.getUserObject() instanceof EditorPropertyAssociation))
            return;
        
        EditorPropertyAssociation parent = (EditorPropertyAssociation) selectedDestinationObject.getUserObject();

        // Every selected property on the left becomes a separate link under the same parent
        // association.
        for(Object selectedValue : selectedValues)
        {
            ImmutablePropertyNode treeNode = (ImmutablePropertyNode) selectedValue;
            propertyAssociationUI.setTitle(PropertyAssociationUI.PROPERTY_ASSOCIATION_LINK);
            editor.addPropertyAssociationLink(propertyAssociationUI, parent, treeNode.getProperty());
        }
    }

    public void editSelectedItem()
    {
        // Only the first selected node is edited. Its user object decides which editor call is
        // used: an association, or otherwise a link.
        List selectedDestinations = getSelectedDestinationValues();
        if(selectedDestinations == null || selectedDestinations.isEmpty())
            return;

        AssociationTreeNode selectedDestinationObject = (AssociationTreeNode) selectedDestinations.get(0);

        if(selectedDestinationObject.getUserObject() instanceof EditorPropertyAssociation)
            editPropertyAssociation((EditorPropertyAssociation) selectedDestinationObject.getUserObject());
        else
            editPropertyAssociationLink((EditorPropertyAssociation.EditorPropertyAssociationLink) selectedDestinationObject.getUserObject());
    }

    /**
     * Never returns null. With no selection it returns an empty list, and otherwise one node per
     * selected path, in the order the tree reports them.
     */
    public List<AssociationTreeNode> getSelectedDestinationValues()
    {
        List<AssociationTreeNode> values = new ArrayList<AssociationTreeNode>();
        TreePath[] selectionPaths = destinationTree.getSelectionPaths();
        if(selectionPaths == null)
            return values;

        for(TreePath selectionPath : selectionPaths)
            values.add((AssociationTreeNode) selectionPath.getLastPathComponent());

        return values;
    }

    private void remove()
    {
        // Returns null when nothing is selected, so the loop below never runs on an empty tree
        // selection.
        List<AssociationTreeNode> selectedValues = getSelectedPropertyAssociationTreeNodes();
        if(selectedValues == null)
            return;

        // Each selected association or link is removed through the editor; a node of any other
        // type is skipped.
        for(AssociationTreeNode selectedValue : selectedValues)
        {
            if(selectedValue instanceof PropertyAssociationTreeNode)
                editor.removePropertyAssociation(((PropertyAssociationTreeNode) selectedValue).getEditorPropertyAssociation());
            else if(selectedValue instanceof PropertyAssociationLinkTreeNode)
                editor.removePropertyAssociationLink(((PropertyAssociationLinkTreeNode) selectedValue).getEditorPropertyAssociationLink());
        }
    }

    private List<AssociationTreeNode> getSelectedPropertyAssociationTreeNodes()
    {
        // Unlike getSelectedDestinationValues, this returns null when there is no selection and
        // leaves out the root node.
        TreePath[] selectionPaths = destinationTree.getSelectionPaths();
        if(selectionPaths == null)
            return null;

        List<AssociationTreeNode> selection = new ArrayList<AssociationTreeNode>();
        // Remove the RootNode from the selection -- ie only select the user objects for selection.
        for(TreePath selectionPath : selectionPaths)
            if(selectionPath.getLastPathComponent() != destinationTree.getModel().getRoot())
                selection.add((AssociationTreeNode) selectionPath.getLastPathComponent());

        return selection;
    } 


    private Component getDestinationList()
    {
        // The hidden root and the missing root handles make the top-level associations look like a
        // flat list, with each association's links indented beneath it.
        destinationRoot = new RootNode();
        destinationTree = new JTree(destinationRoot);
        destinationTree.setCellRenderer(new PropertyAssociationTreeNodeRenderer(languageInfo));
        destinationTree.setShowsRootHandles(false);
        destinationTree.setRootVisible(false);
        destinationTree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Layout
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);

        // The button column is shown only for editable tabs; in read-only mode the tree stands
        // alone.
        if(!isReadOnly)
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
        setupListeners();
        // Sets the initial button state, with nothing selected on either side.
        enableButtonsAppropriately();
        return panel;
    }

     private void setupListeners()
     {
         // In editable mode getAddRemoveButtonPanel adds a second, identical listener.
         // enableButtonsAppropriately gives the same result however often it runs, so calling it
         // twice does no harm.
         destinationTree.addTreeSelectionListener(new TreeSelectionListener()
         {
             public void valueChanged(TreeSelectionEvent e)
             {
                    enableButtonsAppropriately();
             }
         });

         destinationTree.addFocusListener(new FocusAdapter()
         {
            public void focusGained(FocusEvent e)
            {
                activeObject = destinationTree;
                enableButtonsAppropriately();
            }
         });


         destinationTree.addMouseListener(new MouseAdapter()
         {
             public void mouseClicked(MouseEvent e)
             {
                 // A double click edits the node at the current selection path, not the row under
                 // the pointer; read-only tabs ignore it.
                 if(e.getClickCount() == 2 && !isReadOnly)
                 {
                     TreePath selectionPath = destinationTree.getSelectionPath();
                     if(selectionPath == null)
                         return;

                     ((AssociationTreeNode) selectionPath.getLastPathComponent()).edit();
                 }
             }

             public void mouseReleased(MouseEvent e)
             {
                 // The popup opens on release of the third mouse button, which is normally the
                 // right-hand button.
                 if(e.getButton() == MouseEvent.BUTTON3)
                     displayPopup(e.getPoint());
             }
         });

         // Collapsing the invisible root would hide every row with no handle to reopen it, so that
         // collapse is vetoed; expanding is always allowed.
         destinationTree.addTreeWillExpandListener(new TreeWillExpandListener()
         {
             public void treeWillExpand(TreeExpansionEvent event) {}

             public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
             {
                 if(event.getPath().getLastPathComponent() == destinationRoot)
                     throw new ExpandVetoException(event);
             }
         });


            destinationTree.addKeyListener(new KeyAdapter()
            {
                public void keyReleased(KeyEvent e)
                {
                    // Ctrl+F3 and Ctrl+F open the find dialog, while plain F3 repeats the last
                    // search from where it stopped.
                    if(e.getKeyCode() == KeyEvent.VK_F3)
                    {
                        if((e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
                            find();
                        else
                            repeatLastSearch();
                    }
                    else if(e.getKeyCode() == KeyEvent.VK_F)
                        if((e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
                            find();
                }
            });
     }

    private void repeatLastSearch()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();

        // Starts from the selected node when there is one, otherwise from the root. Passing false
        // keeps the stored enumeration, so the search continues after the previous hit.
        DefaultMutableTreeNode fromNode;
        if(selectionPath == null)
            fromNode = destinationRoot;
        else
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();


        // If no search has run yet, lastSearchedReferenceName is null, findByAttribute returns
        // false, and pressing F3 simply clears the selection.
        if(!findByAttribute(fromNode, lastSearchedReferenceName, false))
            destinationTree.clearSelection();
    }

    private void find()
    {
        if(destinationRoot == null)
            return;

        DeveloperFindDialog findDialog = new DeveloperFindDialog(destinationTree.getParent());
        // The dialog is filled in with the previous text and the from-beginning flag. If the user
        // cancels, the stored search state is left unchanged.
        if(!findDialog.show(true, lastSearchFromRoot, lastSearchedReferenceName))
            return;

        lastSearchedReferenceName = findDialog.getTextFieldValue();
        boolean startOver = findDialog.getSearchFromBeginningValue();

        TreePath selectionPath = destinationTree.getSelectionPath();

        DefaultMutableTreeNode fromNode;
        if(selectionPath == null)
            fromNode = destinationRoot;
        else
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();


        // A failed search clears the selection, so the next F3 finds no selection and starts from
        // the root.
        if(!findByAttribute(fromNode, lastSearchedReferenceName, startOver))
            destinationTree.clearSelection();
    }
    
    /**
     * The enumeration is kept in a field and resumed on each call; startingNode is only skipped if
     * the walk meets it again. depthFirstEnumeration is postorder, so links come before their
     * association and the root comes last. Example: root holds A (links a1, a2) and B, and both a2
     * and B match. The walk runs a1, a2, A, B, root. The first call selects a2 and the next
     * selects B. The third reaches only the root and fails, so the selection is cleared. The
     * fourth finds the walk exhausted, starts over, and selects a2 again.
     */
    private boolean findByAttribute(DefaultMutableTreeNode startingNode, String soughtValue, boolean startOver)
    {
        if(soughtValue == null) return false;
        boolean foundAMatch = false;

        // A fresh walk from the root begins when the caller asks to start over, when no walk
        // exists yet, or when the previous walk is used up. That last case is what makes repeated
        // searches wrap around.
        if(startOver || lastSearchEnumeration == null || !lastSearchEnumeration.hasMoreElements()) {
            startingNode = destinationRoot;
            lastSearchEnumeration = startingNode.depthFirstEnumeration();
        }

        while(lastSearchEnumeration.hasMoreElements() && !foundAMatch)
        {
            Object treeNode = lastSearchEnumeration.nextElement();
            if(treeNode == destinationRoot) continue;
            if(treeNode == startingNode) continue;

            AssociationTreeNode associationTreeNode = (AssociationTreeNode)treeNode;
            // The text of an invalid node includes its error message, so searches also match on
            // error text.
            String value = associationTreeNode.getText(languageInfo);

            if(isAMatch(value, soughtValue))
            {
                foundAMatch = true;
                TreePath treePath = new TreePath(associationTreeNode.getPath());
                destinationTree.setSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
            }
        }

        return foundAMatch;

    }

    /**
     * A case-insensitive substring test: searching for "Name" matches "fullname". An empty search
     * string matches every node, because indexOf of an empty string is 0.
     */
    private boolean isAMatch(String value, String soughtValue)
    {
         soughtValue = soughtValue.toLowerCase();
         value = value.toLowerCase();
         return value.indexOf(soughtValue) != -1;
    }

    private void displayPopup(Point point)
    {
        // The popup is built once, on first use, and reused afterwards.
        if(popup == null)
            createPopup();

        // Right-clicking a row selects it first so the menu actions act on that row. Clicking
        // empty space keeps the current selection.
        int index = destinationTree.getRowForLocation(point.x, point.y);
        if(index != -1)
            destinationTree.setSelectionRow(index);
        
        popup.show(destinationTree, point.x, point.y);
    }

    private void createPopup()
    {
        popup = new JPopupMenu();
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

    private void validateSelectedItemPath()
    {
        List<AssociationTreeNode> selectedValues = getSelectedDestinationValues();
        if(selectedValues == null || selectedValues.isEmpty())
            return;

        // Only the first selected node is validated, using the full path that the node reports.
        AssociationTreeNode selected = selectedValues.get(0);
        if(selected == null) return;
        
        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, selected.getFullPath());
    }

    public void expandAll()
    {
        // breadthFirstEnumeration visits the root first and then each level in turn, so every
        // parent is expanded; expandPath does nothing on leaves such as links.
        Enumeration enumerator = destinationRoot.breadthFirstEnumeration();
        while(enumerator.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumerator.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            destinationTree.expandPath(path);
        }
    }

    /**
     * Only the top-level associations are collapsed. The root stays open, which is also enforced
     * by the collapse veto in setupListeners.
     */
    private void collapseAll()
    {
        Enumeration enumeration = destinationRoot.children();
        while(enumeration.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumeration.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            destinationTree.collapsePath(path);
        }
    }

    private Component getAddRemoveButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Glue at both ends centers the buttons vertically. The larger 30-pixel strut separates
        // the editing group from the two find buttons.
        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(addLinkButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(editButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(findInPropertiesTreeButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(findInAssociationsTreeButton);
        panel.add(Box.createVerticalGlue());
        
        Insets emptyInsets = new Insets(0,0,0,0);
        addButton.setMargin(emptyInsets);
        addLinkButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        findInAssociationsTreeButton.setMargin(emptyInsets);
        findInPropertiesTreeButton.setMargin(emptyInsets);
        panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));

        // Listening to the left tree keeps add, link and find-to-right in step with the property
        // selection there.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // if anything in the propertytree is selected then enable the add button
                enableButtonsAppropriately();
            }
        });
        destinationTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableButtonsAppropriately();
            }
        });
        return panel;
    }

    private void enableButtonsAppropriately()
    {
        // Read-only tabs never show the buttons, but they are still disabled so no action can
        // fire.
        if(isReadOnly)
        {
            addButton.setEnabled(false);
            findInAssociationsTreeButton.setEnabled(false);
            findInPropertiesTreeButton.setEnabled(false);
            removeButton.setEnabled(false);
            editButton.setEnabled(false);
            addLinkButton.setEnabled(false);
            return;
        }

        // Only the lead selection path is examined, even when several rows are selected.
        boolean hasDestinationSelected = false;
        boolean hasRootSelected = false;
        TreePath path = destinationTree.getSelectionPath();
        if(path != null) {
            hasDestinationSelected = true;
            // Despite its name, this flag is true for the root itself or a direct child of the
            // root, which is a top-level association. Selecting association A gives [root, A],
            // whose grandparent path is null, so the flag is true. Selecting link a1 gives [root,
            // A, a1], so the flag is false and add-link stays disabled.
            hasRootSelected = path.getParentPath() == null || path.getParentPath().getParentPath() == null;
        }
        boolean hasPropertySelected = propertyTreePanel.getTree().getSelectionCount() != 0;
        editButton.setEnabled(hasDestinationSelected);
        removeButton.setEnabled(hasDestinationSelected);
        // A link needs a property on the left plus a top-level association on the right.
        addLinkButton.setEnabled(hasPropertySelected && hasDestinationSelected && hasRootSelected);
        addButton.setEnabled(hasPropertySelected);
        findInAssociationsTreeButton.setEnabled(hasPropertySelected);
        findInPropertiesTreeButton.setEnabled(hasDestinationSelected);
    }

    public String getName()
    {
        return "Property Associations";
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public boolean isOnlyForAdvancedUsers()
    {
        // Always true, so this tab is marked as meant only for advanced users whatever the
        // isAdvancedMode field holds.
        return true;
    }

    public void performCleanup()
    {
        // Reverses the three registrations made in the constructor; without this call the static
        // editor service keeps a reference to this tab.
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible) {}

    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        // A null editor is allowed; populateSourceTree then empties the tree and updates the
        // buttons.
        this.editor = editor;
        populateSourceTree();
    }

    /**
     * The selection is cleared first, so switching editors never carries a selection over; with no
     * editor the tree is emptied.
     */
    private void populateSourceTree()
    {
        destinationTree.clearSelection();
        if(editor == null)
        {
            destinationRoot.removeAllChildren();
            ((DefaultTreeModel)destinationTree.getModel()).nodeStructureChanged(destinationRoot);
            enableButtonsAppropriately();
            return;
        }

        // The selection was cleared just above, so populateDestinationTree has no earlier
        // selection to restore here.
        populateDestinationTree();
        enableButtonsAppropriately();
    }

    private void populateDestinationTree()
    {
        // Store the old selection
        Object lastSelected = null;
        TreePath selectionPath = destinationTree.getSelectionPath();
        if(selectionPath != null)
            lastSelected = ((AssociationTreeNode)selectionPath.getLastPathComponent()).getUserObject();


        // The whole tree is rebuilt from the editor's current list each time, rather than patched
        // node by node.
        destinationRoot.removeAllChildren();
        if(editor == null) {
            enableButtonsAppropriately();
            return;
        }
        
        // The nodes are changed directly, not through the model, so nodeStructureChanged is needed
        // for the JTree to reload its rows.
        addEditorPropertyAssociations(editor.getEditorPropertyAssociations());
        ((DefaultTreeModel)destinationTree.getModel()).nodeStructureChanged(destinationRoot);

        // Everything is expanded before the old selection is restored, so the restored row is
        // already visible.
        expandAll();
        
        // restore the last selection
        if(lastSelected != null)
            selectNode(lastSelected);

        enableButtonsAppropriately();
    }

    /**
     * Walks breadth-first and stops at the first node whose user object is the same instance as
     * obj. Associations are therefore matched before any link, and the matching path is selected,
     * scrolled into view and expanded so its links show.
     */
    private void selectNode(Object obj)
    {
        boolean foundAMatch = false;
        Enumeration enumeration = destinationRoot.breadthFirstEnumeration();
        while(enumeration.hasMoreElements() && !foundAMatch)
        {
            Object treeNode = enumeration.nextElement();
            if(treeNode == destinationRoot)
                continue;

            AssociationTreeNode compiledTreeNode = (AssociationTreeNode)treeNode;

            if(compiledTreeNode.getUserObject() == obj)
            {
                foundAMatch = true;
                TreePath treePath = new TreePath(compiledTreeNode.getPath());
                destinationTree.setSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
                destinationTree.expandPath(treePath);
            }
        }
    }

    private void addEditorPropertyAssociations(List<EditorPropertyAssociation> editorPropertyAssociations)
    {
        // Each association gets its links attached before it is added to the root; the order
        // follows the editor's list.
        for(EditorPropertyAssociation propertyAssociation : editorPropertyAssociations)
        {
            PropertyAssociationTreeNode propertyAssociationTreeNode = new PropertyAssociationTreeNode(propertyAssociation);
            addChildren(propertyAssociationTreeNode, propertyAssociation );
            destinationRoot.add(propertyAssociationTreeNode);
        }
    }

    private void addChildren(PropertyAssociationTreeNode propertyAssociationTreeNode, EditorPropertyAssociation propertyAssociation)
    {
        // Each link becomes a leaf under its association, in the order returned by getChildLinks.
        for(EditorPropertyAssociation.EditorPropertyAssociationLink link : propertyAssociation.getChildLinks())
            propertyAssociationTreeNode.add(new PropertyAssociationLinkTreeNode(link));
    }

    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        // No editor means nothing to display, so change notifications are ignored until one is
        // set.
        if(editor == null)
            return;

        // Massive changes and association changes both rebuild the tree; other change types leave
        // it alone.
        if(changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE )
        {
            populateDestinationTree();

        }

        // Association changes also trigger a repaint, so each row redraws its text and valid or
        // invalid colour.
        if(changeType == MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE)
            destinationTree.repaint();
    }

    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
    {
        // Only events from the editor this tab currently shows are handled; events from any other
        // editor are ignored.
        if(this.editor == null || this.editor != editor)
            return;
        
        if(validationType == MicroblockDefinitionEditorService.PROPERTY_ASSOCIATIONS_VALIDATION)
        {
            // The reported level is read from the editor's property-associations level and merged
            // with NONE through getMostSevereErrorLevel before it is stored and sent to the
            // reporter.
            ourErrorLevel = ErrorLevel.getMostSevereErrorLevel(editor.getPropertyAssociationsErrorLevel(), ErrorLevel.NONE);
            errorReporter.setErrorLevel(this, ourErrorLevel);
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if(this.editor == null || this.editor != editor)
            return;
        // Forwards as a property-associations validation, so the level is recomputed from the
        // editor by the three-argument overload above.
        validityChanged(editor, MicroblockDefinitionEditorService.PROPERTY_ASSOCIATIONS_VALIDATION, editor.getPathTranslationsPropertiesErrorLevel());
    }

    private void editPropertyAssociation(EditorPropertyAssociation editorPropertyAssociation)
    {
        // The title is set first because the same dialog object also serves link edits under a
        // different title.
        propertyAssociationUI.setTitle(PropertyAssociationUI.PROPERTY_ASSOCIATION);
        editor.editPropertyAssociation(propertyAssociationUI, editorPropertyAssociation);
    }

    private void editPropertyAssociationLink(EditorPropertyAssociation.EditorPropertyAssociationLink editorPropertyAssociationLink)
    {
        propertyAssociationUI.setTitle(PropertyAssociationUI.PROPERTY_ASSOCIATION_LINK);
        editor.editPropertyAssociationLink(propertyAssociationUI, editorPropertyAssociationLink);
    }

    /**
     * Draws valid nodes in black and invalid ones in red, based on each node's isValid.
     */
    private class PropertyAssociationTreeNodeRenderer extends DecorativeTreeCellRenderer
    {
        public PropertyAssociationTreeNodeRenderer(LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        protected void postProcess(DecorativeTreeNode decorativeTreeNode)
        {
            AssociationTreeNode treeNode = (AssociationTreeNode) decorativeTreeNode;

            if(treeNode.isValid())
                setForeground(Color.black);
            else
                setForeground(Color.red);
        }
    }


    /**
     * Invisible root of the right tree: it has no text and no icon, does nothing on edit, and its
     * full path is a fixed literal.
     */
    private class RootNode extends AssociationTreeNode
    {
        private RootNode()
        {
            super();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        public void paintDecoration(Graphics2D graphics, float width, Color color, LanguageInfo languageInfo) { }

        public String getText(LanguageInfo languageInfo)
        {
            return null;
        }

        public boolean isRoot()
        {
            return true;
        }

        public String getFullPath()
        {
            return "root.node";
        }

        public void edit()
        { }

        public boolean isValid()
        {
            return false;
        }

        public boolean isEqual(AssociationTreeNode other)
        {
            return getFullPath().equals(other.getFullPath());
        }
    }

    /**
     * Base for every row on the right. The user object is either an EditorPropertyAssociation or
     * one of its links; getFullPath is what find-to-left, validate-path and property matching
     * compare against.
     */
    private abstract class AssociationTreeNode extends DefaultMutableTreeNode implements DecorativeTreeNode
    {
        protected AssociationTreeNode(Object userObject)
        {
            setUserObject(userObject);
        }

        protected AssociationTreeNode()
        {}

        abstract public String getFullPath();
        abstract public void edit();
        public abstract boolean isValid();

        /**
         * Subclasses compare two nodes by full path, not by identity.
         */
        abstract public boolean isEqual(AssociationTreeNode other);
    }

    private class PropertyAssociationTreeNode extends AssociationTreeNode
    {
        public PropertyAssociationTreeNode(EditorPropertyAssociation association)
        {
            super(association);
        }

        public EditorPropertyAssociation getEditorPropertyAssociation()
        {
            return (EditorPropertyAssociation) getUserObject();
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return null;
        }

        /**
         * An invalid association shows its text followed by " Error: " and the editor's error
         * message, and that combined text is also what find searches.
         */
        public String getText(LanguageInfo languageInfo)
        {
            if(isValid())
                return getEditorPropertyAssociation().toString();
            
            return getEditorPropertyAssociation().toString() + " Error: " + getEditorPropertyAssociation().getErrorMessage();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo)
        {

        }


        public String getFullPath()
        {
            return getEditorPropertyAssociation().getPath();
        }

        public void edit()
        {
            editPropertyAssociation(getEditorPropertyAssociation());
        }

        public boolean isValid()
        {
            return getEditorPropertyAssociation().isValid();
        }


        public boolean isEqual(AssociationTreeNode other)
        {
            return getFullPath().equals(other.getFullPath());
        }
    }

    /**
     * Leaf row for one link. Its icon is loaded once when the node is built, rather than on every
     * paint.
     */
    private class PropertyAssociationLinkTreeNode extends AssociationTreeNode
    {
        ImageIcon icon;

        public PropertyAssociationLinkTreeNode(EditorPropertyAssociation.EditorPropertyAssociationLink link)
        {
            super(link);
            icon = languageInfo.getImageIcon("junction_sm.gif");
        }

        public EditorPropertyAssociation.EditorPropertyAssociationLink getEditorPropertyAssociationLink()
        {
            return ((EditorPropertyAssociation.EditorPropertyAssociationLink)getUserObject());
        }

        public Icon getIcon(LanguageInfo languageInfo)
        {
            return icon;
        }

        public String getText(LanguageInfo languageInfo)
        {
            if(isValid())
            return getEditorPropertyAssociationLink().toString();
            else
                return getEditorPropertyAssociationLink().toString() + " Error: " + getEditorPropertyAssociationLink().getErrorMessage();
        }

        public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo) { }

        public void edit()
        {
            editPropertyAssociationLink(getEditorPropertyAssociationLink());
        }

        public String getFullPath()
        {
            return getEditorPropertyAssociationLink().getLinkPath();
        }

        /**
         * Both overrides mark a link as a leaf, so it never shows an expand handle even when the
         * tree is fully expanded.
         */
        public boolean isLeaf()
        {
            return true;
        }

        public boolean getAllowsChildren()
        {
            return false;
        }

        public boolean isValid()
        {
            return getEditorPropertyAssociationLink().isValid();
        }

        public boolean isEqual(AssociationTreeNode other)
        {
            return getFullPath().equals(other.getFullPath());
        }
    }


    /**
     * The callback the editor uses to ask the user for an attribute, a value and an enable flag.
     * It fills the controls from EditInfo, shows a modal OK/Cancel dialog, and writes the results
     * back only when OK is pressed.
     */
    private class PropertyAssociationUI implements PropertyAssociationInteraction
    {

        private JTextField valueTextField = new JTextField();
        private DefaultComboBoxModel model;
        private JComboBox attributeComboBox;
        private JCheckBox enableFieldCheckBox;
        private JPanel panel;
        private java.awt.Component parent;
        private String title = PROPERTY_ASSOCIATION;
        public static final String PROPERTY_ASSOCIATION = "Property Association";
        public static final String PROPERTY_ASSOCIATION_LINK = "Property Association Link";


        public PropertyAssociationUI(java.awt.Component parent)
        {
            setupUI(parent);
        }

        /**
         * The panel is built once and reused by every prompt; only the values placed in its
         * controls change from one call to the next.
         */
        public void setupUI(java.awt.Component parent)
        {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            this.parent = parent;
            model = new DefaultComboBoxModel();
            attributeComboBox = new JComboBox(model);
            enableFieldCheckBox = new JCheckBox("Enable Component");

            panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(attributeComboBox, "Attribute:"));
            panel.add(Box.createVerticalStrut(10));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(valueTextField, "Value:"));
            panel.add(Box.createVerticalStrut(10));
            panel.add(enableFieldCheckBox);
            panel.add(Box.createVerticalGlue());
        }

        public boolean promptForValues(EditInfo editInfo,java.util.List attributes)
        {
            String defaultAttribute = editInfo.attribute;
            String triggerValue = editInfo.getValue();

            // The attribute list is rebuilt on every prompt from the list the editor passes in.
            model.removeAllElements();
            // The checkbox is hidden when EditInfo offers no enable option, but its checked state
            // is still written back on OK.
            enableFieldCheckBox.setVisible(editInfo.hasEnableFieldOption());

            for(Object element : attributes)
            {
                String attribute = (String)element;
                model.addElement(attribute);
            }
            // DefaultComboBoxModel selects the first item added, and a non-editable JComboBox
            // ignores setSelectedItem for an item not in its list. So if the default attribute is
            // missing, the first attribute stays selected.
            attributeComboBox.setSelectedItem(defaultAttribute);
            valueTextField.setText(triggerValue);
            enableFieldCheckBox.setSelected(editInfo.enableField);


            int option = JOptionPane.showOptionDialog(parent,
                    panel,
                    title,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    null);

            // Cancel and closing the window both give something other than OK_OPTION, so EditInfo
            // stays untouched and false is returned.
            if(option != JOptionPane.OK_OPTION)
                return false;

            editInfo.attribute = attributeComboBox.getSelectedItem().toString();
            editInfo.setValue(valueTextField.getText());
            editInfo.enableField = enableFieldCheckBox.isSelected();

            return true;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }
    }

  private void selectPropertyInList()
    {
        java.util.List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        // Only the first selected property on the left is looked up on the right.
        if(list.isEmpty()) return;

        ImmutableProperty immutableProperty = list.get(0);
        if(!select(immutableProperty))
            JOptionPane.showMessageDialog(parent, "Property Not Found");

    }

    private boolean select(ImmutableProperty property)
    {
        // The selection is cleared first, so a failed lookup leaves nothing selected on the right.
        destinationTree.clearSelection();

        if(property == null)
            return false;
        boolean foundSelection = false;
        // The property is turned into the path the editor builds for its "value", and that path is
        // compared by string equality with each node's full path.
        Path path = editor.getXPath(property, "value");
        Enumeration enumeration = destinationRoot.depthFirstEnumeration();
        while(enumeration.hasMoreElements())
        {
            Object treeNode = enumeration.nextElement();
            if(treeNode == destinationRoot)
                continue;
            
            AssociationTreeNode associationTreeNode = (AssociationTreeNode) treeNode;
            if(path.getPath().equals(associationTreeNode.getFullPath()))
            {
                TreePath treePath = new TreePath(associationTreeNode.getPath());
                // addSelectionPath accumulates matches, so an association and any links with the
                // same path are all selected together.
                destinationTree.addSelectionPath(treePath);
                destinationTree.scrollPathToVisible(treePath);
                foundSelection = true;
            }
        }
        return foundSelection;
    }

    private void selectAssociatedPropertyInTree()
    {
        TreePath selectionPath = destinationTree.getSelectionPath();
        if(selectionPath == null)
            return;

        // This is the reverse lookup: the selected node's full path is handed to the left panel,
        // which selects the matching property there.
        String path = ((AssociationTreeNode)selectionPath.getLastPathComponent()).getFullPath();
        if(path == null)
            return;
        
        propertyTreePanel.selectProperty(path, true);

    }
}
