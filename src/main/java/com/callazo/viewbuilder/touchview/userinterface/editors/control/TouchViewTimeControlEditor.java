/*
 * Edits a time control in a Swing form with a path field, a use-system-time check box, a
 * display-format combo box, and editable and autosize check boxes. initialize builds the widgets
 * and hands them to TouchViewTimeControlPanel for layout, so it must run before load or save. load
 * copies the wrapped TimeControlBase's state into the widgets with listeners detached, then
 * reattaches them. After that, any widget change calls save, which pushes all four settings
 * through the edit actuator. The view and control fields set by load are the state that save,
 * getView and getEditedObject share.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TimeFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TimeControlBase;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TouchViewTimeControlEditor extends AbstractBasicTouchViewEditor
{
    /**
     * Every model change in save goes through this actuator, which is given the control adapter,
     * this editor and the owning view.
     */
    private TimeControlEditActuator editActuator;

    private TouchViewTimeControlPanel panel;

    /**
     * view and control stay null until the first load that returns true; save casts and
     * dereferences control, so it needs a successful load first.
     */
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;

    private JPanel mainPanel;
    private ValidateableTextField pathField;
    private JCheckBox useSystemTimeCheckBox;
    private ValidateableComboBox displayFormatComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox autosizeCheckBox;

    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;
    /**
     * Both listeners are created once so that removeListener detaches the same instances that
     * addListener attached.
     */
    private UseSystemTimeCheckBoxListener useSystemTimeCheckBoxListener = new UseSystemTimeCheckBoxListener();
    private SetEditableCheckBoxListener setEditableCheckBoxListener     = new SetEditableCheckBoxListener();

    private ExpressionPopupMouseListener popUpListener;

    /**
     * Constructs a new time control editor
     *
     * @param editActuator         The edit actuator
     * @param panel                The panel
     * @param expressionPopupMenu  Popup menu which is used in the gql path fields.
     * @param languageInfo         Reference information for display localization
     * @param pathFactory          Factory for creating path objects for this control
     */
    public TouchViewTimeControlEditor(TimeControlEditActuator editActuator,
                                      TouchViewTimeControlPanel panel,
                                      JPopupMenu expressionPopupMenu,
                                      LanguageInfo languageInfo,
                                      PathFactory pathFactory)
    {
        // No widgets are built here; fields such as pathField stay null until initialize runs.
        super(languageInfo, pathFactory);

        this.editActuator = editActuator;
        this.panel = panel;
        this.popupMenu = expressionPopupMenu;
    }

    @Override
    public void initialize()
    {
        pathField = new ValidateableTextField();
        displayFormatComboBox = new ValidateableComboBox();
        useSystemTimeCheckBox = new JCheckBox();
        editableCheckBox = new JCheckBox();
        autosizeCheckBox = new JCheckBox();

        mainPanel = panel.createPanel(useSystemTimeCheckBox, pathField, displayFormatComboBox, editableCheckBox, autosizeCheckBox, getLanguageInfo());
        // Fills the combo before any view is known; load replaces this model with options filtered
        // for the owning touch view.
        displayFormatComboBox.setModel(new DefaultComboBoxModel(timeDisplayFormatOptions(null)));

        popUpListener = new ExpressionPopupMouseListener(pathField, popupMenu);

        addOnKeyListeners();

        setInitialized();
    }

    private void addOnKeyListeners()
    {
        // Starts with the general expression validator; load swaps in the validator that the path
        // factory gives for the loaded control.
        pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathField, gqlExpressionValidator);

        pathField.getDocument().addDocumentListener(pathFieldDocumentListener);
    }

    @Override
    public Class getEditClass()
    {
        return TimeControlBase.class;
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    @Override
    public void valuesChanged(Object source)
    {
        // Any single widget change rewrites all four settings, not just the one that changed.
        save();
    }

    @Override
    public void save()
    {
        editActuator.setUseSystemTimeAndEditable(useSystemTimeCheckBox.isSelected(), editableCheckBox.isSelected(), control,this, view);
        editActuator.setPath(createPath(pathField.getText(), view),(PathUser) control.getTouchViewControl(), control,this, view);
        editActuator.setDisplayFormat(getSelectedDisplayFormat(), control,this, view);
        // Autosize is stored inverted: a checked box means fixed-width mode off. The wrapped
        // control must implement FixedWidthMode, just as the line above requires it to implement
        // PathUser.
        editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode)control.getTouchViewControl(), control, this, view);
    }

    public TimeFormat getSelectedDisplayFormat()
    {
        // Combo entries are format-mask strings, so the selection is mapped back to a TimeFormat
        // by its mask.
        return TimeFormat.fromFormatMask((String) displayFormatComboBox.getSelectedItem());
    }

    @Override
    public boolean load(Object editedObject, View owningView, BasicEditor rootEditor)
    {
        // Accepts only an adapter that wraps a TimeControlBase. Anything else returns false and
        // leaves the widgets, view and control untouched.
        if ((editedObject instanceof TouchViewControlAdapter) &&
            (((TouchViewControlAdapter) editedObject).getTouchViewControl() instanceof TimeControlBase))
        {
            // Detaches listeners so the programmatic widget updates below, such as selecting a
            // combo item, cannot trigger save while the form is only half loaded.
            removeListener();

            TimeControlBase timeControl = (TimeControlBase) ((TouchViewControlAdapter) editedObject).getTouchViewControl();
            panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(timeControl)));
            pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(timeControl));

            view = (TouchViewAdapter) owningView;

            control = ((TouchViewControlAdapter) editedObject);

            // Header controls cannot have their editable flag toggled here, though the box still
            // shows the stored value.
            editableCheckBox.setEnabled(!(timeControl instanceof HeaderControl));

            // Pull out the gql path that this control is used against
            setMicroblockPathValue(timeControl.getPath());

            setEditableCheckBoxState(timeControl.isEditable());

            autosizeCheckBox.setSelected(!timeControl.getInFixedWidth());

            // true = use system time. false = use microblock path
            setUseSystemTimeCheckBoxState(timeControl.getUseSystemTime());

            displayFormatComboBox.setModel(new DefaultComboBoxModel<String>(timeDisplayFormatOptions(view.getTouchView())));

            // Retrieve the language value we stored away to find out what the
            // time display format is
            setDisplayFormat(TimeFormat.fromFormatMask(view.retrieveLanguageValue(timeControl.getLanguageValueKey()).getValue()));

            // Reattached only after every widget reflects the new control, so later changes save
            // against the right view and control.
            addListener();

            return true;
        }

        return false;
    }

    private void setEditableCheckBoxState(boolean isEditable)
    {
        editableCheckBox.setSelected(isEditable);
    }

    /**
     * Sets the value of the microblock path field when a TouchView control control is loaded.
     *
     * @param gqlPath - the microblock path to set
     */
    private void setMicroblockPathValue(Path gqlPath)
    {
        // lets be helpful and not print "null" out in the path field
        String microblockPath = (gqlPath == null || gqlPath.getPath() == null) ? "" : gqlPath.getPath();
        pathField.setText(microblockPath);
    }

    private void setDisplayFormat(TimeFormat timeFormat)
    {
        // Selects by mask string, the same form the combo model holds.
        displayFormatComboBox.setSelectedItem(timeFormat.getFormatMask());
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
     * Turns the time formats allowed for the given view into their mask strings, keeping the order
     * returned by filteredValues.
     */
    private String[] timeDisplayFormatOptions(TouchView touchView)
    {
        TimeFormat[] timeFormats = TimeFormat.filteredValues(touchView);
        List<String> displayTimeFormats = new ArrayList<String>();

        for (TimeFormat timeFormat : timeFormats)
        {
            displayTimeFormats.add(timeFormat.getFormatMask());
        }

        return displayTimeFormats.toArray(new String[displayTimeFormats.size()]);
    }

    /**
     * Must mirror removeListener exactly. Each load removes and then adds, so any listener added
     * here without a matching removal would be attached again on every load and fire more than
     * once.
     */
    private void addListener()
    {
        pathField.addFocusListener(valueChangeListener);
        pathField.addKeyListener(valueChangeListener);
        pathField.addMouseListener(popUpListener);
        // The focus listener goes on the combo's editor component, since that component rather
        // than the combo itself receives focus.
        displayFormatComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        displayFormatComboBox.addActionListener(valueChangeListener);
        displayFormatComboBox.addKeyListener(valueChangeListener);
        useSystemTimeCheckBox.addActionListener(useSystemTimeCheckBoxListener);
        editableCheckBox.addActionListener(setEditableCheckBoxListener);
        autosizeCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener()
    {
        pathField.removeFocusListener(valueChangeListener);
        pathField.removeKeyListener(valueChangeListener);
        pathField.removeMouseListener(popUpListener);
        displayFormatComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        displayFormatComboBox.removeActionListener(valueChangeListener);
        displayFormatComboBox.removeKeyListener(valueChangeListener);
        useSystemTimeCheckBox.removeActionListener(useSystemTimeCheckBoxListener);
        editableCheckBox.removeActionListener(setEditableCheckBoxListener);
        autosizeCheckBox.removeActionListener(valueChangeListener);
    }

    /**
     * With system time on, the path field is marked valid and made read-only and grey, so an
     * invalid path does not flag an error; its text is kept. Turning it off makes the field
     * editable again and reruns validation on the text it holds.
     */
    private void setUseSystemTimeCheckBoxState(boolean useSystemTime)
    {
        useSystemTimeCheckBox.setSelected(useSystemTime);

        if(useSystemTime)
        {
            pathField.setIsValid(true);
            pathField.setEditable(false);
            pathField.setForeground(Color.LIGHT_GRAY);
        }
        else
        {
            pathField.setEditable(true);
            pathFieldDocumentListener.validate();
            pathField.setForeground(Color.BLACK);
        }
        panel.enableMicroblockPathLabel(!useSystemTime);
    }

    /**
     * Keeps system time and editable from both being checked. When the user turns system time on,
     * editable is cleared, because the setSelected call receives !true, which is false.
     */
    private class UseSystemTimeCheckBoxListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            boolean isSelected = ((JCheckBox) e.getSource()).isSelected();

            setUseSystemTimeCheckBoxState(isSelected);

            if(useSystemTimeCheckBox.isSelected() && editableCheckBox.isSelected())
            {
                editableCheckBox.setSelected(!isSelected);
            }
            valuesChanged(e.getSource());
        }
    }

    /**
     * Editing only affects system time when system time is currently on. For example, with system
     * time checked, checking editable makes useSystemTime false, which unchecks system time and
     * re-enables the path field. With system time already off, only the save happens.
     */
    private class SetEditableCheckBoxListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            boolean isEditable = ((JCheckBox) e.getSource()).isSelected();

            boolean useSystemTime = !isEditable;

            if(useSystemTimeCheckBox.isSelected())
            {
                useSystemTimeCheckBox.setSelected(useSystemTime);
                setUseSystemTimeCheckBoxState(useSystemTime);
            }
            valuesChanged(e.getSource());
        }
    }
}
