/*
 * Shows the current microblock definition editor's path-translation ("simulator-only") properties
 * as a list, beside the property tree supplied by the PropertiesPane. Users can move selected tree
 * nodes into the list, remove items, reorder, sort and re-edit them, and can find list entries for
 * a tree node. The tab observes three sources: changes of the current editor, changes to the
 * definition, and validity changes. It registers with all three in the constructor and unregisters
 * in performCleanup. User actions here only call editor methods. The list model is rebuilt from
 * the editor when a matching change notification arrives, and every rebuild or selection change
 * recomputes which buttons are enabled.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorPathTranslationProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class PathTranslationPropertyTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
                                                       MicroblockDefinitionEditorService.ValidityChangeObserver
{
    private JPanel mainPanel = new JPanel(new BorderLayout());

    /**
     * Null until the first editorChanged call, and null again whenever no definition is open; most
     * handlers check it first, and enableButtonsAppropriately disables everything while it is
     * null.
     */
    private MicroblockDefinitionEditor editor;
    private PropertyTreePanel propertyTreePanel;

	/**
	 * Holds EditorPathTranslationProperty items in the same order the editor returns them; every
	 * handler casts selected values to that type.
	 */
	private JList destinationList;
    private DefaultListModel destinationModel;
    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton moveUpButton;
    private BuilderButton moveDownButton;
    private BuilderButton renameButton;
    private BuilderButton sortButton;
    private BuilderButton findInListButton;

    private JCheckBox confirmNoSimulationOnlyPropertiesExistCheckBox;

	private JPopupMenu popup;
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;
    private boolean isReadOnly;
    private boolean isAdvancedMode;

    /**
     * Last severity computed in validityChanged; stays NONE until the first
     * PATH_TRANSLATIONS_PROPERTIES_VALIDATION callback for the current editor.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;

    public PathTranslationPropertyTabPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                          LanguageInfo languageInfo, ErrorReporter errorReporter, boolean isReadOnly,
                                          boolean isAdvancedMode, PropertiesPane propertiesPane)
    {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;
        // The property tree belongs to the properties pane, so this tab shares that tree's
        // selection rather than owning a tree of its own.
        propertyTreePanel = propertiesPane.getPropertyTreePanel();
        // Builds the list, model and buttons before any observer is registered, because observer
        // callbacks reach populate and enableButtonsAppropriately, which dereference those fields.
        setupUI(languageInfo);
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        // Switching editors rebuilds everything via populate, including the confirm checkbox
        // state, unlike definition changes, which rebuild only the list.
        this.editor = editor;
        populate();
    }

    public void performCleanup()
    {
        // Must be called when the tab is discarded so the static service lists and the observable
        // stop calling back into this instance.
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    /**
     * Intentionally empty; visibility is managed by whatever hosts getComponent.
     */
    public void setVisible(boolean isVisible)
    {
    }

    public String getName()
    {
        return "Simulator-Only Properties";
    }

    public boolean isOnlyForAdvancedUsers()
    {
        return true;
    }

    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        // A notification can arrive while no editor is current; without this guard,
        // populateDestinationList would still run on a definition change.
        if (editor == null)
        {
            return;
        }

		// Only whole-definition changes and path-translation changes affect this list, so other
		// change types leave the model and selection untouched.
		if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE)
		{
            populateDestinationList();
        }

		// A path-translation change also repaints, so renderer state such as the invalid-item
		// colour is redrawn after the rebuild.
		if (changeType == MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE)
		{
			destinationList.repaint();
        }
    }

    private void initializeButtons(LanguageInfo languageInfo)
    {
        // The move, rename, add, find and remove buttons show only icons from the language
        // resources, with no text; sort is the only text button.
        moveUpButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-up.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveUp();
            }
        });

        moveDownButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-down.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                moveDown();
            }
        });

        renameButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                renameProperty();
            }
        });

        sortButton = new BuilderButton(new AbstractAction("Sort")
        {
            public void actionPerformed(ActionEvent e)
            {
                sortProperties();
            }
        });

        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                add();
            }
        });

        findInListButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPropertyInList();
            }
        });
        findInListButton.setToolTipText("Show selected property from the left in the list on the right");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        initializeButtons(languageInfo);
        mainPanel.add(getDestinationList(), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Created after the list panel and used only by add and renameProperty, which hand it to
        // the editor so the editor can prompt for a GQL expression and attribute.
        gqlExpressionUI = new GQLExpressionUI(parent);
    }

	private Component getDestinationList()
	{
		destinationModel = new DefaultListModel();
		// The list must exist before the renderer is constructed, because the renderer reads this
		// list's selection and background colours for its borders.
		destinationList = new JList(destinationModel);
		PathTranslationPropertyRenderer renderer = new PathTranslationPropertyRenderer();
		destinationList.setCellRenderer(renderer);

        // Created whatever the mode so enableButtonsAppropriately and populate can always
        // reference it, even when it is never added to the panel.
        confirmNoSimulationOnlyPropertiesExistCheckBox = new JCheckBox("Confirm No Simulator-Only Properties Exist (Prevents validation warnings)");
		destinationList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
               // Tree syncing waits for the final selection event so a drag selection does not
               // select a tree node for every intermediate row.
               if (!e.getValueIsAdjusting())
               {
                   selectNodeInTree();
               }
            }
        });

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(destinationList), BorderLayout.CENTER);

        // In read-only mode the side button panels are never built, so the listeners they register
        // for button enablement are also absent.
        if (!isReadOnly)
        {
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
            panel.add(getActionPanel(), BorderLayout.EAST);
        }
        else
        {
            confirmNoSimulationOnlyPropertiesExistCheckBox.setEnabled(false);
        }

        if (isAdvancedMode)
        {
            // The checkbox is shown only in advanced mode, and enableButtonsAppropriately also
            // requires advanced mode before enabling it.
            panel.add(confirmNoSimulationOnlyPropertiesExistCheckBox, BorderLayout.SOUTH);
            //noinspection serial
            confirmNoSimulationOnlyPropertiesExistCheckBox.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Clicking with no editor open changes only the box and is not stored
                    // anywhere.
                    if (editor != null)
                    {
                        editor.setConfirmedHasNoPathTranslations(confirmNoSimulationOnlyPropertiesExistCheckBox.isSelected());
                    }
                }
            });
        }

        destinationList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Double-click renames only when editable; the rename button is absent in
                // read-only mode, so this is the only path that needs the check.
                if (e.getClickCount() == 2 && !isReadOnly)
                {
                    renameProperty();
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                // The popup appears on right-button release in both modes; each popup action
                // applies its own read-only rule.
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    displayPopup(e.getPoint());
                }
            }
        });

		// Runs while editor is still null, so every button and the checkbox start disabled until
		// an editor arrives.
		enableButtonsAppropriately();
		return panel;
	}

	private void displayPopup(Point point)
	{
		// The menu is built lazily on first use and reused for later clicks.
		if (popup == null)
		{
			createPopup();
		}

		// JList returns the nearest cell for a point, and -1 only when the list is empty, so a
		// click below the last row selects the last row before the menu opens.
		int index = destinationList.locationToIndex(point);
		if (index != -1)
		{
			destinationList.setSelectedIndex(index);
        }

		popup.show(destinationList, point.x, point.y);
    }

    private void createPopup()
    {
        popup = new JPopupMenu();
        //noinspection serial
        popup.add(new AbstractAction("Copy")
        {
            public void actionPerformed(ActionEvent e)
            {
                copySelectedItem();
            }
        });

        //noinspection serial
        popup.add(new AbstractAction("Validate Path...")
        {
            public void actionPerformed(ActionEvent e)
            {
                validateSelectedItemPath();
            }
        });

        //noinspection serial
        popup.add(new AbstractAction("Change Path...")
        {
            public void actionPerformed(ActionEvent e)
            {
                changePathOfSelectedItem();
            }
        });
    }

    private void changePathOfSelectedItem()
	{
		EditorPathTranslationProperty selected = (EditorPathTranslationProperty)destinationList.getSelectedValue();
		// The popup is offered in read-only mode too, so this action must refuse there itself.
		if (selected == null || isReadOnly)
		{
			return;
        }

        FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
        // FixPathEditor drives the dialog and applies the result through the editor; this tab does
        // nothing after beginEdit returns.
        FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
        fixPathEditor.beginEdit();
    }

	private void validateSelectedItemPath()
	{
		EditorPathTranslationProperty selected = (EditorPathTranslationProperty)destinationList.getSelectedValue();
		// Validation does not modify anything, so unlike Change Path it is allowed in read-only
		// mode.
		if (selected == null)
		{
			return;
        }
        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, ((EditorPathTranslationProperty)destinationList.getSelectedValue()).getFullPath());
    }

	private void copySelectedItem()
	{
		EditorPathTranslationProperty selected = (EditorPathTranslationProperty)destinationList.getSelectedValue();
		if (selected == null)
		{
			return;
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Copies the property's details text, not the label shown in the list.
        StringSelection selection = new StringSelection(selected.getDetails());
        clipboard.setContents(selection, null);
    }

	private void enableButtonsAppropriately()
	{
		if (editor == null)
		{
			addButton.setEnabled(false);
			findInListButton.setEnabled(false);
			removeButton.setEnabled(false);
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
            renameButton.setEnabled(false);
            sortButton.setEnabled(false);
            confirmNoSimulationOnlyPropertiesExistCheckBox.setEnabled(false);
            return;
        }

        // For example, one list row selected, nothing selected in the tree and editable mode:
        // remove, move and rename enable, while add and find stay disabled.
        boolean hasPathTranslationSelection = (destinationList.getSelectedIndex() != -1);
        boolean canAlterPathTranslations = (hasPathTranslationSelection && !isReadOnly);

        // Add and find depend on the left-hand tree, so the tree selection listener in
        // getAddRemoveButtonPanel must keep calling this method.
        boolean hasPropertyTreeSelection = (propertyTreePanel.getTree().getSelectionCount() != 0);
        boolean canAdd = (hasPropertyTreeSelection && !isReadOnly);

        addButton.setEnabled(canAdd);
        findInListButton.setEnabled(hasPropertyTreeSelection);
        removeButton.setEnabled(canAlterPathTranslations);
        moveUpButton.setEnabled(canAlterPathTranslations);
        moveDownButton.setEnabled(canAlterPathTranslations);
        renameButton.setEnabled(canAlterPathTranslations);
		// Sorting an empty list is pointless, so sort needs at least one item as well as editable
		// mode.
		sortButton.setEnabled(destinationModel.getSize() != 0 && !isReadOnly);

        // The editor decides whether the confirmation is meaningful at all; read-only and
        // non-advanced modes always keep the box disabled.
        boolean canConfirm = (editor.isConfirmedHasNoPathTranslationsOptionAvailable() && !isReadOnly && isAdvancedMode);
		confirmNoSimulationOnlyPropertiesExistCheckBox.setEnabled(canConfirm);
	}

	private Component getAddRemoveButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(addButton);
		panel.add(Box.createVerticalStrut(10));
		panel.add(removeButton);
		panel.add(Box.createVerticalStrut(30));
		panel.add(findInListButton);
		panel.add(Box.createVerticalGlue());
		Insets emptyInsets = new Insets(0, 0, 0, 0);
		addButton.setMargin(emptyInsets);
		removeButton.setMargin(emptyInsets);
        findInListButton.setMargin(emptyInsets);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		// These listeners are what keep button enablement current as either selection changes;
		// they are registered only in editable mode, where the buttons exist.
		propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableButtonsAppropriately();
            }
        });

        destinationList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				enableButtonsAppropriately();
			}
        });
        return panel;
	}
    
    private Component getActionPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(moveUpButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(moveDownButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(renameButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(sortButton);
        panel.add(Box.createVerticalGlue());
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        moveDownButton.setMargin(emptyInsets);
        moveUpButton.setMargin(emptyInsets);
        renameButton.setMargin(emptyInsets);
        renameButton.setToolTipText("Rename Property");
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // Called again here, once all buttons have been placed; with editor still null it simply
        // disables them all.
        enableButtonsAppropriately();
        return panel;
    }

    private void moveUp()
    {
        Object[] selectedValues = destinationList.getSelectedValues();
        // JList returns an empty array rather than null when nothing is selected, so an empty
        // selection still reaches the editor.
        if (selectedValues == null)
        {
            return;
        }

        // The selection is set from the indices the editor returns, not kept from before, because
        // the moved items now sit at other positions.
        int[] newSelection = editor.movePathTranslationsPropertiesUp(Arrays.asList(selectedValues));
        destinationList.setSelectedIndices(newSelection);
    }

    private void moveDown()
    {
        Object[] selectedValues = destinationList.getSelectedValues();
        if (selectedValues == null)
        {
            return;
        }
        int[] newSelection = editor.movePathTranslationsPropertiesDown(Arrays.asList(selectedValues));
        destinationList.setSelectedIndices(newSelection);

    }

    private void add()
    {
        // Every selected tree node is added, each through its own editor call; the list is not
        // updated here but rebuilt when the change notification arrives.
        List selectedValues = propertyTreePanel.getSelectedValues();
        if (selectedValues == null)
        {
            return;
        }

        Iterator iterator = selectedValues.iterator();
        while (iterator.hasNext())
        {
            ImmutablePropertyNode treeNode = (ImmutablePropertyNode)iterator.next();
            editor.addPathTranslationProperty(gqlExpressionUI, treeNode.getProperty());
        }
    }

    private void remove()
    {
        Object[] selectedValues = destinationList.getSelectedValues();
        if (selectedValues == null)
        {
            return;
        }
		// Each selected item is removed through a separate editor call; as with add, the list
		// model is refreshed only through the change notification.
		for (Object selectedItem : selectedValues)
		{
			EditorPathTranslationProperty property = (EditorPathTranslationProperty)selectedItem;
			editor.removePathTranslationProperty(property);
        }
	}

	private void populate()
    {
        // Clearing first means a switch to a null editor leaves an empty list with disabled
        // buttons instead of the previous definition's items.
        destinationModel.clear();
		destinationList.clearSelection();
        if (editor == null)
		{
            enableButtonsAppropriately();
			return;
        }
        populateDestinationList();
        // setSelected fires no action event, so loading the stored flag here does not write it
        // back through the checkbox's listener.
        confirmNoSimulationOnlyPropertiesExistCheckBox.setSelected(editor.isConfirmedHasNoPathTranslations());
        enableButtonsAppropriately();
        // Revalidates the shared property tree after an editor switch, since that tree is owned by
        // the properties pane rather than by this tab.
        propertyTreePanel.getTree().revalidate();
    }

    private void populateDestinationList()
    {
        // Clearing the selection fires the list's selection listeners, which recompute button
        // enablement and may find no selection.
        destinationModel.clear();
		destinationList.clearSelection();

        if (editor == null)
		{
            enableButtonsAppropriately();
			return;
		}

        addPathTranslationProperties(editor.getPathTranslationProperties(), destinationList);
        enableButtonsAppropriately();
    }

	private void addPathTranslationProperties(List<EditorPathTranslationProperty> pathTranslationProperties, JList list)
	{
		// Items are appended in the editor's order, so the indices returned by the move methods
		// match positions in this model.
		for (EditorPathTranslationProperty pathTranslationProperty : pathTranslationProperties)
		{
			((DefaultListModel)list.getModel()).addElement(pathTranslationProperty);
        }
    }

    /**
     * A single panel and label are reused for every cell, so each call must reset the colours and
     * border it set for the previous cell.
     */
    private class PathTranslationPropertyRenderer implements ListCellRenderer
    {
        private JPanel panel = new JPanel();
		private JLabel label = new JLabel();
		private Border focusedBorder;
		private Border notFocusedBorder;

        public PathTranslationPropertyRenderer()
        {
			// Both borders are one pixel wide; the unfocused one uses the list background so it is
			// invisible, and the cell size stays the same whether focused or not.
			focusedBorder = BorderFactory.createLineBorder(destinationList.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(destinationList.getBackground(), 1);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(label);
			panel.add(Box.createHorizontalGlue());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            EditorPathTranslationProperty property = (EditorPathTranslationProperty)value;

            if (isSelected)
            {
                panel.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }
            else
            {
                panel.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            if (cellHasFocus)
            {
                panel.setBorder(focusedBorder);
            }
            else
            {
                panel.setBorder(notFocusedBorder);
            }

            // Set after the selection colours, so an invalid property is drawn in the error colour
            // even when it is selected.
            if (!property.isValid())
            {
                label.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
            }
            label.setText(property.toString());
            label.invalidate();
            panel.invalidate();
            panel.validate();
            return panel;
        }
    }

    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
    {
        // Notifications about any editor other than the current one are ignored, so an editor in
        // another window cannot change this tab's status.
        if (this.editor == null || this.editor != editor)
        {
            return;
        }
        if (validationType == MicroblockDefinitionEditorService.PATH_TRANSLATIONS_PROPERTIES_VALIDATION)
        {
            // The tab reports the more severe of its property errors and its missing-translation
            // errors, and the passed errorLevel argument is not used; both levels are read again
            // from the editor.
            ourErrorLevel = ErrorLevel.getMostSevereErrorLevel(editor.getPathTranslationsPropertiesErrorLevel(), editor.getPathTranslationsNonExistantErrorLevel());
            errorReporter.setErrorLevel(this, ourErrorLevel);
            // Red marks the checkbox whenever the editor reports missing translations, pointing
            // the user to the confirmation that avoids that warning.
            if (editor.getPathTranslationsNonExistantErrorLevel() != ErrorLevel.NONE)
            {
                confirmNoSimulationOnlyPropertiesExistCheckBox.setForeground(Color.red);
            }
            else
            {
                confirmNoSimulationOnlyPropertiesExistCheckBox.setForeground(Color.black);
            }

            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || this.editor != editor)
        {
            return;
        }
        // Delegates as a PATH_TRANSLATIONS_PROPERTIES_VALIDATION event, so this overload always
        // triggers the full recompute in the method above.
        validityChanged(editor, MicroblockDefinitionEditorService.PATH_TRANSLATIONS_PROPERTIES_VALIDATION, editor.getPathTranslationsPropertiesErrorLevel());
    }

    /**
     * Used by the rename button and by double-click; the double-click path is ignored in
     * read-only mode.
     */
    private void renameProperty()
    {
        Object selectedValue = destinationList.getSelectedValue();
        if (selectedValue == null)
        {
            return;
        }
        EditorPathTranslationProperty property = (EditorPathTranslationProperty)selectedValue;
        // Despite the method name, this re-edits the property's GQL expression and attribute
        // through the shared prompt rather than a separate name field.
        editor.editPathTranslationPropertyGQLExpression(gqlExpressionUI, property);
    }

    private void selectNodeInTree()
    {
        EditorPathTranslationProperty pathTranslationProperty = (EditorPathTranslationProperty)destinationList.getSelectedValue();
        if (pathTranslationProperty == null)
        {
            return;
        }

        // Moves the shared tree's selection to the property this translation targets, found by its
        // XPath.
        propertyTreePanel.selectProperty(pathTranslationProperty.getPropertyXPath(), true);
    }

    private void sortProperties()
    {
        // The list is not reordered here; it is rebuilt when the editor's change notification
        // reaches microblockDefinitionChanged.
        editor.sortPathTranslationProperties();
    }

    private GQLExpressionUI gqlExpressionUI;

    /**
     * A single instance is reused for every prompt: the panel is built once, while the field
     * values are reset on each promptForValues call.
     */
    private class GQLExpressionUI implements MicroblockDefinitionEditor.GQLExpressionInteraction
    {
        private JTextField gqlTextField = new JTextField();
        private DefaultComboBoxModel model;
        private JComboBox attributeComboBox;
        private JPanel panel;
        private Component parent;
        /**
         * Holds the result of the last dialog only; promptForValues overwrites it on every call.
         */
        private int option;

        public GQLExpressionUI(Component parent)
        {
            setupUI(parent);
        }

        public void setupUI(Component parent)
        {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            this.parent = parent;
            model = new DefaultComboBoxModel();
            attributeComboBox = new JComboBox(model);

            panel.setAlignmentX(Component.LEFT_ALIGNMENT);

            panel.add(AddResourcePanel.getComponentWithHeaderPanel(gqlTextField, "GQL Expression:"));
            panel.add(Box.createVerticalStrut(10));
            panel.add(AddResourcePanel.getComponentWithHeaderPanel(attributeComboBox, "Attribute:"));

            panel.add(Box.createVerticalGlue());
        }

        public boolean promptForValues(List attributes, Values values)
        {
            gqlTextField.setText(values.gqlExpression);
            // The combo box is refilled from the attributes given for this prompt, so choices from
            // an earlier prompt never remain.
            model.removeAllElements();

            for (Iterator iterator = attributes.iterator(); iterator.hasNext();)
            {
                String attribute = (String)iterator.next();
                model.addElement(attribute);
            }

            // A non-editable combo box ignores an item that is not in its model, so an unknown
            // stored attribute leaves the first attribute added still selected.
            attributeComboBox.setSelectedItem(values.attribute);

            option = JOptionPane.showOptionDialog(parent, panel, "Create GQL Expression", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                                                  null, null, null);

            // Cancel or closing the window returns false and leaves values unchanged. For example,
            // with attributes [a, b], a stored attribute of b and the text x on OK, values becomes
            // attribute b and expression x, and the method returns true.
            if (option != JOptionPane.OK_OPTION)
            {
                return false;
            }
            values.attribute = attributeComboBox.getSelectedItem().toString();
            values.gqlExpression = gqlTextField.getText();
            return true;
        }
    }

    private void selectPropertyInList()
    {
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        if (list.isEmpty())
        {
            return;
        }

        // Only the first selected tree property is searched for, even when several nodes are
        // selected.
        ImmutableProperty immutableProperty = list.get(0);
        List<EditorPathTranslationProperty> selected = editor.getPathTranslationProperties(immutableProperty);
        boolean foundAMatch = false;
        // The old selection is cleared before matching, so afterwards only the translations of
        // this property are selected; if nothing matches, the list is left with no selection.
        destinationList.clearSelection();

        for (Iterator<EditorPathTranslationProperty> iterator = selected.iterator(); iterator.hasNext();)
        {
            EditorPathTranslationProperty pathTranslationProperty = iterator.next();
            int index = destinationModel.indexOf(pathTranslationProperty);
            // Each match is added to the existing selection rather than replacing it, so a
            // property with several translations ends with all of them selected.
            destinationList.addSelectionInterval(index, index);
            EditOrderTabPane.scrollToItem(destinationList, index);
            foundAMatch = true;
        }

        if (!foundAMatch)
        {
            JOptionPane.showMessageDialog(parent, "Property Not Found");
        }
    }
}
