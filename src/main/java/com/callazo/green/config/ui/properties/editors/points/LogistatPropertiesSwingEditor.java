/*
 * Builds a tabbed Swing properties page for a Logistat model editor: a General tab with display
 * name, reference name and resolution text fields, and a Notes tab wrapping a notations field.
 * Each field is created once as an instance field and passed to the inherited add in the
 * constructor. createGeneralTab lays the fields out and populateFields binds them to the model's
 * fields, so the same four objects are used at every step.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.LogistatPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing-based properties editor for configuring Logistat points.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.LogistatPropertiesEditor
 */
public class LogistatPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<LogistatPropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public LogistatPropertiesSwingEditor(LogistatPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        // The title is a fixed string here, not read from the editor as the generic microblock
        // page does.
        super(editor, "Logistat");

        add(displayNameField);
        add(referenceNameField);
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
        // Fields stack vertically inside a 10 pixel empty border, with 10 pixel struts between
        // them. Three fields give two struts, so there are 20 pixels of gaps plus 10 pixels of
        // border at top and bottom.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(resolutionField);
        // Glue soaks up any extra height, keeping the three fields at the top of the tab.
        tabPanel.add(Box.createVerticalGlue());

        return tabPanel;
    }

    @Override
    protected void populateFields(LogistatPropertiesEditor modelEditor) {
        // Each Swing field is pointed at the model editor's field of the same meaning. A field
        // left out here would stay unbound to the model.
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        resolutionField.setTextEditorField(modelEditor.getResolutionField());
        notationsField.setNotationsField(modelEditor.getNotationsField());
    }
}
