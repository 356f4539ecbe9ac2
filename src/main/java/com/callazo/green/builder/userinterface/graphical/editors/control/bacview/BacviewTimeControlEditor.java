/*
 * Builds and runs a Swing form that edits the display format of a time control using one combo box
 * of BacviewTimeFormat.getAvailableFormats(). initialize builds the form once. load selects the
 * control's format and enables the combo box only when the view's active screen is not a system
 * screen. A change of selection and save both send the selected format to the actuator along with
 * control, this editor and view.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.foundation.actuators.control.BacviewTimeControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BacviewTimeControlEditor  extends BasicEditorAbstract
{
    private JComboBox timeFormatComboBox;
    /**
     * Set by load, and passed to the actuator by save and valuesChanged.
     */
    private BacviewTimeControl control;
    private BacviewTimeControlActuator bacviewTimeControlActuator;

    /**
     * Widgets are created later by initialize, not here.
     */
    public BacviewTimeControlEditor(BacviewTimeControlActuator bacviewTimeControlActuator, LanguageInfo newLanguageInfo)
    {
        super(newLanguageInfo);
        this.bacviewTimeControlActuator=bacviewTimeControlActuator;
    }

    @Override
    public void initialize()
    {
        // This guard stops a second call from adding the widgets a second time.
        if(!isInitialized())
        {
            setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    private void build(LanguageInfo languageInfo)
    {
        timeFormatComboBox = new ViewBuilderComboBox();

        add(Box.createRigidArea(new Dimension(0,10)));

        JLabel timeFormatLabel = new JLabel(languageInfo.getText("bacview.editor.time.control.format"));

        sizeLabel(timeFormatLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.X_AXIS ));
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.Y_AXIS));
        labelPanel.add(timeFormatLabel);

        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel,BoxLayout.Y_AXIS));

        // This replaces the empty combo box created at the top of build. Listeners and sizing are
        // applied after this line, so they attach to the box that is actually shown.
        timeFormatComboBox = new ViewBuilderComboBox(BacviewTimeFormat.getAvailableFormats());
        fieldPanel.add(timeFormatComboBox);

        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));

        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0,10)));

        timeFormatComboBox.addFocusListener(valueChangeListener);
        timeFormatComboBox.addActionListener(valueChangeListener);

        sizeField(timeFormatComboBox);

    }

    @Override
    public Class getEditClass()
    {
        return BacviewTimeControl.class;
    }

    /**
     * The enabled state is applied even when the object is not a time control, using the view
     * passed in, which is cast to BacviewView. On a system screen the combo box is disabled.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        boolean loadOccurred=false;
        if(editedClass instanceof BacviewTimeControl)
        {
            this.view=view;
            control=(BacviewTimeControl)editedClass;
            timeFormatComboBox.setSelectedItem(control.getBacviewTimeFormat());
            loadOccurred=true;
        }
        enableControls(!((BacviewView)view).getActiveScreen().isSystemScreen()); //Immutable system screen (view editor disabled)
        return loadOccurred;
    }

    /**
     * Sends the combo box's current selection to the actuator, cast to BacviewTimeFormat.
     */
    @Override
    public void save()
    {
        bacviewTimeControlActuator.setTimeFormat((BacviewTimeFormat)timeFormatComboBox.getSelectedItem(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source)
    {
        // Any selection or focus event from the combo box re-sends its current format right away.
        if(source == timeFormatComboBox)
        {
            bacviewTimeControlActuator.setTimeFormat((BacviewTimeFormat)timeFormatComboBox.getSelectedItem(), control, this, view);
        }
    }

    private void enableControls(boolean enable)
    {
        timeFormatComboBox.setEnabled(enable);
    }

}
