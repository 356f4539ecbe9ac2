/*
 * A Swing editor panel for one multi-state control: an object-name field, an editable check box,
 * auto/manual field-width radio buttons with a digits-only width field, and a two-column table of
 * value/description rows with add and delete buttons. initialize() builds the widgets once, and
 * load() then fills them from the control, installing the control's copied values model in the
 * table. Widget events reach valuesChanged(source), which picks the actuator setter by comparing
 * the source against each widget and passes the control, this editor and the current view along.
 * Add and delete change the local model and then hand a copy() of it to the actuator, while save()
 * re-sends the name, editable flag and width from the widgets.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewMultiStateControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.LengthValidator;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BacviewMultiStateControlEditor extends BasicEditorAbstract
{
	// Needed for the save button
	private JTextField objectNameField;				// 0
	/**
	 * Fields 0 to 4 are the widgets whose current contents save() re-sends to the actuator.
	 */
	private JCheckBox editableCheckBox;				// 1
	private JRadioButton fieldWidthAutoButton;		// 2
	private JRadioButton fieldWidthManualButton;	// 3
	private JTextField fieldWidthSize;				// 4
	/**
	 * Editor for table column 0; its text field accepts only what NumericValidator lets through.
	 */
	private ValueCellEditor valueCellEditor;
	/**
	 * Editor for table column 1; its text field is length-limited by LengthValidator.
	 */
	private DescriptionCellEditor descriptionCellEditor;
	/**
	 * The model shown in the table, taken from copy() of the control's model in load(); add and
	 * delete change this object and then push a further copy() to the actuator.
	 */
	private BacviewMultiStateControl.BacviewMultiStateModel valuesModel;
	private JButton addButton;
	private JButton deleteButton;
	/**
	 * Created in buildTablePanel during build, so it is null until initialize() has run.
	 */
	private ValueTable valuesTable;
	/**
	 * Set by load(); every actuator call in this class passes it as the control being changed.
	 */
	private BacviewMultiStateControl control;

	/**
	 * Receives every edit made through this panel; the panel never changes the control's fields
	 * itself.
	 */
	private BacviewMultiStateControlActuator bacviewMultiStateControlActuator;

    /**
     * Only stores the collaborators; no widget exists until initialize() calls build.
     */
    public BacviewMultiStateControlEditor(BacviewMultiStateControlActuator bacviewMultiStateControlActuator, LanguageInfo languageInfo, JPopupMenu popupMenu)
	{
		super(popupMenu, languageInfo);
		this.bacviewMultiStateControlActuator = bacviewMultiStateControlActuator;
	}

	@Override
	public void initialize()
	{
		// build adds components to this panel and replaces the widget fields, so the guard keeps a
		// second initialize() from adding a second set of components.
		if (!isInitialized())
		{
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			build(getLanguageInfo());
			setInitialized();
		}
	}

	@Override
	public Object getEditedObject()
	{
		return control;
	}

    /**
     * Table that hands out the two shared cell editors by column and reports finished edits to
     * valuesChanged.
     */
    private class ValueTable extends JTable
    {
        private LanguageInfo languageInfo;

        public ValueTable(BacviewMultiStateControl.BacviewMultiStateModel valuesModel, TableColumnModel tableColumnModel, LanguageInfo languageInfo)
        {
            super(valuesModel, tableColumnModel);
            this.languageInfo = languageInfo;
        }

        @Override
        public void editingStopped(ChangeEvent e)
        {
            valuesChanged(e.getSource());
            super.editingStopped(e);
        }

        /**
         * Column reordering is turned off in buildTablePanel, so the view column index here always
         * equals the model column index.
         */
        @Override
        public TableCellEditor getCellEditor(int row, int column)
        {
            switch (column)
            {
                // Removing before adding keeps valueChangeListener registered once on the text
                // field, however many times a cell edit starts, so Enter reaches it exactly once.
                case 0:
                    ((JTextField)valueCellEditor.getComponent()).removeActionListener(valueChangeListener);
                    ((JTextField)valueCellEditor.getComponent()).addActionListener(valueChangeListener);
                    return valueCellEditor;
                case 1:
                    ((JTextField)descriptionCellEditor.getComponent()).removeActionListener(valueChangeListener);
                    ((JTextField)descriptionCellEditor.getComponent()).addActionListener(valueChangeListener);
                    return descriptionCellEditor;
                // The column model built in buildValueColumnModel has only columns 0 and 1, so any
                // other index gets no editor.
                default:
                    return null;
            }
        }
    }

    /**
     * Lays out the labels and fields, the width panel and the table panel, then wires listeners;
     * the table selection listener is attached last because buildTablePanel is what creates
     * valuesTable.
     */
    private void build(LanguageInfo languageInfo)
	{
		// padding to the left
		add(Box.createRigidArea(new Dimension(10, 0)));

		// Labels
		JLabel objectNameLabel = new JLabel(languageInfo.getText("bacview.editor.object.name.label"));			// 0
		JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));								// 1
		// Set('size') the labels
		sizeLabel(objectNameLabel);																		// 0
		sizeLabel(editableLabel);																		// 1

		// Create main panel for all components
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		// Panel for the top labels and fields
		JPanel topSubPanel = new JPanel();
		topSubPanel.setLayout(new BoxLayout(topSubPanel, BoxLayout.X_AXIS));
		// Panel for the top labels
		JPanel toplabelPanel = new JPanel();
		toplabelPanel.setLayout(new BoxLayout(toplabelPanel, BoxLayout.Y_AXIS));
		// Add labels
		toplabelPanel.add(objectNameLabel);
		toplabelPanel.add(editableLabel);
		// Panel for the top fields
		JPanel topFieldPanel = new JPanel();
		topFieldPanel.setLayout(new BoxLayout(topFieldPanel, BoxLayout.Y_AXIS));

		objectNameField = new ViewBuilderTextField();
		// Right-clicking the name field opens the popup menu given to the constructor.
		objectNameField.addMouseListener(new ExpressionPopupMouseListener(objectNameField, popupMenu)); // for expression field
		sizeField(objectNameField);																		// 0
		// Created before buildTablePanel runs because the DescriptionCellEditor constructor reads
		// this box's state; a new JCheckBox starts unselected, so at that moment it yields the
		// 40-character limit.
		editableCheckBox = new JCheckBox();																// 1
		sizeField(editableCheckBox);

		// Add fields
		topFieldPanel.add(objectNameField);
		topFieldPanel.add(editableCheckBox);

		// Add label and field panels
		topSubPanel.add(toplabelPanel);
		topSubPanel.add(topFieldPanel);
		// setting to align everything to left
		topSubPanel.setAlignmentX(LEFT_ALIGNMENT);
		// Add panel to main panel
		mainPanel.add(topSubPanel);

		// Add the field width panel
		mainPanel.add(getFieldWidthPanel(languageInfo));

		mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));

		// Add the table panel to the main panel
		mainPanel.add(buildTablePanel(languageInfo));

		// panel for the bottom labels and fields
		JPanel bottomSubPanel = new JPanel();
		bottomSubPanel.setLayout(new BoxLayout(bottomSubPanel, BoxLayout.X_AXIS));
		bottomSubPanel.setAlignmentX(LEFT_ALIGNMENT);

		mainPanel.add(bottomSubPanel);

		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

		add(mainPanel);

		// padding to the right
		add(Box.createRigidArea(new Dimension(10, 0)));

		// Add focus and key listeners for text widgets
		objectNameField.addFocusListener(valueChangeListener);		// 0
		objectNameField.addKeyListener(valueChangeListener);		// 0
		editableCheckBox.addFocusListener(valueChangeListener);		// 1
		// Need to catch the action listener here for the JCheckBox
		editableCheckBox.addActionListener(valueChangeListener);

		// Selection changes go through valuesChanged, which refreshes the delete button.
		valuesTable.getSelectionModel().addListSelectionListener(myTableModelRowSelectionListener);
	}

	//-------------------------------------------------------------------------------------------
	//                                Field width panel

	private JPanel getFieldWidthPanel(LanguageInfo languageInfo)
	{
		// Panel for the field size stuff
		JPanel panel = new JPanel();
		// Builds the titled box holding the auto button and, on a row below, the manual button
		// beside the width field.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("bacview.editor.multi-state-control.field-width-title")));
		// Add the radio buttons
		ButtonGroup radioGroup = new ButtonGroup();
		// Both radio buttons join one ButtonGroup, so selecting one clears the other.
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
		panel.add(fieldWidthAutoButton);
		// Panel for the manual radio button and characters field
		JPanel fieldWidthPanel = new JPanel();
		fieldWidthPanel.setLayout(new BoxLayout(fieldWidthPanel, BoxLayout.X_AXIS));
		fieldWidthPanel.add(fieldWidthManualButton);
		// Add a small space
		fieldWidthPanel.add(Box.createRigidArea(new Dimension(5,0)));
		// Only allow 0-9
		fieldWidthSize = new ViewBuilderTextField();
		// The field's document is wrapped in a DocumentValidator around this NumericValidator,
		// which limits what can be typed into it.
		NumericValidator fieldSizeValidator = new NumericValidator(fieldWidthSize, null, false);
		fieldWidthSize.setDocument(new DocumentValidator(fieldSizeValidator));
		fieldWidthSize.setMaximumSize(new Dimension(100, STANDARD_COMPONENT_HEIGHT));
		fieldWidthSize.setPreferredSize(new Dimension(100, STANDARD_COMPONENT_HEIGHT));
		fieldWidthSize.addFocusListener(valueChangeListener);
		fieldWidthSize.addKeyListener(valueChangeListener);
		// Giving the width field focus selects the manual button, so typing a width implies manual
		// mode.
		fieldWidthSize.addFocusListener(new FieldSizeFocusListener());
		fieldWidthPanel.add(fieldWidthSize);
		fieldWidthPanel.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(fieldWidthPanel);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		return panel;
	}

	@Override
	public Class getEditClass() {
		return BacviewMultiStateControl.class;
	}

	/**
	 * Dispatches on the identity of the event source, so a widget event not matched by any branch
	 * changes nothing.
	 */
	@Override
	public void valuesChanged(Object source)
	{
		// Catch the object name change
		if (source == objectNameField)
		{
			// The name text is sent as the point name; load() fills this field from the control's
			// microblock path.
			bacviewMultiStateControlActuator.setPointNameText(objectNameField.getText(), control, this, view);
		}
		// Handle the editable attribute
		else if (source == editableCheckBox)
		{
			bacviewMultiStateControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		}
		else if (source == valueCellEditor.getComponent())
		{
			// getEditingRow is still valid here because the cell editors call valuesChanged before
			// the table is told that editing stopped.
			bacviewMultiStateControlActuator.setCellValue(valueCellEditor.getCellEditorValue().toString(), valuesTable.getEditingRow(), 0, control, this, view);
		}
		else if (source == descriptionCellEditor.getComponent())
		{
			bacviewMultiStateControlActuator.setCellValue(descriptionCellEditor.getCellEditorValue().toString(), valuesTable.getEditingRow(), 1, control, this, view);
		}
		//Handle the field size
		else if (source == fieldWidthAutoButton || source == fieldWidthManualButton || source == fieldWidthSize)
		{
			// The width is parsed first: "12" gives 12, while an empty field or a number too big
			// for an int such as "99999999999" throws and gives null.
			Integer maxCharacters;
			//Does the user want upto a certain number of chars?
			try
			{
				maxCharacters = Integer.parseInt(fieldWidthSize.getText());
			} catch(NumberFormatException exception)
			{
				maxCharacters = null;
			}

			//If they want auto then we set the maxCharacters to null.  Otherwise we use what the user wants.
			if (fieldWidthAutoButton.isSelected())
			{
				// Auto mode always sends null, whatever the width field holds; in manual mode an
				// empty field also sends null.
				bacviewMultiStateControlActuator.setMaxCharacters(null, control, this, view);
			}
			else
			{
				bacviewMultiStateControlActuator.setMaxCharacters(maxCharacters, control, this, view);
			}
		}
		else if (source == valuesTable.getSelectionModel())
		{
			// Uses the table's own enabled state, so while load() has disabled the table, a
			// selection change cannot re-enable the delete button.
			enableDeleteButton(valuesTable.isEnabled());
		}
	}

	/**
	 * Re-sends the name, editable flag and width from the widgets; table rows are not re-sent
	 * because add, delete and cell edits already pushed them.
	 */
	public void save()
	{
		// Stopping an active edit first makes the cell editor deliver its typed value through
		// valuesChanged before the other fields are sent.
		if(valuesTable.isEditing())
		{
			valuesTable.getCellEditor().stopCellEditing();
		}

		bacviewMultiStateControlActuator.setPointNameText(objectNameField.getText(), control, this, view);
		bacviewMultiStateControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		Integer maxCharacters;
		//Does the user want upto a certain number of chars?
		try
		{
			maxCharacters = Integer.parseInt(fieldWidthSize.getText());
		} catch(NumberFormatException exception)
		{
			maxCharacters = null;
		}

		//If they want auto then we set the maxCharacters to null.  Otherwise we use what the user wants.
		if (fieldWidthAutoButton.isSelected())
		{
			bacviewMultiStateControlActuator.setMaxCharacters(null, control, this, view);
		}
		else
		{
			bacviewMultiStateControlActuator.setMaxCharacters(maxCharacters, control, this, view);
		}
	}

	/**
	 * Fills in the editor's values from the edited control
	 * @param editedClass
	 * @return true - Data are loaded
	 */
	public boolean load(Object editedClass, View view, BasicEditor rootEditor)
	{
		// Returns false and leaves every widget unchanged unless the object is a
		// BacviewMultiStateControl, but the enable step at the end still runs and always casts the
		// view to BacviewView.
		boolean loadOccurred = false;

		if (editedClass instanceof BacviewMultiStateControl)
		{
			this.view = view;

			// Get the control to use
			control = (BacviewMultiStateControl) editedClass;

			// Set the control name
			objectNameField.setText(control.getMicroblockPath());
			// Set the editable indicator
			editableCheckBox.setSelected(control.isEditable());
			// Render the characters part of the width
			if (control.getMaxCharacters() == null || control.getMaxCharacters() < 1)
			{
				//Render 'auto' as the default
				fieldWidthAutoButton.setSelected(true);
				// A max of null or below 1 shows auto with an empty field (0 lands here); a value
				// such as 8 selects manual and shows "8".
				fieldWidthSize.setText("");
			}
			else
			{
				//'manual' mode
				fieldWidthManualButton.setSelected(true);
				// Render the size
				fieldWidthSize.setText(control.getMaxCharacters().toString());
			}

			// Detaching the row-selection listener while the model is swapped keeps setModel and
			// the initial row selection from reaching valuesChanged mid-load.
			valuesTable.getSelectionModel().removeListSelectionListener(myTableModelRowSelectionListener);

			// The table works on the result of copy() rather than the control's own model; edits
			// reach the control only through the actuator.
			valuesModel = control.getValuesModel().copy();
			// The table was built with an explicit column model, so JTable does not rebuild its
			// columns here and the custom cell editors stay in place.
			valuesTable.setModel(valuesModel);
			// Row 0 starts selected, so the delete button state refers to a real row.
			valuesTable.getSelectionModel().setSelectionInterval(0,0);

			valuesTable.getSelectionModel().addListSelectionListener(myTableModelRowSelectionListener);

			loadOccurred = true;
		}

		// Everything is disabled when the active screen is a system screen.
		enableControls(!((BacviewView)view).getActiveScreen().isSystemScreen());

		return loadOccurred;
	}

	//------------------------------------------------------------------------------------------
	//                              Widgets to display the table

	/***
	 * Builds the state table to be loaded into the editor
	 * @param languageInfo
	 * @return the panel holding the buttons and the table
	 */
	private JPanel buildTablePanel(LanguageInfo languageInfo)
	{
		// When this runs from build, valuesModel is still null, and JTable substitutes its own
		// default model until load() installs the real one.
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));

		// Create container panel for add/delete add the table itself
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		// Create the add and delete button panel
		innerPanel.add(createButtonPanel(languageInfo));
		innerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		// Create the table
		valuesTable = new ValueTable(valuesModel, buildValueColumnModel(languageInfo), languageInfo);
		valuesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		valuesTable.setBackground(Color.WHITE);
		valuesTable.setColumnSelectionAllowed(false);
		valuesTable.getTableHeader().setReorderingAllowed(false);
		// Typing into a cell moves focus into the cell editor, which makes the editor's focus-lost
		// listener meaningful for keyboard edits.
		valuesTable.setSurrendersFocusOnKeystroke(true);
		// This listener only reacts while a selection is still adjusting; the final, settled
		// selection event goes through myTableModelRowSelectionListener, which build adds.
		valuesTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
		JScrollPane scroller = new JScrollPane(valuesTable);
		// Add scroller to panel
		innerPanel.add(scroller);

		innerPanel.add(scroller);
		innerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		tablePanel.add(innerPanel);
		tablePanel.setAlignmentX(LEFT_ALIGNMENT);
		return tablePanel;
	}

	/***
	 * Creates a panel containing the add and delete buttons for the values table
	 * @param languageInfo
	 * @return the button panel
	 */
	private JPanel createButtonPanel(LanguageInfo languageInfo)
	{
		// Create the panel
		JPanel buttonPanel = new JPanel();
		// Set the layout to use and add the add button
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// The button field passed in is always replaced by the button addButton creates, so the
		// first call works while the fields are still null.
		addButton = addButton(buttonPanel, addButton, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), languageInfo.getText("tools.bacview-add-button-label"), addButtonListener);
		deleteButton = addButton(buttonPanel, deleteButton, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(),languageInfo.getText("tools.bacview-delete-button-label"),
				deleteButtonListener);
		// The panel height is taken from the move-down pressed image, and that one height serves
		// as preferred, minimum and maximum.
		int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
		buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
		buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
		// The glue after the buttons takes up the spare width, so the buttons stay at the left.
		buttonPanel.add(Box.createHorizontalGlue());
		return buttonPanel;
	}

	/**
	 * Same as the full overload but without a disabled icon.
	 */
	protected JButton addButton(JPanel buttonPanel, JButton button, ImageIcon icon, ImageIcon pressedIcon, String stringSubstitute, ActionListener listener)
	{
		return addButton(buttonPanel, button, icon, pressedIcon, null, stringSubstitute, listener);
	}

	/**
	 * With an icon the button is image-only, with no border and no filled background; without one
	 * it shows the text, and the text is the tooltip in both cases.
	 */
	protected JButton addButton(JPanel buttonPanel, JButton button, ImageIcon icon, ImageIcon pressedIcon, ImageIcon disabledIcon, String stringSubstitute, ActionListener listener)
	{
		if (icon != null)
		{
			button = new JButton(icon);
			if(pressedIcon != null)
			{
				button.setPressedIcon(pressedIcon);
			}
			if (disabledIcon != null)
			{
				button.setDisabledIcon(disabledIcon);
			}
			button.setContentAreaFilled(false);
			button.setBorder(null);
		}
		else
			button = new JButton(stringSubstitute);
		button.addActionListener(listener);
		button.setToolTipText(stringSubstitute);
		// A 5-pixel strut goes only between buttons: the add button is placed with none, the
		// delete button after a gap.
		if (buttonPanel.getComponentCount() > 0)
			buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(button);
		return button;
	}



	//-----------------------------------------------------
	//                   Add button listener

	private class AddButtonListener implements ActionListener
	{
		/**
		 * Appends a new row and hands a copy of the enlarged model to the actuator.
		 */
		public void actionPerformed(ActionEvent event) {

			// A pending cell edit is cancelled, not committed, so text still being typed is
			// dropped before the row is added.
			if(valuesTable.isEditing()) {
				valuesTable.getCellEditor().cancelCellEditing();
			}

			// New rows start with value "0" and description "On".
			valuesModel.add("0", "On");
			bacviewMultiStateControlActuator.updateValuesModel(valuesModel.copy(), control, this, view);
			// A selection is made only if none exists, and then it is the new last row: with 3
			// rows after the add, row 2 is selected.
			if(valuesTable.getSelectedRow()<0)
				valuesTable.getSelectionModel().setSelectionInterval(valuesTable.getRowCount()-1, valuesTable.getRowCount()-1);
		}
	}
	/**
	 * Passed to addButton as the add button's listener.
	 */
	private ActionListener addButtonListener = new AddButtonListener();

	//-----------------------------------------------------
	//                   Delete button listener

	private class DeleteButtonListener implements ActionListener
	{
		/**
		 * Deletes the selected row and keeps a nearby row selected; the table never drops below
		 * one row this way.
		 */
		public void actionPerformed(ActionEvent event)
		{
			int selectedIndex = valuesTable.getSelectedRow();

			// With a single row the click does nothing.
			if(valuesTable.getRowCount() > 1)
			{
				if(valuesTable.isEditing())
				{
					valuesTable.getCellEditor().cancelCellEditing();
				}

				valuesModel.deleteRow(selectedIndex);

				bacviewMultiStateControlActuator.updateValuesModel(valuesModel.copy(), control, this, view);

				if(valuesTable.getRowCount() >= 0)
				{
					// If the last row was removed, the selection moves up one: with 4 rows,
					// deleting row 3 leaves 3 rows and selects row 2, while deleting row 1 keeps
					// row 1 selected, now the row that followed.
					if(valuesTable.getRowCount() <= selectedIndex)
					{
						selectedIndex--;
					}

					valuesTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
				}
			}
		}
	}
	/**
	 * Passed to addButton as the delete button's listener.
	 */
	private ActionListener deleteButtonListener = new DeleteButtonListener();

