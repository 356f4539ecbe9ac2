/*
 * Builds a tabbed Swing editor for a timed local override point. Ten field widgets are created up
 * front and registered with the base editor in the constructor. addTabs places them on a "General"
 * tab and a "Notes" tab, and populateFields binds each widget to the matching field of the
 * TimedLocalOverridePropertiesEditor. The same widget instances are used for registration, layout
 * and binding, so a new field must be added in all three places.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.TimedLocalOverridePropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class TimedLocalOverridePropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<TimedLocalOverridePropertiesEditor>
{
    /**
     * Each header is a fixed English label passed straight to the widget.
     */
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");
    private TextSwingEditorField inputNumberField = new TextSwingEditorField("Input Number");
    private TextSwingEditorField expanderField = new TextSwingEditorField("Expander");
    /**
     * The second argument is the same flag that DeviceTypeSwingEditorField forwards to this
     * constructor as isEditable, so the input type combo box is created with it set to false.
     */
    private EnumerationSwingEditorField inputTypeField = new EnumerationSwingEditorField("Input Type", false);
    private TextSwingEditorField minimumValueField = new TextSwingEditorField("Minimum Value");
    private TextSwingEditorField maximumValueField = new TextSwingEditorField("Maximum Value");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");
    /**
     * The notes widget builds its own panel, which PropertiesUtility.createNotesTab turns into the
     * "Notes" tab in addTabs.
     */
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public TimedLocalOverridePropertiesSwingEditor(TimedLocalOverridePropertiesEditor properties, InternationalizationLord languageInfo)
    {
        super(properties, "Timed Local Override");

        // These registrations hand every widget to the base editor, separately from where each one
        // is laid out in the tabs.
        this.add(displayNameField);
        this.add(referenceNameField);
        this.add(descriptionField);
        this.add(inputNumberField);
        this.add(expanderField);
        this.add(inputTypeField);
        this.add(minimumValueField);
        this.add(maximumValueField);
        this.add(resolutionField);
        this.add(notationsField);
    }

    @Override
    protected void addTabs()
    {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Stacks the fields in a vertical BoxLayout inside a 10-pixel empty margin, with a 10-pixel
     * strut between rows.
     */
    private Tab createGeneralTab()
    {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(descriptionField);
        tabPanel.add(Box.createVerticalStrut(10));
        // Input number and expander share one horizontal row, and the next grouped row holds
        // minimum, maximum and resolution side by side.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, inputNumberField, expanderField));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(inputTypeField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, minimumValueField, maximumValueField, resolutionField));
        tabPanel.add(Box.createVerticalStrut(10));
        // A JPanel's default maximum size is unbounded, so BoxLayout gives this empty panel the
        // leftover height and the fields stay packed at the top.
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    /**
     * The text fields are bound through setTextEditorField, input type through
     * setEnumerationEditorField, and notes through setNotationsField. setNotationsField also
     * registers the notes widget with its model field and attaches its focus listener.
     */
    @Override
    protected void populateFields(TimedLocalOverridePropertiesEditor properties)
    {
        displayNameField.setTextEditorField(properties.getDisplayNameField());
        referenceNameField.setTextEditorField(properties.getReferenceNameField());
        descriptionField.setTextEditorField(properties.getDescriptionField());
        inputNumberField.setTextEditorField(properties.getInputNumberField());
        expanderField.setTextEditorField(properties.getExpanderField());
        inputTypeField.setEnumerationEditorField(properties.getInputTypeField());
        minimumValueField.setTextEditorField(properties.getMinimumValueField());
        maximumValueField.setTextEditorField(properties.getMaximumValueField());
        resolutionField.setTextEditorField(properties.getResolutionField());
        notationsField.setNotationsField(properties.getNotationsField());
    }
}
