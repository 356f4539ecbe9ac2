/*
 * Shows a device type enumeration combo box with a "Browse..." button beside it. setupComboBox
 * builds a horizontal row of the combo box, a 5-pixel strut and the button, then wraps that row
 * with the header. updateStateInternal shows the button and strut only when the editor field
 * supports user-defined definitions. A click calls browseForUserDefinedDriver on the editor field.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DeviceTypeSwingEditorField extends EnumerationSwingEditorField<AbstractDeviceTypeField>
{
    private JButton browseButton;
    private Component spacerComponent;

    public DeviceTypeSwingEditorField(String header, boolean isEditable)
    {
        super(header, isEditable);
    }

    /**
     * browseButton and spacerComponent are only assigned here, and updateStateInternal and setFont
     * dereference them, so this must run before either of those.
     */
    protected void setupComboBox(String header)
    {
        super.setupComboBox(header);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        browseButton = new JButton(new AbstractAction("Browse...")
        {
            public void actionPerformed(ActionEvent e)
            {
                browseForDefinition();
            }
        });

        spacerComponent = Box.createHorizontalStrut(5);

        panel.add(comboBox);
        panel.add(spacerComponent);
        panel.add(browseButton);

        // Replaces the component built by the base class, so the header panel now holds the whole
        // row rather than the bare combo box.
        component = new BasicEditableFieldPanel(header, panel);
    }

    @Override
    protected void updateStateInternal()
    {
        super.updateStateInternal();

        // The spacer is hidden together with the button so that no 5-pixel gap is left after the
        // combo box.
        boolean supportsUserDefinedDefinition = getEditorField().supportsUserDefinedDefinitions();
        browseButton.setVisible(supportsUserDefinedDefinition);
        spacerComponent.setVisible(supportsUserDefinedDefinition);

        // The button is enabled only when both the model field and this widget are enabled.
        browseButton.setEnabled(getEditorField().isEnabled() && isEnabled());
    }

    private void browseForDefinition()
    {
        getEditorField().browseForUserDefinedDriver();
    }

    /**
     * The base class sets the font on its own parts, and the button is set here explicitly.
     */
    public void setFont(Font font)
    {
        super.setFont(font);

        browseButton.setFont(font);
    }
}
