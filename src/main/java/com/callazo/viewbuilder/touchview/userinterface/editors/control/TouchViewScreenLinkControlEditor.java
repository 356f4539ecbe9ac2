/*
 * Edits where a touch view screen-link control points: either a screen picked from a combo box or,
 * for controls that also carry an optional link, a BACnet device id typed into a validated text
 * field. initialize must run first to build the shared Swing components and container. load then
 * binds them to one control adapter and its view, filling them from the control's stored values
 * while listeners are detached. Each later user change goes through valuesChanged, which adjusts
 * enabled state and any link-parameter sub-editor, writes every value back through the actuator,
 * then reports the link's enabled state to the optional listener.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.BACnetDeviceIdValidator;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ParameterizedControlEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ScreenLinkControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LinkParameters;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentListener;

/**
 * The editor for a Touch View Screen Link Control
 */
public class TouchViewScreenLinkControlEditor extends AbstractBasicTouchViewEditor {
    /**
     * Callback fired after each save triggered by a user change, with the control's current
     * isLinkEnabled value.
     */
    public interface LinkChangeListener {
        public void linkChanged(boolean linkEnabled);
    }

    /**
     * Supplies the sub-editor whose panel is shown under the link fields when the selected combo
     * item is a LinkParameters.
     */
    private final ParameterizedControlEditorLibrarian parameterizedControlLibrarian;

    // Data members
    private ScreenLinkControlActuator editActuator;
    /**
     * Layout builder that creates the main container once and rebuilds its link section on each
     * load.
     */
    private TouchViewScreenLinkControlPanel panel;
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;

    // UI components
    private JPanel mainPanel;
    private ValidateableComboBox linkToScreenComboBox;
    private ValidateableTextField bacnetDeviceIdTextField;
    private BACnetDeviceIdValidator bacnetDeviceIdValidator;
    private JRadioButton linkToScreenRadioButton;
    private JRadioButton linkToBACnetDeviceIdRadioButton;
    private JPanel linkScreenParametersPanel;
    /**
     * Stays null with the short constructor, in which case valuesChanged notifies no one.
     */
    private LinkChangeListener linkChangeListener = null;
    /**
     * Passed unchanged to every actuator setter in save.
     */
    private boolean takeASnapshot = true;

    /**
     * Passed to populateViewScreensTo to decide which screens fill the combo box.
     */
    private boolean globalScreenSelection = false;
    //Need to keep track of the changes so can do the proper thing when editing in different panels.
    private Object previouslySelectedLink;
    /**
     * Paired with previouslySelectedLink so stored extended parameters are only cleared when the
     * selection changed on the same control, not when a different control was just loaded.
     */
    private TouchViewControlAdapter lastEditedControl;

    /**
     * Short form: no change listener, global screen selection off, snapshots on.
     */
    public TouchViewScreenLinkControlEditor(
            ScreenLinkControlActuator editActuator,
            TouchViewScreenLinkControlPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory,
            ParameterizedControlEditorLibrarian parameterizedControlLibrarian) {
        super(languageInfo, pathFactory);

        this.editActuator = editActuator;
        this.panel = panel;
        this.parameterizedControlLibrarian = parameterizedControlLibrarian;
    }

    public TouchViewScreenLinkControlEditor(
            ScreenLinkControlActuator editActuator,
            TouchViewScreenLinkControlPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory,
            ParameterizedControlEditorLibrarian parameterizedControlLibrarian,
            LinkChangeListener linkChangeListener,
            boolean globalScreenSelection, boolean takeASnapshot) {
        this(editActuator, panel, languageInfo, pathFactory, parameterizedControlLibrarian);
        this.linkChangeListener = linkChangeListener;
        this.globalScreenSelection = globalScreenSelection;
        this.takeASnapshot = takeASnapshot;
    }

