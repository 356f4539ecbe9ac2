package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.XYPlotParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.XYPlotViewParameterData;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  Editor for the link parameters of the xy plot control.
 *
 *  This links an XY plot to a screen and allows the XYplot the pull data from the screen. 
 */
public class XYPlotParameterEditor extends AbstractBasicTouchViewEditor {

    /**
     * The main panel for the editor.
     */
    private JPanel mainPanel;

    /**
     * The Panel For linking a screen to the xy plot
     */
    private XYPlotParameterPanel panel;

    /**
     * Actuator that applies the edited link parameters to the control.
     */
    private XYPlotParameterEditActuator editActuator;

    /**
     * The data path for the link.
     */
    private JTextField path = new JTextField(EMPTY_VALUE);

    /**
     * A reference to the TouchView
     */
    private TouchViewAdapter view;

    /**
     * A reference to this editors control
     */
    private TouchViewControlAdapter control;

    /**
     * Passed to the actuator when saving the data path.
     */
    private boolean takeASnapshot = true;
    /**
     * Text shown in the path field when the control has no link parameters yet; the field starts
     * out with it as well.
     */
    private final static String EMPTY_VALUE="";

    /**
     * Create the editor object.
     *
     * @param editActuator  actuator that applies the edited values
     * @param panel         panel factory for the editor
     * @param languageInfo  the language info object in use
     * @param pathFactory   the path factory
     */
    public XYPlotParameterEditor( XYPlotParameterEditActuator editActuator,
                               XYPlotParameterPanel panel, LanguageInfo languageInfo, PathFactory pathFactory) {
        // Callers of this constructor always get snapshots taken when the path is saved.
        this(editActuator, panel, languageInfo, pathFactory, true);
    }

    public XYPlotParameterEditor( XYPlotParameterEditActuator editActuator,
                               XYPlotParameterPanel panel, LanguageInfo languageInfo, PathFactory pathFactory,
                               boolean takeASnapshot) {
        // The base class keeps languageInfo, which initialize later needs to build the panel.
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.takeASnapshot = takeASnapshot;
    }

    @Override
    public void initialize() {
        // The panel is built once and holds the shared path field, so load only has to change the
        // field's text and never rebuild the layout.
        mainPanel = panel.createPanel(languageInfo, path, "touchview.editor.link-to-screen-data-path.label");

        setInitialized();
    }

    /**
     * Return the edit class.
     *
     * @return   the editor's class
     */
    @Override
    public Class getEditClass() {
        return XYPlotParameterEditor.class;
    }

    /**
     * The edited control.
     *
     * @return   the control adapter being edited
     */
    @Override
    public Object getEditedObject() {
        return control;
    }

    @Override
    public void valuesChanged(Object source) {
        // Every focus change or Enter in the path field writes the current text straight through
        // the actuator; there is no separate apply step.
        save();
    }

    @Override
    public void save() {
        // A fresh data object is built on each save and carries only the data path, so any other
        // values in the old parameters are not copied into it.
        XYPlotViewParameterData newValue = new XYPlotViewParameterData();
        newValue.setDataPath(path.getText());
        // The control must implement ExtendedParametersLink or this cast throws. save also expects
        // load to have run first, because control and view are still null before that.
        editActuator.setDatapath(newValue, (ExtendedParametersLink) control.getTouchViewControl(), control, this,
                                 view, takeASnapshot);
    }

    /**
     * Onload of the editor.
     * 
     * @return The result of the load.
     */
    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        // Any object that is not a TouchViewControlAdapter is refused, and the editor's earlier
        // state stays as it was.
        if( editClass instanceof TouchViewControlAdapter controlAdapter) {
            // The listeners come off before setText so that loading a value does not fire
            // valuesChanged and save it back to the control.
            removeListener();
            view = (TouchViewAdapter)owningView;
            control = controlAdapter;
            // The control's link parameters are assumed to be XYPlotViewParameterData; a different
            // type would throw ClassCastException here.
            XYPlotViewParameterData data = (XYPlotViewParameterData)((ExtendedParametersLink)control.getTouchViewControl()).getExtendedLinkParameters();

            // A control that has never been linked has null parameters, so the field is cleared
            // rather than left showing the previous control's path.
            if (data != null) {
                path.setText(data.getDataPath());
            } else {
                path.setText(XYPlotParameterEditor.EMPTY_VALUE);
            }

            // Listeners are attached only after the field holds the new control's value. Because
            // they were removed first, a repeated load never adds them twice.
            addListener();
            return true;
        }
        return false;
    }

    /**
     * Return the main panel.
     *
     * @return   The interface value
     */
    @Override
    public JComponent getInterface() {
        // This is null until initialize has run.
        return mainPanel;
    }

    /**
     * Return the help for this object
     *
     * @return   The help value
     */
    @Override
    public String getHelp() {
        // This editor supplies no help text.
        return null;
    }

    /**
     * Returns the TouchView being edited.
     *
     * @return   The view value
     */
    @Override
    public View getView() {
        return view;
    }

    /**
     * Add the listeners back to the path field after loading data.
     */
    private void addListener() {
        path.addFocusListener(valueChangeListener);
        path.addActionListener(valueChangeListener);
    }

    /**
     * Stop listening to the path field while data is being loaded.
     */
    private void removeListener() {
        path.removeFocusListener(valueChangeListener);
        path.removeActionListener(valueChangeListener);
    }
}
