/*
 * Provides a Swing editor panel for an advanced multi-state control: an object name, an editable
 * flag, a field-width setting and a table of value, description and function-key rows. load()
 * copies the control's values model into the table and fills the fields. User edits reach
 * valuesChanged() through focus, key, action, selection and cell-editor callbacks, and
 * valuesChanged() sends each change to the actuator together with the control and view. save()
 * commits any open cell edit, then pushes the name, the editable flag and the width. build() must
 * run once, through initialize(), before load() or save(), because it creates every component
 * those methods use.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewAdvancedMultiStateControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl.BacviewAdvancedMultiStateModel;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants.FUNCTION_KEY;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.LengthValidator;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.FunctionKeyComboBoxRenderer;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.FunctionKeyTableCellRenderer;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BacviewAdvancedMultiStateControlEditor extends BasicEditorAbstract
{
    /**
     * Shows and edits the control's microblock path; valuesChanged() and save() send its text to
     * the actuator as the point name.
     */
    private JTextField objectNameField;
    /**
     * Selected and disabled in build(). While it is selected, the function-key column can be
     * edited and its renderer is told the control is editable.
     */
    private JCheckBox editableCheckBox;
    private JRadioButton fieldWidthAutoButton;
    private JRadioButton fieldWidthManualButton;
    /**
     * Takes digits only, through a NumericValidator document. It is read only when the manual
     * width button is selected.
     */
    private JTextField fieldWidthSize;
    private ValueCellEditor valueCellEditor;
    private DescriptionCellEditor descriptionCellEditor;
    private FunctionKeyCellEditor functionKeyCellEditor;
    /**
     * Rebuilt each time a function-key cell starts editing, so the combo box offers only the keys
     * available for that row.
     */
    private DefaultComboBoxModel comboBoxModel;
    /**
     * Working copy of the control's values model, made in load(). The add and delete buttons
     * change this copy and then give the actuator a further copy, so the table never shares rows
     * with the control.
     */
    private BacviewAdvancedMultiStateModel valuesModel;
    private JButton addButton;
    private JButton deleteButton;
    private ValueTable valuesTable;
    /**
     * The control set by the last successful load(); getEditedObject() returns it, and it is null
     * until then.
     */
    private BacviewAdvancedMultiStateControl control;
    private BacviewAdvancedMultiStateControlActuator bacviewAdvancedMultiStateControlActuator;

    public BacviewAdvancedMultiStateControlEditor(BacviewAdvancedMultiStateControlActuator bacviewAdvancedMultiStateControlActuator, LanguageInfo languageInfo, JPopupMenu popupMenu)
    {
        super(popupMenu, languageInfo);
        this.bacviewAdvancedMultiStateControlActuator = bacviewAdvancedMultiStateControlActuator;
    }

    public void initialize()
    {
        // Guards against building the components twice when initialize() is called again.
        if (!isInitialized())
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }
                   
    public Object getEditedObject()
    {
        return control;
    }

    /**
     * JTable that picks the editor and renderer for each column and reports finished edits to
     * valuesChanged().
     */
    private class ValueTable extends JTable
    {
        private LanguageInfo languageInfo;
        
        public ValueTable(BacviewAdvancedMultiStateModel valuesModel, TableColumnModel tableColumnModel, LanguageInfo languageInfo)
        {
            super(valuesModel, tableColumnModel);
            this.languageInfo = languageInfo;
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Column 2 holds the function key; it can only be edited while the editable box is
            // ticked.
            if (!editableCheckBox.isSelected() && column == 2)
                return false;

            return super.isCellEditable(row, column);
        }

        @Override
        public void editingStopped(ChangeEvent e)
        {
            // Runs before super.editingStopped() because super removes the editor and resets the
            // editing row to -1, and valuesChanged() needs that row.
            valuesChanged(e.getSource());
            super.editingStopped(e);
        }

        public TableCellEditor getCellEditor()
        {
            int column = getEditingColumn();
            switch(column)
            {
            // Removes the listener before adding it, so repeated calls leave exactly one
            // registration on the shared text field.
            case 0:
                ((JTextField) valueCellEditor.getComponent()).removeActionListener(valueChangeListener);
                ((JTextField) valueCellEditor.getComponent()).addActionListener(valueChangeListener);
                return valueCellEditor;
            case 1:
                ((JTextField) descriptionCellEditor.getComponent()).removeActionListener(valueChangeListener);
                ((JTextField) descriptionCellEditor.getComponent()).addActionListener(valueChangeListener);
                return descriptionCellEditor;
            case 2:
                if (!editableCheckBox.isSelected())
                    return null;

                // A new model per edit, filled from the keys the values model reports as available
                // for the edited row's current key.
                comboBoxModel = new DefaultComboBoxModel();
                updateFunctionKeyComboModel();
                ((JComboBox)functionKeyCellEditor.getComponent()).setModel(comboBoxModel);
                return functionKeyCellEditor;
            }
            return null;
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column)
        {
            if (column == 2)
            {
                // A new renderer is made per call, so it always reflects the current state of the
                // editable box.
                return new FunctionKeyTableCellRenderer(languageInfo, editableCheckBox.isSelected());
            }
            else
            {
                return super.getCellRenderer(row, column);
            }
        }
    }

    private void build(LanguageInfo languageInfo)
    {
        // Horizontal struts on both sides of mainPanel give a 10-pixel margin inside the X-axis
        // layout set in initialize().
        add(Box.createRigidArea(new Dimension(10,0)));
        JLabel objectNameLabel = new JLabel(languageInfo.getText("bacview.editor.object.name.label"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));

        sizeLabel(objectNameLabel);
        sizeLabel(editableLabel);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(0,10)));

        JPanel topSubPanel = new JPanel();
        topSubPanel.setLayout(new BoxLayout(topSubPanel, BoxLayout.X_AXIS));
        
        JPanel toplabelPanel = new JPanel();
        toplabelPanel.setLayout(new BoxLayout(toplabelPanel, BoxLayout.Y_AXIS));
        toplabelPanel.add(objectNameLabel);
        toplabelPanel.add(editableLabel);

        JPanel topFieldPanel = new JPanel();
        topFieldPanel.setLayout(new BoxLayout(topFieldPanel, BoxLayout.Y_AXIS));
        objectNameField = new ViewBuilderTextField();
        objectNameField.addMouseListener(new ExpressionPopupMouseListener(objectNameField, popupMenu));
        sizeField(objectNameField);
        editableCheckBox = new JCheckBox();
        sizeField(editableCheckBox);
        editableCheckBox.setSelected(true);
        // The box keeps its initial ticked state; it is disabled, so the user cannot change it
        // here.
        editableCheckBox.setEnabled(false);        
        topFieldPanel.add(objectNameField);
        topFieldPanel.add(editableCheckBox);

        topSubPanel.add(toplabelPanel);
        topSubPanel.add(topFieldPanel);
        topSubPanel.setAlignmentX(LEFT_ALIGNMENT);
    
        mainPanel.add(topSubPanel);                
        mainPanel.add(getFieldWidthPanel(languageInfo));
        mainPanel.add(Box.createRigidArea(new Dimension(0,5)));
        // buildTablePanel() creates valuesTable, so it must run before the selection listener is
        // attached at the end of this method.
        mainPanel.add(buildTablePanel(languageInfo));

        JPanel bottomSubPanel = new JPanel();
        bottomSubPanel.setLayout(new BoxLayout(bottomSubPanel, BoxLayout.X_AXIS));
        bottomSubPanel.setAlignmentX(LEFT_ALIGNMENT);
        mainPanel.add(bottomSubPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0,10)));
        
        add(mainPanel);
        add(Box.createRigidArea(new Dimension(10,0)));
        
        // These listeners are attached after every component exists, so the callbacks always find
        // the fields they read.
        objectNameField.addFocusListener(valueChangeListener);
        objectNameField.addKeyListener(valueChangeListener);
        editableCheckBox.addFocusListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        // This listener routes selection changes to valuesChanged(), which updates the delete
        // button. load() removes it while it swaps the model.
        valuesTable.getSelectionModel().addListSelectionListener(myTableModelRowSelectionListener);
    }

    private JPanel getFieldWidthPanel(LanguageInfo languageInfo)
    {
        JPanel fieldWidthOuterPanel = new JPanel();
        fieldWidthOuterPanel.setLayout(new BoxLayout(fieldWidthOuterPanel, BoxLayout.Y_AXIS));
        fieldWidthOuterPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("bacview.editor.multi-state-control.field-width-title")));

        // The group makes auto and manual exclusive; load() picks one of them from the control's
        // maximum character count.
        ButtonGroup radioGroup = new ButtonGroup();
        fieldWidthAutoButton = new JRadioButton(languageInfo.getText("bacview.editor.multi-state-control.field-width-auto"));
        fieldWidthAutoButton.addFocusListener(valueChangeListener);
        fieldWidthAutoButton.addActionListener(valueChangeListener);
        radioGroup.add(fieldWidthAutoButton);
        
        fieldWidthManualButton = new JRadioButton(languageInfo.getText("bacview.editor.multi-state-control.field-width-manual"));
        fieldWidthManualButton.addFocusListener(valueChangeListener);
        fieldWidthManualButton.addActionListener(valueChangeListener);
        radioGroup.add(fieldWidthManualButton);
        
        sizeField(fieldWidthAutoButton);

        fieldWidthAutoButton.setAlignmentX(LEFT_ALIGNMENT);
        fieldWidthOuterPanel.add(fieldWidthAutoButton);

        JPanel fieldWidthPanel = new JPanel();
        fieldWidthPanel.setLayout(new BoxLayout(fieldWidthPanel, BoxLayout.X_AXIS));
        fieldWidthPanel.add(fieldWidthManualButton);
        fieldWidthPanel.add(Box.createRigidArea(new Dimension(5,0)));
        
        fieldWidthSize  = new ViewBuilderTextField();
        // The validator is installed as the document, so non-numeric typing is rejected as the
        // user types and never reaches the parse in valuesChanged().
        NumericValidator fieldSizeValidator = new NumericValidator(fieldWidthSize, null, false);
        fieldWidthSize.setDocument(new DocumentValidator(fieldSizeValidator));
        fieldWidthSize.setMaximumSize(new Dimension(100, STANDARD_COMPONENT_HEIGHT));
        fieldWidthSize.setPreferredSize(new Dimension(100, STANDARD_COMPONENT_HEIGHT));
        fieldWidthSize.addFocusListener(valueChangeListener);
        fieldWidthSize.addKeyListener(valueChangeListener);
        // Focusing the size box selects the manual button, so a typed width is not ignored under
        // the auto setting.
        fieldWidthSize.addFocusListener(new FieldSizeFocusListener());

        fieldWidthPanel.add(fieldWidthSize);
        fieldWidthPanel.setAlignmentX(LEFT_ALIGNMENT);
        fieldWidthOuterPanel.add(fieldWidthPanel);
        fieldWidthOuterPanel.setAlignmentX(LEFT_ALIGNMENT);

        return fieldWidthOuterPanel;
    }
    
    public Class getEditClass()
    {
        return BacviewAdvancedMultiStateControl.class;
    }

    /**
     * Dispatches on which component fired. Each branch reads that component's current value and
     * calls the matching actuator setter with the control, this editor and the view.
     */
    public void valuesChanged(Object source)
    {
        if (source == objectNameField)
            bacviewAdvancedMultiStateControlActuator.setPointNameText(objectNameField.getText(), control, this, view);
        else if (source == valueCellEditor.getComponent())
            bacviewAdvancedMultiStateControlActuator.setCellValue((valueCellEditor.getCellEditorValue()).toString(),
                        valuesTable.getEditingRow(), 0, control, this, view);
        else if (source == descriptionCellEditor.getComponent())
            bacviewAdvancedMultiStateControlActuator.setCellValue((descriptionCellEditor.getCellEditorValue()).toString(),
                        valuesTable.getEditingRow(), 1, control, this, view);
        else if (source == functionKeyCellEditor.getComponent())
        {
            // Read before the actuator call, so the same row gets both the actuator update and the
            // direct table write below.
            int editingRow = valuesTable.getEditingRow();
            bacviewAdvancedMultiStateControlActuator.setFunctionKeyValue((BacviewConstants.FUNCTION_KEY)comboBoxModel.getSelectedItem(),
                    editingRow, control, this, view);
            // Writes the chosen key into the working table model as well, so the cell shows it
            // once editing ends.
            valuesTable.setValueAt(comboBoxModel.getSelectedItem(), editingRow, 2);
        }
        else if (source == fieldWidthAutoButton || source ==fieldWidthManualButton || source == fieldWidthSize)
        {
            Integer maxCharacters;
            try
            {
                // Empty or non-numeric text becomes null; for example "" gives null and "12" gives
                // 12.
                maxCharacters = Integer.parseInt(fieldWidthSize.getText());
            } catch (NumberFormatException e)
            {
                maxCharacters = null;
            }
            
            // Auto always sends null whatever the box holds, so a width typed earlier is dropped
            // while auto is selected.
            if (fieldWidthAutoButton.isSelected())
                bacviewAdvancedMultiStateControlActuator.setMaxCharacters(null, control, this, view);
            else
                bacviewAdvancedMultiStateControlActuator.setMaxCharacters(maxCharacters, control, this, view);
        }
        else if (source == valuesTable.getSelectionModel())
        {
            // Uses the table's enabled state, so system screens, where enableControls(false)
            // disabled the table, keep delete disabled.
            enableDeleteButton(valuesTable.isEnabled());
        }
    }

    public void save()
    {
        // make sure edits are captured
        if (valuesTable.isEditing())
        {
            valuesTable.getCellEditor().stopCellEditing();
        }

        // Pushes every field again, not just the changed one, so all values reach the control even
        // if no change callback fired.
        bacviewAdvancedMultiStateControlActuator.setPointNameText(objectNameField.getText(), control, this, view);
        bacviewAdvancedMultiStateControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
                                
        // Same width rule as in valuesChanged(): auto sends null, and manual sends the parsed
        // number or null.
        Integer maxCharacters;
        try
        {
            maxCharacters = Integer.parseInt(fieldWidthSize.getText());
        } catch (NumberFormatException e)
        {
            maxCharacters = null;
        }

        if (fieldWidthAutoButton.isSelected())
            bacviewAdvancedMultiStateControlActuator.setMaxCharacters(null, control, this, view);
        else
            bacviewAdvancedMultiStateControlActuator.setMaxCharacters(maxCharacters, control, this, view);
    }

    /**
     * Returns true only when editedClass is this editor's control type. Enabling is applied in
     * both cases and depends on whether the view's active screen is a system screen.
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        boolean loadOccurred = false;
        
        if (editedClass instanceof BacviewAdvancedMultiStateControl)
        {
            this.view = view;
            control = (BacviewAdvancedMultiStateControl)editedClass;
            objectNameField.setText(control.getMicroblockPath());
           
            // A missing width or one below 1 counts as auto; for example 0 selects auto and clears
            // the box, and 8 selects manual and shows "8".
            if (control.getMaxCharacters() == null || control.getMaxCharacters() < 1)
            {
                fieldWidthAutoButton.setSelected(true);
                fieldWidthSize.setText("");
            }
            else
            {
                fieldWidthManualButton.setSelected(true);
                fieldWidthSize.setText(control.getMaxCharacters().toString());
            }
            
            // Detached so that replacing the model and selecting row 0 below do not send the
            // control through valuesChanged() in the middle of a load.
            valuesTable.getSelectionModel().removeListSelectionListener(myTableModelRowSelectionListener);
            // Editing a copy keeps table changes away from the control until the actuator is
            // handed an update.
            valuesModel = control.getValuesModel().copy();
            valuesTable.setModel(valuesModel);
            // Selects the first row so the delete button state and the arrow-key selection methods
            // start from a defined row.
            valuesTable.getSelectionModel().setSelectionInterval(0,0);
            valuesTable.getSelectionModel().addListSelectionListener(myTableModelRowSelectionListener);
            
            loadOccurred = true;
        }               
        enableControls(!((BacviewView)view).getActiveScreen().isSystemScreen());
        
        return loadOccurred;
    }
    
    private JPanel buildTablePanel(LanguageInfo languageInfo)
    {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
        
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(createButtonPanel(languageInfo));
        innerPanel.add(Box.createRigidArea(new Dimension(0,5)));
        
        // valuesModel is still null here; the JTable constructor then makes its own default model
        // until load() sets the real one.
        valuesTable = new ValueTable(valuesModel, buildValueColumnModel(languageInfo),languageInfo);
            
        // Single selection lets the delete button and the increment and decrement methods each
        // work on one row.
        valuesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        valuesTable.setBackground(Color.WHITE);
        valuesTable.setColumnSelectionAllowed(false);
        valuesTable.getTableHeader().setReorderingAllowed(false);
        // Typing into a selected cell moves focus into the cell editor, so the focus-lost listener
        // can commit the edit later.
        valuesTable.setSurrendersFocusOnKeystroke(true);
        valuesTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        
        JScrollPane scroller = new JScrollPane(valuesTable);
        innerPanel.add(scroller);
    
        innerPanel.add(scroller);
        innerPanel.add(Box.createRigidArea(new Dimension(0,5)));

        tablePanel.add(innerPanel);
        tablePanel.setAlignmentX(LEFT_ALIGNMENT);
        return tablePanel;
    }
    
    private JPanel createButtonPanel(LanguageInfo languageInfo)
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        addButton = addButton(buttonPanel, addButton, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), languageInfo.getText("tools.bacview-add-button-label"), addButtonListener);
        deleteButton = addButton(buttonPanel, deleteButton, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(), languageInfo.getText("tools.bacview-delete-button-label"), deleteButtonListener);
        // Uses the pressed move-down image's height as the row height for the button strip.
        int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
        // Fixed height with unlimited maximum width; the glue after the buttons pushes them to the
        // left.
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    /**
     * Convenience overload that gives the button no disabled icon.
     */
    protected JButton addButton(JPanel buttonPanel, JButton button, ImageIcon icon, ImageIcon pressedIcon, String stringSubstitute, ActionListener listener)
    {
        return addButton(buttonPanel, button, icon, pressedIcon, null, stringSubstitute, listener);
    }
    
    /**
     * With an icon, it makes a flat, borderless icon button and uses the text only as a tooltip;
     * without one, the text becomes the label. The button argument is replaced in both cases, and
     * callers must store the returned button.
     */
    protected JButton addButton(JPanel buttonPanel, JButton button, ImageIcon icon, ImageIcon pressedIcon, ImageIcon disabledIcon, String stringSubstitute, ActionListener listener)
    {
        if (icon != null)
        {
            button = new JButton(icon);
            if (pressedIcon != null)
                button.setPressedIcon(pressedIcon);
            
            if (disabledIcon != null)
                button.setDisabledIcon(disabledIcon);
            
            button.setContentAreaFilled(false);
            button.setBorder(null);
        }
        else
        {
            button = new JButton(stringSubstitute);
        }
        button.addActionListener(listener);
        button.setToolTipText(stringSubstitute);
        // A 5-pixel strut goes only between buttons, never before the first one.
        if (buttonPanel.getComponentCount() > 0)
            buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(button);
        return button;
    }
    
    private class AddButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Cancels instead of committing, so a half-typed cell value is dropped rather than
            // written while rows change.
            if (valuesTable.isEditing())
            {
                valuesTable.getCellEditor().cancelCellEditing();
            }
            // Each new row starts as value "0", description "On" and no function key.
            valuesModel.add("0", "On", BacviewConstants.FUNCTION_KEY.NONE);
            bacviewAdvancedMultiStateControlActuator.updateValuesModel(valuesModel.copy(), control, this, view);
            // If nothing was selected, the new last row is selected; an existing selection is left
            // as it is.
            if(valuesTable.getSelectedRow() < 0)
                valuesTable.getSelectionModel().setSelectionInterval(valuesTable.getRowCount()-1, valuesTable.getRowCount()-1);
        }
    }

    private ActionListener addButtonListener = new AddButtonListener();

    private class DeleteButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            int selectedIndex = valuesTable.getSelectedRow();
            // Deletion needs more than one row, so the table never drops below one row.
            if (valuesTable.getRowCount() > 1)
            {
                if (valuesTable.isEditing())
                {
                    valuesTable.getCellEditor().cancelCellEditing();
                }
                valuesModel.deleteRow(selectedIndex);
                bacviewAdvancedMultiStateControlActuator.updateValuesModel(valuesModel.copy(), control, this, view);
                if (valuesTable.getRowCount() >= 0)
                {
                    // When the last row was deleted, the selection moves up one; for example, with
                    // 3 rows and row 2 selected, 2 rows remain, 2 <= 2, and row 1 is selected.
                    if (valuesTable.getRowCount() <= selectedIndex)
                        selectedIndex--;
                    valuesTable.getSelectionModel().setSelectionInterval(selectedIndex,selectedIndex);
                }
            }
        }
    }

    private ActionListener deleteButtonListener = new DeleteButtonListener();

    /**
     * Model column indices 0, 1 and 2 map to value, description and function key, matching the
     * column numbers used in getCellEditor() and valuesChanged().
     */
    private TableColumnModel buildValueColumnModel(LanguageInfo languageInfo)
    {
        TableColumnModel columnModel = new DefaultTableColumnModel();
        
        TableColumn valueColumn = new TableColumn(0);
        TableColumn descriptionColumn = new TableColumn(1); 
        TableColumn functionKeyColumn = new TableColumn(2);
        
        // Value column
        valueColumn.setHeaderValue(languageInfo.getText("bacview.editor.multi-state-control.value-table.column0-header"));
        valueCellEditor = new ValueCellEditor();
        // One click starts editing instead of the default double click.
        valueCellEditor.setClickCountToStart(1);
        // Commits the value when its text field loses focus, so a click elsewhere does not lose
        // the edit.
        valueCellEditor.getComponent().addFocusListener(myEditorFocusLostListener);
        valueColumn.setCellEditor(valueCellEditor);

        // Description column
        descriptionColumn.setHeaderValue(languageInfo.getText("bacview.editor.multi-state-control.value-table.column1-header"));
        descriptionCellEditor = new DescriptionCellEditor();
        descriptionCellEditor.setClickCountToStart(1);
        descriptionCellEditor.getComponent().addFocusListener(myEditorFocusLostListener);
        descriptionColumn.setCellEditor(descriptionCellEditor);
        
        // Function Key column
        functionKeyColumn.setHeaderValue(languageInfo.getText("bacview.editor.multi-state-control.value-table.column2-header"));
        functionKeyCellEditor = new FunctionKeyCellEditor(languageInfo);
        functionKeyCellEditor.setClickCountToStart(1);
        descriptionCellEditor.getComponent().addFocusListener(myEditorFocusLostListener);
        functionKeyColumn.setCellEditor(functionKeyCellEditor);
        
        columnModel.addColumn(valueColumn);
        columnModel.addColumn(descriptionColumn);
        columnModel.addColumn(functionKeyColumn);
        return columnModel;
    }

    /**
     * Text editor for the value column that accepts numbers only.
     */
    private class ValueCellEditor extends DefaultCellEditor
    {
        public ValueCellEditor()
        {
            super(new JTextField());
            ((JTextField) getComponent()).setBorder(BorderFactory.createEmptyBorder());
            NumericValidator numericValidator = new NumericValidator((JTextField)editorComponent, null , false);
            ((JTextField)editorComponent).setDocument
                (new DocumentValidator(numericValidator)); 
        }
        @Override
        protected void fireEditingStopped()
        {
            // Reported before super, because super notifies the table, which then removes the
            // editor and clears the editing row that valuesChanged() reads.
            valuesChanged(getComponent());
            super.fireEditingStopped();
        }
    }

    /**
     * Text editor for the description column.
     */
    private class DescriptionCellEditor extends DefaultCellEditor
    {
        public DescriptionCellEditor()
        {
            super(new JTextField());
            ((JTextField) getComponent()).setBorder(BorderFactory.createEmptyBorder());
            // A description can hold at most 38 characters.
            LengthValidator lengthValidator = new LengthValidator((JTextField)editorComponent, 38);
            ((JTextField)editorComponent).setDocument
                (new DocumentValidator(lengthValidator)); 
        }
        @Override
        protected void fireEditingStopped()
        {
            valuesChanged(getComponent());
            super.fireEditingStopped();
        }
    }

    /**
     * Combo-box editor for the function-key column; getCellEditor() gives it a new model for each
     * edit.
     */
    private class FunctionKeyCellEditor extends DefaultCellEditor
    {
        public FunctionKeyCellEditor(LanguageInfo languageInfo)
        {
            super(new JComboBox());
            ((JComboBox) getComponent()).setBorder(BorderFactory.createEmptyBorder());
            ((JComboBox) getComponent()).setRenderer(new FunctionKeyComboBoxRenderer(languageInfo));
        }
        @Override
        protected void fireEditingStopped()
        {
            valuesChanged(getComponent());
            super.fireEditingStopped();
        }
    }

    private void updateFunctionKeyComboModel()
    {
        // Must run while a function-key cell is being edited, since it reads the current key from
        // the editing row and column.
        FUNCTION_KEY selectedKey = (FUNCTION_KEY)valuesTable.getValueAt(valuesTable.getEditingRow(),valuesTable.getEditingColumn());
        comboBoxModel.removeAllElements();

        FUNCTION_KEY[] elements = valuesModel.getAvailableFunctionKeys(selectedKey);
        
        for (FUNCTION_KEY functionKey : elements )
        {
            comboBoxModel.addElement(functionKey);
        }

        // Selects the row's current key, so opening the combo box without choosing anything keeps
        // the existing value.
        comboBoxModel.setSelectedItem(selectedKey);
    }
    
    private class TableModelRowSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            valuesChanged(event.getSource());
        }
    }

    private TableModelRowSelectionListener myTableModelRowSelectionListener = new TableModelRowSelectionListener();
   
    private class EditorFocusLostListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
        }

        /**
         * Stops only an edit in progress, which sends the typed text through fireEditingStopped()
         * into valuesChanged().
         */
        public void focusLost(FocusEvent e)
        {
            if (valuesTable.isEditing())
            {
                valuesTable.getCellEditor().stopCellEditing();
            }
        }
        
    }
    private EditorFocusLostListener myEditorFocusLostListener = new EditorFocusLostListener();

    /**
     * Moves the selection down one row and wraps from the last row to row 0; with no selection, -1
     * + 1 gives row 0.
     */
    public void incrementSelection()
    {
        int currentRow = valuesTable.getSelectedRow() + 1;
        if(currentRow >= valuesTable.getRowCount())
            currentRow = 0;
         valuesTable.getSelectionModel().setSelectionInterval(currentRow,currentRow);
    }

    /**
     * Moves the selection up one row and wraps from row 0 to the last row; for example, with 4
     * rows, row 0 goes to row 3.
     */
    public void decrementSelection()
    {
        int currentRow = valuesTable.getSelectedRow() - 1;
        if(currentRow < 0)
            currentRow = valuesTable.getRowCount()-1;
        valuesTable.getSelectionModel().setSelectionInterval(currentRow,currentRow);
    }

    private void enableControls(boolean enable)
    {
        // Disables name, add, delete and table editing together, while the width and editable
        // controls keep their state.
        objectNameField.setEnabled(enable);
        addButton.setEnabled(enable);
        enableDeleteButton(enable);
        valuesTable.setEnabled(enable);
    }

    private void enableDeleteButton(boolean enable)
    {
        BacviewAdvancedMultiStateModel model = (BacviewAdvancedMultiStateModel)valuesTable.getModel();
        // Reads the row under the current selection from whatever model the table holds at this
        // moment.
        BacviewMultiStateValue value = model.getValueAt(valuesTable.getSelectedRow());

        if (value == null)
        {
            deleteButton.setEnabled(enable);            
        }
        else
        {
            // A row whose value is the NOP value can never be deleted, even when the controls are
            // enabled.
            deleteButton.setEnabled(enable && !value.isNOPValue());
        }
    }

    private class FieldSizeFocusListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            // The manual button's change listener is detached while it is selected here and
            // attached again straight after.
            fieldWidthManualButton.removeFocusListener(valueChangeListener);
            fieldWidthManualButton.setSelected(true);
            fieldWidthManualButton.addFocusListener(valueChangeListener);
        }

        public void focusLost(FocusEvent e)
        {
            
        }
    }

    private class TableSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Acts only on events flagged as still adjusting, and enables delete subject to the
            // NOP-row check in enableDeleteButton().
            if(e.getValueIsAdjusting())
            {
                enableDeleteButton(true);
            }     
        }
    }
}
