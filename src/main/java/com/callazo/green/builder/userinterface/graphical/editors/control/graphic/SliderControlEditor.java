/*
 * Builds and drives a two-tab Swing editor for a SliderControl: a General tab with the microblock
 * path, property, editable flag, orientation and four numeric slider settings, and an Images tab
 * with five image file fields. initialize builds the components once, load copies a control's
 * values into them, and each user edit is routed by valuesChanged to the matching
 * SliderControlActuator setter. save pushes every field at once through the same setters.
 * Listeners are detached during load so that filling the fields does not echo the old values back
 * through the actuator.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.foundation.actuators.control.SliderControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.PositiveDecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Editor registered for SliderControl through getEditClass. It keeps the loaded control and its
 * view, and passes both, with itself, to every actuator call.
 */
public class SliderControlEditor extends BasicEditorAbstract
{
	/**
	 * The microblock field and the property combo box show a validity flag through setIsValid,
	 * which is recomputed on load and after the user edits them.
	 */
	private ValidateableTextField microblockField;
	private ValidateableComboBox    propertyComboBox;
	private JCheckBox editableCheckBox;
	private JComboBox displayOrientationComboBox;
	private JTextField minimumRangeField;
	private JTextField maximumRangeField;
	private JTextField tickIntervalField;
	private JTextField slideByIncrementField;

	/**
	 * Image fields are read and written through their internal value, not their displayed text, in
	 * load, save and valuesChanged.
	 */
	private BuilderFileField barImageField;
	private BuilderFileField slideControlImageField;
	private BuilderFileField tickImageField;
	private BuilderFileField minimumEndImageField;
	private BuilderFileField maximumEndImageField;

	/**
	 * Set only by a successful load; until then save and valuesChanged pass null to the actuator,
	 * so load must come first.
	 */
	private SliderControl control;

	private FileChooserAssistant fileChooserAssistant;
	/**
	 * Every change the user makes goes through this actuator, never by direct setters on the
	 * control.
	 */
	private SliderControlActuator sliderControlActuator;

	/**
	 * Only stores the collaborators; no Swing components exist until initialize runs build.
	 */
	public SliderControlEditor(SliderControlActuator sliderControlActuator, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant, JPopupMenu setExpressionPopupMenu)
	{
		super(setExpressionPopupMenu, languageInfo);
		this.sliderControlActuator = sliderControlActuator;
		this.fileChooserAssistant = fileChooserAssistant;
	}

	public void initialize()
	{
		// The guard keeps build from running twice, which would add a second tab pane and
		// translate the orientation titles a second time.
		if (isInitialized())
		{
			return;
		}
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		build(this, getLanguageInfo(),fileChooserAssistant);
		setInitialized();
	}

	public Object getEditedObject()
	{
		return control;
	}

