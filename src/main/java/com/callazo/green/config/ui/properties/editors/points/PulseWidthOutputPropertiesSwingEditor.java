/*
 * Builds a tabbed Swing properties page for a pulse-width-output model editor. The layout mirrors
 * the pulse-to-analog-output page, with output number and output type in place of the input
 * fields. The constructor passes all ten fields to the inherited add, and createGeneralTab stacks
 * them on the General tab with two multi-field rows built by PropertiesUtility. populateFields
 * connects each one to the model editor's matching field, and the Notes tab is built around the
 * notations field.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.PulseWidthOutputPropertiesEditor;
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

/**
 * Swing-based Pulse Width Output properties page.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.PulseWidthOutputPropertiesEditor
 */
public class PulseWidthOutputPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<PulseWidthOutputPropertiesEditor>
{

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");
    private TextSwingEditorField outputNumberField = new TextSwingEditorField("Output Number");
    private TextSwingEditorField expanderField = new TextSwingEditorField("Expander");
    /**
     * Output type is the single enumeration field; it is bound with setEnumerationEditorField,
     * while every other editor field uses the text setter.
     */
    private EnumerationSwingEditorField outputTypeField = new EnumerationSwingEditorField("Output Type", false);
    private TextSwingEditorField minimumValueField = new TextSwingEditorField("Minimum Value");
    private TextSwingEditorField maximumValueField = new TextSwingEditorField("Maximum Value");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public PulseWidthOutputPropertiesSwingEditor(PulseWidthOutputPropertiesEditor modelEditor,
                                             InternationalizationLord internationalizationLord) {
        super(modelEditor, "Pulse Width Output");

        add(displayNameField);
        add(referenceNameField);
        add(descriptionField);
        add(outputNumberField);
        add(expanderField);
        add(outputTypeField);
        add(minimumValueField);
        add(maximumValueField);
        add(resolutionField);
        add(notationsField);
    }

    @Override
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Creates General tab panel.
     *
     * @return Entity Properties General tab
     */
    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();
        // Fields and combined rows stack vertically inside a 10 pixel border, each row 10 pixels
        // from the next.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(descriptionField);
        tabPanel.add(Box.createVerticalStrut(10));
        // Output number and expander are merged by PropertiesUtility into one component, so they
        // count as one row of the vertical stack.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, outputNumberField, expanderField));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(outputTypeField);
        tabPanel.add(Box.createVerticalStrut(10));
        // The three range fields form a second merged row. That gives six rows in total with six
        // struts, five between rows and one before the filler, which is 60 pixels of vertical
        // gaps.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, minimumValueField,
                maximumValueField, resolutionField));
        tabPanel.add(Box.createVerticalStrut(10));
        // The closing empty BorderLayout panel can grow in the BoxLayout to absorb leftover
        // height, which pins the rows to the top of the tab.
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    @Override
    protected void populateFields(PulseWidthOutputPropertiesEditor modelEditor) {
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        descriptionField.setTextEditorField(modelEditor.getDescriptionField());
        outputNumberField.setTextEditorField(modelEditor.getOutputNumberField());
        expanderField.setTextEditorField(modelEditor.getExpanderField());
        // The setter matches the enumeration Swing field type; swapping it for the text setter
        // would not fit this field.
        outputTypeField.setEnumerationEditorField(modelEditor.getOutputTypeField());
        minimumValueField.setTextEditorField(modelEditor.getMinimumValueField());
        maximumValueField.setTextEditorField(modelEditor.getMaximumValueField());
        resolutionField.setTextEditorField(modelEditor.getResolutionField());
        // The notations field has its own setter because it is a NotationsFieldSwing, not a text
        // field.
        notationsField.setNotationsField(modelEditor.getNotationsField());
    }
}
