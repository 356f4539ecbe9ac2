/*
 * Builds and runs a Swing form that edits one screen-link control: the screen it targets, its link
 * text, whether it goes to the previous screen, and optionally a function key. initialize builds
 * the widgets once, and load then fills them from a control and its view. After that, each user
 * edit reaches valuesChanged through valueChangeListener, and valuesChanged forwards that single
 * change to the actuator along with control, this editor and view. save pushes every field at
 * once. load must run before valuesChanged or save, because those read the control and view that
 * load stores. When the target is a system screen, the link text is locked to that screen's name.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewScreenLinkControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.FunctionKeyComboBoxRenderer;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is the Editor for links on a Bacview 1/2 Screen.  It enables the editing of linked screen, description, etc.
 */
public class BacviewScreenLinkControlEditor extends BasicEditorAbstract
{

    /**
     * These widgets are created in build, so they are null until initialize has run.
     */
    private JTextField screenTextBox;
    private JComboBox screenComboBox;
    private JCheckBox prevScreenCheckBox;
    /**
     * Set by load, and read by valuesChanged and save, which hand it to the actuator.
     */
    private BacviewScreenLinkControl control;
    protected BacviewScreenLinkControlActuator bacviewScreenLinkControlActuator;
    /**
     * When true, the form gets an extra function-key row and getEditClass reports
     * Bacview2ScreenLinkControl.
     */
    protected boolean allowFunctionKeyAssignment=false;
    /**
     * It is created here so the field is never null, even when no function-key row is built;
     * addFunctionKeyComboBox replaces it with the combo box that actually appears on screen.
     */
    protected JComboBox functionKeyComboBox = new ViewBuilderComboBox();

    /**
     * Widgets are not created here; initialize builds them later.
     */
    public BacviewScreenLinkControlEditor(BacviewScreenLinkControlActuator bacviewScreenLinkControlActuator, boolean allowFunctionKeyAssignment, LanguageInfo newLanguageInfo)
    {
        super(newLanguageInfo);
        this.allowFunctionKeyAssignment = allowFunctionKeyAssignment;
        this.bacviewScreenLinkControlActuator=bacviewScreenLinkControlActuator;
    }

