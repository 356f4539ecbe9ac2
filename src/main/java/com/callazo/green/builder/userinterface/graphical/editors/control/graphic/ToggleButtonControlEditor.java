/*
 * Swing editor panel for a toggle button control: it builds a two-tab form once, fills it from a
 * ToggleButtonControl in load, and sends each change back through ToggleButtonControlActuator.
 * After initialize has built the widgets, load swaps in the edited control and view. valuesChanged
 * then routes each event from the shared valueChangeListener to the one actuator setter that
 * matches the component that raised it. save pushes all ten values in one pass. initialize must
 * run before load, save or valuesChanged, because every widget field stays null until build
 * creates it.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.foundation.actuators.control.ToggleButtonControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ToggleButtonControlEditor extends BasicEditorAbstract
{
    /**
     * Holds the microblock expression. It is checked with gqlExpressionValidator and opens the
     * inherited expression popup on mouse events.
     */
    private ValidateableTextField microblockField;
    /**
     * Editable combo with two event sources. A chosen item arrives through the combo's own action
     * events, and typed text arrives through focus events on its editor component. valuesChanged
     * handles these in separate branches.
     */
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;

    /**
     * Off and on images of the general tab. They are created in createImagesPanel, not in build
     * itself, so they are null until build calls that helper.
     */
    private BuilderFileField upImageField;
    private BuilderFileField downImageField;
    /**
     * Shown on the advanced tab. It is the only image field built with true as the third
     * BuilderFileField argument.
     */
    private BuilderFileField mouseoverImageField;
    /**
     * Pressed and disabled image pairs are created by their own panel helpers on the advanced tab.
     */
    private BuilderFileField pressedUpImageField;
    private BuilderFileField pressedDownImageField;
    private BuilderFileField disabledUpImageField;
    private BuilderFileField disabledDownImageField;


    /**
     * Set only by a successful load. Every actuator call passes this control together with the
     * stored view.
     */
    private ToggleButtonControl control;
    private FileChooserAssistant fileChooserAssistant;
    private ToggleButtonControlActuator toggleButtonControlActuator;

    /**
     * Only stores the collaborators. Widgets are created later by initialize, not here.
     */
    public ToggleButtonControlEditor(ToggleButtonControlActuator toggleButtonControlActuator, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.toggleButtonControlActuator = toggleButtonControlActuator;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    @Override
    public void initialize() {
        // The flag makes initialize idempotent. A second unguarded call would add another tab pane
        // and recreate every field, leaving the listeners attached to the old ones.
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            // The editor itself is passed as the ViewProvider for every image field.
            build(this, getLanguageInfo(), fileChooserAssistant);

            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant) {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));

        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);

        // One filter list holding a single ImagesFileFilter is shared by all seven image fields.
        List fileFilters = new ArrayList();
        fileFilters.add(new ImagesFileFilter());

        JTabbedPane tabPane = new JTabbedPane();
        add(tabPane);

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.general-tab"), tab1);

        JPanel tab1Panel = new JPanel();
        tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.X_AXIS));
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        // Labels and fields sit in two parallel vertical columns, so labels must be added in the
        // same order as their fields (microblock, property, editable) for the rows to line up.
        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.Y_AXIS));
        labelPanel1.add(microblockPathLabel);
        labelPanel1.add(propertyLabel);
        labelPanel1.add(editableLabel);
        tab1Panel.add(labelPanel1);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel1 = new JPanel();
        fieldPanel1.setLayout(new BoxLayout(fieldPanel1, BoxLayout.Y_AXIS));

        sizeField(microblockField);
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel1.add(microblockField);

        // Items come from the inherited getPathPropertyComboBoxItems. Making the combo editable
        // lets the user type a property that is not in that list.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        sizeField(propertyComboBox);

        fieldPanel1.add(propertyComboBox);

        sizeField(editableCheckBox);
        fieldPanel1.add(editableCheckBox);
        tab1Panel.add(fieldPanel1);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        tab1.add(Box.createRigidArea(new Dimension(0, 10)));
        tab1.add(tab1Panel);
        tab1.add(Box.createRigidArea(new Dimension(0, 10)));
        tab1.add(createImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab1.add(Box.createRigidArea(new Dimension(0, 10)));

        // Glue takes the spare height so the rows stay packed at the top of the tab.
        tab1.add(Box.createVerticalGlue());


        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.advanced-tab"), tab2);

        tab2.add(Box.createRigidArea(new Dimension(0, 5)));
        tab2.add(createMouseoverImagePanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));
        tab2.add(createPressedImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(createDisabledImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));
        tab2.add(Box.createVerticalGlue());

        // Listeners are attached last, once every field exists, including the image fields the
        // panel helpers create.
        addListener();
    }

    /**
     * Registers the single shared valueChangeListener on every input. removeListener must mirror
     * this list exactly, or load would fill a widget that still has a listener attached.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        // Focus events are taken from the editor component, which receives the typed text, so
        // leaving the field after typing reaches valuesChanged with that component as the source.
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        editableCheckBox.addActionListener(valueChangeListener);

        upImageField.addFocusListener(valueChangeListener);
        upImageField.addKeyListener(valueChangeListener);

        downImageField.addFocusListener(valueChangeListener);
        downImageField.addKeyListener(valueChangeListener);

        mouseoverImageField.addFocusListener(valueChangeListener);
        mouseoverImageField.addKeyListener(valueChangeListener);

        pressedUpImageField.addFocusListener(valueChangeListener);
        pressedUpImageField.addKeyListener(valueChangeListener);

        pressedDownImageField.addFocusListener(valueChangeListener);
        pressedDownImageField.addKeyListener(valueChangeListener);

        disabledUpImageField.addFocusListener(valueChangeListener);
        disabledUpImageField.addKeyListener(valueChangeListener);

        disabledDownImageField.addFocusListener(valueChangeListener);
        disabledDownImageField.addKeyListener(valueChangeListener);
    }

    /**
     * Detaches exactly what addListener attached, so load can fill the widgets without the events
     * those updates raise being sent on to the actuator.
     */
    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        editableCheckBox.removeActionListener(valueChangeListener);

        upImageField.removeFocusListener(valueChangeListener);
        upImageField.removeKeyListener(valueChangeListener);

        downImageField.removeFocusListener(valueChangeListener);
        downImageField.removeKeyListener(valueChangeListener);

        mouseoverImageField.removeFocusListener(valueChangeListener);
        mouseoverImageField.removeKeyListener(valueChangeListener);

        pressedUpImageField.removeFocusListener(valueChangeListener);
        pressedUpImageField.removeKeyListener(valueChangeListener);

        pressedDownImageField.removeFocusListener(valueChangeListener);
        pressedDownImageField.removeKeyListener(valueChangeListener);

        disabledUpImageField.removeFocusListener(valueChangeListener);
        disabledUpImageField.removeKeyListener(valueChangeListener);

        disabledDownImageField.removeFocusListener(valueChangeListener);
        disabledDownImageField.removeKeyListener(valueChangeListener);
    }

    /**
     * Builds the titled image box on the general tab. The up field sits beside the label keyed
     * editor.off and the down field beside editor.on, so in this form up is the off state and down
     * is the on state.
     */
    private JPanel createImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("editor.images")));

        JLabel upImageLabel = new JLabel(languageInfo.getText("editor.off"));
        sizeLabel(upImageLabel);
        JLabel downImageLabel = new JLabel(languageInfo.getText("editor.on"));
        sizeLabel(downImageLabel);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(upImageLabel);
        labelPanel.add(downImageLabel);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        // Passes false as the third argument, as the pressed and disabled fields do.
        upImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(upImageField);
        downImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(downImageField);
        fieldPanel.add(upImageField);
        fieldPanel.add(downImageField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(fieldPanel);

        return panel;
    }

    /**
     * Unlike the other image panels, it has no titled border and stacks its label above its field
     * instead of beside it.
     */
    private JPanel createMouseoverImagePanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        JLabel mouseoverImageLabel = new JLabel(languageInfo.getText("editor.mouseover"));

        mouseoverImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider, languageInfo);
        sizeLabel(mouseoverImageLabel);
        sizeField(mouseoverImageField);
        innerPanel.add(mouseoverImageLabel);
        innerPanel.add(mouseoverImageField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    /**
     * Same layout as createImagesPanel with its own title, filling pressedUpImageField (off) and
     * pressedDownImageField (on).
     */
    private JPanel createPressedImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("editor.pressed-images")));

        JLabel upImageLabel = new JLabel(languageInfo.getText("editor.off"));
        sizeLabel(upImageLabel);
        JLabel downImageLabel = new JLabel(languageInfo.getText("editor.on"));
        sizeLabel(downImageLabel);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(upImageLabel);
        labelPanel.add(downImageLabel);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        pressedUpImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(pressedUpImageField);
        pressedDownImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(pressedDownImageField);
        fieldPanel.add(pressedUpImageField);
        fieldPanel.add(pressedDownImageField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(fieldPanel);

        return panel;
    }

    /**
     * Same layout again, filling disabledUpImageField (off) and disabledDownImageField (on).
     */
    private JPanel createDisabledImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("editor.disabled-images")));

        JLabel upImageLabel = new JLabel(languageInfo.getText("editor.off"));
        sizeLabel(upImageLabel);
        JLabel downImageLabel = new JLabel(languageInfo.getText("editor.on"));
        sizeLabel(downImageLabel);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(upImageLabel);
        labelPanel.add(downImageLabel);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        disabledUpImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(disabledUpImageField);
        disabledDownImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(disabledDownImageField);
        fieldPanel.add(disabledUpImageField);
        fieldPanel.add(disabledDownImageField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(fieldPanel);

        return panel;
    }

    @Override
    public Class getEditClass() {
        return ToggleButtonControl.class;
    }

    /**
     * Returns false and changes nothing when given an object of any other type. rootEditor is not
     * read.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof ToggleButtonControl) {
            // Listeners come off first because setSelectedItem on a JComboBox fires an action
            // event. Left attached, filling the form would send the values straight back through
            // the actuator.
            removeListener();
            this.view = view;

            control = (ToggleButtonControl) editedClass;

            microblockField.setText(control.getMicroblockPath());
            // Validation follows each fill so that the valid flag matches the loaded value rather
            // than the previous control's value.
            validateMicroblockField();
            
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();

            // The checkbox and image fields are filled without validation. Only the microblock and
            // property inputs have validators.
            editableCheckBox.setSelected(control.isEditable());

            upImageField.setInternalValue(control.getUpImageName());
            downImageField.setInternalValue(control.getDownImageName());
            pressedUpImageField.setInternalValue(control.getPressedUpImageName());
            pressedDownImageField.setInternalValue(control.getPressedDownImageName());
            disabledUpImageField.setInternalValue(control.getDisabledUpImageName());
            disabledDownImageField.setInternalValue(control.getDisabledDownImageName());
            mouseoverImageField.setInternalValue(control.getMouseoverImageName());

            // Reattached only after every widget holds the new control's values.
            addListener();

            return true;
        }
        return false;
    }

    @Override
    public void save() {
        toggleButtonControlActuator.setExpression(microblockField.getText(),control,this,view);
        toggleButtonControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        toggleButtonControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        toggleButtonControlActuator.setUpImage(upImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setDownImage(downImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setPressedUpImage(pressedUpImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setPressedDownImage(pressedDownImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setDisabledUpImage(disabledUpImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setDisabledDownImage(disabledDownImageField.getInternalValue(), control, this, view);
        toggleButtonControlActuator.setMouseoverImage(mouseoverImageField.getInternalValue(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source) {
        if(source == microblockField){
            toggleButtonControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox){
            // Selection branch: a null selection is sent as an empty string, and no validation
            // runs here.
            toggleButtonControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        }else if(source == propertyComboBox.getEditor().getEditorComponent()){
            // Editor branch: for example, typed "  speed  " is trimmed to "speed" and sent to the
            // actuator, then selected so the combo shows the trimmed value. Because
            // setSelectedItem also fires the combo's action event, the selection branch then sends
            // "speed" again.
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            toggleButtonControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            toggleButtonControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == upImageField.getDisplayField()){
            toggleButtonControlActuator.setUpImage(upImageField.getInternalValue(), control, this, view);
        } else if (source == downImageField.getDisplayField()){
            toggleButtonControlActuator.setDownImage(downImageField.getInternalValue(), control, this, view);
        } else if (source == pressedUpImageField.getDisplayField()){
            toggleButtonControlActuator.setPressedUpImage(pressedUpImageField.getInternalValue(), control, this, view);
        } else if (source == pressedDownImageField.getDisplayField()){
            toggleButtonControlActuator.setPressedDownImage(pressedDownImageField.getInternalValue(), control, this, view);
        } else if (source == disabledUpImageField.getDisplayField()){
            toggleButtonControlActuator.setDisabledUpImage(disabledUpImageField.getInternalValue(), control, this, view);
        } else if (source == disabledDownImageField.getDisplayField()){
            toggleButtonControlActuator.setDisabledDownImage(disabledDownImageField.getInternalValue(), control, this, view);
        } else if (source == mouseoverImageField.getDisplayField()){
            toggleButtonControlActuator.setMouseoverImage(mouseoverImageField.getInternalValue(), control, this, view);
        }
    }

    /**
     * The microblock is validated as an expression with gqlExpressionValidator. In valuesChanged
     * the write happens first, so an invalid value still reaches the actuator.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    /**
     * An empty or all-blank entry counts as valid, and anything else must pass cjvPathValidator.
     * For example, "   " trims to length 0 and is accepted without calling the validator, and a
     * null editor item is treated as empty.
     */
    private void validatePropertyComboBox(){
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = editedItem!= null ? editedItem.toString().trim() : "";
        propertyComboBox.setIsValid(editedItemsValue.length() ==0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