    @Override
    public void initialize() {
        linkToScreenRadioButton = new JRadioButton();
        // Screen linking is the default mode; load later switches to the BACnet button when the
        // control asks for it.
        linkToScreenRadioButton.setSelected(true);
        linkToBACnetDeviceIdRadioButton = new JRadioButton();
        // The group keeps the two link modes mutually exclusive, so selecting one deselects the
        // other.
        ButtonGroup linkToButtonGroup = new ButtonGroup();
        linkToButtonGroup.add(linkToScreenRadioButton);
        linkToButtonGroup.add(linkToBACnetDeviceIdRadioButton);
        linkToScreenComboBox = new ValidateableComboBox();
        bacnetDeviceIdTextField = new ValidateableTextField();
        bacnetDeviceIdValidator = new BACnetDeviceIdValidator(languageInfo);
        // Ties the device id field to its validator through a listener on the field's document, so
        // typing is checked independently of the focus and key listeners added in addListener.
        DocumentListener pathFieldDocumentListener = new
                ValidateableTextFieldOnKeyDocumentListener(bacnetDeviceIdTextField, bacnetDeviceIdValidator);
        bacnetDeviceIdTextField.getDocument().addDocumentListener(pathFieldDocumentListener);
        gqlExpressionValidator = new GQLExpressionValidator(getLanguageInfo());

        // All later layouts are placed into this one container, which getInterface returns.
        mainPanel = panel.createPanel();

        setInitialized();
    }

    /**
     * A plain screen link is valid only when a screen is selected (the id is not the disable
     * sentinel); for an optional link in BACnet mode the screen choice is ignored and the device
     * id field's validity decides instead.
     */
    public boolean isValidAssignment() {
        boolean isValidAssignment = !(getLinkedScreenId().equals("--disable_link--"));
        if (control.getTouchViewControl() instanceof OptionalLink) {
            if (getOptionalLinkType().equals(OptionalLink.Type.BACnetDeviceID)) {
                isValidAssignment = bacnetDeviceIdTextField.getIsValid();
            }
        }

        return isValidAssignment;
    }

