/*
 * Edits the settings of a date control selected in a touch view and writes each change back
 * through a date edit actuator. initialize must run first: it creates the widgets, has the panel
 * lay them out, and attaches a document listener that validates the path text on each edit. load
 * accepts only a control adapter wrapping a DateControlBase; it detaches the change listeners,
 * fills the widgets from the control and its view, then reattaches them. After that, any widget
 * change leads to valuesChanged and save, which push all four settings to the actuator.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.DateFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DateControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.DateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Touchview Editor class for Date controls
 *
 * Contains implementation specific to the TouchView Date Controls.
 * Handles loading data into the editor, saving data to the editActuator,
 * and creating the panel.
 */
public class TouchViewDateControlEditor extends AbstractBasicTouchViewEditor
{
    private DateControlEditActuator editActuator;
    private TouchViewDateControlPanel panel;
    /**
     * Null until the first successful load; save passes this view to every actuator call.
     */
    private TouchViewAdapter view;
    /**
     * The adapter last accepted by load; save unwraps it and casts the wrapped control to PathUser
     * and FixedWidthMode.
     */
    private TouchViewControlAdapter control;
    private JComponent mainComponent;
    private ValidateableTextField pathField;
    private JCheckBox useSystemDateCheckBox;
    private ValidateableComboBox dateFormatComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox autosizeCheckBox;
    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

    /**
     * Both listeners are kept in fields so that removeListener can detach the same instances that
     * addListener attached.
     */
    private UseSystemDateCheckBoxListener useSystemDateCheckBoxListener = new UseSystemDateCheckBoxListener();
    private SetEditableCheckBoxListener setEditableCheckBoxListener = new SetEditableCheckBoxListener();
    private ExpressionPopupMouseListener popUpListener;


    /**
     * Only stores its collaborators; no widgets exist until initialize runs.
     */
    public TouchViewDateControlEditor(DateControlEditActuator editActuator, TouchViewDateControlPanel panel, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory)
    {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.popupMenu = expressionPopupMenu;
    }

    /**
     * Must run before load, which uses the widgets, the document listener and the panel label. The
     * format list is first built with no touch view, and load replaces it.
     */
    @Override
    public void initialize()
    {
        useSystemDateCheckBox = new JCheckBox();
        editableCheckBox = new JCheckBox();
        pathField = new ValidateableTextField();
        dateFormatComboBox = new ValidateableComboBox();
        autosizeCheckBox = new JCheckBox();

        dateFormatComboBox.setModel(new DefaultComboBoxModel(dateDisplayFormatOptions(null)));

        popUpListener = new ExpressionPopupMouseListener(pathField, popupMenu);

        // The panel receives these exact widget instances, so the widgets this editor reads and
        // updates are the ones shown on screen.
        mainComponent = panel.createPanel(useSystemDateCheckBox, pathField, dateFormatComboBox, editableCheckBox, autosizeCheckBox, getLanguageInfo());

        addOnKeyListeners();

        setInitialized();
    }

