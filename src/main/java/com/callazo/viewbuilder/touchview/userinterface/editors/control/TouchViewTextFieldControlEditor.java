/*
 * Builds and runs the property panel for a touch-view text field control: a word-wrapping check
 * box, a metadata text field and an edit button wired to a shared action. `load` accepts a control
 * adapter whose control is a `TextFieldControlBase`, copies its state into the widgets with the
 * inherited change listener detached, then re-attaches it. Every later check-box click, or focus
 * or key event on the metadata field, calls `save`, which pushes both values back through the edit
 * actuator along with this editor and the owning view. `load` must succeed before `save` runs,
 * since `save` dereferences `control`.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextFieldControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.OptionalLinkTextFieldControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextFieldControlBase;
import com.callazo.viewbuilder.touchview.userinterface.action.TextEntryControlEditAction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TouchViewTextFieldControlEditor extends BasicEditorAbstract
{
    /**
     * Empty border, in pixels, on all four sides of the edit panel.
     */
    private final static int BORDER_MARGIN = 10;
    private TouchViewControlAdapter control;
    private TouchViewAdapter view;
    private TextFieldControlEditActuator textFieldControlEditActuator;
    private JCheckBox wordWrapCheckBox;
    private JButton editButton;
    private JComponent mainComponent;
    private JTextField metadataField;
    private JPanel metadataPanel;

    /**
     * Widgets are created before `createEditPanel`, because the panel-building helpers add and
     * size these same instances. `createMetadataPanel` also assigns `metadataPanel` here, so it is
     * non-null by the time `load` runs.
     */
    public TouchViewTextFieldControlEditor(final ActionsDirector actionsDirector, LanguageInfo languageInfo, final TextFieldControlEditActuator textFieldControlEditActuator)
    {
        this.textFieldControlEditActuator = textFieldControlEditActuator;

        wordWrapCheckBox = new JCheckBox();
        editButton = new JButton(languageInfo.getText("Edit"));
        editButton.setAction(actionsDirector.getAction(TextEntryControlEditAction.class));
        metadataField = new JTextField();
        mainComponent = createEditPanel(languageInfo);
    }

    public Class getEditClass()
    {
        return TextFieldControlBase.class;
    }

    public Object getEditedObject()
    {
        return control;
    }

    public void valuesChanged(Object source)
    {
        save();
    }

    /**
     * Precondition: `load` has returned true, so `control` and `view` are set, and the control
     * also implements `TextEnterable`, or the cast below throws `ClassCastException`.
     */
    public void save()
    {
        // Submit changes using our Action updater.
        textFieldControlEditActuator.setWordWrapping(wordWrapCheckBox.isSelected(), (TextEnterable)control.getTouchViewControl(), control, this, view);

        // A blank or whitespace-only entry is stored as null rather than as text. For example, "
        // " becomes null, while " abc " is passed through untrimmed.
        String metadataFieldValue = metadataField.getText();
        if ( (metadataFieldValue != null) && metadataFieldValue.trim().isEmpty())
            metadataFieldValue = null;
        textFieldControlEditActuator.setMetadata(metadataFieldValue, control, this, view);
    }

    /**
     * Returns false and leaves the previous control, view and widget state untouched when the
     * object is not an adapter wrapping a `TextFieldControlBase`.
     */
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        if (editClass instanceof TouchViewControlAdapter)
        {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;

            if (controlAdapter.getTouchViewControl() instanceof TextFieldControlBase)
            {
                // Listeners are detached while the widgets are filled, so setting the check box
                // does not fire `save` against a half-loaded state.
                removeListeners();

                TextFieldControlBase textFieldControl = (TextFieldControlBase)controlAdapter.getTouchViewControl();
                wordWrapCheckBox.setSelected(textFieldControl.getInFixedWidth());

                // `view` must be assigned before `loadWildcardField`, because the metadata panel's
                // visibility is computed from the newly loaded view.
                view = (TouchViewAdapter)owningView;
                control = controlAdapter;

                loadWildcardField();

                addListeners();
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the metadata field for controls that are not `OptionalLinkTextFieldControl`, so text
     * left from a previously loaded control does not carry over.
     */
    private void loadWildcardField()
    {
        metadataPanel.setVisible(supportsWildcard()); // hidden for non-PIC6 views
        if (control.getTouchViewControl() instanceof OptionalLinkTextFieldControl)
        {
            OptionalLinkTextFieldControl optionalLinkTextFieldControl = (OptionalLinkTextFieldControl) control.getTouchViewControl();
            metadataField.setText(optionalLinkTextFieldControl.getMetadata());
        }
        else
        {
            metadataField.setText(null);
        }
    }

    private boolean supportsWildcard()
    {
        // False when no view has been loaded yet, which keeps the metadata panel hidden.
        return ((view != null) && CustomViewType.PIC6.isMyType(view));
    }

    private JPanel createEditPanel(LanguageInfo languageInfo)
    {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN));

        controlPanel.add(createWordWrapCheckboxPanel(languageInfo));
        // A 5-pixel vertical gap separates the word-wrap row from the metadata row. The glue below
        // pushes the edit button to the bottom of the panel.
        controlPanel.add(Box.createRigidArea(new Dimension(0,5)));
        controlPanel.add(createMetadataPanel(languageInfo));
        controlPanel.add(Box.createVerticalGlue());
        controlPanel.add(editButton);

        return controlPanel;
    }

    private Component createWordWrapCheckboxPanel(LanguageInfo languageInfo)
    {
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.X_AXIS));
        JLabel checkboxLabel = new JLabel(languageInfo.getText("word-wrapping"));
        sizeField(wordWrapCheckBox);
        checkboxPanel.add(checkboxLabel);
        checkboxPanel.add(wordWrapCheckBox);
        return checkboxPanel;
    }

    private Component createMetadataPanel(LanguageInfo languageInfo)
    {
        metadataPanel = new JPanel();
        metadataPanel.setLayout(new BoxLayout(metadataPanel, BoxLayout.X_AXIS));
        JLabel wildcardLabel = new JLabel(languageInfo.getText("touchview.metadata-field.title"));
        sizeField(metadataField);
        metadataPanel.add(wildcardLabel);
        metadataPanel.add(Box.createRigidArea(new Dimension(5,0)));
        metadataPanel.add(metadataField);
        return metadataPanel;
    }

    /**
     * The same inherited `valueChangeListener` handles action, focus and key events, so each of
     * these ends in `valuesChanged` and therefore `save`. These calls must stay paired with
     * `removeListeners`.
     */
    private void addListeners()
    {
        wordWrapCheckBox.addActionListener(valueChangeListener);
        metadataField.addFocusListener(valueChangeListener);
        metadataField.addKeyListener(valueChangeListener);
    }

    private void removeListeners()
    {
        wordWrapCheckBox.removeActionListener(valueChangeListener);
        metadataField.removeFocusListener(valueChangeListener);
        metadataField.removeKeyListener(valueChangeListener);
    }

    public JComponent getInterface()
    {
        return mainComponent;
    }

    public String getHelp()
    {
        return null;
    }

    public void initialize()
    {
    }

    @Override
    public View getView()
    {
        return view;
    }
}
