/*
 * Builds the Swing properties panel for a BACnet driver, with name, reference name, object
 * instance and driver choice on a General tab and the notes on a Notes tab. The constructor hands
 * each field to the base editor with add, addTabs builds the two tabs, and populateFields binds
 * each Swing field to the matching field of the DriverBACnetPropertiesEditor model, so the panel
 * shows and edits that model's values.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.bacnet.DriverBACnetPropertiesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing editor panel for the DriverBACnetPropertiesEditor
 */
public class DriverBACnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DriverBACnetPropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private TextSwingEditorField objectInstanceField = new TextSwingEditorField("Object Instance");
    private EnumerationSwingEditorField driverDefinitionField = new EnumerationSwingEditorField("Driver", false);

    public DriverBACnetPropertiesSwingEditor(DriverBACnetPropertiesEditor editor, InternationalizationLord internationalizationLord)
    {
        super(editor, "BACnet Driver");

        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(objectInstanceField);
        add(driverDefinitionField);

        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_DRIVER_PROPERTIES);
    }

    @Override
    protected void addTabs()
    {
        addTab("General", createGeneralTab());
        // The same notationsField instance is shown on the Notes tab, which is why it is left out
        // of the General tab.
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab()
    {
        Tab panel = new Tab();
        // Rows stack top to bottom inside a 10 pixel empty border on every side, with 10 pixel
        // struts between them; the trailing glue takes up any extra height so the rows stay packed
        // at the top.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(objectInstanceField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(driverDefinitionField);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    @Override
    protected void populateFields(DriverBACnetPropertiesEditor editor)
    {
        // Binds each Swing field to its model field from the editor; notationsField and
        // driverDefinitionField use their own setters because they are not plain text fields.
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        objectInstanceField.setTextEditorField(editor.getObjectInstanceField());
        driverDefinitionField.setEnumerationEditorField(editor.getDriverField());
    }

}