//------------------------------------------------------------------------------------------
//                                Table column stuff

	private TableColumnModel buildValueColumnModel(LanguageInfo languageInfo)
	{
		// TableColumn(0) and TableColumn(1) bind the two view columns to model columns 0 and 1.
		TableColumnModel columnModel = new DefaultTableColumnModel();
		TableColumn valueColumn = new TableColumn(0);
		TableColumn descriptionColumn = new TableColumn(1);

		valueColumn.setHeaderValue(languageInfo.getText("bacview.editor.multi-state-control.value-table.column0-header"));
		valueCellEditor = new ValueCellEditor();
		// A double click starts editing, so a single click only selects the row.
		valueCellEditor.setClickCountToStart(2);
		// Both editors share one focus-lost listener that commits the edit when the text field
		// loses focus.
		valueCellEditor.getComponent().addFocusListener(myEditorFocusLostListener);
		valueColumn.setCellEditor(valueCellEditor);

		descriptionColumn.setHeaderValue(languageInfo.getText("bacview.editor.multi-state-control.value-table.column1-header"));
		descriptionCellEditor = new DescriptionCellEditor();
		descriptionCellEditor.setClickCountToStart(2);
		descriptionCellEditor.getComponent().addFocusListener(myEditorFocusLostListener);
		descriptionColumn.setCellEditor(descriptionCellEditor);

		columnModel.addColumn(valueColumn);
		columnModel.addColumn(descriptionColumn);

		return columnModel;
	}

	//------------------------------------------------------------
	//                         Value cell editor

	private class ValueCellEditor extends DefaultCellEditor
	{
		/**
		 * A borderless text field whose document accepts only what NumericValidator allows.
		 */
		public ValueCellEditor()
		{
			super(new JTextField());
			editorComponent.setBorder(BorderFactory.createEmptyBorder());
			NumericValidator numericValidator = new NumericValidator(editorComponent, null, false);
			((JTextField)editorComponent).setDocument(new DocumentValidator(numericValidator));
		}

		/**
		 * Reports the edit before the superclass tells the table, because the table's stop
		 * handling removes the editor and clears the editing row that valuesChanged reads.
		 */
		protected void fireEditingStopped()
		{
			valuesChanged(getComponent());
			super.fireEditingStopped();
		}
	}

	//---------------------------------------------------------------
	//                  Description cell editor

	private class DescriptionCellEditor extends DefaultCellEditor
	{
		/**
		 * A borderless text field whose document is limited by a LengthValidator.
		 */
		public DescriptionCellEditor()
		{
			super(new JTextField());
			editorComponent.setBorder(BorderFactory.createEmptyBorder());
			LengthValidator lengthValidator;
			// The limit is chosen once, when build creates this editor: 38 characters if the
			// editable box is selected then, otherwise 40; later toggles of the box do not change
			// it.
			if(editableCheckBox.isSelected())
				lengthValidator = new LengthValidator(editorComponent, 38);
			else
				lengthValidator = new LengthValidator(editorComponent, 40);

			((JTextField)editorComponent).setDocument(new DocumentValidator(lengthValidator));
		}

		protected void fireEditingStopped()
		{
			valuesChanged(getComponent());
			super.fireEditingStopped();
		}
	}

	//---------------------------------------------------------
	//                  The table model selection handler

	private class TableModelRowSelectionListener implements ListSelectionListener
	{
		/**
		 * Forwards with the selection model as the source, which reaches the delete-button branch
		 * of valuesChanged.
		 */
		public void valueChanged(ListSelectionEvent event)
		{
			valuesChanged(event.getSource());
		}
	}
	/**
	 * Kept in a field so load() can remove and re-add this same instance.
	 */
	private TableModelRowSelectionListener myTableModelRowSelectionListener= new TableModelRowSelectionListener();

	//-------------------------------------------------------------------------
	//                               focus listener for editor

	private class EditorFocusLostListener implements FocusListener
	{

		/**
		 * Clicking or tabbing away from a cell commits the edit, which routes the typed value
		 * through fireEditingStopped to the actuator.
		 */
		public void focusLost(FocusEvent e)
		{
			if(valuesTable.isEditing())
			{
				valuesTable.getCellEditor().stopCellEditing();
			}
		}

		public void focusGained(FocusEvent e)
		{	}

	}
	private EditorFocusLostListener myEditorFocusLostListener = new EditorFocusLostListener();

	/**
	 * Moves the selection down one row and wraps to the top: with 3 rows, row 2 goes to row 0, and
	 * with no selection (-1) the first row is chosen.
	 */
	public void incrementSelection()
	{
		int currentRow = valuesTable.getSelectedRow();
		currentRow++;
		if(currentRow >= valuesTable.getRowCount())
		{
			currentRow = 0;
		}

		valuesTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
	}

	/**
	 * Moves the selection up one row and wraps to the bottom: row 0 or no selection (-1) both go
	 * to the last row.
	 */
	public void decrementSelection()
	{
		int currentRow = valuesTable.getSelectedRow();
		currentRow--;
		if(currentRow < 0)
		{
			currentRow = valuesTable.getRowCount() - 1;
		}

		valuesTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
	}

	//-------------------------------------------------------------------------
	//                           Method to enable/disable controls

	private void enableControls(boolean enable)
	{
		// The delete button goes through enableDeleteButton so that its row rule still applies
		// when enabling.
		objectNameField.setEnabled(enable);
		addButton.setEnabled(enable);
		enableDeleteButton(enable);
		editableCheckBox.setEnabled(enable);
		valuesTable.setEnabled(enable);
	}

	private void enableDeleteButton(boolean enable)
	{
		// The cast expects the model that load() installed in the table.
		BacviewMultiStateControl.BacviewMultiStateModel model = (BacviewMultiStateControl.BacviewMultiStateModel)valuesTable.getModel();
		BacviewMultiStateValue value = model.getValueAt(valuesTable.getSelectedRow());
		// When no value comes back for the selected row, the enable flag alone decides; otherwise
		// a row whose value reports isNOPValue can never be deleted.
		if(value == null)
		{
			deleteButton.setEnabled(enable);
		}
		else
		{
			deleteButton.setEnabled(enable && !value.isNOPValue());
		}
	}

	//-------------------------------------------------------------------------
	//                                Listener to make sure that the field size
	//                                 manual button is correctly selected
	private class FieldSizeFocusListener implements FocusListener
	{
		public void focusLost(FocusEvent focusEvent) { }
		/**
		 * valueChangeListener is detached from the manual button while it is selected here and
		 * then re-attached, so it stays registered once; setSelected fires no action event, so the
		 * width itself is sent by the width field's own listeners.
		 */
		public void focusGained(FocusEvent focusEvent)
		{
			fieldWidthManualButton.removeFocusListener(valueChangeListener);
			fieldWidthManualButton.setSelected(true);
			fieldWidthManualButton.addFocusListener(valueChangeListener);
		}
	}

	//-------------------------------------------------------------------------
	//                      Listener to handle the table selection changes

	private class TableSelectionListener implements ListSelectionListener
	{
		/* Handle the value changes */
		public void valueChanged(ListSelectionEvent e)
		{
			// Only adjusting events, such as a drag in progress, are handled, and they enable the
			// delete button without checking whether the table is enabled.
			if(e.getValueIsAdjusting())
			{
				enableDeleteButton(true);
			}
		}
	}

}
