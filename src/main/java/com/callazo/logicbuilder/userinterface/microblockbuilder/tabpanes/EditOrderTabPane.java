/*
 * Shows a microblock definition's edit-order fields as a list and lets the user change them,
 * working against a property tree that the tab shares with a properties pane. The tab registers as
 * an observer for three things: switches of the current editor, definition changes and validity
 * changes. editorChanged stores the editor and refills the list. Definition changes rebuild the
 * list only for massive or edit-order changes, and validity notices update the reported error
 * level and the checkbox colour. The button handlers never edit the list model; they call the
 * editor, and the list is rebuilt from the editor when a change notice arrives.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorEditOrderField;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.RenameInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Acts as a tab pane, and as a listener for definition changes and validity changes from the
 * editor service.
 */
public class EditOrderTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver, MicroblockDefinitionEditorService.ValidityChangeObserver
{
    private JPanel mainPanel;
    private JFrame frame;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;
    /**
     * Level reported to errorReporter and returned by getErrorLevel; it stays NONE until an
     * edit-order validation notice arrives for the current editor.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    /**
     * In read-only mode the button column is never built and the checkbox stays disabled.
     */
    private boolean isReadOnly;
    private boolean isAdvancedMode;

    /**
     * Taken from the properties pane, so tree selections made there drive the add and find buttons
     * here.
     */
    private PropertyTreePanel propertyTreePanel;

    private JList destinationList;
    /**
     * Holds only EditOrderFieldHolder objects, which handleSelection, the renderer and the lookups
     * cast to.
     */
    private DefaultListModel destinationModel;
    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton moveUpButton;
    private BuilderButton moveDownButton;
    private BuilderButton editDisplayNameKeyButton;
    private BuilderButton findInListButton;
    private JCheckBox confirmNoEditOrderPropertiesExistCheckBox;

    /**
     * Built lazily on the first right-click.
     */
    private JPopupMenu popup;
    /**
     * Null until editorChanged supplies one; every handler that dereferences it relies on the
     * buttons being disabled while it is null.
     */
    private MicroblockDefinitionEditor editor;

    /**
     * Stores its collaborators, registers the three observers and then builds the UI.
     */
    public EditOrderTabPane(JFrame frame, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, ErrorReporter errorReporter, boolean isReadOnly, boolean isAdvancedMode, PropertiesPane propertiesPane)
    {
        mainPanel = new JPanel(new BorderLayout());
        this.frame = frame;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;

        propertyTreePanel = propertiesPane.getPropertyTreePanel();
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        setupUI(languageInfo);
    }

