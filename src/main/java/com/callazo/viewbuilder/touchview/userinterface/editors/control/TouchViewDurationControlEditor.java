/*
 * Edits a duration control's editable flag, path, display format, units and fixed-width mode, and
 * writes each change back through a duration edit actuator. initialize creates the widgets, an
 * expression validator and a document listener that validates the path on each edit, and has the
 * panel lay them out. load accepts only a control adapter wrapping a DurationControlBase; it
 * detaches the change listeners, fills the widgets and reattaches them. Later widget changes lead
 * to valuesChanged and save.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.DurationFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DurationControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.DurationControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Provides a GUI view for a {@code DurationControlBase}
 */
public class TouchViewDurationControlEditor extends AbstractBasicTouchViewEditor
{
    private DurationControlEditActuator editActuator;
    private TouchViewDurationControlPanel panel;
    /**
     * Null until the first successful load; save passes it to every actuator call.
     */
    private TouchViewAdapter view;
    /**
     * The adapter last accepted by load. save casts its wrapped control to Editable, PathUser and
     * FixedWidthMode.
     */
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private ValidateableTextField microblockField;
    private ValidateableComboBox displayFormatComboBox;
    private ValidateableComboBox microblockUnitsComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox autosizeCheckBox;

    private ValidateableTextFieldOnKeyDocumentListener microblockFieldDocumentListener;

    /**
     * ScalingFactor is given the language info here, before initialize fills the units combo from
     * ScalingFactor.values().
     */
    public TouchViewDurationControlEditor(DurationControlEditActuator editActuator, TouchViewDurationControlPanel panel, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory)
    {
        super(languageInfo, pathFactory);
        this.panel = panel;
        ScalingFactor.initLanguage(languageInfo);
        this.editActuator = editActuator;
        this.popupMenu = expressionPopupMenu;
    }

    @Override
    public void initialize()
    {
        microblockField = new ValidateableTextField();
        displayFormatComboBox = new ValidateableComboBox();
        microblockUnitsComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        autosizeCheckBox = new JCheckBox();

        // Created before addOnKeyListeners, which hands this validator to the document listener.
        gqlExpressionValidator = new GQLExpressionValidator(getLanguageInfo());
        mainPanel = panel.createPanel(microblockField, microblockUnitsComboBox, displayFormatComboBox, editableCheckBox, autosizeCheckBox, getLanguageInfo());

        // The format combo holds mask strings, while the units combo holds ScalingFactor values
        // directly. Reading them back differs for that reason.
        displayFormatComboBox.setModel(new DefaultComboBoxModel(durationDisplayFormatOptions()));
        microblockUnitsComboBox.setModel(new DefaultComboBoxModel(ScalingFactor.values()));

        // This popup listener is attached once, not in addListener, so it stays active across
        // loads.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        addOnKeyListeners();

        setInitialized();
    }

    private void addOnKeyListeners()
    {
        microblockFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(microblockField, gqlExpressionValidator);
        microblockField.getDocument().addDocumentListener(microblockFieldDocumentListener);
    }

    @Override
    public Class getEditClass()
    {
        return DurationControlBase.class;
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
     * Sends all five settings on each call, whatever changed. An unticked autosize box sends true
     * to setInFixedWidthMode.
     */
    @Override
    public void save()
    {
        editActuator.setEditable(editableCheckBox.isSelected(), (Editable) control.getTouchViewControl(), control, this, view);
        editActuator.setPath(createPath(microblockField.getText(), view), (PathUser) control.getTouchViewControl(), control, this, view);
        editActuator.setDisplayFormat(getSelectedDisplayFormat(), control, this, view);
        editActuator.setMicroblockUnits((ScalingFactor) microblockUnitsComboBox.getSelectedItem(), control, this, view);
        editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode) control.getTouchViewControl(), control, this, view);
    }

    /**
     * Maps the selected mask string back to its DurationFormat.
     */
    public DurationFormat getSelectedDisplayFormat()
    {
        return DurationFormat.fromFormatMask((String) displayFormatComboBox.getSelectedItem());
    }

    @Override
    public boolean load(Object editedObject, View owningView, BasicEditor rootEditor)
    {
        if (editedObject instanceof TouchViewControlAdapter)
        {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editedObject;
            if (controlAdapter.getTouchViewControl() instanceof DurationControlBase)
            {
                // Detaching first keeps the programmatic updates below from triggering a save.
                removeListener();

                DurationControlBase durationControl = (DurationControlBase) controlAdapter.getTouchViewControl();

                setEditableCheckBoxState(durationControl.isEditable());
                autosizeCheckBox.setSelected(!durationControl.getInFixedWidth());
                setMicroblockPathValue(durationControl.getPath());
                // Re-runs validation on the loaded path so its valid state matches the new text.
                microblockFieldDocumentListener.validate();
                setMicroblockUnits(durationControl.getMicroblockUnits());
                setDisplayFormat(durationControl.getDurationFormat());

                // Assigned after the widgets are filled and before listeners return, so the first
                // save after load targets this control and view.
                view = (TouchViewAdapter) owningView;
                control = controlAdapter;

                addListener();
                return true;
            }
        }

        // Other objects are rejected, and the current control and listeners are left in place.
        return false;
    }

    private void setEditableCheckBoxState(boolean editable)
    {
        editableCheckBox.setSelected(editable);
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

        microblockField.setText(microblockPath);
    }

    private void setMicroblockUnits(ScalingFactor microblockUnits)
    {
        microblockUnitsComboBox.setSelectedItem(microblockUnits);
    }

    private void setDisplayFormat(DurationFormat durationFormat)
    {
        displayFormatComboBox.setSelectedItem(durationFormat.getFormatMask());
    }

    @Override
    public JComponent getInterface()
    {
        return mainPanel;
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
     * Must mirror removeListener exactly, since each load detaches and then reattaches this same
     * set.
     */
    private void addListener()
    {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        displayFormatComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        displayFormatComboBox.addActionListener(valueChangeListener);
        displayFormatComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        microblockUnitsComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        microblockUnitsComboBox.addActionListener(valueChangeListener);
        autosizeCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener()
    {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        displayFormatComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        displayFormatComboBox.removeActionListener(valueChangeListener);
        displayFormatComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        microblockUnitsComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        microblockUnitsComboBox.removeActionListener(valueChangeListener);
        autosizeCheckBox.removeActionListener(valueChangeListener);
    }

    /**
     * Offers every DurationFormat in declaration order as its mask string, with no filtering by
     * view.
     */
    private String[] durationDisplayFormatOptions()
    {
        List<String> formats = new ArrayList<>();
        for(DurationFormat durationFormat : DurationFormat.values())
        {
            formats.add(durationFormat.getFormatMask());
        }

        return formats.toArray(new String[0]);
    }
}