    @Override
    public Class getEditClass() {
        return ScreenLink.class;
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Order matters: controls are reconfigured first so the enabled state and parameter panel
     * match the new choice, then save writes the values, and only then is the listener told the
     * resulting link state.
     */
    @Override
    public void valuesChanged(Object source) {
        configureControls(source);
        save();

        if (linkChangeListener != null) {
            linkChangeListener.linkChanged(((ScreenLink) control.getTouchViewControl()).isLinkEnabled());
        }
    }

    @Override
    public void save() {
        // The screen id is always written, even in BACnet mode; the sentinel is written when
        // nothing is selected.
        editActuator.setLinkedScreenId(
                getLinkedScreenId(),
                (ScreenLink) control.getTouchViewControl(),
                control,
                this,
                view, true, takeASnapshot);

        // Only optional links also store the typed device id and which of the two modes is active.
        if (control.getTouchViewControl() instanceof OptionalLink) {

            editActuator.setLinkedBACnetDeviceId(
                    bacnetDeviceIdTextField.getText(),
                    (OptionalLink) control.getTouchViewControl(),
                    control,
                    this,
                    view, true, takeASnapshot);

            editActuator.setOptionalLinkType(
                    getOptionalLinkType(),
                    (OptionalLink) control.getTouchViewControl(),
                    control,
                    this,
                    view, takeASnapshot);
        }
    }

    private void configureControls(Object source) {
        // Radio button events only toggle which input is editable and revalidate; combo box events
        // manage the extended parameter panel.
        boolean sourceIslinkToRadioButtons = source == linkToBACnetDeviceIdRadioButton || source == linkToScreenRadioButton;
        if (sourceIslinkToRadioButtons) {
            linkToScreenComboBox.setEnabled(linkToScreenRadioButton.isSelected());
            bacnetDeviceIdTextField.setEnabled(linkToBACnetDeviceIdRadioButton.isSelected());
            // Needed so switching modes updates the field's valid flag at once, without waiting
            // for a keystroke.
            handleDeviceIdValidation();
        } else {
            if (source == linkToScreenComboBox) {
                ValidateableComboBox comboBox = (ValidateableComboBox) source;
                // The combo entries are wrappers; the wrapped item is either a LinkParameters,
                // which has its own sub-editor, or something without parameters.
                ComboBoxItemDTO itemSelected = (ComboBoxItemDTO) comboBox.getSelectedItem();
                Object item = itemSelected.getItem();
                if (control.getTouchViewControl() instanceof ExtendedParametersLink) {
                    ExtendedParametersLink exlink = (ExtendedParametersLink) control.getTouchViewControl();

                    if (item instanceof LinkParameters) {
                        if (linkScreenParametersPanel != null) {
                            // A new parameterized target replaces the old panel; choosing the same
                            // target again keeps the stored parameters.
                            if (!item.equals(previouslySelectedLink)) {
                                mainPanel.remove(linkScreenParametersPanel);
                                linkScreenParametersPanel = null;
                                // After load switches to another control, previouslySelectedLink
                                // still belongs to the old one, so this check keeps the newly
                                // loaded control's saved parameters from being wiped.
                                if(control.equals(lastEditedControl))
                                    exlink.setExtendedLinkParameters(null);
                            }
                        }

                        BasicEditor editor = parameterizedControlLibrarian.getEditor((LinkParameters) item);
                        linkScreenParametersPanel = (JPanel) editor.getInterface();
                        // The sub-editor is loaded with the same control and view so its
                        // parameters are read from and saved to this control.
                        editor.load(control, view, editor);

                        mainPanel.add(linkScreenParametersPanel);
                        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
                    } else {

                        // A target without parameters drops any shown parameter panel and clears
                        // the control's stored extended parameters.
                        if (linkScreenParametersPanel != null) {
                            mainPanel.remove(linkScreenParametersPanel);

                        }
                        linkScreenParametersPanel = null;
                        exlink.setExtendedLinkParameters(null);
                    }
                }
                // Recorded after every combo event, whether or not the control supports extended
                // parameters.
                previouslySelectedLink = item;
                lastEditedControl = control;
                // Components were added or removed, so the layout must be recomputed and redrawn
                // for the change to appear.
                mainPanel.revalidate();
                mainPanel.repaint();
            }
        }
    }

    /**
     * In screen mode the disabled field is forced valid, so a stale bad id shows no error there;
     * in BACnet mode the text is checked now.
     */
    private void handleDeviceIdValidation() {
        if (linkToBACnetDeviceIdRadioButton.isSelected()) {
            boolean isValid = bacnetDeviceIdValidator.validate(bacnetDeviceIdTextField.getText()).isValid();
            bacnetDeviceIdTextField.setIsValid(isValid);
        } else {
            bacnetDeviceIdTextField.setIsValid(true);
        }
    }

    /**
     * The enum is derived from the radio buttons alone, not from the control's stored value.
     */
    private OptionalLink.Type getOptionalLinkType() {
        if (linkToBACnetDeviceIdRadioButton.isSelected()) {
            return OptionalLink.Type.BACnetDeviceID;
        } else {
            return OptionalLink.Type.Screen;
        }
    }

    /**
     * Returns the sentinel "--disable_link--" when there is no selection or the selected entry
     * wraps null; isValidAssignment treats that sentinel as no link.
     */
    private String getLinkedScreenId() {
        if (linkToScreenComboBox.getSelectedItem() != null) {
            Screen linkedScreen = (Screen) ((ComboBoxItemDTO) linkToScreenComboBox.getSelectedItem()).getItem();
            if (linkedScreen != null) {
                return linkedScreen.getId();
            }
        }

        return "--disable_link--";
    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        // Returns false, leaving all state untouched, for controls that are not screen links.
        TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
        if (controlAdapter.getTouchViewControl().isScreenLink()) {
            // Listeners come off first so the programmatic selection and text changes below do not
            // fire valuesChanged and save partial values back.
            removeListener();

            view = (TouchViewAdapter) owningView;
            control = controlAdapter;
            TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();

            this.selectLinkTo(touchViewControl);

            linkToScreenComboBox.setRenderer(new ScreenNameCellRenderer(view));

            // Rebuilds the container for this control and view, placing the shared components into
            // the layout that suits them.
            panel.createLinkPanel(view,
                    mainPanel,
                    controlAdapter.getTouchViewControl(),
                    linkToScreenRadioButton,
                    linkToBACnetDeviceIdRadioButton,
                    linkToScreenComboBox,
                    bacnetDeviceIdTextField,
                    languageInfo);

            // The combo must be filled before the stored screen id can be matched to an entry.
            populateViewScreensTo(linkToScreenComboBox, view, globalScreenSelection);
            ScreenLink control = (ScreenLink) controlAdapter.getTouchViewControl();
            setScreenToLink(control.getLinkedScreenId());
            if(touchViewControl instanceof OptionalLink) {
                OptionalLink optionalLink = (OptionalLink) touchViewControl;
                if (optionalLink != null) {
                    // A missing device id path puts null into the field.
                    setBACnetObjectId(optionalLink.getDeviceIdPath() != null ? optionalLink.getDeviceIdPath().getPath() : null);
                }
            }
            // Brings enabled state and validity in line with the radio button chosen by
            // selectLinkTo.
            configureControls(linkToScreenRadioButton);
            // Builds the parameter panel, if any, for the screen just selected.
            configureControls(linkToScreenComboBox);
            // Listeners are re-attached only after the components hold this control's values.
            addListener();
            return true;
        }
        return false;
    }

    private void selectLinkTo(TouchViewControl touchViewControl) {
        // Resetting to screen mode first keeps a BACnet selection from an earlier control from
        // carrying over.
        linkToScreenRadioButton.setSelected(true);
        if (touchViewControl instanceof OptionalLink) {
            OptionalLink optionLink = (OptionalLink) touchViewControl;
            if (optionLink.getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID) {
                linkToBACnetDeviceIdRadioButton.setSelected(true);
            }
        }
    }

    private void setBACnetObjectId(String bacnetObjectId) {
        bacnetDeviceIdTextField.setText(bacnetObjectId);
    }

    /**
     * A null id leaves the selection as populateViewScreensTo left it; an id naming a screen not
     * in the combo also leaves it unchanged.
     */
    private void setScreenToLink(String linkedScreenId) {
        if (linkedScreenId != null) {
            Screen linkedScreen = view.getTouchView().findScreenById(linkedScreenId);
            if (linkedScreen != null) {
                for (int x = 0; x < linkToScreenComboBox.getItemCount(); x++) {
                    if (linkedScreen.equals(((ComboBoxItemDTO) linkToScreenComboBox.getItemAt(x)).getItem())) {
                        linkToScreenComboBox.setSelectedIndex(x);
                        break;
                    }
                }
            } else {
                // An id that no longer matches any screen in the view selects the first entry
                // instead.
                linkToScreenComboBox.setSelectedIndex(0);
            }
        }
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
     * Exactly mirrors removeListener; load detaches before attaching, so repeated loads do not
     * stack duplicate listeners on the reused components.
     */
    private void addListener() {
        linkToScreenComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        linkToScreenComboBox.addActionListener(valueChangeListener);
        linkToScreenComboBox.addKeyListener(valueChangeListener);
        bacnetDeviceIdTextField.addFocusListener(valueChangeListener);
        bacnetDeviceIdTextField.addKeyListener(valueChangeListener);

        linkToScreenRadioButton.addActionListener(valueChangeListener);
        linkToBACnetDeviceIdRadioButton.addActionListener(valueChangeListener);
    }

    /**
     * Must remove the same listener from the same components that addListener registers it on.
     */
    private void removeListener() {
        linkToScreenComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        linkToScreenComboBox.removeActionListener(valueChangeListener);
        linkToScreenComboBox.removeKeyListener(valueChangeListener);
        bacnetDeviceIdTextField.removeFocusListener(valueChangeListener);
        bacnetDeviceIdTextField.removeKeyListener(valueChangeListener);

        linkToScreenRadioButton.removeActionListener(valueChangeListener);
        linkToBACnetDeviceIdRadioButton.removeActionListener(valueChangeListener);
    }

}
