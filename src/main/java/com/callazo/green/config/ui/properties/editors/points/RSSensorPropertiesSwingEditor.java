/*
 * Builds a tabbed Swing properties page for an RSSensor model editor, with the same shape as the
 * Logistat page: a General tab of display name, reference name and resolution text fields, and a
 * Notes tab around a notations field. Fields are created as instance fields and passed to the
 * inherited add in the constructor. createGeneralTab stacks them, and populateFields binds them to
 * the model editor handed in.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.RSSensorPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing-based properties editor for configuring RSSensor points.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.RSSensorPropertiesEditor
 */
public class RSSensorPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<RSSensorPropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public RSSensorPropertiesSwingEditor(RSSensorPropertiesEditor editor, InternationalizationLord internationalizationLord) {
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
        // BoxLayout on Y_AXIS stacks the fields, and the empty border gives 10 pixels of padding
        // on each side.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        // Two 10 pixel struts separate the three fields, 20 pixels of gaps in total.
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(resolutionField);
        // Vertical glue takes all extra height below the resolution field, so the fields stay
        // grouped at the top.
        tabPanel.add(Box.createVerticalGlue());

        return tabPanel;
    }

    @Override
    protected void populateFields(RSSensorPropertiesEditor modelEditor) {
        // Each Swing field is bound to the model editor passed in; omitting a line would leave
        // that field unbound to the model.
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        resolutionField.setTextEditorField(modelEditor.getResolutionField());
        notationsField.setNotationsField(modelEditor.getNotationsField());
    }
}
