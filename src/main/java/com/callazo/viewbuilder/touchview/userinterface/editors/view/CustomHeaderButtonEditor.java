package com.callazo.viewbuilder.touchview.userinterface.editors.view;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValuesChangedListener;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ParameterizedControlEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.CustomTouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ScreenLinkControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.RolloverImageButton;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewScreenLinkControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewScreenLinkControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.Border;

/**
 * This is a screen link editor panel with an additional multi purpose button,
 * and optional aspect name textfield.
 */
public class CustomHeaderButtonEditor extends JPanel implements
		TouchViewScreenLinkControlEditor.LinkChangeListener,
		ValuesChangedListener.ValuesChangedNotification {
	private TouchViewScreenLinkControlEditor touchViewScreenLinkControlEditor;
	private RolloverImageButton headerButtonImageButton;
	private ImageResourceUserEditor imageResourceUserEditor;
	private CustomTouchViewAdapter customTouchViewAdapter;
	private TouchViewControlAdapter touchViewControlAdapter;
	private JLabel aspectNameLabel;
	private JTextField aspectNameTextField;
	private JLabel alignmentTitleLabel;
	private JTextField alignmentValueLabel;
	private String customButtonName;
	private ValuesChangedListener aspectNameValuesChangedListener;
	private CustomTouchViewPropertiesActuator customTouchViewPropertiesActuator;
	private static final String CUSTOM_HEADER_BUTTON_ASPECT_TYPE_PREFIX = "Custom";
	private LanguageInfo languageInfo;

	/**
	 * Constructor.
	 * 
	 * @param actuatorsDirector
	 *            The actuator director.
	 * @param creationEditorDirector
	 *            The creation editor director.
	 * @param panel
	 *            The screenlink control panel.
	 * @param languageInfo
	 * @param pathFactory
	 *            The path factory.
	 * @param parameterizedControlLibrarian
	 *            The parameterized control librarian.
	 * @param type
	 */
	public CustomHeaderButtonEditor(ActuatorsDirector actuatorsDirector,
			CreationEditorDirector creationEditorDirector,
			TouchViewScreenLinkControlPanel panel, LanguageInfo languageInfo,
			PathFactory pathFactory,
			ParameterizedControlEditorLibrarian parameterizedControlLibrarian,
			Aspect.Type type) {
		// Get the image resource user editor from the creation editor director.
		this.imageResourceUserEditor = (ImageResourceUserEditor) creationEditorDirector
				.getSpecificCreationEditor(ImageResourceUserEditor.class);
		this.languageInfo = languageInfo;

		// Get the screen link control edit actuator and custom panel header
		// actuator.
		ScreenLinkControlActuator screenLinkControlActuator = (ScreenLinkControlActuator) actuatorsDirector
				.getActuator(ScreenLinkControlActuator.class);

		customTouchViewPropertiesActuator = ((CustomTouchViewPropertiesActuator) actuatorsDirector
				.getActuator(CustomTouchViewPropertiesActuator.class));

		// Create UI.
		createUI(screenLinkControlActuator, panel, pathFactory,
				parameterizedControlLibrarian, type);
	}

	/**
	 * This creates this custom header button panel
	 * 
	 * @param editActuator
	 *            The screen link control actuator
	 * @param panel
	 *            The screen link control panel
	 * @param pathFactory
	 *            The path factory
	 * @param parameterizedControlLibrarian
	 *            The parameterized control librarian.
	 * @param type
	 *            The custom header button aspect
	 */
	private void createUI(ScreenLinkControlActuator editActuator,
			TouchViewScreenLinkControlPanel panel, PathFactory pathFactory,
			ParameterizedControlEditorLibrarian parameterizedControlLibrarian,
			Aspect.Type type) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS)); // Set layout.

		// Create a border to add a border to the entire panel.
		Border boundingBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

		// Get the number of custom header button. Get the substring after the
		// "Custom" word of CustomX.
		String buttonNumberLabel = getCustomHeaderButtonNumber(type);

		String customButtonLabel = languageInfo
				.getText("touchview.custom-button.title");

		// The localized title plus the number, e.g. "<title> 2", is shown in the titled border.
		customButtonName = customButtonLabel + " " + buttonNumberLabel;

		// Create title panel that shows the custom button number.
		Border titledBorder = BorderFactory.createTitledBorder(customButtonName);

		// This adds additional spacing from the border to the reminder of the
		// items.
		Border innerBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

		// Create a compound border here
		Border compoundBorder = BorderFactory.createCompoundBorder(
				boundingBorder, titledBorder);

		// Wrapping order gives an outer 10px margin, then the titled border, then 5px padding
		// inside it.
		compoundBorder = BorderFactory.createCompoundBorder(compoundBorder,
				innerBorder);

		setBorder(compoundBorder);

		// Add image button panel to the left of the panel.
		add(createImageButtonPanel(languageInfo));
		add(Box.createRigidArea(new Dimension(10, 0))); // 10px wide space.

		// Add options panel to the custom header button panel
		add(createLinkOptionsPanel(editActuator, panel, languageInfo,
				pathFactory, parameterizedControlLibrarian));
	}

	/**
	 * This gets the custom header button number from its enumeration.
	 * 
	 * @param type
	 *            The enumeration of the custom button.
	 * @return The part of the enumeration name after the "Custom" prefix.
	 */
	private String getCustomHeaderButtonNumber(Aspect.Type type) {
		// The enum name must start with "Custom"; for a constant named Custom2 this yields "2". A
		// name shorter than the prefix throws StringIndexOutOfBoundsException.
		String buttonNumber = type.name().substring(
				CUSTOM_HEADER_BUTTON_ASPECT_TYPE_PREFIX.length());

		return buttonNumber;
	}

	/**
	 * Create the image button panel.
	 * 
	 * @param languageInfo
	 *            The language info object to generate the UI.
	 * @return The image button panel.
	 */
	private JComponent createImageButtonPanel(LanguageInfo languageInfo) {
		// Get the image resource map of the original resource size.
		InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize
				.getImageResourceMap(TouchViewResourceSize.Original);

		ImageIcon disableCustomButtonIcon = new ImageIcon(
				internalImageResourceMap.getImageResource(
						InternalImageResourceMap.ResourceKey.DISABLED_CUSTOM_BUTTON_IMAGE)
						.getImage());

		JPanel buttonPanel = new JPanel();

		// Create panel layout.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

		// Create the image button.
		headerButtonImageButton = new RolloverImageButton();

		// The disabled image is used for both states so the button looks the same until
		// linkChanged() sets a rendered preview.
		headerButtonImageButton.setIcon(disableCustomButtonIcon);
		headerButtonImageButton.setDisabledIcon(disableCustomButtonIcon);

		// Add the button to the panel.
		buttonPanel.add(headerButtonImageButton);

		// Create action listener when the image button is pressed
		headerButtonImageButton.addActionListener(new ImageButtonListener());

		// Set the button to the center of the panel.
		headerButtonImageButton.setAlignmentY(0.5f);
		headerButtonImageButton.setToolTipText(languageInfo
				.getText("touchview.change-image.title"));

		return buttonPanel;
	}

	/**
	 * This creates the screen link control panel and aspect name (displayed
	 * like a panel header).
	 * 
	 * @param editActuator
	 *            The screen link control actuator.
	 * @param panel
	 *            The screen link control panel.
	 * @param languageInfo
	 *            The language info object.
	 * @param pathFactory
	 *            The path factory.
	 * @param parameterizedControlLibrarian
	 *            The parameterized control librarian.
	 * @return The optional screen link panel with an aspect name.
	 */
	private JComponent createLinkOptionsPanel(
			ScreenLinkControlActuator editActuator,
			TouchViewScreenLinkControlPanel panel, LanguageInfo languageInfo,
			PathFactory pathFactory,
			ParameterizedControlEditorLibrarian parameterizedControlLibrarian) {
		JPanel optionalLinkPanel = new JPanel();

		// Create layout.
		optionalLinkPanel.setLayout(new BoxLayout(optionalLinkPanel,
				BoxLayout.Y_AXIS));

		// Create sub panel for the aspect name label and aspect name field.
		JPanel aspectNamePanel = new JPanel();
		aspectNamePanel.setLayout(new SpringLayout());

		// Pad the aspect name panel.
		aspectNamePanel
				.setBorder(BorderFactory.createEmptyBorder(0, 9, 0, 5));

		// Create header label.
		aspectNameLabel = new JLabel(
				languageInfo.getText("touchview.aspect-name.title"),
				JLabel.TRAILING);

		// Create the aspect name text field.
		aspectNameTextField = new JTextField();
		// The listener is created here but only attached in addListeneres(), so editing the field
		// has no effect until load() has run.
		aspectNameValuesChangedListener = new ValuesChangedListener(this);

		// Resize aspect name text field.
		BasicEditorAbstract.sizeField(aspectNameTextField);

		// Add to aspect name panel layout.
		aspectNamePanel.add(aspectNameLabel);
		aspectNamePanel.add(aspectNameTextField);

		// Create custom button alignment title label.
		alignmentTitleLabel = new JLabel(
				languageInfo.getText("touchview.custom-header-button-alignment.title"),
				JLabel.TRAILING);

		// Create the alignment value field.
		alignmentValueLabel = new JTextField();

		// Resize alignment value field.
		BasicEditorAbstract.sizeField(alignmentValueLabel);

		// The alignment comes from the aspect type and is display only, so the field cannot be
		// edited or focused.
		alignmentValueLabel.setEnabled(false); // Can't edit
		alignmentValueLabel.setFocusable(false);

		// Add to aspect name panel layout.
		aspectNamePanel.add(alignmentTitleLabel);
		aspectNamePanel.add(alignmentValueLabel);

		// Create grid with 2 rows, 2 columns, with initX=0, initY=0, xPad=5,
		// yPad=5.
		SpringUtilities.makeCompactGrid(aspectNamePanel, 2, 2, 0, 0, 5, 5);

		optionalLinkPanel.add(aspectNamePanel);

		// Create screen link control editor.
		touchViewScreenLinkControlEditor = new TouchViewScreenLinkControlEditor(
				editActuator, panel, languageInfo, pathFactory,
				parameterizedControlLibrarian, this, true, false);

		// Initialize the screen link control editor.
		touchViewScreenLinkControlEditor.initialize();

		optionalLinkPanel.add(touchViewScreenLinkControlEditor.getInterface());

		return optionalLinkPanel;
	}

	/**
	 * The image listener when the image button is pressed.
	 */
	private class ImageButtonListener implements ActionListener {
		/**
		 * The action to proceed when the button is clicked.
		 * 
		 * @param e
		 *            The action event
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Get the current image resource key.
			ImageResourceKey imageResourceKey = ((ImageResourceUser) touchViewControlAdapter
					.getTouchViewControl()).getImageResourceKey();

			// The control is passed from the copied adapter, so the chosen image changes only the
			// copy until save().
			ImageResource newImageResource = imageResourceUserEditor
					.editNewImageResourceUser(
							(ImageResourceUser) touchViewControlAdapter
									.getTouchViewControl(), false);

			// This can be null if no new image resource was chosen.
			if (newImageResource != null) {
				ImageResourceKey newImageResourceKey = newImageResource
						.getImageResourceKey();

				// Keys are compared by reference, so an equal but distinct key object still
				// triggers a new preview.
				if (imageResourceKey != newImageResourceKey) {
					// Render preview for the images
					touchViewControlAdapter
							.renderPreview(customTouchViewAdapter
									.getTouchView());

					// Set this button
					headerButtonImageButton.setImage(touchViewControlAdapter
							.getPreview());

					// Repaint it.
					revalidate();
					repaint();
				}
			}
		}
	}

	/**
	 * This loads this screen link control editor and any other editors to
	 * interact with
	 * 
	 * @param touchViewControlAdapter
	 *            The control adapter to keep track of the changes
	 * @param customTouchViewAdapter
	 *            The custom panel header aspect
	 * @param rootEditor
	 *            The basic editor
	 */
	public void load(TouchViewControlAdapter touchViewControlAdapter,
			CustomTouchViewAdapter customTouchViewAdapter,
			BasicEditor rootEditor) {
		// Remove listeners first so that loading does not trigger change
		// events.
		removeListeneres();

		// Make a copy of the control.
		this.touchViewControlAdapter = touchViewControlAdapter.copy();

		// Unlike the control adapter, the view adapter is kept by reference and not copied.
		this.customTouchViewAdapter = customTouchViewAdapter;

		// Get custom button aspect.
		CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter
				.getTouchViewControl();

		// Set the field value with title (the listeners are detached here).
		aspectNameTextField.setText(customHeaderButtonControl.getAspectTitle());

		// Read from the original adapter's control; the copy is expected to carry the same aspect
		// type and title.
		String alignmentValue = getCustomHeaderButtonAlignmentLabel(customHeaderButtonControl
				.getAspectType());

		// Set the alignment value.
		alignmentValueLabel.setText(alignmentValue);

		// Load the current control.
		touchViewScreenLinkControlEditor.load(this.touchViewControlAdapter,
				customTouchViewAdapter, rootEditor);

		// Check if the link is enabled or not.
		linkChanged(((ScreenLink) this.touchViewControlAdapter
				.getTouchViewControl()).isLinkEnabled());

		// Enable listeners
		addListeneres();
	}

	/**
	 * This gets the custom header button alignment label based on the aspect
	 * type.
	 * 
	 * @param type
	 *            The aspect type.
	 * @return The custom header button alignment label.
	 */
	private String getCustomHeaderButtonAlignmentLabel(Aspect.Type type) {
		// Any location other than Left is shown as right aligned.
		if (type.getLocation() == Aspect.Type.Location.Left) {
			return languageInfo
					.getText("touchview.custom-header-button-alignment.left");
		} else {
			return languageInfo
					.getText("touchview.custom-header-button-alignment.right");
		}
	}

	/**
	 * Called whenever the user has changed the ScreenLink option of the custom
	 * panel header button.
	 * 
	 * @param isEnabled
	 *            The enabled flag if the panel header custom button is being
	 *            enabled.
	 */
	@Override
	public void linkChanged(boolean isEnabled) {
		// Enable or disable the panel header custom button.
		headerButtonImageButton.setEnabled(isEnabled);

		aspectNameLabel.setEnabled(isEnabled);
		aspectNameTextField.setEnabled(isEnabled);

		// Grab the current preview.
		Image previewImage = touchViewControlAdapter.getPreview();

		// If it is null, keep the current button icon.
		if (previewImage != null) {
			headerButtonImageButton.setImage(previewImage);
		}
	}

	/**
	 * Saves the changes for this custom header button aspect
	 * 
	 * @return True if the changes are saved
	 */
	public boolean save() {
		// Writes the edited copy back through the actuator; before load() both adapters are null.
		return customTouchViewPropertiesActuator
				.replaceCustomHeaderButtonControl(touchViewControlAdapter,
						customTouchViewAdapter);
	}

	/**
	 * Derived from ValuesChangedNotification implementations must implement
	 * this to be notified of any values changed.
	 * <p>
	 * This is needed for {@link ValuesChangedListener} which uses this method
	 * to make a call to valuesChanged() to notify of any value changed.
	 * 
	 * @param source
	 *            This is the source of the change, otherwise known as the GUI
	 *            control.
	 */
	@Override
	public void valuesChanged(Object source) {
		// This is the text field listener.
		if (source == aspectNameTextField) {
			// Get the custom header button control aspect.
			CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter
					.getTouchViewControl();

			// Set the new custom text.
			customHeaderButtonControl.setAspectTitle(aspectNameTextField
					.getText());
		}
	}

	/**
	 * Adds listeners to this editor.
	 */
	private void addListeneres() {
		// Text field listener.
		aspectNameTextField.addFocusListener(aspectNameValuesChangedListener);
		aspectNameTextField.addKeyListener(aspectNameValuesChangedListener);
	}

	/**
	 * Removes listeners from this editor.
	 */
	private void removeListeneres() {
		// Removing a listener that was never added is a no-op in Swing, so this is safe on the
		// first load.
		aspectNameTextField
				.removeFocusListener(aspectNameValuesChangedListener);
		aspectNameTextField.removeKeyListener(aspectNameValuesChangedListener);
	}
}
