/*
 * Edits a check box control's settings: its path expression, editable flag, show-selected flag
 * and, when licensed and supported, the force option. initialize must run before load. It creates
 * the widgets, has the panel lay them out and attaches the validating document listener that load
 * later reconfigures. load copies the control's values into the widgets while valueChangeListener
 * is detached, then reattaches it. save writes every field back through the edit actuator and
 * depends on the control and view set by a successful load.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.CheckBoxControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.CheckBoxControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TouchViewCheckBoxControlEditor extends AbstractBasicTouchViewEditor
{
    /**
     * Applies each edited value to the control; each save call passes it this editor and the
     * owning view as well.
     */
    private CheckBoxControlEditActuator editActuator;
    private TouchViewCheckBoxControlPanel panel;
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private ValidateableTextField pathField;
    private JCheckBox editableCheckBox;
    private JCheckBox showSelectedCheckBox;
    private JLabel enableForceLabel;
    private JCheckBox enableForceCheckBox;
    /**
     * Set once at construction; isForceable combines it with the control's Forceable type.
     */
    private boolean licenseSupportsForce;
    /**
     * Created in addOnKeyListeners. load swaps its validator for each control and then runs it
     * once on the loaded text.
     */
    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

    public TouchViewCheckBoxControlEditor(CheckBoxControlEditActuator editActuator,
                                          TouchViewCheckBoxControlPanel panel,
                                          JPopupMenu expressionPopupMenu,
                                          LanguageInfo languageInfo,
                                          PathFactory pathFactory,
                                          boolean licenseSupportsForce)
    {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;

        // Kept for initialize, which attaches it to the path field as an expression popup.
        this.popupMenu = expressionPopupMenu;
        this.licenseSupportsForce = licenseSupportsForce;
    }

    @Override
    public void initialize()
    {
        pathField = new ValidateableTextField();
        editableCheckBox = new JCheckBox();
        showSelectedCheckBox = new JCheckBox();
        enableForceLabel = new JLabel();
        enableForceCheckBox = new JCheckBox();

        pathField.addMouseListener(new ExpressionPopupMouseListener(pathField, popupMenu));

        // The panel places these widgets, and the editor keeps its own references so it can read
        // and update them.
        mainPanel = panel.createPanel(pathField, editableCheckBox, showSelectedCheckBox, enableForceLabel, enableForceCheckBox, getLanguageInfo());

        // This must follow widget creation because the listener wraps pathField's document.
        addOnKeyListeners();

        setInitialized();
    }

    private void addOnKeyListeners()
    {
        // Starts with the inherited gqlExpressionValidator; load replaces it with the validator
        // the path factory picks for the loaded control.
        pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathField, gqlExpressionValidator);
        pathField.getDocument().addDocumentListener(pathFieldDocumentListener);
    }

    @Override
    public Class getEditClass()
    {
        return CheckBoxControlBase.class;
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    /**
     * Any reported change triggers a full save of all fields, not only the one that changed.
     */
    @Override
    public void valuesChanged(Object source)
    {
        save();
    }

    /**
     * Writes values in a fixed order: show-selected, editable, force (only when isForceable), then
     * the path rebuilt from the field text. The casts to Editable and PathUser require the wrapped
     * control to implement both; otherwise a ClassCastException is thrown.
     */
    @Override
    public void save()
    {
        editActuator.setShowSelected(showSelectedCheckBox.isSelected(), control, this, view);
        editActuator.setEditable(editableCheckBox.isSelected(), (Editable)control.getTouchViewControl(), control, this, view);

        // Skipping this step when the control is not forceable avoids casting a non-Forceable
        // control.
        if(isForceable())
        {
            editActuator.setEnableForce(enableForceCheckBox.isSelected(), (Forceable)control.getTouchViewControl(), control, this, view);
        }

        Path path = createPath(pathField.getText(), view);
        editActuator.setPath(path, (PathUser)control.getTouchViewControl(), control, this, view);
    }

    /**
     * Accepts only an adapter wrapping a CheckBoxControlBase, and returns false for anything else,
     * leaving control and view as they were. Listeners are removed first so that the value updates
     * below are not reported to valueChangeListener.
     */
    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        if (editClass instanceof TouchViewControlAdapter && ((TouchViewControlAdapter) editClass).getTouchViewControl() instanceof CheckBoxControlBase)
        {
            removeListener();

            control = (TouchViewControlAdapter) editClass;
            CheckBoxControlBase checkBoxControl = (CheckBoxControlBase) ((TouchViewControlAdapter) editClass).getTouchViewControl();

            // Both the label text and the validator depend on the control type, through the path
            // factory.
            panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(checkBoxControl)));
            pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(checkBoxControl));

            setEditableCheckBoxState(checkBoxControl.isEditable());

            showSelectedCheckBox.setSelected(checkBoxControl.getShowSelected());

            // When the license or the control does not support forcing, the force widgets are
            // hidden rather than removed. The checkbox state is still set from
            // control.isEnableForce().
            boolean isForceable = isForceable();
            enableForceCheckBox.setVisible(isForceable);
            enableForceLabel.setVisible(isForceable);
            setEnableForceCheckBoxState(control.isEnableForce());

            Path gqlPath = checkBoxControl.getPath();
            setMicroblockPathValue(gqlPath);

            pathFieldDocumentListener.validate();

            // view is updated only in this branch, so a rejected load keeps the previous view.
            view = (TouchViewAdapter) owningView;

            addListener();

            return true;
        }
        else
        {
            return false;
        }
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
     * Registers the same inherited valueChangeListener on all five inputs. removeListener must
     * mirror this set exactly, because Swing allows duplicate listeners and each reload would
     * otherwise add another copy.
     */
    private void addListener()
    {
        pathField.addFocusListener(valueChangeListener);
        pathField.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        showSelectedCheckBox.addActionListener(valueChangeListener);
        enableForceCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener()
    {
        pathField.removeFocusListener(valueChangeListener);
        pathField.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        showSelectedCheckBox.removeActionListener(valueChangeListener);
        enableForceCheckBox.removeActionListener(valueChangeListener);
    }

    private void setEditableCheckBoxState(boolean editable)
    {
        editableCheckBox.setSelected(editable);
    }

    private void setEnableForceCheckBoxState(boolean enableForce)
    {
        enableForceCheckBox.setSelected(enableForce);
    }

    /**
     * A null Path or a null path string shows as an empty field; a control with no path yet, for
     * example, displays "".
     */
    private void setMicroblockPathValue(Path gqlPath)
    {
        String microblockPath = gqlPath != null && gqlPath.getPath() != null ? gqlPath.getPath() : "";
        pathField.setText(microblockPath);
    }

    /**
     * True only when the license allows forcing and the wrapped control implements Forceable. It
     * dereferences control, so it needs a prior successful load.
     */
    private boolean isForceable()
    {
        return licenseSupportsForce && control.getTouchViewControl() instanceof Forceable;
    }
}