    @Override
    public void initialize()
    {
        // This guard makes repeat calls do nothing, so build adds its widgets to the panel only
        // once.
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

    /**
     * Lays out two columns, labels and fields, with 10-pixel spacers. Both columns add their rows
     * in the same order (screen, text, function key if enabled, previous screen), so each label
     * lines up with its field.
     */
    private void build(LanguageInfo languageInfo)
    {
        screenTextBox = new ViewBuilderTextField();
        screenComboBox = new ViewBuilderComboBox();
        prevScreenCheckBox=new JCheckBox();

        add(Box.createRigidArea(new Dimension(0,10)));

        JLabel linkTextLabel = new JLabel(languageInfo.getText("bacview.editor.screen.link.control.text.label"));
        JLabel screenLinkLabel = new JLabel(languageInfo.getText("bacview.editor.screen.link.control.format.label"));
        JLabel previousScreenLabel = new JLabel(languageInfo.getText("bacview.editor.screen.link.control.previous.label"));

        sizeLabel(linkTextLabel);
        sizeLabel(screenLinkLabel);
        sizeLabel(previousScreenLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.X_AXIS ));
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.Y_AXIS));
        labelPanel.add(screenLinkLabel);
        labelPanel.add(linkTextLabel);
        // This row has to be added in both columns or in neither, or every later label would sit
        // next to the wrong field.
        if (allowFunctionKeyAssignment)
        {
            JLabel functionKeyLabel = new JLabel(languageInfo.getText("bacview.editor.screen.link.control.use.function.label"));
            sizeLabel(functionKeyLabel);
            labelPanel.add(functionKeyLabel);
        }
        labelPanel.add(previousScreenLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel,BoxLayout.Y_AXIS));
        sizeField(screenComboBox);
        fieldPanel.add(screenComboBox);
        sizeField(screenTextBox);
        fieldPanel.add(screenTextBox);
        // This mirrors the label-column check above, so the function-key field stays level with
        // its label.
        if (allowFunctionKeyAssignment)
        {
            addFunctionKeyComboBox(fieldPanel, languageInfo);
        }
        prevScreenCheckBox = new JCheckBox();
        fieldPanel.add(prevScreenCheckBox);

        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));


        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0,10)));

        // Every widget sends its changes to valuesChanged. The text box reports key presses, while
        // the combo boxes and the checkbox report action events, and all of them also report focus
        // changes.
        screenTextBox.addFocusListener(valueChangeListener);
        screenTextBox.addKeyListener(valueChangeListener);
        screenComboBox.addFocusListener(valueChangeListener);
        screenComboBox.addActionListener(valueChangeListener);
        prevScreenCheckBox.addFocusListener(valueChangeListener);
        prevScreenCheckBox.addActionListener(valueChangeListener);

    }

    /**
     * Uses FunctionKeyComboBoxRenderer to draw the items, and wires the box to the same listener
     * as the other fields so its changes reach valuesChanged.
     */
    private void addFunctionKeyComboBox(JPanel panelToAddTo, LanguageInfo languageInfo)
    {
        functionKeyComboBox = new ViewBuilderComboBox();
        functionKeyComboBox.setRenderer(new FunctionKeyComboBoxRenderer(languageInfo));
        sizeField(functionKeyComboBox);
        panelToAddTo.add(functionKeyComboBox);
        functionKeyComboBox.addFocusListener(valueChangeListener);
        functionKeyComboBox.addActionListener(valueChangeListener);
    }

    @Override
    public Class getEditClass()
    {
        // The flag given to the constructor, not the loaded control, decides which class this
        // editor claims.
        if(this.allowFunctionKeyAssignment==true)
        {
            return Bacview2ScreenLinkControl.class;
        }
        else
        {
            return BacviewScreenLinkControl.class;
        }
    }

    /**
     * Works out which widget changed by comparing object identity, then forwards only that
     * widget's value to the actuator.
     */
    @Override
    public void valuesChanged(Object source)
    {
        if(source==screenComboBox)
        {
            // While the control links to the previous screen, the screen combo box is disabled,
            // and a change to it here is not passed on.
            if (control.isPrevScreenLink()==false) //Link to specific screen, rather than the previous screen which dynamically updates.
            {
                BacviewScreen currentScreen=((BacviewScreen)screenComboBox.getSelectedItem());
                //System screens always use their own name as the link text.
                if(currentScreen.isSystemScreen())
                {
                    bacviewScreenLinkControlActuator.setScreenLinkText(currentScreen.getName(), control, this, view);
                    screenTextBox.setText(currentScreen.getName());
                }
                enableLinkNameTextBoxAppropriately(currentScreen);
                // The link text is updated before the target screen is set.
                bacviewScreenLinkControlActuator.setScreenLinkValue((BacviewScreen) screenComboBox.getSelectedItem(), control, this, view);
            }

        }
        else if (source==screenTextBox)
        {
            bacviewScreenLinkControlActuator.setScreenLinkText(screenTextBox.getText(), control, this, view);
        }
        else if (source == prevScreenCheckBox)
        {
            // The selection is read before the combo box's enabled state is flipped. That way,
            // unchecking the box re-applies the system-screen lock for whatever screen is still
            // selected.
            BacviewScreen currentScreen=((BacviewScreen)screenComboBox.getSelectedItem());
            screenComboBox.setEnabled(!prevScreenCheckBox.isSelected());
            if(prevScreenCheckBox.isSelected()) //Selected for 'Previous Screen.'  The link text box stays editable.
            {
                enableLinkNameTextBoxAppropriately(null);
            }
            else //Not selected for 'Previous Screen.'  Enable the link text box unless a system screen is linked.
            {
                enableLinkNameTextBoxAppropriately(currentScreen);
            }
            //Replace the default 'Link' text with the default 'Prev' text:
            if("Link".equals(screenTextBox.getText()))
            {
                screenTextBox.setText("Prev"); //put the proper default in the editor
                control.setLinkText("Prev"); //set the default in the actual control, even though it hasn't been saved yet.
            }
            bacviewScreenLinkControlActuator.setPrevScreenFlag(prevScreenCheckBox.isSelected(), control, this, view);
        }
        else if(source==this.functionKeyComboBox)
        {
            // Only the combo box built by addFunctionKeyComboBox has listeners, so this branch
            // runs only when function keys are allowed.
            bacviewScreenLinkControlActuator.setFunctionKeyValue((BacviewConstants.FUNCTION_KEY)functionKeyComboBox.getSelectedItem(), control, this, view);
        }
    }

    /**
     * Writes all fields in a fixed order (text, screen, previous-screen flag) whether or not they
     * changed. The function key is written only for a Bacview2ScreenLinkControl.
     */
    @Override
    public void save()
    {
        bacviewScreenLinkControlActuator.setScreenLinkText(screenTextBox.getText(), control, this, view);
        bacviewScreenLinkControlActuator.setScreenLinkValue((BacviewScreen)screenComboBox.getSelectedItem(), control, this, view);
        bacviewScreenLinkControlActuator.setPrevScreenFlag(prevScreenCheckBox.isSelected(), control, this, view);
        if (control instanceof Bacview2ScreenLinkControl)
        {
            bacviewScreenLinkControlActuator.setFunctionKeyValue((BacviewConstants.FUNCTION_KEY)functionKeyComboBox.getSelectedItem(), control, this, view);
        }
    }

    /**
     * For any object that is not a BacviewScreenLinkControl, it returns false and leaves the
     * editor's state as it was. For a matching object, it casts the view to BacviewView.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        boolean loadOccurred=false;
        if(editedClass instanceof BacviewScreenLinkControl)
        {
            this.view=view;
            control=(BacviewScreenLinkControl)editedClass;
            screenTextBox.setText(control.getLinkText());
            List screens = ((BacviewView)view).getScreensList();
            BacviewScreen activeScreen = ((BacviewView)view).getActiveScreen();
            //Don't include the active screen in the list of screens in the combo box
            //A screen shouldn't link to itself.
            screens.remove(activeScreen);
            // The combo box model is rebuilt on every load from the view's screens, minus the
            // active one.
            screenComboBox.setModel(new DefaultComboBoxModel(screens.toArray()));
            // A control with no target is given the first screen in the list as its target, and
            // this is written straight onto the control.
            if(control.getScreenLinked()==null)
            {
                screenComboBox.setSelectedItem(0);
                BacviewScreen firstScreenInComboBox = (BacviewScreen)screenComboBox.getModel().getElementAt(0);
                control.setScreenLinked(firstScreenInComboBox);
            }
            else
            {
                screenComboBox.setSelectedItem(control.getScreenLinked());
            }

            // The widget states follow the control: the screen combo box is disabled while the
            // control links to the previous screen.
            prevScreenCheckBox.setSelected(control.isPrevScreenLink());
            screenComboBox.setEnabled(!control.isPrevScreenLink());
            if(control.isPrevScreenLink())
            {
                enableLinkNameTextBoxAppropriately(null);

            }
            else
            {
                enableLinkNameTextBoxAppropriately(control.getScreenLinked());
            }
            if(editedClass instanceof Bacview2ScreenLinkControl)
            {
                // The key list is requested from the view each time, passing in the control's
                // current key, and that key is then selected.
                functionKeyComboBox.setModel(new DefaultComboBoxModel(((BacviewView)view).getAvailableFunctionKeysForScreenLink(control.getFunctionKey())));
                functionKeyComboBox.setSelectedItem(control.getFunctionKey());
            }
            loadOccurred=true;
        }
        return loadOccurred;
    }

    /**
     * A null argument means no screen lock, so the text box is simply enabled. A system screen
     * disables the text box and writes its name to both the control and the field. Any other
     * screen re-enables the text box without changing its text.
     */
    private void enableLinkNameTextBoxAppropriately(BacviewScreen currentScreen)
    {
        if(currentScreen!=null&&currentScreen.isSystemScreen())
        {
            screenTextBox.setEnabled(false);
            bacviewScreenLinkControlActuator.setScreenLinkText(currentScreen.getName(), control, this, view); //system screens keep their own name as link text
            screenTextBox.setText(currentScreen.getName());
        }
        else
        {
            screenTextBox.setEnabled(true);
        }

    }



}
