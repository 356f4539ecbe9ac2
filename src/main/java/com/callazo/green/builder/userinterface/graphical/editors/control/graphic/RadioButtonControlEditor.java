/*
 * Swing property editor for a radio-button control. initialize builds a two-tab form once: General
 * holds the microblock expression, property, editable flag, radio value and the off/on images,
 * while Advanced holds the mouseover, pressed and disabled images. load copies a
 * RadioButtonControl into the widgets, and its changes go back through the actuator, one field at
 * a time in valuesChanged or all together in save. initialize must run before load, valuesChanged
 * or save, because those dereference widgets that only build creates.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.foundation.actuators.control.RadioButtonControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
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
import javax.swing.JTextField;

public class RadioButtonControlEditor
    extends BasicEditorAbstract
{
    /**
     * General-tab inputs, created in build; the microblock and property inputs also show a
     * validity state that load and valuesChanged refresh.
     */
    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    private JTextField radioButtonValueField;

    /**
     * Image pickers, created inside the create*Panel helpers, so they stay null until build has
     * run; each maps to one image setter on the actuator.
     */
    private BuilderFileField upImageField;
    private BuilderFileField downImageField;
    private BuilderFileField mouseoverImageField;
    private BuilderFileField pressedUpImageField;
    private BuilderFileField pressedDownImageField;
    private BuilderFileField disabledUpImageField;
    private BuilderFileField disabledDownImageField;

    /**
     * Control being edited, set only by a successful load; null before that, so getEditedObject
     * returns null until then.
     */
    private RadioButtonControl control;
    private FileChooserAssistant fileChooserAssistant;
    /**
     * Every edit is forwarded here together with the control, this editor and the current view, in
     * load, valuesChanged and save alike.
     */
    private RadioButtonControlActuator radioButtonControlActuator;


    /**
     * Only stores collaborators; no Swing components exist until initialize is called.
     */
    public RadioButtonControlEditor(RadioButtonControlActuator radioButtonControlActuator,
                                    LanguageInfo languageInfo,
                                    FileChooserAssistant fileChooserAssistant,
                                    JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.radioButtonControlActuator = radioButtonControlActuator;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    /**
     * The initialized guard makes repeat calls no-ops, so the widgets are built once and the
     * change listener is never attached twice to the same component.
     */
    public void initialize()
    {
        if(!isInitialized())
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(this, getLanguageInfo(), fileChooserAssistant);
            setInitialized();
        }
    }

    public Object getEditedObject()
    {
        return control;
    }

    /**
     * Creates every widget, lays out both tabs and finally attaches the change listener; the four
     * General labels and four fields go into separate vertical columns, so their rows line up only
     * because both are added in the same order.
     */
    private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant)
    {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        radioButtonValueField = new ViewBuilderTextField();

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel radioButtonValueLabel = new JLabel(languageInfo.getText("editor.radio-index"));


        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(radioButtonValueLabel);

        // One filter list is shared by all seven file fields, so each picker is offered the same
        // image filter.
        List fileFilters = new ArrayList();
        fileFilters.add(new ImagesFileFilter());

        //Create the tab pane
        JTabbedPane tabPane = new JTabbedPane();
        // The tab pane is the editor's only direct child; the editor's own vertical BoxLayout from
        // initialize stacks nothing else.
        add(tabPane);

        //Create the General tab
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.general-tab"), tab1);

        JPanel tab1Panel = new JPanel();
        tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.X_AXIS));
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(radioButtonValueLabel);
        tab1Panel.add(labelPanel);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        // Right-clicking or otherwise using the mouse on the microblock field is handled by the
        // shared expression popup menu passed to the constructor.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        sizeField(microblockField);
        fieldPanel.add(microblockField);
        // The combo box is editable, so a user may type a property that is not among the offered
        // items; validatePropertyComboBox checks whatever text the editor holds.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        sizeField(propertyComboBox);
        fieldPanel.add(propertyComboBox);

        sizeField(editableCheckBox);
        fieldPanel.add(editableCheckBox);

        sizeField(radioButtonValueField);
        fieldPanel.add(radioButtonValueField);

        tab1Panel.add(fieldPanel);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        tab1.add(Box.createRigidArea(new Dimension(0, 10)));
        tab1.add(tab1Panel);
        tab1.add(Box.createRigidArea(new Dimension(0, 10)));
        // Images panel sits below the General fields; it also creates upImageField and
        // downImageField, which addListener needs.
        tab1.add(createImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab1.add(Box.createRigidArea(new Dimension(0, 10)));

        // Vertical glue absorbs extra height so the fields stay packed at the top of the tab
        // instead of stretching.
        tab1.add(Box.createVerticalGlue());

        //Create the Advanced tab
        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.advanced-tab"), tab2);

        tab2.add(Box.createRigidArea(new Dimension(0, 5)));
        // These three panel helpers create the remaining five file fields; they must run before
        // addListener below, which dereferences all seven.
        tab2.add(createMouseoverImagePanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));
        tab2.add(createPressedImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(createDisabledImagesPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));
        tab2.add(Box.createVerticalGlue());

        // Listeners are attached last, after every field exists, so no widget setup during build
        // reaches valuesChanged.
        addListener();
    }

    /**
     * Registers the one shared valueChangeListener as focus, key or action listener on each input;
     * removeListener must mirror this list exactly, or load would leave stale or doubled
     * registrations.
     */
    private void addListener()
    {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        // Because the combo box is editable, typing happens in its editor component, so focus is
        // watched there while selection is watched on the combo box itself; valuesChanged tells
        // the two sources apart.
        Component editorComponent = propertyComboBox.getEditor().getEditorComponent();
        editorComponent.addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        // The checkbox has no text to type, so an action listener is enough.
        editableCheckBox.addActionListener(valueChangeListener);

        radioButtonValueField.addFocusListener(valueChangeListener);
        radioButtonValueField.addKeyListener(valueChangeListener);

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
     * Undoes addListener so load can fill the widgets without those writes being handled as user
     * edits.
     */
    private void removeListener()
    {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        Component editorComponent = propertyComboBox.getEditor().getEditorComponent();
        editorComponent.removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        editableCheckBox.removeActionListener(valueChangeListener);

        radioButtonValueField.removeFocusListener(valueChangeListener);
        radioButtonValueField.removeKeyListener(valueChangeListener);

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
     * Builds a titled panel with an off label above an on label on the left and the matching file
     * fields on the right; the label and field columns pair up by order of addition.
     */
    private JPanel createImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo)
    {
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
        // Fields created here are stored in the editor's image fields, so this helper has to be
        // called before addListener or load touch them.
        upImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(upImageField);
        downImageField = new BuilderFileField(fileChooserAssistant, imageFileFilters, false, viewProvider, languageInfo);
        sizeField(downImageField);

        fieldPanel.add(upImageField);
        fieldPanel.add(downImageField);

        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(fieldPanel);

        return panel;
    }

    /**
     * Unlike the other image panels this one has no titled border and stacks its label above its
     * single field in one column.
     */
    private JPanel createMouseoverImagePanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        JLabel mouseoverImageLabel = new JLabel(languageInfo.getText("editor.mouseover"));
        // Built with the boolean flag true, the only file field constructed that way; all six
        // others pass false.
        mouseoverImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider, languageInfo);

        sizeLabel(mouseoverImageLabel);
        sizeField(mouseoverImageField);

        innerPanel.add(mouseoverImageLabel);
        innerPanel.add(mouseoverImageField);

        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));

        return panel;
    }

    /**
     * Same two-row off/on layout as createImagesPanel, storing the pressed-state fields instead.
     */
    private JPanel createPressedImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo)
    {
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

        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(fieldPanel);

        return panel;
    }

    /**
     * Same two-row off/on layout again, storing the disabled-state fields.
     */
    private JPanel createDisabledImagesPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List imageFileFilters, LanguageInfo languageInfo)
    {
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

        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(fieldPanel);

        return panel;
    }


    /**
     * Names the type this editor handles; load accepts exactly instances of it.
     */
    @Override
    public Class getEditClass()
    {
        return RadioButtonControl.class;
    }

    /**
     * Returns false and leaves the current control, view and widgets untouched for any object that
     * is not a RadioButtonControl, null included since instanceof is false for null.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        if(editedClass instanceof RadioButtonControl)
        {
            // Listeners are detached before writing, because JComboBox.setSelectedItem fires
            // action events and would otherwise send the loaded property straight back through the
            // actuator.
            removeListener();
            this.view = view;
            control = (RadioButtonControl) editedClass;

            microblockField.setText(control.getMicroblockPath());
            // Validity is recomputed from the new text because a load does not go through
            // valuesChanged, which is where edits revalidate.
            validateMicroblockField();

            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();

            editableCheckBox.setSelected(control.isEditable());

            radioButtonValueField.setText(control.getRadioButtonValue());

            // setInternalValue is used instead of typing into the display field, so these writes
            // raise no key or focus events.
            upImageField.setInternalValue(control.getUpImageName());
            downImageField.setInternalValue(control.getDownImageName());
            pressedUpImageField.setInternalValue(control.getPressedUpImageName());
            pressedDownImageField.setInternalValue(control.getPressedDownImageName());
            disabledUpImageField.setInternalValue(control.getDisabledUpImageName());
            disabledDownImageField.setInternalValue(control.getDisabledDownImageName());
            mouseoverImageField.setInternalValue(control.getMouseoverImageName());

            // Reattached only on the success path; the false branch never detached them, so
            // registrations stay balanced.
            addListener();
            return true;
        }
        return false;
    }

    /**
     * Pushes every field through the actuator at once, reading the combo box's editor text rather
     * than its selection so typed but uncommitted property text is saved too; unlike
     * valuesChanged, this path does not trim that text.
     */
    @Override
    public void save()
    {
        radioButtonControlActuator.setExpression(microblockField.getText(), control, this, view);
        radioButtonControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        radioButtonControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        radioButtonControlActuator.setRadioButtonValue(radioButtonValueField.getText(), control, this, view);
        radioButtonControlActuator.setUpImage(upImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setDownImage(downImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setPressedUpImage(pressedUpImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setPressedDownImage(pressedDownImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setDisabledUpImage(disabledUpImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setDisabledDownImage(disabledDownImageField.getInternalValue(), control, this, view);
        radioButtonControlActuator.setMouseoverImage(mouseoverImageField.getInternalValue(), control, this, view);
    }

    /**
     * Matches the changed component by identity and forwards only that one value to the actuator,
     * so a single edit makes one actuator call (or two, for the property editor branch).
     */
    @Override
    public void valuesChanged(Object source)
    {
        if(source == microblockField)
        {
            // After the expression is sent, the field's validity marker is refreshed from the same
            // text.
            radioButtonControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if(source == propertyComboBox)
        {
            // A null selection is sent as an empty string rather than calling toString on null.
            radioButtonControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        }
        else if(source == propertyComboBox.getEditor().getEditorComponent())
        {
            // Typed text is trimmed before use; for example, an editor holding " name " sends
            // "name" to the actuator, selects "name" in the model and then revalidates against
            // "name".
            final Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();

            radioButtonControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        }
        else if(source == editableCheckBox)
        {
            radioButtonControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        }
        else if(source == radioButtonValueField)
        {
            radioButtonControlActuator.setRadioButtonValue(radioButtonValueField.getText(), control, this, view);
        }
        else if(source == upImageField.getDisplayField())
        {
            radioButtonControlActuator.setUpImage(upImageField.getInternalValue(), control, this, view);
        }
        else if(source == downImageField.getDisplayField())
        {
            radioButtonControlActuator.setDownImage(downImageField.getInternalValue(), control, this, view);
        }
        else if(source == pressedUpImageField.getDisplayField())
        {
            radioButtonControlActuator.setPressedUpImage(pressedUpImageField.getInternalValue(), control, this, view);
        }
        else if(source == pressedDownImageField.getDisplayField())
        {
            radioButtonControlActuator.setPressedDownImage(pressedDownImageField.getInternalValue(), control, this, view);
        }
        else if(source == disabledUpImageField.getDisplayField())
        {
            radioButtonControlActuator.setDisabledUpImage(disabledUpImageField.getInternalValue(), control, this, view);
        }
        else if(source == disabledDownImageField.getDisplayField())
        {
            radioButtonControlActuator.setDisabledDownImage(disabledDownImageField.getInternalValue(), control, this, view);
        }
        else if(source == mouseoverImageField.getDisplayField())
        {
            radioButtonControlActuator.setMouseoverImage(mouseoverImageField.getInternalValue(), control, this, view);
        }
    }

    /**
     * Marks the microblock field valid or invalid from gqlExpressionValidator's result on the
     * field's current text; nothing else is changed.
     */
    private void validateMicroblockField()
    {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox()
    {
        final Object editedItem = propertyComboBox.getEditor().getItem();
        // A null editor item is treated like empty text.
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        // Empty text counts as valid without consulting cjvPathValidator; for example, "   " trims
        // to "" and is valid, while any other text is valid only if the validator accepts it.
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 ||
                                    cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
