/*
 * Builds a tabbed Swing properties page for a modeled point model editor, with a General tab of
 * display name, reference name and object instance text fields and a Notes tab built from a
 * notations field. The same field objects are passed to the inherited add in the constructor,
 * placed in the General tab by createGeneralTab and bound to the model editor's fields in
 * populateFields. Adding a field means following the same three steps.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.ModeledPointPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing-based Modeled Point properties page.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.ModeledPointPropertiesEditor
 */
public class ModeledPointPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<ModeledPointPropertiesEditor>
{

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField objectInstanceField = new TextSwingEditorField("Object Instance");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public ModeledPointPropertiesSwingEditor(ModeledPointPropertiesEditor modelEditor,
                                             InternationalizationLord internationalizationLord) {
        // The title is a fixed string, not taken from the model editor.
        super(modelEditor, "Modeled Point");

        add(displayNameField);
        add(referenceNameField);
        add(objectInstanceField);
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
        // Vertical BoxLayout with a 10 pixel empty border; 10 pixel struts separate the three
        // fields, 20 pixels of gaps in all.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(objectInstanceField);
        // Glue fills the leftover height so the fields sit at the top instead of spreading out.
        tabPanel.add(Box.createVerticalGlue());

        return tabPanel;
    }

    @Override
    protected void populateFields(ModeledPointPropertiesEditor modelEditor) {
        // Binding happens here, not in the constructor, so the Swing fields show the fields of
        // whichever model editor this call receives.
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        objectInstanceField.setTextEditorField(modelEditor.getObjectInstanceField());
        notationsField.setNotationsField(modelEditor.getNotationsField());
    }
}
