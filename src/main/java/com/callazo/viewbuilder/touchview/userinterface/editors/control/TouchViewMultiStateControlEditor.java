/*
 * Swing property editor for a multi-state touch control. It covers the control's path, editable
 * flag, preview text and autosize, plus a table of custom-defined states, each a decimal value and
 * a display text. load copies the control's settings into the widgets with the listeners detached
 * and then reattaches them. save pushes every setting through the edit actuator, and the inner
 * table model sends each row edit, add, remove, selection and sort to the same actuator, then
 * fires table events for the selected index the control reports. initialize must run before load,
 * because load relies on the widgets, table and document listeners that initialize creates.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.DecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.MultiStateControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateCustomDefinedState;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableComboBoxOnKeyDocumentListener;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

/**
 * Editor for <code>MultiStateControlBase</code> control.
 */
public class TouchViewMultiStateControlEditor extends AbstractBasicTouchViewEditor {
	
	/**
	 * Every write to the control in this class goes through this actuator; load and the table
	 * model only read the control directly.
	 */
	private MultiStateControlEditActuator editActuator;
	
	private TouchViewMultiStateControlPanel panel;
	/**
	 * Set only at the end of a successful load, so save, the table model and the listeners work
	 * only after a control has been loaded.
	 */
	private TouchViewAdapter view;
	private TouchViewControlAdapter control;
	
	private JPanel mainPanel;
	
	private ValidateableTextField 	pathField;
	private ValidateableComboBox 	previewTextComboBox;
	private JCheckBox 				editableCheckBox;
	private JCheckBox 				autosizeCheckBox;
	
	private JScrollPane				customDefinitionScrollPane;
	private JTable					customStateTable;
	
	private JCheckBox             	customStateCheckBox;
	
	private JButton               	addCustomStateButton;
	private JButton               	deleteCustomStateButton;

	private String[]              	columnNames;
	
	private DefaultCellEditor	  	defaultDecimalEditor;
	private DefaultCellEditor	  	defaultStringEditor;
	
	private TableRowSorter        	tableRowSorter;
	
	/**
	 * The control cast to its multi-state type; the table model reads its rows straight from it,
	 * so it must be set before the table paints or sorts.
	 */
	private MultiStateControlBase 	multiStateControl;
	
	/**
	 * Guards addListener against registering every listener a second time; removeListener clears
	 * it.
	 */
	private boolean					listenersAreActive = false;
	/**
	 * Kept so the header mouse listener can be added and removed along with the others.
	 */
	private JTableHeader			tableHeader;

	/**
	 * Per-keystroke validators; load swaps the path validator for the one the path factory gives
	 * for the loaded control.
	 */
	private ValidateableComboBoxOnKeyDocumentListener previewTextDocumentListener;
	private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

	/**
	 * Only stores collaborators; widgets are built later in initialize.
	 */
	public TouchViewMultiStateControlEditor(MultiStateControlEditActuator editActuator, TouchViewMultiStateControlPanel panel, JPopupMenu expressionPopupMenu,
	                                        LanguageInfo languageInfo, PathFactory pathFactory) {
		
		super(languageInfo, pathFactory);

		this.editActuator = editActuator;
		this.panel = panel;
		this.popupMenu = expressionPopupMenu;

	}
	
	@Override
	public void initialize() {

		pathField = new ValidateableTextField();
		previewTextComboBox = new ValidateableComboBox<>();
		editableCheckBox = new JCheckBox();
		autosizeCheckBox = new JCheckBox();

		pathField.addMouseListener(new ExpressionPopupMouseListener(pathField, popupMenu));

		// The panel lays out the four basic widgets; buildCustomStatePanel later appends the
		// custom-state section to mainPanel, so this must come first.
		mainPanel =  panel.createPanel(pathField, editableCheckBox, previewTextComboBox, autosizeCheckBox, getLanguageInfo());

		// Items come from getPreviewTextComboBoxItems; making the combo editable below also allows
		// free text, which save reads from the editor.
		previewTextComboBox.setModel(new DefaultComboBoxModel<>(getPreviewTextComboBoxItems(getLanguageInfo()).toArray()));

		pathField.addMouseListener(new ExpressionPopupMouseListener(pathField, popupMenu));
		previewTextComboBox.setEditable(true);

		buildCustomStatePanel();
		// Needs pathField and the combo's editor component to exist, so it follows the widget
		// setup.
		addOnKeyListeners();

		setInitialized();

		// The checkbox starts unselected here, so this disables both buttons and greys the table
		// until a loaded control turns custom states on.
		enableCustomStatesAbility();
	}