    /**
     * The validator given here is replaced for each control in load.
     */
    private void addOnKeyListeners()
    {
        pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathField, gqlExpressionValidator);
        pathField.getDocument().addDocumentListener(pathFieldDocumentListener);
    }

    @Override
    public Class getEditClass()
    {
        return DateControlBase.class;
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    @Override
    public void valuesChanged(Object source)
    {
        save();
    }

    /**
     * Writes every setting on each call, whatever widget changed. Autosize is stored inverted: a
     * ticked autosize box sends false to setInFixedWidthMode.
     */
    @Override
    public void save()
    {
        editActuator.setUseSystemDateAndEditable(useSystemDateCheckBox.isSelected(), editableCheckBox.isSelected(), control, this, view);
        editActuator.setPath(createPath(pathField.getText(), view), (PathUser) control.getTouchViewControl(), control, this, view);
        editActuator.setDateFormat(getSelectedDateFormat(), control, this, view);
        editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode) control.getTouchViewControl(), control, this, view);
    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        if (editClass instanceof TouchViewControlAdapter)
        {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
            if (controlAdapter.getTouchViewControl() instanceof DateControlBase)
            {
                // Listeners are detached first, so the programmatic setSelected, setModel and
                // setSelectedItem calls below do not trigger a save of a half-loaded state.
                removeListener();

                DateControlBase dateControl = (DateControlBase)controlAdapter.getTouchViewControl();

                // The validator must be replaced before setUseSystemDateCheckBoxState. That call
                // revalidates the path when the system date is off.
                pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(dateControl));
                panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(dateControl)));

                view = (TouchViewAdapter) owningView;
                control = controlAdapter;
                // Header controls keep whatever editable value they have, but the user cannot
                // toggle it.
                editableCheckBox.setEnabled(!(dateControl instanceof HeaderControl));
                setMicroblockPathValue(dateControl.getPath());
                setEditableCheckBoxState(dateControl.isEditable());
                // Fixed width true shows the autosize box unticked, and false shows it ticked.
                autosizeCheckBox.setSelected(!dateControl.getInFixedWidth());
                setUseSystemDateCheckBoxState(dateControl.getUseSystemDate());
                // The model is rebuilt for the owning view's TouchView before setDateFormat. That
                // way the selected mask is looked up in the list that matches this view.
                dateFormatComboBox.setModel(new DefaultComboBoxModel(dateDisplayFormatOptions(view.getTouchView())));
                // The current format comes from the view's language value under the control's key,
                // not from a field on the control.
                setDateFormat(DateFormat.fromFormatMask(view.retrieveLanguageValue(dateControl.getLanguageValueKey()).getValue()));

                addListener();
                return true;
            }
        }

        // Any other object is rejected. The previous control, view and listeners stay as they
        // were.
        return false;
    }

    @Override
    public JComponent getInterface()
    {
        return mainComponent;
    }

    @Override
    public String getHelp()
    {
        return null;
    }

    @Override
    public View getView()
    {
        return view;
    }

    /**
     * Must stay the exact mirror of removeListener. An extra registration here would fire save
     * twice per change, since load calls both each time.
     */
    private void addListener()
    {
        pathField.addFocusListener(valueChangeListener);
        pathField.addKeyListener(valueChangeListener);
        pathField.addMouseListener(popUpListener);
        dateFormatComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        dateFormatComboBox.addActionListener(valueChangeListener);
        dateFormatComboBox.addKeyListener(valueChangeListener);

        useSystemDateCheckBox.addActionListener(useSystemDateCheckBoxListener);
        editableCheckBox.addActionListener(setEditableCheckBoxListener);
        autosizeCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener()
    {
        pathField.removeFocusListener(valueChangeListener);
        pathField.removeKeyListener(valueChangeListener);
        pathField.removeMouseListener(popUpListener);
        dateFormatComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        dateFormatComboBox.removeActionListener(valueChangeListener);
        dateFormatComboBox.removeKeyListener(valueChangeListener);

        useSystemDateCheckBox.removeActionListener(useSystemDateCheckBoxListener);
        editableCheckBox.removeActionListener(setEditableCheckBoxListener);
        autosizeCheckBox.removeActionListener(valueChangeListener);
    }

    /**
     * The combo holds format mask strings, so the selected string is mapped back to its
     * DateFormat.
     */
    public DateFormat getSelectedDateFormat()
    {
        return DateFormat.fromFormatMask((String) dateFormatComboBox.getSelectedItem());
    }

    /**
     * When the system date is used, the path field is read-only and grey, and it is forced valid
     * so it shows no error for text that is not used. When the system date is off, the field
     * becomes editable and is validated again.
     */
    private void setUseSystemDateCheckBoxState(boolean useSystemDate)
    {
        useSystemDateCheckBox.setSelected(useSystemDate);
        if (useSystemDate)
        {
            pathField.setIsValid(true);
            pathField.setEditable(false);
            pathField.setForeground(Color.LIGHT_GRAY);
        }
        else {
            pathField.setEditable(true);
            pathFieldDocumentListener.validate();
            pathField.setForeground(Color.BLACK);
        }

        panel.enableMicroblockPathLabel(!useSystemDate);
    }

    private void setEditableCheckBoxState(boolean editable)
    {
        editableCheckBox.setSelected(editable);
    }

    private void setDateFormat(DateFormat dateFormat)
    {
        dateFormatComboBox.setSelectedItem(dateFormat.getFormatMask());
    }

    /**
     * A null path, or a path whose string is null, shows as an empty field.
     */
    private void setMicroblockPathValue(Path gqlPath)
    {
        String microblockPath = "";

        if (gqlPath != null)
        {
            if (gqlPath.getPath() != null)
            {
                microblockPath = gqlPath.getPath();
            }
        }

        pathField.setText(microblockPath);
    }

    /**
     * Lists the masks of the formats DateFormat allows for the given touch view, in the order they
     * are returned.
     */
    private String[] dateDisplayFormatOptions(TouchView touchView)
    {
        DateFormat[] dateFormats = DateFormat.filteredValues(touchView);
        List<String> displayDateFormats = new ArrayList<>();
        for(DateFormat dateFormat : dateFormats)
        {
            displayDateFormats.add(dateFormat.getFormatMask());
        }

        return displayDateFormats.toArray(new String[displayDateFormats.size()]);
    }

    /**
     * Keeps the system-date and editable boxes from both being ticked by the user.
     */
    private class UseSystemDateCheckBoxListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            boolean isSelected = ((JCheckBox) event.getSource()).isSelected();

            setUseSystemDateCheckBoxState(isSelected);

            // Here useSystemDateCheckBox is the event source, so the first test equals isSelected.
            // Example: editable is ticked and the user ticks system date; editable is set to
            // !true, which is false.
            if (useSystemDateCheckBox.isSelected() && editableCheckBox.isSelected())
            {
                editableCheckBox.setSelected(!isSelected);
            }

            valuesChanged(event.getSource());
        }
    }

    /**
     * Ticking editable while the system date is on turns the system date off.
     */
    private class SetEditableCheckBoxListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            boolean isSelected = ((JCheckBox)event.getSource()).isSelected();
            boolean notEditable = !isSelected;

            // Example: system date is on and the user ticks editable. isSelected is true, so false
            // is passed, which clears system date and re-enables the path field.
            if (useSystemDateCheckBox.isSelected())
            {
                setUseSystemDateCheckBoxState(notEditable);
            }

            valuesChanged(event.getSource());
        }
    }
}
