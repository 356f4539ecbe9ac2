/*
 * Swing editor form for a SetpointControl: it holds a setpoint path field, an adjustment-type
 * choice, display options, an effective-setpoint visibility choice, and occupied-status and
 * HVAC-mode path fields. initialize must run first; it builds the widgets, the validators and the
 * popup listeners. load then copies a control's settings into the widgets and records the control
 * and its view. After each edit, valuesChanged updates which options are enabled, and save pushes
 * every value through the edit actuator. save uses the control and view that load stored, so it
 * only makes sense after a successful load.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.common.validators.OptionalGQLExpressionValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.SetpointControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class TouchViewSetpointControlEditor extends AbstractBasicTouchViewEditor {
    /**
     * Receives every setting in save, together with the control, this editor and the owning view.
     */
    private SetpointControlEditActuator editActuator;
    /**
     * Owning view, set by load and returned by getView; null until a SetpointControl has been
     * loaded.
     */
    private TouchViewAdapter view;
    /**
     * Adapter of the control being edited, set only when load succeeds; save passes it to every
     * actuator call.
     */
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private LanguageInfo languageInfo;

    private ValidateableTextField pathToSetpointMicroblockField;
    private JRadioButton offsetAdjustRadioButton;
    private JRadioButton baseAdjustRadioButton;
    private ButtonGroup setpointAdjustButtonGroup;
    private ValidateableTextField pathToOccupiedStatusField;
    private ValidateableTextField pathToHVACModeField;
    private JRadioButton showTemperatureOffsetRadioButton;
    private JRadioButton showEffectiveSetpointRadioButton;
    private JRadioButton showBothRadioButton;
    private ButtonGroup optionsButtonGroup;
    private JRadioButton showEffectiveSetpoinAlwaysRadioButton;
    private JRadioButton showEffectiveSetpointWhenAdjustingRadioButton;
    private ButtonGroup showEffectiveSetpointButtonGroup;
    /**
     * Used for the occupied-status and HVAC-mode paths, while the setpoint path uses the inherited
     * gqlExpressionValidator.
     */
    protected GQLExpressionValidator optionalGqlExpressionValidator;
    JPanel showOptionsPanel;
    JPanel showEffectiveSetpointOptionsWhenPanel;
    /**
     * Each document listener is created once in addOnKeyListeners and kept so that load can call
     * validate() on it after writing a field's text.
     */
    private ValidateableTextFieldOnKeyDocumentListener pathToSetpointDocumentListener;
    private ValidateableTextFieldOnKeyDocumentListener pathToOccupiedStatusDocumentListener;
    private ValidateableTextFieldOnKeyDocumentListener pathToHVACDocumentListener;

    /**
     * Opens the shared expression popup menu on its field; attached and detached together with the
     * change listeners in addListeners and removeListeners.
     */
    private ExpressionPopupMouseListener pathToSetpointMicroblockFieldPopupListener;
    private ExpressionPopupMouseListener pathToOccupiedStatusFieldPopupListener;
    private ExpressionPopupMouseListener pathToHVACModeFieldPopupListener;

    public TouchViewSetpointControlEditor(SetpointControlEditActuator editActuator, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory) {
        // The expression popup menu goes into the inherited popupMenu field; the widgets are not
        // built until initialize.
        super(languageInfo, pathFactory);
        this.languageInfo = languageInfo;
        this.editActuator = editActuator;
        this.popupMenu = expressionPopupMenu;
    }

    @Override
    public void initialize() {
        // Both validators must exist before addOnKeyListeners, which passes them to the document
        // listeners.
        gqlExpressionValidator = new GQLExpressionValidator(languageInfo);
        optionalGqlExpressionValidator = new OptionalGQLExpressionValidator(languageInfo);

        // createPanel creates the three text fields, so it must run before addOnKeyListeners and
        // the popup listeners, which reference them.
        mainPanel = createPanel();

        addOnKeyListeners();

        setInitialized();
        // addListeners is not called here, so the popup and change listeners stay detached until
        // the first load attaches them.
        pathToSetpointMicroblockFieldPopupListener = new ExpressionPopupMouseListener(pathToSetpointMicroblockField, popupMenu);
        pathToOccupiedStatusFieldPopupListener = new ExpressionPopupMouseListener(pathToOccupiedStatusField, popupMenu);
        pathToHVACModeFieldPopupListener = new ExpressionPopupMouseListener(pathToHVACModeField, popupMenu);
    }


    private void addOnKeyListeners() {
        // The setpoint path uses the required-expression validator and the other two paths use the
        // optional one. Each listener is registered on the field's document, so programmatic
        // setText calls in load also reach it.
        pathToSetpointDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathToSetpointMicroblockField, gqlExpressionValidator);
        pathToSetpointMicroblockField.getDocument().addDocumentListener(pathToSetpointDocumentListener);
        pathToOccupiedStatusDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathToOccupiedStatusField, optionalGqlExpressionValidator);
        pathToOccupiedStatusField.getDocument().addDocumentListener(pathToOccupiedStatusDocumentListener);
        pathToHVACDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathToHVACModeField, optionalGqlExpressionValidator);
        pathToHVACModeField.getDocument().addDocumentListener(pathToHVACDocumentListener);
    }

    @Override
    public Class getEditClass() {
        return SetpointControl.class;
    }

	@Override
	public Object getEditedObject() {
		return control;
	}

    /**
     * Reached after user edits through the inherited change listener. Enablement is refreshed
     * before saving, so a forced selection made by enableComponents is included in the saved
     * values.
     */
    @Override
    public void valuesChanged(Object source) {
        enableComponents();
        save();
    }

    /**
     * Keeps the display options consistent with the adjustment type. The change listeners are
     * detached while selections are adjusted and reattached at the end. Example: with BaseSetpoint
     * chosen, the three display options are disabled and EffectiveSetpoints is forced on. The
     * "when" panel is then enabled because effective setpoints are shown. With SetpointOffset and
     * TemperatureOffset chosen, the options stay enabled and the "when" panel is disabled.
     */
    private void enableComponents() {
        removeListeners();
        if (!offsetAdjustRadioButton.isSelected()) {
            enableOptions(false);
            showEffectiveSetpointRadioButton.setSelected(true);
        } else {
            enableOptions(true);
        }
        // The "when" choice matters only if effective setpoints are displayed, either alone or
        // with the offset.
        enableShowEffectiveSetpointOptionsWhen(showEffectiveSetpointRadioButton.isSelected() || showBothRadioButton.isSelected());
        addListeners();
    }

    /**
     * Disabling a panel does not disable its children, so each radio button is switched
     * separately.
     */
    private void enableOptions(boolean enable) {
        showOptionsPanel.setEnabled(enable);
        showTemperatureOffsetRadioButton.setEnabled(enable);
        showEffectiveSetpointRadioButton.setEnabled(enable);
        showBothRadioButton.setEnabled(enable);
    }
    private void enableShowEffectiveSetpointOptionsWhen(boolean enable) {
        showEffectiveSetpointOptionsWhenPanel.setEnabled(enable);
        showEffectiveSetpoinAlwaysRadioButton.setEnabled(enable);
        showEffectiveSetpointWhenAdjustingRadioButton.setEnabled(enable);

    }

    @Override
    public void save() {
        // All six settings are sent on every save, whichever widget changed. The two optional
        // paths are wrapped in new GQLPath objects built from the raw field text.
        editActuator.setPathToSetpointMicroblock(pathToSetpointMicroblockField.getText(), control, this, view);
        // These three getters need a selection in their groups. The adjustment group starts with
        // none and gets one only through load or the user.
        editActuator.setAdjustmentType(getAdjustmentType(), control, this, view);
        editActuator.setDisplayOption(getDisplayOption(), control, this, view);
        editActuator.setShowEffectiveSetpoints(getShowEffectiveSetpoint(), control, this, view);
        editActuator.setOccupiedStatusPath(new GQLPath(pathToOccupiedStatusField.getText()), control, this, view);
        editActuator.setHvacModePath(new GQLPath(pathToHVACModeField.getText()), control, this, view);
    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        if (editClass instanceof TouchViewControlAdapter controlAdapter) {
            if (controlAdapter.getControlClass() == SetpointControl.class) {
                removeListeners();
                SetpointControl setpointControl = (SetpointControl) controlAdapter.getTouchViewControl();
                setMicroblockPathValue(setpointControl.getPathToSetpointMicroblock(), pathToSetpointMicroblockField);
                pathToSetpointDocumentListener.validate();
                setAdjustmentType(setpointControl.getAdjustmentType());
                setDisplayOption(setpointControl.getDisplayOption());
                setShowEffectiveSetpoints(setpointControl.getShowEffectiveSetpoints());
                pathToOccupiedStatusField.setText(setpointControl.getOccupiedStatusPath().getPath());
                pathToOccupiedStatusDocumentListener.validate();
                pathToHVACModeField.setText(setpointControl.getHvacModePath().getPath());
                pathToHVACDocumentListener.validate();
                // view and control are assigned only after the widgets are filled, just before
                // listeners return.
                view = (TouchViewAdapter) owningView;
                control = controlAdapter;
                // enableComponents removes and re-adds the listeners itself. Swing keeps duplicate
                // registrations, so this pairing leaves each listener attached once rather than
                // twice.
                addListeners();
                enableComponents();
                return true;
            }
        }
        return false;
    }

    @Override
    public JComponent getInterface() {
        // Null until initialize has run.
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
     * One shared valueChangeListener handles focus and key events on the text fields and action
     * events on every radio button. Each call must be paired with removeListeners, otherwise
     * events are delivered more than once.
     */
    private void addListeners() {
        pathToSetpointMicroblockField.addFocusListener(valueChangeListener);
        pathToSetpointMicroblockField.addKeyListener(valueChangeListener);
        pathToSetpointMicroblockField.addMouseListener(pathToSetpointMicroblockFieldPopupListener);
        pathToOccupiedStatusField.addFocusListener(valueChangeListener);
        pathToOccupiedStatusField.addKeyListener(valueChangeListener);
        pathToOccupiedStatusField.addMouseListener(pathToOccupiedStatusFieldPopupListener);
        pathToHVACModeField.addFocusListener(valueChangeListener);
        pathToHVACModeField.addKeyListener(valueChangeListener);
        pathToHVACModeField.addMouseListener(pathToHVACModeFieldPopupListener);
        offsetAdjustRadioButton.addActionListener(valueChangeListener);
        baseAdjustRadioButton.addActionListener(valueChangeListener);
        showTemperatureOffsetRadioButton.addActionListener(valueChangeListener);
        showEffectiveSetpointRadioButton.addActionListener(valueChangeListener);
        showBothRadioButton.addActionListener(valueChangeListener);
        showEffectiveSetpoinAlwaysRadioButton.addActionListener(valueChangeListener);
        showEffectiveSetpointWhenAdjustingRadioButton.addActionListener(valueChangeListener);
    }

    /**
     * Mirror of addListeners. Removing a listener that is not registered has no effect, so it is
     * harmless to call this before the first addListeners.
     */
    private void removeListeners() {
        pathToSetpointMicroblockField.removeFocusListener(valueChangeListener);
        pathToSetpointMicroblockField.removeKeyListener(valueChangeListener);
        pathToSetpointMicroblockField.removeMouseListener(pathToSetpointMicroblockFieldPopupListener);
        pathToOccupiedStatusField.removeFocusListener(valueChangeListener);
        pathToOccupiedStatusField.removeKeyListener(valueChangeListener);
        pathToOccupiedStatusField.removeMouseListener(pathToOccupiedStatusFieldPopupListener);
        pathToHVACModeField.removeFocusListener(valueChangeListener);
        pathToHVACModeField.removeKeyListener(valueChangeListener);
        pathToHVACModeField.removeMouseListener(pathToHVACModeFieldPopupListener);
        offsetAdjustRadioButton.removeActionListener(valueChangeListener);
        baseAdjustRadioButton.removeActionListener(valueChangeListener);
        showTemperatureOffsetRadioButton.removeActionListener(valueChangeListener);
        showEffectiveSetpointRadioButton.removeActionListener(valueChangeListener);
        showBothRadioButton.removeActionListener(valueChangeListener);
        showEffectiveSetpoinAlwaysRadioButton.removeActionListener(valueChangeListener);
        showEffectiveSetpointWhenAdjustingRadioButton.removeActionListener(valueChangeListener);
    }

    private void setMicroblockPathValue(String pathToSetpointMb, ValidateableTextField textField) {
        textField.setText(pathToSetpointMb);
    }

    private SetpointControl.AdjustmentType getAdjustmentType() {
        // The action command of each button is an enum constant name set in
        // createAdjustmentTypePanel, so valueOf maps it back. Example: the offset button yields
        // AdjustmentType.SetpointOffset. If no button is selected, getSelection returns null and
        // the call fails.
        return SetpointControl.AdjustmentType.valueOf(setpointAdjustButtonGroup.getSelection().getActionCommand());
    }

    private void setAdjustmentType(SetpointControl.AdjustmentType adjustmentType) {
        // Selects the button whose action command equals the enum name; the ButtonGroup then
        // clears the other button.
        setSelectedRadioButton(setpointAdjustButtonGroup, adjustmentType.name());
    }

    private SetpointControl.DisplayOption getDisplayOption() {
        // Same mapping as getAdjustmentType. This group starts with TemperatureOffset selected, so
        // it always has a selection.
        return SetpointControl.DisplayOption.valueOf(optionsButtonGroup.getSelection().getActionCommand());
    }

    private void setDisplayOption(SetpointControl.DisplayOption displayOption) {
        setSelectedRadioButton(optionsButtonGroup, displayOption.name());
    }

    private SetpointControl.ShowEffectiveSetpoints getShowEffectiveSetpoint() {
        // This group starts with Always selected, so a selection is always present.
        return SetpointControl.ShowEffectiveSetpoints.valueOf(showEffectiveSetpointButtonGroup.getSelection().getActionCommand());
    }

    private void setShowEffectiveSetpoints(SetpointControl.ShowEffectiveSetpoints showEffectiveSetpoints) {
        setSelectedRadioButton(showEffectiveSetpointButtonGroup, showEffectiveSetpoints.name());
    }

    /**
     * Checks every button in the group. If none has a matching action command, the current
     * selection is left as it is. The cast holds because only JRadioButtons are added to these
     * groups.
     */
    private void setSelectedRadioButton(ButtonGroup buttonGroup, String actionCommand) {
        Enumeration<AbstractButton> buttons = buttonGroup.getElements();
        while (buttons.hasMoreElements()) {
            JRadioButton radioButton = (JRadioButton) buttons.nextElement();
            if (radioButton.getActionCommand().equals(actionCommand)) {
                radioButton.setSelected(true);
            }
        }
    }

    /**
     * Vertical form with a 10-pixel margin: the setpoint path, the adjust box, the occupied-status
     * path and the HVAC-mode path, separated by 10-pixel rigid gaps.
     */
    private JPanel createPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Created here, before createAdjustPanel, because createAdjustmentTypePanel adds its
        // buttons to this group instead of creating one.
        setpointAdjustButtonGroup = new ButtonGroup();
        pathToSetpointMicroblockField = new ValidateableTextField();
        // The setpoint path field is built here, while the other two fields are built inside their
        // panel methods. Every field must exist before initialize continues.
        mainPanel.add(PanelHelper.createPathToMicroblockPanel(pathToSetpointMicroblockField,
                "editor.path-to-setpoint-microblock",languageInfo ));
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(createAdjustPanel());
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(createPathToOccupiedStatusPanel());
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(createPathToHVACModePanel());
        return mainPanel;
    }

    private JPanel createPathToOccupiedStatusPanel() {
        JPanel pathToOccupiedStatusPanel = new JPanel();
        pathToOccupiedStatusPanel.setLayout(new BoxLayout(pathToOccupiedStatusPanel, BoxLayout.Y_AXIS));
        pathToOccupiedStatusPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // Horizontal 10-pixel padding indents the label and field inside the form's own margin.
        pathToOccupiedStatusPanel.setBorder(BorderFactory.createEmptyBorder(0, 10,0, 10));

        pathToOccupiedStatusField = new ValidateableTextField();
        JLabel label = new JLabel(languageInfo.getText("editor.path-to-occupied-status"));
        BasicEditorAbstract.sizeLabel(label);
        BasicEditorAbstract.sizeField(pathToOccupiedStatusField);

        pathToOccupiedStatusPanel.add(label);
        pathToOccupiedStatusPanel.add(pathToOccupiedStatusField);
        return pathToOccupiedStatusPanel;
    }

    /**
     * Built the same way as the occupied-status panel, with its own label key and field.
     */
    private JPanel createPathToHVACModePanel() {
        JPanel pathToHVACModePanel = new JPanel();
        pathToHVACModePanel.setLayout(new BoxLayout(pathToHVACModePanel, BoxLayout.Y_AXIS));
        pathToHVACModePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        pathToHVACModePanel.setBorder(BorderFactory.createEmptyBorder(0, 10,0, 10));

        pathToHVACModeField = new ValidateableTextField();
        JLabel label = new JLabel(languageInfo.getText("editor.path-to-hvac-mode"));
        BasicEditorAbstract.sizeLabel(label);
        BasicEditorAbstract.sizeField(pathToHVACModeField);

        pathToHVACModePanel.add(label);
        pathToHVACModePanel.add(pathToHVACModeField);
        return pathToHVACModePanel;
    }

    /**
     * Titled box holding the adjustment-type row above the display and visibility options,
     * separated by a 5-pixel gap.
     */
    private JPanel createAdjustPanel() {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setBorder(
                BorderFactory.createTitledBorder(languageInfo.getText("editor.setpoint-adjust")));
        optionsPanel.setAlignmentX(LEFT_ALIGNMENT);
        optionsPanel.add(createAdjustmentTypePanel());
        optionsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        optionsPanel.add(createOptionsPanel());
        return optionsPanel;
    }
    /**
     * Horizontal row in which glue on both sides centres the two buttons, with a 10-pixel gap
     * between them.
     */
    private JPanel createAdjustmentTypePanel() {
        JPanel adjustTypePanel = new JPanel();
        adjustTypePanel.setLayout(new BoxLayout(adjustTypePanel, BoxLayout.X_AXIS));

        offsetAdjustRadioButton = new JRadioButton(languageInfo.getText("editor.adjust-setpoint-offset"));
        // The action command is the enum constant name; getAdjustmentType and setAdjustmentType
        // rely on this to map between buttons and values.
        offsetAdjustRadioButton.setActionCommand(SetpointControl.AdjustmentType.SetpointOffset.name());
        setpointAdjustButtonGroup.add(offsetAdjustRadioButton);
        baseAdjustRadioButton = new JRadioButton(languageInfo.getText("editor.adjust-setpoint-base"));
        baseAdjustRadioButton.setActionCommand(SetpointControl.AdjustmentType.BaseSetpoint.name());
        setpointAdjustButtonGroup.add(baseAdjustRadioButton);

        adjustTypePanel.add(Box.createHorizontalGlue());
        adjustTypePanel.add(offsetAdjustRadioButton);
        adjustTypePanel.add(Box.createRigidArea(new Dimension(10, 0)));
        adjustTypePanel.add(baseAdjustRadioButton);
        adjustTypePanel.add(Box.createHorizontalGlue());
        return adjustTypePanel;
    }
    private JPanel createOptionsPanel() {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

        // Both groups are created here rather than in createPanel, because only this method fills
        // them.
        optionsButtonGroup = new ButtonGroup();
        showEffectiveSetpointButtonGroup = new ButtonGroup();

        showOptionsPanel = new JPanel();
        showOptionsPanel.setLayout(new BoxLayout(showOptionsPanel, BoxLayout.Y_AXIS));
        Border optionsTitle = BorderFactory.createTitledBorder(languageInfo.getText("editor.options"));
        Border padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        showOptionsPanel.setBorder(BorderFactory.createCompoundBorder(optionsTitle, padding));
        // Display options, titled and padded by 5 pixels. Each button's action command is a
        // DisplayOption name; the show-both button maps to All.
        showOptionsPanel.setAlignmentX(CENTER_ALIGNMENT);
        showTemperatureOffsetRadioButton = new JRadioButton(languageInfo.getText("editor.options.show-temp-offset"));
        showTemperatureOffsetRadioButton.setActionCommand(SetpointControl.DisplayOption.TemperatureOffset.name());
        optionsButtonGroup.add(showTemperatureOffsetRadioButton);
        showEffectiveSetpointRadioButton = new JRadioButton(languageInfo.getText("editor.options.show-effective-setpoint"));
        showEffectiveSetpointRadioButton.setActionCommand(SetpointControl.DisplayOption.EffectiveSetpoints.name());
        optionsButtonGroup.add(showEffectiveSetpointRadioButton);
        showBothRadioButton = new JRadioButton(languageInfo.getText("editor.options.show-both"));
        showBothRadioButton.setActionCommand(SetpointControl.DisplayOption.All.name());
        optionsButtonGroup.add(showBothRadioButton);
        // Default selection, so getDisplayOption has a value before any control is loaded.
        showTemperatureOffsetRadioButton.setSelected(true);
        showOptionsPanel.add(showTemperatureOffsetRadioButton);
        showOptionsPanel.add(showEffectiveSetpointRadioButton);
        showOptionsPanel.add(showBothRadioButton);
        showOptionsPanel.add(Box.createHorizontalGlue());

        // Effective-setpoint visibility choice. enableComponents enables it only when
        // EffectiveSetpoints or All is displayed.
        showEffectiveSetpointOptionsWhenPanel = new JPanel();
        showEffectiveSetpointOptionsWhenPanel.setLayout(new BoxLayout(showEffectiveSetpointOptionsWhenPanel, BoxLayout.Y_AXIS));
        optionsTitle = BorderFactory.createTitledBorder(languageInfo.getText("editor.show-effective-setpoint"));
        padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        showEffectiveSetpointOptionsWhenPanel.setBorder(BorderFactory.createCompoundBorder(optionsTitle, padding));
        showEffectiveSetpointOptionsWhenPanel.setAlignmentX(CENTER_ALIGNMENT);
        showEffectiveSetpoinAlwaysRadioButton = new JRadioButton(languageInfo.getText("editor.show-effective-setpoint.always"));
        showEffectiveSetpoinAlwaysRadioButton.setActionCommand(SetpointControl.ShowEffectiveSetpoints.Always.name());
        showEffectiveSetpointButtonGroup.add(showEffectiveSetpoinAlwaysRadioButton);
        showEffectiveSetpointWhenAdjustingRadioButton = new JRadioButton(languageInfo.getText("editor.show-effective-setpoint.when-adjusting"));
        showEffectiveSetpointWhenAdjustingRadioButton.setActionCommand(SetpointControl.ShowEffectiveSetpoints.WhenAdjusting.name());
        showEffectiveSetpointButtonGroup.add(showEffectiveSetpointWhenAdjustingRadioButton);
        // Default selection, so getShowEffectiveSetpoint has a value before any control is loaded.
        showEffectiveSetpoinAlwaysRadioButton.setSelected(true);
        showEffectiveSetpointOptionsWhenPanel.add(showEffectiveSetpoinAlwaysRadioButton);
        showEffectiveSetpointOptionsWhenPanel.add(showEffectiveSetpointWhenAdjustingRadioButton);
        showEffectiveSetpointOptionsWhenPanel.add(Box.createHorizontalGlue());

        // The visibility panel sits below the display options, separated by a 5-pixel gap.
        optionsPanel.add(showOptionsPanel);
        optionsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        optionsPanel.add(showEffectiveSetpointOptionsWhenPanel);

        return optionsPanel;
    }
}