	/**
	 * Builds a column holding the use-custom-states checkbox with the add and delete buttons to
	 * its right, and the state table in a scroll pane below it.
	 */
	private void buildCustomStatePanel()
	{
		JPanel customDefinedPanel = new JPanel();
		customDefinedPanel.setLayout(new BoxLayout(customDefinedPanel, BoxLayout.Y_AXIS));
		customDefinedPanel.setAlignmentY(0.0f);
		customDefinedPanel.add(Box.createVerticalStrut(10));

		JPanel customStateCheckBoxPanel = new JPanel();
		customStateCheckBoxPanel.setLayout(new BoxLayout(customStateCheckBoxPanel, BoxLayout.X_AXIS));

		customStateCheckBoxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		customStateCheckBox = new JCheckBox(languageInfo.getText(("touchview.editor.multi-state.use-custom-defined-states")));
		customStateCheckBox.setHorizontalTextPosition(JCheckBox.LEFT);
		Insets defaultInsets = customStateCheckBox.getInsets();
		// Left margin 0 lines the label text up with the panel's left edge; the bottom margin is
		// fixed at 3.
		customStateCheckBox.setMargin(new Insets(defaultInsets.top, 0, 3, defaultInsets.right));

		customStateCheckBoxPanel.add(customStateCheckBox);
		customStateCheckBoxPanel.add(Box.createHorizontalGlue());
		customStateCheckBoxPanel.add(createScreenButtonPanel());

		customDefinedPanel.add(customStateCheckBoxPanel);
	
		// Table setup
	  columnNames = new String[] { 
	  		getLanguageInfo().getText("touchview.editor.multi-state.custom-defined.value"), 
	  		getLanguageInfo().getText("touchview.editor.multi-state.use-custom-defined.display") };
	
	  customStateTable = new JTable();
	  CustomStateTableModel customStateTableModel = new CustomStateTableModel();
	
	  // The model keeps no rows of its own and reads multiStateControl on each call, so its
	  // content changes whenever load sets a new control.
	  customStateTable.setModel(customStateTableModel);		
		
	  tableHeader = customStateTable.getTableHeader();
  	// Reordering is off because the model treats column index 0 as the decimal value column and
  	// index 1 as the display text.
  	customStateTable.getTableHeader().setReorderingAllowed(false);
	
	  // Single selection matches the control, which tracks one selected custom state index.
	  customStateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);		
		
		// Table Decimal Cell Editor
	  customStateTable.setDefaultRenderer(BigDecimal.class, new DecimalValueRenderer());
	  
	  // Reuses the table's default BigDecimal editor and makes one click start editing instead of
	  // the default double click.
	  defaultDecimalEditor = (DefaultCellEditor)customStateTable.getDefaultEditor(BigDecimal.class);
	  defaultDecimalEditor.setClickCountToStart(1);
	  
	  defaultStringEditor = (DefaultCellEditor)customStateTable.getDefaultEditor(String.class);
	  defaultStringEditor.setClickCountToStart(1);
	  
	  // The cast relies on the default editor's component being a JTextField.
	  JTextField cellDecialFieldEditor = (JTextField)defaultDecimalEditor.getComponent();
	
	  cellDecialFieldEditor.setHorizontalAlignment(SwingConstants.LEFT);
	
	  DecimalValidator decimalValidator = new DecimalValidator(cellDecialFieldEditor, null, false);
	
	  // Swapping in a DocumentValidator document makes typing in the value cell pass through the
	  // decimal validator.
	  cellDecialFieldEditor.setDocument(new DocumentValidator(decimalValidator));
	  
  	// For scrolling with column names
  	customStateTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
  	// The scroll pane is what makes JTable show its column header.
  	customDefinitionScrollPane = new JScrollPane(customStateTable);
  	customStateTable.setAlignmentX(Component.LEFT_ALIGNMENT);
  	customDefinitionScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
  	customDefinedPanel.add(customDefinitionScrollPane);
	  