	/**
	 * Creates every component, lays out both tabs and attaches the listeners last. The label and
	 * field columns are separate vertical panels, so rows line up only while labels and fields are
	 * added in the same order.
	 */
	private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant)
	{
		microblockField =  new ValidateableTextField();
		propertyComboBox =  new ValidateableComboBox();
		editableCheckBox =  new JCheckBox();
		displayOrientationComboBox =  new ViewBuilderComboBox();
		minimumRangeField = new ViewBuilderTextField();
		maximumRangeField = new ViewBuilderTextField();
		tickIntervalField = new ViewBuilderTextField();
		slideByIncrementField = new ViewBuilderTextField();

		JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
		JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
		JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
		JLabel orientationLabel = new JLabel(languageInfo.getText("editor.orientation"));

		sizeLabel(microblockPathLabel);
		sizeLabel(propertyLabel);
		sizeLabel(editableLabel);
		sizeLabel(orientationLabel);


		JTabbedPane tabPane = new JTabbedPane();
		this.add(tabPane);
		JPanel tab1 = new JPanel();
		//Default layout for JPanel is Flow Layout. Change to BoxLayout.
		tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));
		tabPane.addTab(languageInfo.getText("general.general-tab"), tab1);

		JPanel tab1Panel = new JPanel();
		tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.X_AXIS));
		tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

		JPanel labelPanel1 = new JPanel();
		labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.Y_AXIS));
		labelPanel1.add(microblockPathLabel);
		labelPanel1.add(propertyLabel);
		labelPanel1.add(editableLabel);
		labelPanel1.add(orientationLabel);

		tab1Panel.add(labelPanel1);
		tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

		JPanel fieldPanel1 = new JPanel();
		fieldPanel1.setLayout(new BoxLayout(fieldPanel1, BoxLayout.Y_AXIS));

		microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField,popupMenu));
		sizeField(microblockField);
		fieldPanel1.add(microblockField);
		
		// Editable, so the user may type a property that is not in the list; the typed text is
		// read back through the editor component.
		propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
		propertyComboBox.setEditable(true);
		sizeField(propertyComboBox);
		fieldPanel1.add(propertyComboBox);

		sizeField(editableCheckBox);
		fieldPanel1.add(editableCheckBox);

		// Must run before the combo box is created, because the box displays each entry through
		// toString, which returns the translated title.
		initDisplayFormats(languageInfo);
		displayOrientationComboBox = new ViewBuilderComboBox(orientationTypes);

		sizeField(displayOrientationComboBox);
		fieldPanel1.add(displayOrientationComboBox);


		tab1Panel.add(fieldPanel1);
		tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

		tab1.add(Box.createRigidArea(new Dimension(0, 10)));
		tab1.add(tab1Panel);
		tab1.add(Box.createRigidArea(new Dimension(0, 10)));
		// The four numeric fields were created at the top of build, so the panel can install its
		// validating documents on them here.
		tab1.add(createSliderMeasurementsPanel(languageInfo));
		tab1.add(Box.createRigidArea(new Dimension(0, 10)));
		tab1.add(Box.createVerticalGlue());

		JPanel tab2 = new JPanel();
		tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));
		tabPane.addTab(languageInfo.getText("editor.images"), tab2);
		tab2.add(Box.createRigidArea(new Dimension(0, 10)));

		JPanel tab2Panel = new JPanel();
		tab2Panel.setLayout(new BoxLayout(tab2Panel, BoxLayout.X_AXIS));
		tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

		JLabel barImageLabel = new JLabel(languageInfo.getText("editor.slider-bar"));
		sizeLabel(barImageLabel);
		JLabel slideControlImageLabel = new JLabel(languageInfo.getText("editor.slider-control"));
		sizeLabel(slideControlImageLabel);
		JLabel tickImageLabel = new JLabel(languageInfo.getText("editor.slider-tick"));
		sizeLabel(tickImageLabel);
		JLabel minimumEndImageLabel = new JLabel(languageInfo.getText("editor.slider-minimum-end"));
		sizeLabel(minimumEndImageLabel);
		JLabel maximumEndImageLabel = new JLabel(languageInfo.getText("editor.slider-maximum-end"));
		sizeLabel(maximumEndImageLabel);

		JPanel labelPanel2 = new JPanel();
		labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.Y_AXIS));
		labelPanel2.add(barImageLabel);
		labelPanel2.add(slideControlImageLabel);
		labelPanel2.add(tickImageLabel);
		labelPanel2.add(minimumEndImageLabel);
		labelPanel2.add(maximumEndImageLabel);

		tab2Panel.add(labelPanel2);
		tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

		// One list instance is shared by all five image fields.
		ArrayList fileFilters = new ArrayList();
		fileFilters.add(new ImagesFileFilter());
		barImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider,languageInfo);
		sizeField(barImageField);
		slideControlImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider,languageInfo);
		sizeField(slideControlImageField);
		tickImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider,languageInfo);
		sizeField(tickImageField);
		minimumEndImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider,languageInfo);
		sizeField(minimumEndImageField);
		maximumEndImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider,languageInfo);
		sizeField(maximumEndImageField);

		JPanel fieldPanel2 = new JPanel();
		fieldPanel2.setLayout(new BoxLayout(fieldPanel2, BoxLayout.Y_AXIS));

		fieldPanel2.add(barImageField);
		fieldPanel2.add(slideControlImageField);
		fieldPanel2.add(tickImageField);
		fieldPanel2.add(minimumEndImageField);
		fieldPanel2.add(maximumEndImageField);

		tab2Panel.add(fieldPanel2);
		tab2.add(tab2Panel);
		tab2.add(Box.createRigidArea(new Dimension(0, 10)));
		tab2.add(Box.createVerticalGlue());

		// Attached only after every component exists, since the method touches each field.
		addListener();
	}


	/**
	 * Text fields report key and focus events, the check box reports actions, and the orientation
	 * box reports focus and actions. removeListener must mirror this list exactly or a listener
	 * stays attached during load.
	 */
	private void addListener()
	{
		microblockField.addFocusListener(valueChangeListener);
		microblockField.addKeyListener(valueChangeListener);
		// Focus is taken from the editor component, not the combo box, so that leaving the typed
		// text can be told apart from a list selection in valuesChanged.
		propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
		propertyComboBox.addActionListener(valueChangeListener);
		propertyComboBox.addKeyListener(valueChangeListener);
		editableCheckBox.addActionListener(valueChangeListener);
		displayOrientationComboBox.addFocusListener(valueChangeListener);
		displayOrientationComboBox.addActionListener(valueChangeListener);
		minimumRangeField.addFocusListener(valueChangeListener);
		minimumRangeField.addKeyListener(valueChangeListener);
		maximumRangeField.addFocusListener(valueChangeListener);
		maximumRangeField.addKeyListener(valueChangeListener);
		tickIntervalField.addFocusListener(valueChangeListener);
		tickIntervalField.addKeyListener(valueChangeListener);
		slideByIncrementField.addFocusListener(valueChangeListener);
		slideByIncrementField.addKeyListener(valueChangeListener);
		barImageField.addFocusListener(valueChangeListener);
		barImageField.addKeyListener(valueChangeListener);
		slideControlImageField.addFocusListener(valueChangeListener);
		slideControlImageField.addKeyListener(valueChangeListener);
		tickImageField.addFocusListener(valueChangeListener);
		tickImageField.addKeyListener(valueChangeListener);
		minimumEndImageField.addFocusListener(valueChangeListener);
		minimumEndImageField.addKeyListener(valueChangeListener);
		maximumEndImageField.addFocusListener(valueChangeListener);
		maximumEndImageField.addKeyListener(valueChangeListener);
	}

	/**
	 * Detaches everything addListener attached, so that load can fill fields without firing
	 * valuesChanged.
	 */
	private void removeListener()
	{
		microblockField.removeFocusListener(valueChangeListener);
		microblockField.removeKeyListener(valueChangeListener);
		propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
		propertyComboBox.removeActionListener(valueChangeListener);
		propertyComboBox.removeKeyListener(valueChangeListener);
		
		editableCheckBox.removeActionListener(valueChangeListener);
		displayOrientationComboBox.removeFocusListener(valueChangeListener);
		displayOrientationComboBox.removeActionListener(valueChangeListener);
		minimumRangeField.removeFocusListener(valueChangeListener);
		minimumRangeField.removeKeyListener(valueChangeListener);
		maximumRangeField.removeFocusListener(valueChangeListener);
		maximumRangeField.removeKeyListener(valueChangeListener);
		tickIntervalField.removeFocusListener(valueChangeListener);
		tickIntervalField.removeKeyListener(valueChangeListener);
		slideByIncrementField.removeFocusListener(valueChangeListener);
		slideByIncrementField.removeKeyListener(valueChangeListener);
		barImageField.removeFocusListener(valueChangeListener);
		barImageField.removeKeyListener(valueChangeListener);
		slideControlImageField.removeFocusListener(valueChangeListener);
		slideControlImageField.removeKeyListener(valueChangeListener);
		tickImageField.removeFocusListener(valueChangeListener);
		tickImageField.removeKeyListener(valueChangeListener);
		minimumEndImageField.removeFocusListener(valueChangeListener);
		minimumEndImageField.removeKeyListener(valueChangeListener);
		maximumEndImageField.removeFocusListener(valueChangeListener);
		maximumEndImageField.removeKeyListener(valueChangeListener);
	}

	/**
	 * Builds the titled box for the minimum, maximum, tick interval and slide increment fields.
	 * Each field gets a DocumentValidator wrapping its own validator, so input is checked as it is
	 * typed.
	 */
	private JPanel createSliderMeasurementsPanel(LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("editor.slider-settings")));

		JLabel minimumRangeLabel = new JLabel(languageInfo.getText("editor.desired-minimum"));
		sizeLabel(minimumRangeLabel);
		JLabel maximumRangeLabel = new JLabel(languageInfo.getText("editor.desired-maximum"));
		sizeLabel(maximumRangeLabel);
		JLabel tickIntervalLabel = new JLabel(languageInfo.getText("editor.tick-interval"));
		sizeLabel(tickIntervalLabel);
		JLabel slideByIncrementLabel = new JLabel(languageInfo.getText("editor.snap-delta"));
		sizeLabel(slideByIncrementLabel);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		labelPanel.add(minimumRangeLabel);
		labelPanel.add(maximumRangeLabel);
		labelPanel.add(tickIntervalLabel);
		labelPanel.add(slideByIncrementLabel);

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

		// The range bounds use DecimalValidator, while the tick interval and the slide increment
		// use PositiveDecimalValidator.
		DecimalValidator decimalValidator = new DecimalValidator(minimumRangeField, null, false);
		minimumRangeField.setDocument(new DocumentValidator(decimalValidator));

		decimalValidator = new DecimalValidator(maximumRangeField, null, false);
		maximumRangeField.setDocument(new DocumentValidator(decimalValidator));

		decimalValidator = new PositiveDecimalValidator(tickIntervalField, null, false);
		tickIntervalField.setDocument(new DocumentValidator(decimalValidator));

		decimalValidator = new PositiveDecimalValidator(slideByIncrementField, null, false);
		slideByIncrementField.setDocument(new DocumentValidator(decimalValidator));

		sizeField(minimumRangeField);
		fieldPanel.add(minimumRangeField);
		sizeField(maximumRangeField);
		fieldPanel.add(maximumRangeField);
		sizeField(tickIntervalField);
		fieldPanel.add(tickIntervalField);
		sizeField(slideByIncrementField);
		fieldPanel.add(slideByIncrementField);

		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(labelPanel);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(fieldPanel);

		return panel;
	}

	public Class getEditClass()
	{
		return SliderControl.class;
	}

	/**
	 * Returns false and changes nothing when given anything other than a SliderControl. Otherwise
	 * it stores the view and control, fills every component and revalidates the two checked
	 * fields.
	 */
	public boolean load(Object editedClass, View view, BasicEditor rootEditor)
	{
		if (editedClass instanceof SliderControl)
		{
			// Swing fires action events when setSelectedItem is called on a combo box, so without
			// this the property and orientation boxes would call valuesChanged mid-load and push
			// values into the actuator.
			removeListener();
			this.view = view;
			control = (SliderControl)editedClass;
			microblockField.setText(control.getMicroblockPath());
			validateMicroblockField();
			propertyComboBox.setSelectedItem(control.getProperty());
			validatePropertyComboBox();
			editableCheckBox.setSelected(control.isEditable());
			// Maps the control's boolean to the matching entry, for example true selects the
			// vertical entry.
			displayOrientationComboBox.setSelectedItem(getOrientationType(control.getVerticalOrientation()));
			minimumRangeField.setText(control.getMinimumRange());
			maximumRangeField.setText(control.getMaximumRange());
			tickIntervalField.setText(control.getTickInterval());
			slideByIncrementField.setText(control.getSlideByIncrement());
			barImageField.setInternalValue(control.getBarImageName());
			slideControlImageField.setInternalValue(control.getSlideControlImageName());
			tickImageField.setInternalValue(control.getTickImageName());
			minimumEndImageField.setInternalValue(control.getMinimumEndImageName());
			maximumEndImageField.setInternalValue(control.getMaximumEndImageName());
			// Listeners go back on only after every component holds the new control's values.
			addListener();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes every component to the control in a fixed order, whether or not it changed.
	 */
	public void save()
	{
		sliderControlActuator.setExpression(microblockField.getText(), control, this, view);
		// Reads the editor's current item rather than the selected item, so text typed but not yet
		// committed is saved too.
		sliderControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
		sliderControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		// A null selection is saved as false, the horizontal value.
		sliderControlActuator.setVerticalOrientation(displayOrientationComboBox.getSelectedItem()!=null ?((OrientationType)displayOrientationComboBox.getSelectedItem()).value: false, control, this, view);
		sliderControlActuator.setMinimumRange(minimumRangeField.getText(), control, this, view);
		sliderControlActuator.setMaximumRange(maximumRangeField.getText(), control, this, view);
		sliderControlActuator.setTickInterval(tickIntervalField.getText(), control, this, view);
		sliderControlActuator.setSlideByIncrement(slideByIncrementField.getText(), control, this, view);
		sliderControlActuator.setBarImage(barImageField.getInternalValue(), control, this, view);
		sliderControlActuator.setSlideControlImage(slideControlImageField.getInternalValue(), control, this, view);
		sliderControlActuator.setTickImage(tickImageField.getInternalValue(), control, this, view);
		sliderControlActuator.setMinimumEndImage(minimumEndImageField.getInternalValue(), control, this, view);
		sliderControlActuator.setMaximumEndImage(maximumEndImageField.getInternalValue(), control, this, view);
	}

	/**
	 * Picks the changed component by identity and sends only that value to the actuator. Image
	 * fields are matched by their display field, so the source must be that inner component, not
	 * the BuilderFileField.
	 */
	public void valuesChanged(Object source)
	{
		if (source == microblockField)
		{
			sliderControlActuator.setExpression(microblockField.getText(), control, this, view);
			validateMicroblockField();
		}
		else if (source == propertyComboBox)
		{
			// A list selection with no item is sent as an empty string.
			sliderControlActuator.setProperty(propertyComboBox.getSelectedItem() != null? propertyComboBox.getSelectedItem().toString():"", control, this, view);
		}		
		else if (source == propertyComboBox.getEditor().getEditorComponent())
		{
			// Typed text is trimmed, saved, then made the selection, so "  name " is stored and
			// shown as "name" before it is revalidated.
			Object editedItem = propertyComboBox.getEditor().getItem();
			String value = editedItem.toString().trim();
			sliderControlActuator.setProperty(value, control, this, view);
			propertyComboBox.setSelectedItem(value);
			validatePropertyComboBox();
		}
		else if (source == editableCheckBox)
		{
			sliderControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		}
		else if (source == displayOrientationComboBox)
		{
			sliderControlActuator.setVerticalOrientation(displayOrientationComboBox.getSelectedItem()!=null ?((OrientationType)displayOrientationComboBox.getSelectedItem()).value: false, control, this, view);
		}
		else if (source == minimumRangeField)
		{
			sliderControlActuator.setMinimumRange(minimumRangeField.getText(), control, this, view);
		}
		else if (source == maximumRangeField)
		{
			sliderControlActuator.setMaximumRange(maximumRangeField.getText(), control, this, view);
		}
		else if (source == tickIntervalField)
		{
			sliderControlActuator.setTickInterval(tickIntervalField.getText(), control, this, view);
		}
		else if (source == slideByIncrementField)
		{
			sliderControlActuator.setSlideByIncrement(slideByIncrementField.getText(), control, this, view);
		}
		else if (source == barImageField.getDisplayField())
		{
			sliderControlActuator.setBarImage(barImageField.getInternalValue(), control, this, view);
		}
		else if (source == slideControlImageField.getDisplayField())
		{
			sliderControlActuator.setSlideControlImage(slideControlImageField.getInternalValue(), control, this, view);
		}
		else if (source == tickImageField.getDisplayField())
		{
			sliderControlActuator.setTickImage(tickImageField.getInternalValue(), control, this, view);
		}
		else if (source == minimumEndImageField.getDisplayField())
		{
			sliderControlActuator.setMinimumEndImage(minimumEndImageField.getInternalValue(), control, this, view);
		}
		else if (source == maximumEndImageField.getDisplayField())
		{
			sliderControlActuator.setMaximumEndImage(maximumEndImageField.getInternalValue(), control, this, view);
		}
	}

	/**
	 * Index 0 is horizontal (false) and index 1 vertical (true). The titles start as text keys and
	 * are replaced in place by their translations.
	 */
	private OrientationType[] orientationTypes = new OrientationType[]{new OrientationType("editor.orientation.horizontal", false), new OrientationType("editor.orientation.vertical", true)};

	/**
	 * Overwrites each title with its translated text, so running it a second time would look up
	 * the already translated text as a key.
	 */
	private OrientationType[] initDisplayFormats(LanguageInfo languageInfo)
	{
		for (int index = 0; index < this.orientationTypes.length; index++)
		{
			this.orientationTypes[index].title = languageInfo.getText(this.orientationTypes[index].title);
		}
		return this.orientationTypes;
	}

	/**
	 * Linear search by boolean value; with one entry for each value, it finds a match for every
	 * input, and null is returned only if the array is changed.
	 */
	private OrientationType getOrientationType(boolean orientationType)
	{
		for (int index = 0; index < this.orientationTypes.length; index++)
		{
			if (orientationTypes[index].value == orientationType)
			{
				return orientationTypes[index];
			}
		}
		return null;
	}

	/**
	 * Pairs the displayed title with the boolean that is sent to setVerticalOrientation.
	 */
	private class OrientationType
	{
		String title = null;
		boolean value;

		public OrientationType(String title, boolean value)
		{
			this.title = title;
			this.value = value;
		}

		/**
		 * The combo box shows this string, so the title must be translated before the box is
		 * built.
		 */
		public String toString()
		{
			return title;
		}
	}

	/**
	 * Flags the field from the result of the expression validator on its current text.
	 */
	private void validateMicroblockField()
	{
		microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
	}


	private void validatePropertyComboBox()
	{
		Object editedItem = propertyComboBox.getEditor().getItem();
		// A null editor item counts as empty text.
		String editedItemsValue = editedItem != null ? editedItem.toString().trim():"";

		// Empty text is accepted, so "   " trims to "" and stays valid; any other text must pass
		// the path validator.
		propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
	}
}
