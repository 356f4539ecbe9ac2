/*
 * Edits the data path kept in a control's tabular-view link parameters, using a single text field.
 * initialize asks the injected panel builder to lay out the labelled field. load binds a control
 * and its view and copies the stored data path into the field. Field events are routed through the
 * inherited valueChangeListener, and each change ends in save. save wraps the field text in a new
 * TabularViewParameterData and hands it to the actuator together with the snapshot flag.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TabularViewParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.TabularViewParameterData;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TabularViewParameterEditor extends AbstractBasicTouchViewEditor {
    private TabularViewParameterEditActuator editActuator;
    private TabularViewParameterPanel panel;

    private TouchViewAdapter view;
    private TouchViewControlAdapter control;

    private JPanel mainPanel;
    private static final String EMPTY_VALUE = "";
    private JTextField path = new JTextField(EMPTY_VALUE);
    /**
     * Passed unchanged to the actuator on every save; the four-argument constructor always sets it
     * to true.
     */
    private boolean takeASnapshot = true;

    public TabularViewParameterEditor(
            TabularViewParameterEditActuator editActuator,
            TabularViewParameterPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory) {
        this(editActuator, panel, languageInfo, pathFactory, true);
    }

    public TabularViewParameterEditor(
            TabularViewParameterEditActuator editActuator,
            TabularViewParameterPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory,
            boolean takeASnapshot) {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.takeASnapshot = takeASnapshot;
    }

    @Override
    public void initialize() {
        // mainPanel stays null until this runs, so getInterface returns null for an editor that
        // has not been initialized.
        mainPanel = panel.createPanel(languageInfo, path, "touchview.editor.link-to-screen-data-path.label");
        setInitialized();
    }

    @Override
    public Class getEditClass() {
        return TabularViewParameterEditor.class;
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Notifies the editor that a value has changed.
     * It is up to the editor to determine which control changed the value and how to respond to the change.
     *
     * @param source reference to the object who's value has changed.
     */
    @Override
    public void valuesChanged(Object source) {
        // The source is ignored: any change saves the whole field.
        save();
    }

    /**
     * Processes updates to the control based on changes made to user editable components.
     */
    @Override
    public void save() {
        // A new data object is built on each save rather than editing the stored one, and it
        // carries only the data path.
        TabularViewParameterData newValue = new TabularViewParameterData();
        newValue.setDataPath(path.getText());
        // Needs a prior successful load, because control and view are null until then; the cast
        // also requires the control's touch view control to implement ExtendedParametersLink.
        editActuator.setDatapath(newValue, (ExtendedParametersLink) control.getTouchViewControl(), control, this, view, takeASnapshot);
    }

    @Override
    public boolean load(Object editClass, View view, BasicEditor rootEditor) {
        // Non-adapter objects are rejected before any editor state is touched.
        if (!(editClass instanceof TouchViewControlAdapter)) return false;
        // Detaching first means repeated loads leave only one registration of the shared listener
        // on the field.
        removeListener();
        this.view = (TouchViewAdapter) view;
        this.control = (TouchViewControlAdapter) editClass;
        // The stored parameters are assumed to be TabularViewParameterData; when none are stored,
        // the field is cleared.
        TabularViewParameterData data = (TabularViewParameterData) ((ExtendedParametersLink) control.getTouchViewControl()).getExtendedLinkParameters();
        if (data != null) this.path.setText(data.getDataPath());
        else this.path.setText("");
        addListener();

        return true;
    }

    /**
     * Returns the root component of the editor.
     *
     * @return the root component of the editor.
     */
    @Override
    public JComponent getInterface() {
        return mainPanel;
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Returns the view being edited.
     *
     * @return the view being edited.
     */
    @Override
    public View getView() {
        return view;
    }

    /**
     * Focus loss and Enter in the path field both notify the shared change listener.
     */
    private void addListener() {
        path.addFocusListener(valueChangeListener);
        path.addActionListener(valueChangeListener);
    }

    private void removeListener() {
        path.removeFocusListener(valueChangeListener);
        path.removeActionListener(valueChangeListener);
    }
}