		mainPanel.add(customDefinedPanel);

	}

    /**
     * Horizontal glue pushes the add and delete buttons to the right. Height is pinned to the add
     * icon's height so BoxLayout cannot stretch the row vertically, while width may grow without
     * limit.
     */
    private JPanel createScreenButtonPanel()
    {
    		JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        
        buttonPanel.add(Box.createHorizontalGlue());
        
        addCustomStateButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, 
          VbImage.IMAGE_ADD.getIcon(), 
          VbImage.IMAGE_ADD.getIcon(), // This image needs to be changed to a "selected" version
          VbImage.IMAGE_ADD_GREEN_DISABLED.getIcon(), 
          languageInfo.getText("editor.add"), 
          null);

        deleteCustomStateButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, 
          	VbImage.IMAGE_REMOVE.getIcon(), 
          	VbImage.IMAGE_REMOVE_PRESSED.getIcon(), 
            VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(),
            languageInfo.getText("editor.delete"), 
            null);
      
      int maxButtonHeight = VbImage.IMAGE_ADD.getImage().getHeight();
      buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
      buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
      buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
      
    		return buttonPanel;
    }

	/**
	 * Validates the preview text and the path on every document change, so errors show while the
	 * user types, before any save.
	 */
	private void addOnKeyListeners()
	{
	  JTextField previewTextField;
	  
    previewTextDocumentListener = new ValidateableComboBoxOnKeyDocumentListener(previewTextComboBox, touchViewPreviewTextValidator);
    // An editable combo edits through a text component; the cast assumes the default JTextField
    // editor.
    previewTextField = (JTextField)previewTextComboBox.getEditor().getEditorComponent();
		previewTextField.getDocument().addDocumentListener(previewTextDocumentListener);
    
	  // Starts with gqlExpressionValidator; load replaces it per control through setValidator.
	  pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathField, gqlExpressionValidator);		
		pathField.getDocument().addDocumentListener(pathFieldDocumentListener);
	}

	@Override
	public Class getEditClass() {
		return MultiStateControlBase.class;
	}

	@Override
	public Object getEditedObject() {
		return control;
	}

	/**
	 * Saves every field whatever changed. When the source is the custom-state checkbox, it also
	 * refreshes the table, the buttons and the preview text enablement to match.
	 */
	@Override
  public void valuesChanged(Object source)
  {
		save();
		
		if (source == customStateCheckBox) {
			 enableCustomStatesAbility();
			 enablePreviewTextAbility();
		}
		
	}

	/**
	 * Writes all five settings on each call rather than only the changed one. The casts assume the
	 * control also implements Editable, PathUser and FixedWidthMode. Autosize is the inverse of
	 * fixed width, so a checked autosize box sends false.
	 */
	@Override
	public void save()
	{
		editActuator.setEditable(editableCheckBox.isSelected(), (Editable) control.getTouchViewControl(), control,
		                         this, view);

		editActuator.setPath(createPath(pathField.getText(), view), (PathUser) control.getTouchViewControl(), control,
		                     this, view);

		// Reads the editor's item rather than the selected item, so text typed but not committed
		// in the combo is saved.
		editActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);

		editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode) control.getTouchViewControl(),
		                                 control, this, view);

    editActuator.setUseCustomStates(this.customStateCheckBox.isSelected(), control, this, view);
	}

	/**
	 * Returns false, leaving the editor untouched, unless the object is a control adapter wrapping
	 * a MultiStateControlBase. owningView is cast without a check. All listeners are detached
	 * while the widgets are filled, so setting values does not trigger save.
	 */
	@Override
	public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
	{
		// Abort if the object isn't a TouchViewControlAdapter
		if (!(editClass instanceof TouchViewControlAdapter)) {
			return false;
		}
		
		TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter)editClass;
		TouchViewAdapter touchViewAdapter = (TouchViewAdapter)owningView;
		
		if(!(controlAdapter.getTouchViewControl() instanceof MultiStateControlBase)){
			return false;
		}

		// Remove the listeners
		removeListener();
		
		multiStateControl = (MultiStateControlBase)controlAdapter.getTouchViewControl();

		// The label resource key comes from the path factory for this control, so the path label
		// can differ by control.
		panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(multiStateControl)));
     
    pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(multiStateControl));
		setEditableCheckBoxState(multiStateControl.isEditable());
		setMicroblockPathValue(multiStateControl.getPath());

		// Validating right after setting the text shows any error in the loaded path at once,
		// without waiting for a keystroke.
		pathFieldDocumentListener.validate();
		
		// The preview text is stored as a language value in the view under the control's key.
		LanguageValue lv = touchViewAdapter.retrieveLanguageValue(multiStateControl.getLanguageValueKey());

		setPreviewTextFont(touchViewAdapter.activeFontForControls());
		setPreviewTextValue(lv.getValue());
		
		previewTextDocumentListener.validate();
		
		// Inverse of fixed width, matching save.
		autosizeCheckBox.setSelected(!multiStateControl.getInFixedWidth());

		// Assigned only after the widgets are filled; the steps above use the local
		// touchViewAdapter instead.
		view = (TouchViewAdapter) owningView;
		this.control = controlAdapter;
		
		customStateCheckBox.setSelected(multiStateControl.isUseCustomStates());
		
		// Uses the checkbox state just set, and multiStateControl now points at the new control
		// for the preview check.
		enableCustomStatesAbility();
		enablePreviewTextAbility();
		
		((CustomStateTableModel)customStateTable.getModel()).newCustomDefinedStates();
		
		// A new sorter is made for each load; removeListener above detached the sort listener from
		// the old one, and addListener attaches it to this one.
		setupTableRowSorter();
		
		// Add the listeners back again
		addListener();

		return true;
	}
	
	/**
	 * The sorter is bound to the model, so clicking a header sorts the rows, which triggers
	 * TableRowSortListener.
	 */
	private void setupTableRowSorter() {
		tableRowSorter = new TableRowSorter(customStateTable.getModel());
		customStateTable.setRowSorter(tableRowSorter);
	}
  
	/**
	 * Commits any pending cell edit; stopCellEditing fires editingStopped, which routes the value
	 * to the actuator through MyCellEditListener.
	 */
	private void stopCellEdit()
	{
		DefaultCellEditor cellEditor = (DefaultCellEditor) customStateTable.getCellEditor();

		if (cellEditor != null)
		{
			cellEditor.stopCellEditing();
		}
	}

	/**
	 * Moves the table selection to the control's selected index. Listeners are detached so this
	 * selection change is not sent back to the actuator; an index of -1 leaves the table selection
	 * as it is.
	 */
	private void setSelectedRow() {

		removeListener();
		
		// Set the selected custom state
		MultiStateControlBase multiStateControl = (MultiStateControlBase)control.getTouchViewControl();
		int selectedCustomState = multiStateControl.getSelectedCustomDefinedStateIndex();
		
		if (selectedCustomState > -1) {
			customStateTable.setRowSelectionInterval(selectedCustomState, selectedCustomState);
		}
		
    addListener();
	}
	
	@Override
	public JComponent getInterface() {
		return mainPanel;
	}

	@Override
	public String getHelp() {
		return null;
	}

	@Override
	public View getView() {
		return view;
	}
	
	/**
	 * Idempotent: returns at once if the listeners are already attached, so no listener is
	 * registered twice.
	 */
	private void addListener() {
		if (listenersAreActive) {
			return;
		}
		
		pathField.addFocusListener(valueChangeListener);
		pathField.addKeyListener(valueChangeListener);
		previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
		previewTextComboBox.addActionListener(valueChangeListener);
		previewTextComboBox.addFocusListener(valueChangeListener);
		previewTextComboBox.addKeyListener(valueChangeListener);
		editableCheckBox.addActionListener(valueChangeListener);
		autosizeCheckBox.addActionListener(valueChangeListener);
		customStateCheckBox.addActionListener(valueChangeListener);
		addCustomStateButton.addActionListener(addCustomStateButtonListener);
		deleteCustomStateButton.addActionListener(deleteCustomStateButtonListener);
		
		defaultStringEditor.addCellEditorListener(myCellEditListener);
		defaultDecimalEditor.addCellEditorListener(myCellEditListener);
		
		defaultStringEditor.getComponent().addFocusListener(tableFocusChangedListener);
		defaultDecimalEditor.getComponent().addFocusListener(tableFocusChangedListener);
		customStateTable.addFocusListener(tableFocusChangedListener);
		
		// Null until the first load creates a sorter.
		if (tableRowSorter != null) {		
			tableRowSorter.addRowSorterListener(tableRowSortListener);
		}
		
		customStateTable.getSelectionModel().addListSelectionListener(tableSelectionChangedListener);
		
  	tableHeader.addMouseListener(tableHeaderMouseListener);
		
		listenersAreActive = true;	
	}
	
	/**
	 * Can be called whether or not the listeners are attached, since removing an unregistered
	 * Swing listener does nothing.
	 */
	private void removeListener() {
		pathField.removeFocusListener(valueChangeListener);
		pathField.removeKeyListener(valueChangeListener);
		previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
		previewTextComboBox.removeFocusListener(valueChangeListener);
		previewTextComboBox.removeActionListener(valueChangeListener);
		previewTextComboBox.removeKeyListener(valueChangeListener);
		editableCheckBox.removeActionListener(valueChangeListener);
		autosizeCheckBox.removeActionListener(valueChangeListener);
		customStateCheckBox.removeActionListener(valueChangeListener);
		addCustomStateButton.removeActionListener(addCustomStateButtonListener);
		deleteCustomStateButton.removeActionListener(deleteCustomStateButtonListener);
		defaultStringEditor.removeCellEditorListener(myCellEditListener);
		defaultDecimalEditor.removeCellEditorListener(myCellEditListener);
		
		defaultStringEditor.getComponent().removeFocusListener(tableFocusChangedListener);
		defaultDecimalEditor.getComponent().removeFocusListener(tableFocusChangedListener);
		customStateTable.removeFocusListener(tableFocusChangedListener);
		
		if (tableRowSorter != null) {
			tableRowSorter.removeRowSorterListener(tableRowSortListener);
		}
		
		customStateTable.getSelectionModel().removeListSelectionListener(tableSelectionChangedListener);
		
		tableHeader.removeMouseListener(tableHeaderMouseListener);
		
		listenersAreActive = false;
	}
		
	// ==== Set view functions ==========================================================
	private void setEditableCheckBoxState(boolean editable)
	{
		editableCheckBox.setSelected(editable);
	}

	/**
	 * A null path, or a path whose string is null, shows as an empty field.
	 */
	private void setMicroblockPathValue(Path gqlPath)
	{
		String microblockPath = gqlPath != null && gqlPath.getPath() != null ?
		                            gqlPath.getPath() : "";
		pathField.setText(microblockPath);

	}

	private void setPreviewTextValue(String previewText)
	{
		previewTextComboBox.setSelectedItem(previewText);
	}

	private void setPreviewTextFont(Font font)
	{
		previewTextComboBox.setFont(font);
	}
	
	/**
	 * The buttons and the table follow the checkbox. When it is cleared, the selection is dropped
	 * and the text and header turn light grey; when it is set, they are black.
	 */
	public void enableCustomStatesAbility() {
		addCustomStateButton.setEnabled(customStateCheckBox.isSelected());		
		deleteCustomStateButton.setEnabled(customStateCheckBox.isSelected());
		
		Color enabledColor;
		
		enabledColor = customStateCheckBox.isSelected() ? Color.BLACK :  Color.LIGHT_GRAY;
		
		if (!customStateCheckBox.isSelected()) {
			customStateTable.clearSelection();
		}

		customStateTable.setForeground(enabledColor);
		customStateTable.getTableHeader().setForeground(enabledColor);
		customStateTable.setEnabled(customStateCheckBox.isSelected());
	}
	
	/**
	 * The control itself decides whether preview text applies; this is rerun after each change
	 * that may alter that answer: the checkbox, add, delete and selection.
	 */
	public void enablePreviewTextAbility() {
		panel.enablePreviewText(multiStateControl.isPreviewTextApplicable());
	}	

	/**
	 * Entry i is the model row shown at view row i. Example: values 5, 1, 3 sorted ascending show
	 * model rows 1, 2, 0, giving [1, 2, 0].
	 */
	private List<Integer> getNewSortOrderMap(TableRowSorter tableRowSorter) {
  	List<Integer> newSortOrderMap = new ArrayList<Integer>();

		for (int i = 0; i < tableRowSorter.getModelRowCount(); i++) {
			newSortOrderMap.add(tableRowSorter.convertRowIndexToModel(i));
		}

		return newSortOrderMap;
	}
	
	/**
	 * Entry i is the control's state at the view index of model row i. With the 5, 1, 3 example,
	 * the view indices of model rows 0, 1, 2 are 2, 0, 1, giving the states at 2, 0 and 1.
	 */
	private List<MultiStateCustomDefinedState> getNewCustomStateSortOrderMap(TableRowSorter tableRowSorter) {
  	List<MultiStateCustomDefinedState> newSortOrderMap = new ArrayList<MultiStateCustomDefinedState>();

		for (int i = 0; i < tableRowSorter.getModelRowCount(); i++) {
			newSortOrderMap.add(multiStateControl.getCustomState(tableRowSorter.convertRowIndexToView(i)));
		}

		return newSortOrderMap;
	}

  private class AddCustomStateButtonListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
    	// Stop the editing in the table if the button is pushed while the cell editor is on
    	stopCellEdit();
    	
    	((CustomStateTableModel)customStateTable.getModel()).addRow();
    	// The table model has already selected the new row; this resyncs it with the control's
    	// index with listeners detached.
    	setSelectedRow();
      enablePreviewTextAbility();
    }

  }

  /**
   * Each listener is created once so the same instance can be added in addListener and removed in
   * removeListener.
   */
  private ActionListener addCustomStateButtonListener = new AddCustomStateButtonListener();

	private class DeleteCustomStateButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			((CustomStateTableModel)customStateTable.getModel()).removeRow();
			// Reapplies the control's selected index after removal; if that index is -1, the table
			// selection is left as it is.
			setSelectedRow();
			enablePreviewTextAbility();
		}

	}

	private ActionListener deleteCustomStateButtonListener = new DeleteCustomStateButtonListener();	
	
	
		/**
		 * Forwards the selected view row, or -1 when none, to the actuator. If the actuator
		 * refuses the change, the table selection is reset to the control's current index.
		 */
		private class TableSelectionChangedListener implements ListSelectionListener
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				//Ignore extra messages
				if (e.getValueIsAdjusting()) return;

					if (editActuator.setSelectedCustomDefinedStateIndex(customStateTable.getSelectedRow(), control, this, view)){
						enablePreviewTextAbility();
					}
					else
					{
						setSelectedRow();
					}
				}

			}

	private TableSelectionChangedListener tableSelectionChangedListener = new TableSelectionChangedListener();

	
	
	/**
	 * Stops editing only when focus leaves for something other than the table or its two cell
	 * editor components. Moving between the table and an editor keeps the edit open; clicking
	 * elsewhere commits it.
	 */
	private class TableFocusChangedListener implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			
		  Component focusSentTo;
			
			focusSentTo = e.getOppositeComponent();
			if (!(focusSentTo == customStateTable || 
					focusSentTo == defaultDecimalEditor.getComponent() || 
					focusSentTo == defaultStringEditor.getComponent())) { 
					stopCellEdit();
			}
		}

	}

	private TableFocusChangedListener tableFocusChangedListener = new TableFocusChangedListener();	
	
	
	/**
	 * When editing stops, the editor's value goes to the model's one-argument setValueAt, which
	 * targets the control's selected state, not the edited cell's coordinates. A cancelled edit
	 * saves nothing.
	 */
	private class MyCellEditListener implements CellEditorListener
	{
		@Override
			public void editingCanceled(ChangeEvent e) {
		}

		@Override
			public void editingStopped(ChangeEvent e) {
				Object aValue;
				
				DefaultCellEditor editor = (DefaultCellEditor)e.getSource();
				aValue = editor.getCellEditorValue();
				((CustomStateTableModel)customStateTable.getModel()).setValueAt(aValue);
		}

	}
	
	private MyCellEditListener myCellEditListener = new MyCellEditListener();

	
	/**
	 * Builds the view-to-model map and asks the actuator to reorder the control's states to match
	 * it. If a reorder happens, allRowsChanged tells the sorter that the model contents changed,
	 * since each row now holds a different state.
	 */
	private class TableRowSortListener implements RowSorterListener {
		@Override
		public void sorterChanged(RowSorterEvent e) {
			
			boolean sortPerformed;
			
			List<Integer> newSortOrderMap = getNewSortOrderMap((TableRowSorter)e.getSource());
			
			sortPerformed = editActuator.sortCustomDefinedStates(newSortOrderMap, control, this, view);
			if (sortPerformed) {
				tableRowSorter.allRowsChanged(); 
			}
		}
	}

	private TableRowSortListener tableRowSortListener = new TableRowSortListener();

	
	/**
	 * Two columns over the control's custom states: column 0 is the decimal value and column 1 is
	 * the display text resolved against the view. Writes go through the actuator and target the
	 * selected state.
	 */
	private class CustomStateTableModel extends AbstractTableModel {

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return multiStateControl.getCustomStates().size();
		}

		/**
		 * Indices past the column or row count return null instead of throwing.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex >= this.getColumnCount()) {
				return null;
			} else if (rowIndex >= this.getRowCount()) {
				return null;
			} else {
				return columnIndex == 0 ? multiStateControl.getCustomState(rowIndex).getValue()
						: multiStateControl.getCustomState(rowIndex).getDisplay(view);
			}
		}

		/**
		 * The write goes to the selected state regardless of rowIndex; the cell at the given
		 * coordinates is then refreshed.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			this.setValueAt(aValue);
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}
		
		/**
		 * A null value is ignored. A BigDecimal, from the value column, sets the value; any other
		 * value is cast to String and sets the display. The selected row is then refreshed and
		 * selected again.
		 */
		public void setValueAt(Object aValue) {
			if (!(aValue == null)) {		
				if (aValue instanceof BigDecimal) {
					editActuator.setValue((BigDecimal)aValue, control, this, view);
				} else {
					editActuator.setDisplay((String)aValue, control, this, view);
				}

				int selectedRow =  multiStateControl.getSelectedCustomDefinedStateIndex();
				this.fireTableRowsUpdated(selectedRow, selectedRow);
				setSelectedTableRow(selectedRow);
			}
		}
		
		/**
		 * Treats the control's selected index after the add as the inserted row, so the table
		 * inserts and selects that row.
		 */
		public void addRow() {
			editActuator.addCustomDefinedState(control, this, view);
			int selectedRow = multiStateControl.getSelectedCustomDefinedStateIndex();
			this.fireTableRowsInserted(selectedRow, selectedRow);
			setSelectedTableRow(selectedRow);
		}
		
		/**
		 * Captures the selected index before removal to know which row went. If nothing was
		 * selected (-1), it fires a full data change instead of a row deletion, then selects the
		 * control's new index.
		 */
		public void removeRow() {
			int removedRow = multiStateControl.getSelectedCustomDefinedStateIndex();
			editActuator.removeCustomDefinedState(control, this, view);
			int selectedRow = multiStateControl.getSelectedCustomDefinedStateIndex();
			if (removedRow > -1) {
				this.fireTableRowsDeleted(removedRow, removedRow);
			} else {
				this.fireTableDataChanged();
			}
			setSelectedTableRow(selectedRow);
		}
		
		public String getColumnName(int column) {
			return column >= this.getColumnCount() ? null : columnNames[column];
		}
		
		/**
		 * Declaring column 0 as BigDecimal makes the table use the decimal renderer and the
		 * validated editor set up in buildCustomStatePanel; other indices report String.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex >= this.getColumnCount() ? String.class : (columnIndex == 0 ? BigDecimal.class : String.class);
    }		

		/**
		 * Every cell is editable, but enableCustomStatesAbility disables the whole table while
		 * custom states are off.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
		
  	/**
  	 * -1 means no selected state and leaves the table selection unchanged.
  	 */
  	private void setSelectedTableRow(int row) {
  		if (row > -1) {
  			customStateTable.setRowSelectionInterval(row, row);
  		}
  	}

		/**
		 * Full refresh used by load once multiStateControl points at a different control.
		 */
		public void newCustomDefinedStates() {
			this.fireTableDataChanged();
		}
	}
	
	/**
	 * Commits a pending edit when the header is pressed, before the resulting sort reorders rows
	 * under the editor.
	 */
	private class TableHeaderMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			stopCellEdit();
		}
	}
	
	private TableHeaderMouseListener tableHeaderMouseListener = new TableHeaderMouseListener();
	
}
