package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.jdom.Element;

/**
 * Dluux element class for the xls-dluux radiogroup element.
 */
public class DluuxRadioGroupBox extends DluuxBox
{
    private RadioGroupPanel component = new RadioGroupPanel();
    private static Integer SELECTED_BUTTON_DEFAULT = 0;

    /**
     * Constructor
     *
     * @param element the jdom element that the dluux element is to be constructed around
     * @param interaction the dluux interaction that this dluux element is associated with
     */
    DluuxRadioGroupBox(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);

        init();
    }

    /**
     * Method called by the constructor to perform initialization of the class attributes.
     */
    @Override
    public void init()
    {
        super.init();
    }

    /**
     * Called after the entire dluux document has been read to complete the construction of the dluux element.
     * Initializes the selected button from the element and then from the dluux-properties element.
     * Registers an action listener on all buttons to handle state changes to the buttons in the radio group.
     */
    @Override
    public void finishInit()
    {
        setValue(element);        //initialize the radio group value

        // Runs after the element's own value so a value from the properties element, when present,
        // overrides it.
        setValue(getPropertiesElement());

        ButtonGroup group = component.getButtonGroup();
        Enumeration buttons = group.getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            // Listeners are added only after both setValue calls, so selecting the initial button
            // here fires no property change.
            button.addActionListener(e -> propertyChanged());
        }
    }

    /**
     * Initializes the radiogroup button that is selected in a radiogroup.
     *
     * @param element takes  Jdom element.
     */
    @Override
    protected void setValue(Element element)
    {
        if(element != null)
        {
            String value = getValue2(element);
            if(value != null && isNumeric(value))
            {
                // The value may carry a fraction, so it is parsed as a float and truncated: "2.0"
                // or "2.7" both select index 2.
                int selectButtonIndex = Float.valueOf(value).intValue();
                // The raw string is stored as the baseline, so a stored "2.0" differs from the "2"
                // that getValue returns and the first later check will report a change.
                component.putClientProperty(INITIAL_VALUE_KEY, value);
                setButton(selectButtonIndex);
            }
            else
            {
                // Missing or non-numeric input falls back to the first button and records "0" as
                // the baseline.
                component.putClientProperty(INITIAL_VALUE_KEY, SELECTED_BUTTON_DEFAULT.toString());
                setButton(SELECTED_BUTTON_DEFAULT);
            }
        }
    }

    @Override
    public void loadValue(String value)
    {
        if(value != null && isNumeric(value))
        {
            int selectButtonIndex = Float.valueOf(value).intValue();

            setButton(selectButtonIndex);
        }
        else
        {
            setButton(SELECTED_BUTTON_DEFAULT);
        }

        // Forces an event even when the loaded value equals the baseline, so listeners always see
        // a load.
        propertyChanged(true);
    }

    public boolean propertyChanged()
    {
        return propertyChanged(false);
    }

    public boolean propertyChanged(boolean alwaysFirePropertyChanged)
    {
        //check for radiogroup state changes
        String initialValue = (String)component.getClientProperty(INITIAL_VALUE_KEY);
        String newValue = getValue();
        // Needs a baseline already stored by setValue; if none was set, initialValue is null and
        // this throws.
        if( !initialValue.equals(newValue) || alwaysFirePropertyChanged)
        {
            firePropertyChangeEvent(new PropertyChangeEvent(this, getId(), initialValue, newValue));

            // The new value becomes the baseline so the same selection does not fire twice.
            component.putClientProperty(INITIAL_VALUE_KEY, newValue);
            return true;
        }
        return false;
    }

    protected void setButton(int value)
    {
        ButtonGroup buttonGroup = component.getButtonGroup();

        Enumeration buttons = buttonGroup.getElements();
        int buttonCount = component.getButtonGroup().getButtonCount();

        // Indexes at or past the button count are ignored and leave the selection unchanged; a
        // negative index selects the first button, because the skip loop does not run.
        if(buttonCount > value)
        {
            // skip to the button at the given index
            int index = 0;
            while(value > index && buttons.hasMoreElements())
            {
                buttons.nextElement();
                index++;
            }
            // The skip loop has consumed exactly value elements, so this element is the button at
            // that index.
            ButtonModel model = ((AbstractButton)buttons.nextElement()).getModel();
            buttonGroup.setSelected(model, true);
        }
    }


    /****************** Interaction methods *******************/

    /**
     * Called to obtain a component that can be used to render the element onto the screen.
     *
     * @return The swing component in which the element is rendered.
     */
    @Override
    public Component getComponent()
    {
        return component;
    }

    /**
     * Called to indicate whether or not this element should be editable.
     * @param enable
     */
    @Override
    public void setEnabled(boolean enable)
    {
        ButtonGroup group = component.getButtonGroup();
        Enumeration buttons = group.getElements();
        while (buttons.hasMoreElements())  {
            JComponent button = (JComponent) buttons.nextElement();
            button.setEnabled(enable);
        }

        fireEnableChangeEvent(new ChangeEvent(this));
    }

    /**
     * Called to update the property text in the dluux properties panel with the current value of this
     * dluux element.
     */
    @Override
    public void extractProperty()
    {
        String value = getValue();
        setPropertiesValue(value);
    }

    /**
     * Returns the state value of this radio group box.
     * @return index of the radio button that is selected.
     */
    @Override
    protected String getValue()
    {
        ButtonGroup buttonGroup = component.getButtonGroup();
        Enumeration buttons = buttonGroup.getElements();
        int index = -1;
        boolean selectedButtonFound = false;
        while(buttons.hasMoreElements() && !selectedButtonFound)
        {
            index++;
            AbstractButton button = (AbstractButton)buttons.nextElement();
            ButtonModel model = button.getModel();
            if (buttonGroup.isSelected(model))
            {
                selectedButtonFound = true;
            }
        }
        //fall back to the default when no button is selected
        if(!selectedButtonFound)
            index = SELECTED_BUTTON_DEFAULT;
        return Integer.toString(index);
    }

}
