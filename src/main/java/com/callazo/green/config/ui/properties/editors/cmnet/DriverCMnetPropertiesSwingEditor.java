/*
 * Builds the Swing property sheet for a CMnet driver: name, reference name, FB number and driver
 * definition on a General tab, with notations on a Notes tab. The five field objects are created
 * once as members and handed to the inherited add in the constructor. They are placed into tabs by
 * addTabs and connected to a DriverCMnetPropertiesEditor in populateFields.
 */
package com.callazo.green.config.ui.properties.editors.cmnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.cmnet.DriverCMnetPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Driver Properties Editor.
 */
public class DriverCMnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DriverCMnetPropertiesEditor> {

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * The driver definition combo is built with the editable flag false, while the FB number is a
     * plain text field.
     */
    private EnumerationSwingEditorField driverDefinitionField = new EnumerationSwingEditorField("Driver", false);
    private TextSwingEditorField fbNumberField = new TextSwingEditorField("FB Number");

    public DriverCMnetPropertiesSwingEditor(final DriverCMnetPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CMnet Driver");

        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(driverDefinitionField);
        add(fbNumberField);
    }

    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The layout uses a vertical BoxLayout, a 10 pixel border and 10 pixel struts. The FB
        // Number row sits above the driver selection, and the glue below keeps both at the top.
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(fbNumberField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(driverDefinitionField);
        panel.add(Box.createVerticalGlue());
        return panel;
    }


    @Override
    protected void populateFields(DriverCMnetPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        // The driver definition field binds to the editor's driver field. The other four fields
        // bind to editor fields of matching names.
        driverDefinitionField.setEnumerationEditorField(editor.getDriverField());
        fbNumberField.setTextEditorField(editor.getFbNumberField());
    }
}
