/*
 * Builds a tabbed Swing properties page for a pulse-to-analog-output model editor. Nine editor
 * fields (eight text fields and one enumeration field for the input type) plus a notations field
 * are created as instance fields. The constructor passes them to the inherited add,
 * createGeneralTab arranges them on the General tab, and populateFields binds them to the model
 * editor. The Notes tab wraps the notations field through PropertiesUtility, and any field added
 * or removed must be changed in all three methods together.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.PulseToAnalogOutputPropertiesEditor;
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
 * Swing-based Pulse to Analog Output properties page.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.PulseToAnalogOutputPropertiesEditor
 */
public class PulseToAnalogOutputPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<PulseToAnalogOutputPropertiesEditor>
{

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");
    private TextSwingEditorField inputNumberField = new TextSwingEditorField("Input Number");
    private TextSwingEditorField expanderField = new TextSwingEditorField("Expander");
    /**
     * Input type is the only field here that is not text, so populateFields binds it with
     * setEnumerationEditorField instead of setTextEditorField.
     */
    private EnumerationSwingEditorField inputTypeField = new EnumerationSwingEditorField("Input Type", false);
    private TextSwingEditorField minimumValueField = new TextSwingEditorField("Minimum Value");
    private TextSwingEditorField maximumValueField = new TextSwingEditorField("Maximum Value");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public PulseToAnalogOutputPropertiesSwingEditor(PulseToAnalogOutputPropertiesEditor modelEditor,
                                             InternationalizationLord internationalizationLord) {
        super(modelEditor, "Pulse to Analog Output");

        add(displayNameField);
        add(referenceNameField);
        add(descriptionField);
        add(inputNumberField);
        add(expanderField);
        add(inputTypeField);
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
        // Vertical BoxLayout inside a 10 pixel empty border, with rows separated by 10 pixel
        // struts.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(descriptionField);
        tabPanel.add(Box.createVerticalStrut(10));
        // Input number and expander are combined into one component built by PropertiesUtility,
        // which sits in the vertical stack as a single row. The tab panel itself is also passed to
        // the helper.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, inputNumberField, expanderField));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(inputTypeField);
        tabPanel.add(Box.createVerticalStrut(10));
        // Minimum, maximum and resolution share a second combined row. The tab therefore has six
        // rows: display name, reference name, description, the input pair, input type and this
        // trio. Five struts separate them and a sixth comes before the filler, 60 pixels of gaps
        // in all.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, minimumValueField,
                                                                            maximumValueField, resolutionField));
        tabPanel.add(Box.createVerticalStrut(10));
        // An empty BorderLayout panel closes the stack. In a BoxLayout it can stretch to take the
        // spare height, which keeps the rows above at the top, the same job vertical glue does on
        // the simpler point pages.
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    @Override
    protected void populateFields(PulseToAnalogOutputPropertiesEditor modelEditor) {
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        descriptionField.setTextEditorField(modelEditor.getDescriptionField());
        inputNumberField.setTextEditorField(modelEditor.getInputNumberField());
        expanderField.setTextEditorField(modelEditor.getExpanderField());
        // The enumeration setter matches the type of the Swing field; the other eight fields use
        // the text setter.
        inputTypeField.setEnumerationEditorField(modelEditor.getInputTypeField());
        minimumValueField.setTextEditorField(modelEditor.getMinimumValueField());
        maximumValueField.setTextEditorField(modelEditor.getMaximumValueField());
        resolutionField.setTextEditorField(modelEditor.getResolutionField());
        // Notations are bound last, through their own setter, since that field is not a
        // TextSwingEditorField.
        notationsField.setNotationsField(modelEditor.getNotationsField());
    }
}
