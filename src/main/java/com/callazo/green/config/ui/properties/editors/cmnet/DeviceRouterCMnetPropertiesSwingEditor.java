/*
 * Builds the Swing property sheet for a CMnet device router. It has the same name, reference,
 * notes, device definition, screen file, device instance and address fields as the plain CMnet
 * device sheet, plus a Use Default IP boolean field. The fields are created as members and handed
 * to the inherited add in the constructor. addTabs lays them out in a General tab and a Notes tab,
 * and populateFields connects each one to a DeviceRouterCMnetPropertiesEditor.
 */
package com.callazo.green.config.ui.properties.editors.cmnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceRouterCMnetPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

public class DeviceRouterCMnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DeviceRouterCMnetPropertiesEditor> {

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private EnumerationSwingEditorField deviceTypeField = new EnumerationSwingEditorField("Device Definition", false);
    /**
     * As with the device definition above, the editable flag is false there and true here, so only
     * the screen file combo accepts edits.
     */
    private EnumerationSwingEditorField screenFileField = new EnumerationSwingEditorField("Screen File", true);
    private TextSwingEditorField deviceInstanceField = new TextSwingEditorField("Device Instance");
    private TextSwingEditorField addressField = new TextSwingEditorField("Address");
    /**
     * This boolean field carries only its label until populateFields binds it to the editor's use
     * default IP field.
     */
    private BooleanSwingEditorField useDefaultIPField = new BooleanSwingEditorField("Use Default IP");

    public DeviceRouterCMnetPropertiesSwingEditor(DeviceRouterCMnetPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CMnet Device Router");

        // Every field added here also appears in a tab and in populateFields. The notations field
        // is the one that lives only on the Notes tab.
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(deviceTypeField);
        add(screenFileField);
        add(deviceInstanceField);
        add(addressField);
        add(useDefaultIPField);
    }
    
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        // The layout is a vertical BoxLayout with a 10 pixel border and 10 pixel struts. The Use
        // Default IP row is the last row before the glue that keeps the rows at the top.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(addressField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(deviceTypeField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(deviceInstanceField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(screenFileField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(useDefaultIPField);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    @Override
    protected void populateFields(DeviceRouterCMnetPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        deviceTypeField.setEnumerationEditorField(editor.getDeviceTypeField());
        screenFileField.setEnumerationEditorField(editor.getScreenFileField());
        deviceInstanceField.setTextEditorField(editor.getDeviceInstanceField());
        addressField.setTextEditorField(editor.getDeviceAddressField());
        // The address field binds to the editor's device address field. The new boolean field
        // binds to the use default IP field, and the remaining fields match their editor
        // counterparts by name.
        useDefaultIPField.setBooleanEditorField(editor.getUseDefaultIPField());
    }
}
