/*
 * Swing tab that lists the current editor's metric properties next to the property tree shared
 * with the properties pane. Users can add tree selections as metric properties, remove them, edit
 * their default values, find them from the tree, and confirm that none exist. The constructor
 * registers this pane for editor, definition and validity notifications, and performCleanup
 * removes all three. Editor switches rebuild the whole view, definition changes rebuild the list,
 * and validity changes update the reported error level and the checkbox colour. Button and
 * checkbox enabling is recomputed from editor presence, read-only and advanced flags, and the
 * selections in the tree and the list.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorMetricProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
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
import java.util.Iterator;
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

public class MetricPropertiesTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
                                                MicroblockDefinitionEditorService.ValidityChangeObserver{
    private JFrame parent;
    private LanguageInfo languageInfo;
    private MicroblockDefinitionEditor editor;
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private PropertyTreePanel propertyTreePanel;
    private JList destinationList;
    private DefaultListModel destinationModel;
    private BuilderButton editDefaultButton;
    private BuilderButton addButton;
    private BuilderButton removeButton;
    private BuilderButton findInListButton;
    private JPopupMenu popup;
    private JCheckBox confirmNoMetricPropertiesExistCheckBox;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private ErrorReporter errorReporter;
    /**
     * When true, the button panel is left out, the checkbox is disabled, double-click editing is
     * ignored and "Change Path..." does nothing.
     */
    private boolean isReadOnly;
    /**
     * Starts at NONE and changes only when a metric-properties validation notification arrives for
     * the current editor; getErrorLevel returns it.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    private boolean isAdvancedMode;

    public MetricPropertiesTabPane(JFrame parent,
                                   CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                   LanguageInfo languageInfo,
                                   ErrorReporter errorReporter,
                                   boolean isReadOnly, boolean isAdvancedMode,
                                   PropertiesPane propertiesPane) {
        this.errorReporter = errorReporter;
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        // The tree belongs to the properties pane, so selecting in the list selects nodes there,
        // and the tree's selection drives add and find.
        this.propertyTreePanel = propertiesPane.getPropertyTreePanel();

        // The widgets are built before any registration because every callback (populate,
        // populateDestinationList, enableButtonsAppropriately) dereferences them.
        setupUI();
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    public Component getComponent() {
        return mainPanel;
    }

    public String getName() {
        return "Metric Properties";
    }

    public boolean isOnlyForAdvancedUsers() {
        return true;
    }

    /**
     * Unregisters all three observers; without this call the pane keeps receiving notifications
     * after the tab is discarded.
     */
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible) {
    }

    /**
     * The editor may be null; populate then clears the list and disables every control.
     */
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        populate();
    }

    /**
     * Notifications that arrive before any editor is set are dropped. The three handled change
     * types all rebuild the list, which also clears its selection; any other type is ignored.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                            MicroblockDefinitionEditorService.ChangeType changeType) {
        if (editor == null) {
            return;
        }
        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE) {
            populateDestinationList();
        }
        if (changeType == MicroblockDefinitionEditorService.METRIC_PROPERTY_STRUCTURE_CHANGE) {
            populateDestinationList();
        }
        if (changeType == MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE) {
            populateDestinationList();
        }
    }

    private void setupUI() {
        initializeButtons(languageInfo);
        mainPanel.add(getDestinationList(), BorderLayout.CENTER);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private void initializeButtons(LanguageInfo languageInfo) {
        // The four buttons carry only icons and no text; only the find button gets a tooltip.
        editDefaultButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png")) {
            public void actionPerformed(ActionEvent e) {
                editDefaultProperty();
            }
        });

        addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png")) {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        findInListButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png")) {
            public void actionPerformed(ActionEvent e) {
                selectPropertyInList();
            }
        });
        findInListButton.setToolTipText("Show selected property from the left in the list on the right");

        removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png")) {
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });
    }

    private Component getDestinationList() {
        // The checkbox is always created, even when it is not shown, because
        // enableButtonsAppropriately, populate and validityChanged use it unconditionally.
        confirmNoMetricPropertiesExistCheckBox =
                new JCheckBox("Confirm No Metric Properties Exist (Prevents validation warnings)");
        destinationModel = new DefaultListModel();
        destinationList = new JList(destinationModel);

        // The renderer is created after the list because its constructor reads the list's colours.
        MetricPropertyRenderer renderer = new MetricPropertyRenderer();
        destinationList.setCellRenderer(renderer);
        destinationList.addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events fired while a selection is still being dragged are skipped,
                // so the tree is synced only once the selection settles.
                if (!e.getValueIsAdjusting()) {
                    selectNodeInTree();
                }
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(destinationList), BorderLayout.CENTER);

        // The checkbox is shown and wired to the editor only in advanced mode.
        if(isAdvancedMode) {
            panel.add(confirmNoMetricPropertiesExistCheckBox, BorderLayout.SOUTH);

            confirmNoMetricPropertiesExistCheckBox.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (editor != null) {
                        editor.setConfirmedHasNoMetricProperties(confirmNoMetricPropertiesExistCheckBox.isSelected());
                    }
                }
            });
        }

        // In read-only mode the button panel is never built, so the tree and list listeners that
        // call enableButtonsAppropriately are never installed. Enabling then changes only through
        // populate and validityChanged.
        if (!isReadOnly) {
            panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
        } else {
            confirmNoMetricPropertiesExistCheckBox.setEnabled(false);
        }

        destinationList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the default-value editor for the selected item, but only
                // when the pane is editable.
                if (e.getClickCount() == 2 && !isReadOnly) {
                    editDefaultProperty();
                }
            }

            public void mouseReleased(MouseEvent e) {
                // A right-click opens the menu even in read-only mode; "Change Path..." checks the
                // flag itself.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    displayPopup(e.getPoint());
                }
            }
        });

        enableButtonsAppropriately();
        return panel;
    }

    private void displayPopup(Point point) {
        // The menu is built on first use and reused afterwards.
        if (popup == null) {
            createPopup();
        }
        // JList returns the nearest cell, so a click below the last row selects the last row. It
        // returns -1 only for an empty list, in which case the selection is left alone.
        int index = destinationList.locationToIndex(point);
        if (index != -1) {
            destinationList.setSelectedIndex(index);
        }
        popup.show(destinationList, point.x, point.y);
    }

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
                if (isReadOnly) {
                    return;
                }
                changePathOfSelectedItem();
            }
        });
    }

    private void changePathOfSelectedItem() {
        // Every popup action works on the single selected value (the first one if several are
        // selected) and does nothing when nothing is selected.
        EditorMetricProperty selected = (EditorMetricProperty) destinationList.getSelectedValue();
        if (selected == null) {
            return;
        }
        
        FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
        // The dialog and the current editor are handed to FixPathEditor, which carries out the
        // edit started by beginEdit.
        FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
        fixPathEditor.beginEdit();
    }

    private void validateSelectedItemPath() {
        EditorMetricProperty selected = (EditorMetricProperty) destinationList.getSelectedValue();
        if (selected == null) {
            return;
        }

        ValidatePathDialog dialog = new ValidatePathDialog(parent);
        dialog.show(editor, selected.getFullPath());
    }

    private void copySelectedItem() {
        EditorMetricProperty selected = (EditorMetricProperty) destinationList.getSelectedValue();
        if (selected == null) {
            return;
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The text copied is getDetails(), not the toString() text shown in the list.
        StringSelection string = new StringSelection(selected.getDetails());
        clipboard.setContents(string, null);
    }

    private void enableButtonsAppropriately() {
        // With no editor, everything is disabled, including the checkbox.
        if(editor == null) {
            addButton.setEnabled(false);
            findInListButton.setEnabled(false);
            removeButton.setEnabled(false);
            editDefaultButton.setEnabled(false);
            confirmNoMetricPropertiesExistCheckBox.setEnabled(false);
            return;
        }

        boolean hasPropertyTreeSelection = propertyTreePanel.getTree().getSelectionCount() != 0;
        // Example: an editable pane with an editor, one node selected in the tree and nothing
        // selected in the list enables add and find, while remove and edit stay disabled. Find
        // does not modify anything, so it ignores read-only.
        boolean addEnabled = hasPropertyTreeSelection && !isReadOnly;

        boolean hasMetricPropertiesSelected = destinationList.getSelectedIndex() != -1;
        boolean canAlterMetricProperties = hasMetricPropertiesSelected && !isReadOnly;

        addButton.setEnabled(addEnabled);
        findInListButton.setEnabled(hasPropertyTreeSelection);
        removeButton.setEnabled(canAlterMetricProperties);
        editDefaultButton.setEnabled(canAlterMetricProperties);

        // The checkbox is enabled only when the editor offers the option, the pane is editable and
        // advanced mode is on.
        boolean confirmEnabled = editor.isConfirmedHasNoMetricPropertiesOptionAvailable() && !isReadOnly && isAdvancedMode;
        confirmNoMetricPropertiesExistCheckBox.setEnabled(confirmEnabled);
    }

    private Component getAddRemoveButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(editDefaultButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(findInListButton);
        panel.add(Box.createVerticalGlue());

        // Zero margins are set on three of the buttons; the edit button keeps its default margin.
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        addButton.setMargin(emptyInsets);
        removeButton.setMargin(emptyInsets);
        findInListButton.setMargin(emptyInsets);

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // These enabling listeners are registered here, so they exist only when this panel is
        // built, that is, in editable mode.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });

        destinationList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });

        return panel;
    }

    private void add() {
        // Each selected element is cast to ImmutablePropertyNode, so the tree panel must return
        // nodes of that type.
        List selectedValues = propertyTreePanel.getSelectedValues();
        if (selectedValues == null) {
            return;
        }

        // One interaction UI, parented on mainPanel, is created on the first add and shared by
        // every later call.
        if (selectAttributeInteractionUI == null) {
            selectAttributeInteractionUI = new SelectAttributeInteractionUI(mainPanel);
        }

        Iterator iterator = selectedValues.iterator();
        while (iterator.hasNext()) {
            ImmutablePropertyNode treeNode = (ImmutablePropertyNode) iterator.next();
            // Only the editor is updated here; this method does not touch the list model.
            editor.addMetricProperty(selectAttributeInteractionUI, treeNode.getProperty());
        }
    }

    private SelectAttributeInteractionUI selectAttributeInteractionUI;

    private void remove() {
        // JList returns an empty array when nothing is selected, so the loop simply does nothing.
        // Removals work from this snapshot, so list updates during the loop do not shift it.
        Object[] selectedValues = destinationList.getSelectedValues();
        if (selectedValues == null) {
            return;
        }

        for (int index = 0; index < selectedValues.length; index++) {
            EditorMetricProperty selectedValue = (EditorMetricProperty) selectedValues[index];
            editor.removeMetricProperty(selectedValue);
        }
    }

    /**
     * Differs from populateDestinationList only by also loading the checkbox state from the
     * editor, which matters when the editor itself is replaced.
     */
    private void populate() {
        destinationModel.clear();
        destinationList.clearSelection();
        if (editor == null) {
            enableButtonsAppropriately();
            return;
        }
        populateDestinationList();
        confirmNoMetricPropertiesExistCheckBox.setSelected(editor.isConfirmedHasNoMetricProperties());
        enableButtonsAppropriately();
    }

    /**
     * Rebuilds the model from scratch in the editor's order, so any list selection is lost.
     */
    private void populateDestinationList() {
        destinationModel.clear();
        destinationList.clearSelection();
        if(editor == null) {
            enableButtonsAppropriately();
            return;
        }
        addMetricProperties(editor.getMetricProperties(), destinationList);
        enableButtonsAppropriately();
    }

    /**
     * The list's model is cast to DefaultListModel, which holds for destinationList.
     */
    private void addMetricProperties(List<EditorMetricProperty> metricProperties, JList list) {
        for (EditorMetricProperty metricProperty : metricProperties) {
            ((DefaultListModel) list.getModel()).addElement(metricProperty);
        }
    }

    /**
     * One panel and label are reused to paint every cell. The focus borders use the list colours
     * captured at construction, so they do not follow later colour changes.
     */
    private class MetricPropertyRenderer implements ListCellRenderer {

        private JPanel panel = new JPanel();
        private JLabel label = new JLabel();
        private Border focusedBorder;
        private Border notFocusedBorder;

        public MetricPropertyRenderer() {
            focusedBorder = BorderFactory.createLineBorder(destinationList.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(destinationList.getBackground(), 1);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(label);
            panel.add(Box.createHorizontalGlue());

        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            EditorMetricProperty property = (EditorMetricProperty) value;

            if (isSelected) {
                panel.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }
            else {
                panel.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            if (cellHasFocus) {
                panel.setBorder(focusedBorder);
            }
            else {
                panel.setBorder(notFocusedBorder);
            }

            // Applied after the selection colours, so an invalid property shows the error
            // foreground even when it is selected.
            if(!property.isValid()) {
                label.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
            }

            label.setText(property.toString());

            // The label text changes from cell to cell, so the layout is redone before the panel
            // is painted.
            label.invalidate();
            panel.invalidate();
            panel.validate();

            return panel;
        }
    }

    /**
     * Notifications for any other editor, or before an editor is set, are ignored. The reported
     * level is the more severe of the general metric-properties level and the "none exist" level;
     * for example, NONE and a non-NONE level give the non-NONE one. The errorLevel argument is not
     * read.
     */
    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType,
                                ErrorLevel errorLevel) {
        if(this.editor == null || this.editor != editor) {
            return;
        }

        if (validationType == MicroblockDefinitionEditorService.METRIC_PROPERTIES_VALIDATION) {
            ourErrorLevel = ErrorLevel.getMostSevereErrorLevel(editor.getMetricPropertiesErrorLevel(),
                                editor.getMetricPropertiesNonExistantErrorLevel());
            errorReporter.setErrorLevel(this, ourErrorLevel);
            // The checkbox turns red whenever the "none exist" check reports anything, which
            // points the user at the confirmation.
            if (editor.getMetricPropertiesNonExistantErrorLevel() != ErrorLevel.NONE) {
                confirmNoMetricPropertiesExistCheckBox.setForeground(Color.red);   
            }
            else {
                confirmNoMetricPropertiesExistCheckBox.setForeground(Color.black);
            }
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel() {
        return ourErrorLevel;
    }

    /**
     * Delegates to the three-argument version as a metric-properties validation, which recomputes
     * its levels from the editor.
     */
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if(this.editor == null || this.editor != editor) {
            return;
        }
        validityChanged(editor, MicroblockDefinitionEditorService.METRIC_PROPERTIES_VALIDATION,
                                editor.getMetricPropertiesErrorLevel());
    }

    private void selectNodeInTree() {
        EditorMetricProperty metricProperty = (EditorMetricProperty) destinationList.getSelectedValue();
        if(metricProperty == null) {
            return;
        }
        // Selects the tree node that matches this property's full path.
        propertyTreePanel.selectProperty(metricProperty.getFullPath(), true);
    }

    private void editDefaultProperty() {
        EditorMetricProperty metricProperty = (EditorMetricProperty) destinationList.getSelectedValue();

        if(metricProperty == null) {
            return;
        }

        // JOptionPane returns null on cancel, and then the value is left unchanged. An empty
        // string is accepted and stored.
        String newValue = JOptionPane.showInputDialog(parent,
                                                          "Default Metric Value",
                                                           metricProperty.getMetricDefaultValue());
        if(newValue == null) {
            return;
        }

        metricProperty.setMetricDefaultValue(newValue);
    }

    private void selectPropertyInList() {
        // Only the first selected tree property is looked up; any other selections are ignored.
        List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();
        if(list.isEmpty()) {
            return;
        }

        ImmutableProperty immutableProperty = list.get(0);

        boolean foundAMatch = false;
        // The editor may map one property to several metric properties. Each one is added to the
        // selection and scrolled to in turn, so the view ends on the last one.
        List<EditorMetricProperty> metricProperties = editor.getMetricProperties(immutableProperty);
        destinationList.clearSelection();

        for (EditorMetricProperty editorMetricProperty : metricProperties) {
            int index = destinationModel.indexOf(editorMetricProperty);
            destinationList.addSelectionInterval(index, index);
            EditOrderTabPane.scrollToItem(destinationList, index);
            foundAMatch = true;
        }

        // A message is shown only when the editor returns no metric property for the selected tree
        // property.
        if(!foundAMatch) {
            JOptionPane.showMessageDialog(parent, "Property Not Found");
        }
    }
}
