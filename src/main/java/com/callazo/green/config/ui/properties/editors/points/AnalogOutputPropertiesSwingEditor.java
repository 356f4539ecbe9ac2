/*
 * Builds a tabbed Swing properties form for an analog output point, backed by an
 * AnalogOutputPropertiesEditor. The constructor gives the base class the editor and the title
 * "Analog Output", then registers each field with add. addTabs arranges the same field objects on
 * a General tab and a Notes tab. populateFields wires each one to the matching editor field. The
 * three steps share the field instances, so adding or removing a field means changing all three.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.AnalogOutputPropertiesEditor;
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

public class AnalogOutputPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<AnalogOutputPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");

    /**
     * Labelled "Actuator Type". populateFields binds it to getActuatorTypeField, whose name lacks
     * the analog prefix used here.
     */
    private EnumerationSwingEditorField analogActuatorTypeField = new EnumerationSwingEditorField("Actuator Type", false);
    private TextSwingEditorField outputNumberField = new TextSwingEditorField("Output Number");
    private TextSwingEditorField expanderField = new TextSwingEditorField("Expander");
    /**
     * Output type is the second enumeration field and is bound with setEnumerationEditorField like
     * the actuator type.
     */
    private EnumerationSwingEditorField outputTypeField = new EnumerationSwingEditorField("Output Type", false);
    private TextSwingEditorField minimumValueField = new TextSwingEditorField("Minimum Value");
    private TextSwingEditorField maximumValueField = new TextSwingEditorField("Maximum Value");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");

    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    /**
     * Adds the fields to the base class in the order the General tab shows them, ending with
     * notationsField.
     */
    public AnalogOutputPropertiesSwingEditor(AnalogOutputPropertiesEditor editor, InternationalizationLord lord) {
        super(editor, "Analog Output");

        add(displayNameField);
        add(referenceNameField);

        add(descriptionField);

        add(analogActuatorTypeField);
        add(outputNumberField);
        add(expanderField);
        add(outputTypeField);
        add(minimumValueField);
        add(maximumValueField);
        add(resolutionField);

        add(notationsField);
    }

    /**
     * The General tab holds every field except notes; the Notes tab is built by PropertiesUtility
     * around notationsField alone.
     */
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Uses a vertical BoxLayout with a 10-pixel margin on each side. Each row is followed by a
     * 10-pixel strut, including the last field row, before the filler panel.
     */
    private AbstractTabbedPropertiesSwingEditor.Tab createGeneralTab() {
        AbstractTabbedPropertiesSwingEditor.Tab tabPanel = new AbstractTabbedPropertiesSwingEditor.Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(descriptionField);
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(analogActuatorTypeField);
        tabPanel.add(Box.createVerticalStrut(10));

        // Output number and expander sit on one shared row, produced by
        // createMultipleHorizontalFieldLayout with tabPanel passed alongside the two fields.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, outputNumberField,
                expanderField));
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(outputTypeField);
        tabPanel.add(Box.createVerticalStrut(10));

        // fourth - 3 fields
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, minimumValueField,
                maximumValueField, resolutionField));
        tabPanel.add(Box.createVerticalStrut(10));

        // have leftover space go at the bottom
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    /**
     * Binds each Swing field to the editor's field of the same role. Text fields go through
     * setTextEditorField, and the two enumerations go through setEnumerationEditorField.
     */
    @Override
    protected void populateFields(AnalogOutputPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        descriptionField.setTextEditorField(editor.getDescriptionField());
        analogActuatorTypeField.setEnumerationEditorField(editor.getActuatorTypeField());
        outputNumberField.setTextEditorField(editor.getOutputNumberField());
        expanderField.setTextEditorField(editor.getExpanderField());
        outputTypeField.setEnumerationEditorField(editor.getOutputTypeField());
        minimumValueField.setTextEditorField(editor.getMinimumValueField());
        maximumValueField.setTextEditorField(editor.getMaximumValueField());
        resolutionField.setTextEditorField(editor.getResolutionField());
        // Notes are bound last with setNotationsField, the setter specific to NotationsFieldSwing.
        notationsField.setNotationsField(editor.getNotationsField());
    }
}