    /**
     * Undoes each registration made in the constructor; without this call the observerable and the
     * static service keep a reference to this tab.
     */
    public void performCleanup()
    {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * Buttons must exist first, because getDestinationList lays them out and sets their enabled
     * state.
     */
    private void setupUI(LanguageInfo languageInfo)
    {
        initializeButtons(languageInfo);
        mainPanel.add(getDestinationList(languageInfo), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Each button carries only an icon and delegates to a private handler; the move buttons have
     * no tooltip.
     */
    private void initializeButtons(LanguageInfo languageInfo)
    {
        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.add();}});
        addButton.setToolTipText("Add a property");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("remove.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.remove();}});
        removeButton.setToolTipText("Remove the selected property from the edit order");

        findInListButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.selectPropertyInList();}});
        findInListButton.setToolTipText("Show selected property from the left in the list on the right");

        editDisplayNameKeyButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.editDisplayNameKey();}});
        editDisplayNameKeyButton.setToolTipText("Edit display name key");

        moveUpButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-up.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.moveUp();}});
        moveDownButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-down.png")) {public void actionPerformed(ActionEvent e) { EditOrderTabPane.this.moveDown();}});
    }

    /**
     * Creates the checkbox in every mode, because enableButtonsAppropriately and validityChanged
     * set its state even when it is never shown; only advanced mode places it and wires it to the
     * editor.
     */
    private Component getDestinationList(LanguageInfo languageInfo)
    {
        confirmNoEditOrderPropertiesExistCheckBox = new JCheckBox("Confirm No Edit Order Properties Exist (Prevents validation warnings)");

        destinationModel = new DefaultListModel();
        destinationList = new JList(destinationModel);
        destinationList.setCellRenderer(new EditOrderPropertyRenderer());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationList), BorderLayout.CENTER);
        if (isAdvancedMode)
        {
            panel.add(confirmNoEditOrderPropertiesExistCheckBox, BorderLayout.SOUTH);
            // Writes the checkbox state straight into the editor; a toggle while no editor is
            // loaded is dropped.
            confirmNoEditOrderPropertiesExistCheckBox.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (editor != null)
                        editor.setConfirmedHasNoEditOrderProperties(confirmNoEditOrderPropertiesExistCheckBox.isSelected());
                }
            });
        }
        if (!isReadOnly)
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
        else
            confirmNoEditOrderPropertiesExistCheckBox.setEnabled(false);

        // Listeners are attached after the list exists, and the buttons start in a state that
        // matches an empty list and a possibly null editor.
        setupListeners();
        enableButtonsAppropriately();
        return panel;
    }

    /**
     * Vertical glue at both ends centres the button column, and the struts of 10, 40 and 30 pixels
     * split it into groups for add/remove, edit, move and find.
     */
    private Component getAddRemoveButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(40));
        panel.add(editDisplayNameKeyButton);
        panel.add(Box.createVerticalStrut(40));
        panel.add(moveUpButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(moveDownButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(findInListButton);
        panel.add(Box.createVerticalGlue());
        Insets emptyInsets = new Insets(0,0,0,0);
        addButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        editDisplayNameKeyButton.setMargin(emptyInsets);
        findInListButton.setMargin(emptyInsets);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // These selection listeners are registered only when the button panel is built, so button
        // states follow the tree and list selections only in editable mode.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e) {EditOrderTabPane.this.enableButtonsAppropriately();}
        });

        destinationList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e) {EditOrderTabPane.this.enableButtonsAppropriately();}
        });

        return panel;
    }

    /**
     * A list selection moves the tree selection to the matching property, a double-click edits the
     * display-name key unless read-only, and a right-button release opens the popup.
     */
    private void setupListeners()
    {
        destinationList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                EditOrderTabPane.this.handleSelection();
            }
        });

        destinationList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && !isReadOnly)
                    editDisplayNameKey();
            }

            @Override public void mouseReleased(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                    displayPopup(e.getPoint());
            }
        });
    }

    /**
     * Right-clicking first selects the row under the pointer so the popup actions act on it;
     * locationToIndex returns -1 only for an empty list, in which case the selection is left
     * alone.
     */
    private void displayPopup(Point point)
    {
        if (popup == null)
            createPopup();

        int index = destinationList.locationToIndex(point);
        if (index != -1)
            destinationList.setSelectedIndex(index);

        popup.show(destinationList, point.x, point.y);
    }

    private void createPopup()
    {
        popup = new JPopupMenu();
        popup.add(new AbstractAction("Copy") {public void actionPerformed(ActionEvent e){copySelectedItem();}});
        popup.add(new AbstractAction("Validate Path...") {public void actionPerformed(ActionEvent e){validateSelectedItemPath();}});
        popup.add(new AbstractAction("Edit...") {public void actionPerformed(ActionEvent e){editSelectedItem();}});
    }

    /**
     * Uses the first selected row only and reveals that field's property path in the shared tree.
     */
    private void handleSelection()
    {
        EditOrderFieldHolder editOrderFieldHolder = (EditOrderFieldHolder) destinationList.getSelectedValue();
        if (editOrderFieldHolder == null)
            return;

        propertyTreePanel.selectProperty(editOrderFieldHolder.getPropertyPath(), true);
    }

    public String getName()
    {
        return "Edit Order Properties";
    }

    public boolean isOnlyForAdvancedUsers()
    {
        return true;
    }

    /**
     * The tab needs no work when it is shown or hidden.
     */
    public void setVisible(boolean isVisible)
    {
    }

    /**
     * The editor may be null; populate then clears the list and disables every control.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
        populate();
    }

    /**
     * Other change types leave the list untouched, and the checkbox selection is refreshed only by
     * populate on an editor switch, not here.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        if (editor == null)
            return;

        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE)
            populateDestinationList();
    }

    /**
     * Notices for any editor other than the current one are ignored; matching ones are forwarded
     * as an edit-order validation, and the three-argument form reads both levels from the editor
     * again.
     */
    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || (this.editor != editor))
            return;

        validityChanged(editor, MicroblockDefinitionEditorService.EDIT_ORDER_PROPERTY_VALIDATION, editor.getEditOrderErrorLevel()); // ignore Error level
    }

    /**
     * Combines the edit-order level with the non-existent-properties level, keeping the more
     * severe one; for example NONE and a warning report the warning. The checkbox turns red while
     * the second level is not NONE.
     */
    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
    {
        if (this.editor == null || (this.editor != editor))
            return;

        if (validationType == MicroblockDefinitionEditorService.EDIT_ORDER_PROPERTY_VALIDATION)
        {
            ourErrorLevel = ErrorLevel.getMostSevereErrorLevel(editor.getEditOrderErrorLevel(), editor.getEditOrderPropertiesNonExistantErrorLevel());
            errorReporter.setErrorLevel(this, ourErrorLevel);

            if (editor.getEditOrderPropertiesNonExistantErrorLevel() != ErrorLevel.NONE)
                confirmNoEditOrderPropertiesExistCheckBox.setForeground(Color.red);
            else
                confirmNoEditOrderPropertiesExistCheckBox.setForeground(Color.black);

            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    /**
     * With no editor every control is disabled. Otherwise add needs a tree selection and editable
     * mode, find needs only a tree selection, and remove, move and edit need a list selection. The
     * checkbox needs the editor to offer the option, editable mode and advanced mode together.
     */
    private void enableButtonsAppropriately()
    {
        if (editor == null)
        {
            addButton.setEnabled(false);
            findInListButton.setEnabled(false);
            removeButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            editDisplayNameKeyButton.setEnabled(false);
            confirmNoEditOrderPropertiesExistCheckBox.setEnabled(false);
            return;
        }

        boolean hasPropertyTreeSelection = propertyTreePanel.getTree().getSelectionCount() != 0;
        boolean addEnabled = hasPropertyTreeSelection && !isReadOnly;

        boolean hasEditOrderPropertySelection = destinationList.getSelectedValue() != null;
        boolean canAlterEditOrder = hasEditOrderPropertySelection && !isReadOnly;
        addButton.setEnabled(addEnabled);
        findInListButton.setEnabled(hasPropertyTreeSelection);
        removeButton.setEnabled(hasEditOrderPropertySelection);
        moveUpButton.setEnabled(hasEditOrderPropertySelection);
        moveDownButton.setEnabled(hasEditOrderPropertySelection);
        editDisplayNameKeyButton.setEnabled(hasEditOrderPropertySelection);
        boolean confirmEnabled = editor.isConfirmedHasNoEditOrderPropertiesOptionAvailable() && !isReadOnly && isAdvancedMode;
        confirmNoEditOrderPropertiesExistCheckBox.setEnabled(confirmEnabled);
    }

    /**
     * Wraps a field so the list shows its toString text; lookups compare the wrapped field by
     * identity.
     */
    private class EditOrderFieldHolder
    {
        private EditorEditOrderField editOrderField;

        public EditOrderFieldHolder(EditorEditOrderField editOrderField)
        {
            this.editOrderField = editOrderField;
        }

        public String toString()
        {
            return editOrderField.toString();
        }

        public String getPropertyPath()
        {
            return editOrderField.getPropertyPath();
        }
    }

    /**
     * Full reset used on an editor switch: besides rebuilding the list, it copies the editor's
     * confirmation flag into the checkbox.
     */
    private void populate()
    {
        destinationModel.clear();
        destinationList.clearSelection();

        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        populateDestinationList();

        confirmNoEditOrderPropertiesExistCheckBox.setSelected(editor.isConfirmedHasNoEditOrderProperties());

        enableButtonsAppropriately();
    }

    /**
     * Discards every row and the selection, then re-adds the editor's fields in the order the
     * editor returns them; any selection is lost on each rebuild.
     */
    private void populateDestinationList()
    {
        destinationModel.clear();
        destinationList.clearSelection();

        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        addEditOrderProperties(editor.getEditOrderProperties());

        enableButtonsAppropriately();
    }

    /**
     * One holder per field, appended in list order, so model index equals position in the edit
     * order.
     */
    private void addEditOrderProperties(List<EditorEditOrderField> editOrderFields)
    {
        for (EditorEditOrderField editorEditOrderField : editOrderFields)
        {
            EditOrderFieldHolder holder = new EditOrderFieldHolder(editorEditOrderField);
            destinationModel.addElement(holder);
        }
    }

    /**
     * Only the first selected tree property is added; the editor receives interaction objects
     * built on the frame for any attribute choice or naming it asks the user for.
     */
    private void add()
    {
        Property firstSelectedProperty = propertyTreePanel.getFirstSelectedProperty();
        if (firstSelectedProperty == null)
            return;

        editor.addEditOrderField(new SelectAttributeInteractionUI(frame), new RenameInteractionUI(frame, languageInfo), firstSelectedProperty);
    }

    /**
     * Removes every selected row at once; with no selection an empty list is passed.
     */
    private void remove()
    {
        List<EditorEditOrderField> selectedEditOrderFields = getSelectedEditOrderFields();
        editor.removeEditOrderFields(selectedEditOrderFields);
    }

    /**
     * Acts on the first selected row only and lets the field itself run the rename interaction.
     */
    private void editDisplayNameKey()
    {
        EditOrderFieldHolder editOrderFieldHolder = (EditOrderFieldHolder) destinationList.getSelectedValue();
        if (editOrderFieldHolder == null)
            return;

        editOrderFieldHolder.editOrderField.editDisplayNameKey(new RenameInteractionUI(frame, languageInfo));
    }

    private void editSelectedItem()
    {
        JOptionPane.showMessageDialog(frame, "Not Implemented Yet");
    }

    private void validateSelectedItemPath()
    {
        JOptionPane.showMessageDialog(frame, "Not Implemented Yet");
    }

    /**
     * Puts the same text the list displays on the system clipboard, with no clipboard owner.
     */
    private void copySelectedItem()
    {
        EditOrderFieldHolder editOrderFieldHolder = (EditOrderFieldHolder) destinationList.getSelectedValue();
        if (editOrderFieldHolder == null)
            return;

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection string = new StringSelection(editOrderFieldHolder.editOrderField.toString());
        clipboard.setContents(string, null);
    }

    /**
     * Collects the wrapped fields of all selected rows in ascending row order, or returns an empty
     * list when nothing is selected.
     */
    private List<EditorEditOrderField> getSelectedEditOrderFields()
    {
        List<EditorEditOrderField> results = new ArrayList<EditorEditOrderField>();
        Object[] selectedValues = destinationList.getSelectedValues();
        if (selectedValues == null || selectedValues.length == 0)
            return results;

        for (Object value : selectedValues)
        {
            EditOrderFieldHolder selectedValue = (EditOrderFieldHolder) value;
            results.add(selectedValue.editOrderField);
        }

        return results;
    }

    /**
     * Replaces the selection with the rows holding the given fields, adding one row at a time and
     * scrolling to each, so the last match ends up visible. Returns true if at least one field was
     * found; fields that are not in the list are skipped.
     */
    private boolean select(List<EditorEditOrderField> selectedEditOrderFields)
    {
        boolean foundAMatch = false;

        destinationList.clearSelection();
        for (EditorEditOrderField editOrderField : selectedEditOrderFields)
        {
            EditOrderFieldHolder holder = getEditOrderFieldHolder(editOrderField);
            if (holder != null)
            {
                int index = destinationModel.indexOf(holder);
                destinationList.addSelectionInterval(index, index);
                scrollToItem(destinationList, index);
                foundAMatch = true;
            }
        }

        return foundAMatch;
    }

    /**
     * Scrolls the list so the cell at index is in view.
     */
    public static void scrollToItem(JList list, int index)
    {
        Rectangle bounds = list.getCellBounds(index, index);
        list.scrollRectToVisible(bounds);
    }

    /**
     * Linear scan comparing wrapped fields by identity; the loop condition stops at the first
     * match. For example, with three rows and a match at index 1, the loop exits before reading
     * index 2. Returns null when there is no match.
     */
    private EditOrderFieldHolder getEditOrderFieldHolder(EditorEditOrderField editorEditOrderField)
    {
        EditOrderFieldHolder editOrderFieldHolder = null;
        for (int index=0; index < destinationModel.size() && editOrderFieldHolder == null; index++)
        {
            editOrderFieldHolder = (EditOrderFieldHolder) destinationModel.get(index);
            if (editOrderFieldHolder.editOrderField != editorEditOrderField)
                editOrderFieldHolder = null;
        }

        return editOrderFieldHolder;
    }

    /**
     * Captures the selection before the editor reorders, then reselects those same field objects,
     * because a rebuild of the list clears the selection.
     */
    private void moveUp()
    {
        List<EditorEditOrderField> selectedEditOrderFields = getSelectedEditOrderFields();
        editor.moveEditOrderPropertiesUp(selectedEditOrderFields);

        select(selectedEditOrderFields);
    }

    private void moveDown()
    {
        List<EditorEditOrderField> selectedEditOrderFields = getSelectedEditOrderFields();
        editor.moveEditOrderPropertiesDown(selectedEditOrderFields);

        select(selectedEditOrderFields);
    }

    /**
     * One panel and label are reused for every cell, and the two borders take their colours from
     * the list when the renderer is created.
     */
    private class EditOrderPropertyRenderer implements ListCellRenderer
    {
        private JPanel panel;
        private JLabel label;
        private Border focusedBorder;
        private Border notFocusedBorder;

        public EditOrderPropertyRenderer()
        {
            panel = new JPanel();
            label = new JLabel();

            focusedBorder = BorderFactory.createLineBorder(destinationList.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(destinationList.getBackground(), 1);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(label);
            panel.add(Box.createHorizontalGlue());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            EditOrderFieldHolder editOrderField = (EditOrderFieldHolder) value;

            // Selection colours are applied first, so that the error colour below can override the
            // foreground of a selected invalid field.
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

            // A border is set in both cases so that every row has the same one-pixel size whether
            // or not it has focus.
            if (cellHasFocus)
                panel.setBorder(focusedBorder);
            else
                panel.setBorder(notFocusedBorder);

            label.setText(editOrderField.toString());
            if (!editOrderField.editOrderField.isValid())
                label.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);

            // Forces the reused panel to lay out again for the new label text before it is
            // painted.
            label.invalidate();
            panel.invalidate();
            panel.validate();
            return panel;
        }
    }

    /**
     * Uses the first selected tree property, asks the editor for every edit-order field that
     * refers to it and selects all of them; a message is shown when none is in the list.
     */
    private void selectPropertyInList()
    {
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();

        if (list.isEmpty())
            return;

        ImmutableProperty immutableProperty = list.get(0);

        List<EditorEditOrderField> editOrderProperties = editor.getEditOrderProperties(immutableProperty);
        if (!select(editOrderProperties))
            JOptionPane.showMessageDialog(mainPanel, "Property Not Found");
    }
}
