/*
 * Swing editor for a GQLTimeLocalOverrideControl: initialize builds the widgets once, load copies
 * a control's path, display format, next-transition flag and show state into them, and save sends
 * all four back through the actuator. initialize must run before load, because load writes into
 * the widgets that createPanel creates. The change listeners are detached while load fills the
 * widgets and reattached after it. The display format moves as its format mask string: the combo
 * box holds masks, and TimeFormat.fromFormatMask turns the selected mask back into a TimeFormat.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.common.validators.OptionalGQLExpressionValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TimeFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeLocalOverrideControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl.ShowState;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class TouchViewTimeLocalOverrideControlEditor extends AbstractBasicTouchViewEditor {
	
	/**
	 * Receives every edit; each save call passes it the loaded control, this editor and the owning
	 * view.
	 */
	private TimeLocalOverrideControlActuator editActuator;
	
	/**
	 * Null until a successful load; it is what getEditedObject returns and what save edits.
	 */
	private TouchViewControlAdapter control;
	/**
	 * Set by load; its TouchView filters the format options and its language values hold the
	 * stored format.
	 */
	private TouchViewAdapter view;

	// main panel wrapper
	private JPanel mainPanel;

	/**
	 * Each keystroke is checked with the required-expression validator through
	 * pathToTimeClockDocumentListener.
	 */
	private ValidateableTextField pathToTimeClockMicroblockField;
	
	private JRadioButton showAsOccupiedRadioButton;
	private JRadioButton showAsUnoccupiedRadioButton;
	private JRadioButton showAsOccupiedOverrideRadioButton;
	private JRadioButton showAsUnoccupiedOverrideRadioButton;
	private ButtonGroup showAsButtonGroup;
	
	/**
	 * Holds format mask strings rather than TimeFormat values, so reads and writes go through the
	 * mask.
	 */
	private JComboBox displayFormatComboBox;
	
	private JCheckBox showTimeToNextTransitionCheckBox;

	// Fields which are valid when left empty.
	protected GQLExpressionValidator optionalGqlExpressionValidator;

	private ValidateableTextFieldOnKeyDocumentListener pathToTimeClockDocumentListener;
	
	/**
	 * Built after createPanel because it wraps the path field, but only attached in addListener,
	 * so the expression popup works only after a load.
	 */
	private ExpressionPopupMouseListener pathToTimeClockMicroblockFieldPopupListener;
	
	/**
	 * Only stores collaborators; no widget exists until initialize runs.
	 */
	public TouchViewTimeLocalOverrideControlEditor(TimeLocalOverrideControlActuator editActuator,
			JPopupMenu expressionPopupMenu,
			LanguageInfo languageInfo,
			PathFactory pathFactory) {
		super(languageInfo, pathFactory);
		this.editActuator = editActuator;
		this.popupMenu = expressionPopupMenu;
	}
	
	@Override
	public void initialize() {
		// The validator must exist before addOnKeyListeners, which hands it to the path field's
		// document listener.
		gqlExpressionValidator = new GQLExpressionValidator(languageInfo);
		optionalGqlExpressionValidator = new OptionalGQLExpressionValidator(languageInfo);
		mainPanel = createPanel();
		addOnKeyListeners();
		setInitialized();
		
		pathToTimeClockMicroblockFieldPopupListener = new ExpressionPopupMouseListener(pathToTimeClockMicroblockField, popupMenu);
	}
	
	/**
	 * Stacks the path, format, next-transition and show-as sections vertically, with 10-pixel gaps
	 * between them.
	 */
	private JPanel createPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		mainPanel.add(getPathToPanel());
		mainPanel.add(Box.createRigidArea(new Dimension(0,10)));
		
		mainPanel.add(getTimeFormatPanel());
		mainPanel.add(Box.createRigidArea(new Dimension(0,10)));

		mainPanel.add(getShowTimeToNextTransitionPanel());
		mainPanel.add(Box.createRigidArea(new Dimension(0,10)));

		mainPanel.add(getShowAsPanel());
		
		return mainPanel;
	}
	
	private JPanel getPathToPanel() {
		JPanel pathToPanel = new JPanel();
		pathToPanel.setLayout(new BoxLayout(pathToPanel, BoxLayout.Y_AXIS));
		
		pathToTimeClockMicroblockField = new ValidateableTextField();
		
		pathToPanel.add(PanelHelper.createPathToMicroblockPanel(pathToTimeClockMicroblockField, "touchview.editor.path-to-time-clock-microblock", languageInfo));
		
		pathToPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return pathToPanel;
	}
	
	private JPanel getTimeFormatPanel() {
		JPanel timeFormatPanel = new JPanel();
		timeFormatPanel.setLayout(new BoxLayout(timeFormatPanel, BoxLayout.X_AXIS));
		
		JLabel displayFormatLabel = new JLabel(languageInfo.getText("touchview.editor.time-local-override-control.display-format"));
		displayFormatComboBox = new ValidateableComboBox<>();
		// No view is known yet, so the options are filtered with null; load replaces this model
		// with options for the actual view.
		displayFormatComboBox.setModel(new DefaultComboBoxModel<String>(timeDisplayFormatOptions(null)));
		
		BasicEditorAbstract.sizeLabel(displayFormatLabel);
		BasicEditorAbstract.sizeField(displayFormatComboBox);
		
		timeFormatPanel.add(displayFormatLabel);
		timeFormatPanel.add(displayFormatComboBox);
		timeFormatPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return timeFormatPanel;
	}
	
	private JPanel getShowTimeToNextTransitionPanel() {
		JPanel showTimeToNextTransitionPanel = new JPanel();
		showTimeToNextTransitionPanel.setLayout(new BoxLayout(showTimeToNextTransitionPanel, BoxLayout.X_AXIS));
		
		showTimeToNextTransitionCheckBox = new JCheckBox();
		// Top alignment keeps the checkbox level with the first line of the two-line label beside
		// it.
		showTimeToNextTransitionCheckBox.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// The main text and its parenthesis are joined by a newline so the MultilineLabel shows
		// them as two lines.
		String showTimeToNextTransitionMessage = languageInfo.getText("touchview.editor.time-local-override-control.show-time-to-next-transition") + "\n" + languageInfo.getText("touchview.editor.time-local-override-control.show-time-to-next-transition.parenthesis");
		JLabel showTimeToNextTransitionLabel = new MultilineLabel(showTimeToNextTransitionMessage);
		showTimeToNextTransitionLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		showTimeToNextTransitionPanel.add(showTimeToNextTransitionCheckBox);
		showTimeToNextTransitionPanel.add(Box.createRigidArea(new Dimension(5,0)));
		showTimeToNextTransitionPanel.add(showTimeToNextTransitionLabel);
		
		showTimeToNextTransitionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return showTimeToNextTransitionPanel;
	}
	
	private JPanel getShowAsPanel() {
		JPanel showAsPanel = new JPanel();
		showAsPanel.setLayout(new BoxLayout(showAsPanel, BoxLayout.Y_AXIS));
		
		Border titledBorder = BorderFactory.createTitledBorder(languageInfo.getText("touchview.editor.time-local-override-control.show-as"));
		Border spacingBorder = BorderFactory.createEmptyBorder(5,5,5,5);
		showAsPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, spacingBorder));
		
		// The group only holds one selection at a time among the buttons added to it. All four
		// buttons are added to both the group and the panel.
		showAsButtonGroup = new ButtonGroup();
		showAsOccupiedRadioButton = new JRadioButton(languageInfo.getText("touchview.editor.time-local-override-control.show-as.occupied"));
		showAsUnoccupiedRadioButton = new JRadioButton(languageInfo.getText("touchview.editor.time-local-override-control.show-as.unoccupied"));
		showAsOccupiedOverrideRadioButton = new JRadioButton(languageInfo.getText("touchview.editor.time-local-override-control.show-as.occupied-override"));
		showAsUnoccupiedOverrideRadioButton = new JRadioButton(languageInfo.getText("touchview.editor.time-local-override-control.show-as.unoccupied-override"));
		
		showAsButtonGroup.add(showAsOccupiedRadioButton);
		showAsButtonGroup.add(showAsUnoccupiedRadioButton);
		showAsButtonGroup.add(showAsOccupiedOverrideRadioButton);
		showAsButtonGroup.add(showAsUnoccupiedOverrideRadioButton);

		showAsPanel.add(showAsOccupiedRadioButton);
		showAsPanel.add(showAsUnoccupiedRadioButton);
		showAsPanel.add(showAsOccupiedOverrideRadioButton);
		showAsPanel.add(showAsUnoccupiedOverrideRadioButton);
		
		showAsPanel.add(Box.createHorizontalGlue());
		
		showAsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return showAsPanel;
	}
	
	/**
	 * Maps each TimeFormat allowed for the given view, or for null at build time, to its format
	 * mask, keeping the order of filteredValues, which becomes the combo box order.
	 */
	private String[] timeDisplayFormatOptions(TouchView touchView) {
		TimeFormat[] timeFormats = TimeFormat.filteredValues(touchView);
		List<String> displayTimeFormats = new ArrayList<>();
		for (TimeFormat timeFormat : timeFormats) {
			displayTimeFormats.add(timeFormat.getFormatMask());
		}
		return displayTimeFormats.toArray(new String[displayTimeFormats.size()]);
	}

	@Override
	public JComponent getInterface() {
		return mainPanel;
	}

	private void addOnKeyListeners() {
		pathToTimeClockDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathToTimeClockMicroblockField, gqlExpressionValidator);
		pathToTimeClockMicroblockField.getDocument().addDocumentListener(pathToTimeClockDocumentListener);
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	protected void setInitialized() {
		initialized = true;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getEditClass() {
		return GQLTimeLocalOverrideControl.class;
	}

	@Override
	public Object getEditedObject() {
		return control;
	}

	@Override
	public boolean load(Object editClass, View _owningView, BasicEditor rootEditor) {
		// Returns false and leaves the editor unchanged unless the object is an adapter wrapping a
		// GQLTimeLocalOverrideControl.
		if (editClass instanceof TouchViewControlAdapter) {
			TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
			
			if (controlAdapter.getTouchViewControl() instanceof GQLTimeLocalOverrideControl) {
				// Detaching first stops the combo box's setSelectedItem from firing the action
				// listener and saving half-loaded values. It also keeps a repeated load from
				// registering the same listeners twice.
				removeListener();
				
				GQLTimeLocalOverrideControl tloControl = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();
				view = (TouchViewAdapter) _owningView;
				control = controlAdapter;

				pathToTimeClockMicroblockField.setText(tloControl.getPathToTimeClockMicroblock());
				// The model is rebuilt for each load because the allowed formats depend on the
				// view being edited.
				displayFormatComboBox.setModel(new DefaultComboBoxModel<String>(timeDisplayFormatOptions(view.getTouchView())));
				// The format is kept as a language value under the control's key; its text is
				// mapped to a TimeFormat and selected again by mask.
				setDisplayFormat(TimeFormat.fromFormatMask(view.retrieveLanguageValue(tloControl.getLanguageValueKey()).getValue()));
				showTimeToNextTransitionCheckBox.setSelected(tloControl.getShowTimeToNextTransition());
				setShowAs(tloControl);
				
				addListener();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the show state matches none of the four cases, no button changes and the previous
	 * selection remains.
	 */
	private void setShowAs(GQLTimeLocalOverrideControl tloControl) {
		ShowState showState = tloControl.getShowState();
		if (showState == ShowState.Occupied) {
			showAsOccupiedRadioButton.setSelected(true);
		} else if (showState == ShowState.Unoccupied) {
			showAsUnoccupiedRadioButton.setSelected(true);
		} else if (showState == ShowState.OccupiedOverride) {
			showAsOccupiedOverrideRadioButton.setSelected(true);
		} else if (showState == ShowState.UnoccupiedOverride) {
			showAsUnoccupiedOverrideRadioButton.setSelected(true);
		}
	}
	
	/**
	 * Occupied is the fallback: it is returned when its own button is selected and also when no
	 * button is selected, as on a fresh panel.
	 */
	private ShowState getShowAs() {
		if (showAsUnoccupiedRadioButton.isSelected()) {
			return ShowState.Unoccupied;
		} else if (showAsOccupiedOverrideRadioButton.isSelected()) {
			return ShowState.OccupiedOverride;
		} else if (showAsUnoccupiedOverrideRadioButton.isSelected()) {
			return ShowState.UnoccupiedOverride;
		}
		return ShowState.Occupied;
	}

	/**
	 * Selection is by mask string because the model holds strings, not TimeFormat values.
	 */
	private void setDisplayFormat(TimeFormat timeFormat) {
		displayFormatComboBox.setSelectedItem(timeFormat.getFormatMask());
	}

	public TimeFormat getSelectedDisplayFormat() {
		return TimeFormat.fromFormatMask((String) displayFormatComboBox.getSelectedItem());
	}
	
	@Override
	public void valuesChanged(Object source) {
		save();
	}

	@Override
	public void save() {
		editActuator.setPathToTimeClockMicroblock(pathToTimeClockMicroblockField.getText(), control, this, view);
		editActuator.setDisplayFormat(getSelectedDisplayFormat(), control, this, view);
		editActuator.setShowTimeToNextTransition(showTimeToNextTransitionCheckBox.isSelected(), control, this, view);
		editActuator.setShowState(getShowAs(), control, this, view);
	}

	/**
	 * The path field saves on focus and key events. The combo box saves on action and key events
	 * and on focus of its editor component. The checkbox and radio buttons save on their action
	 * events.
	 */
	private void addListener() {
		pathToTimeClockMicroblockField.addFocusListener(valueChangeListener);
		pathToTimeClockMicroblockField.addKeyListener(valueChangeListener);
		pathToTimeClockMicroblockField.addMouseListener(pathToTimeClockMicroblockFieldPopupListener);
		
		displayFormatComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
		displayFormatComboBox.addActionListener(valueChangeListener);
		displayFormatComboBox.addKeyListener(valueChangeListener);
		
		showTimeToNextTransitionCheckBox.addActionListener(valueChangeListener);
		showAsOccupiedRadioButton.addActionListener(valueChangeListener);
		showAsUnoccupiedRadioButton.addActionListener(valueChangeListener);
		showAsOccupiedOverrideRadioButton.addActionListener(valueChangeListener);
		showAsUnoccupiedOverrideRadioButton.addActionListener(valueChangeListener);
	}

	/**
	 * Must mirror addListener exactly; a listener added there but not removed here would stack up
	 * with every load.
	 */
	private void removeListener() {
		pathToTimeClockMicroblockField.removeFocusListener(valueChangeListener);
		pathToTimeClockMicroblockField.removeKeyListener(valueChangeListener);
		pathToTimeClockMicroblockField.removeMouseListener(pathToTimeClockMicroblockFieldPopupListener);

		displayFormatComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
		displayFormatComboBox.removeActionListener(valueChangeListener);
		displayFormatComboBox.removeKeyListener(valueChangeListener);
		
		showTimeToNextTransitionCheckBox.removeActionListener(valueChangeListener);
		showAsOccupiedRadioButton.removeActionListener(valueChangeListener);
		showAsUnoccupiedRadioButton.removeActionListener(valueChangeListener);
		showAsOccupiedOverrideRadioButton.removeActionListener(valueChangeListener);
		showAsUnoccupiedOverrideRadioButton.removeActionListener(valueChangeListener);
	}

}
