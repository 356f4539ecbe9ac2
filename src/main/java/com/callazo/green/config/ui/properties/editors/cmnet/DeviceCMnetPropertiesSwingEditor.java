/*
 * Builds the Swing property sheet for a CMnet device from seven field objects held as members. The
 * constructor hands each field to the inherited add. addTabs builds a General tab holding six of
 * them and a Notes tab around the notations field. populateFields connects every field to its
 * counterpart on a DeviceCMnetPropertiesEditor. Layout and binding use the same field instances,
 * so the components are built once and only their editor connections come from outside.
 */
package com.callazo.green.config.ui.properties.editors.cmnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceCMnetPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing CMnet Device properties editor.
 */
public class DeviceCMnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DeviceCMnetPropertiesEditor> {

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * The device definition field gets false as its editable flag and the screen file field gets
     * true, so only the screen file combo is built editable.
     */
    private EnumerationSwingEditorField deviceTypeField = new EnumerationSwingEditorField("Device Definition", false);
    private EnumerationSwingEditorField screenFileField = new EnumerationSwingEditorField("Screen File", true);
    private TextSwingEditorField deviceInstanceField = new TextSwingEditorField("Device Instance");
    private TextSwingEditorField addressField = new TextSwingEditorField("Address");

    public DeviceCMnetPropertiesSwingEditor(DeviceCMnetPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CMnet Device");

        // Each field added here is also placed in a tab and bound in populateFields, so keep all
        // three places in step when adding or removing a field.
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(deviceTypeField);
        add(screenFileField);
        add(deviceInstanceField);
        add(addressField);
    }

    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        // The tab uses a vertical BoxLayout with a 10 pixel empty border and 10 pixel struts
        // between rows. The address row comes third, ahead of the device definition, rather than
        // in member order.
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
        // The glue takes up spare height so the rows stay packed at the top of the tab.
        panel.add(Box.createVerticalGlue());
        return panel;
    }


    @Override
    protected void populateFields(DeviceCMnetPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        deviceTypeField.setEnumerationEditorField(editor.getDeviceTypeField());
        screenFileField.setEnumerationEditorField(editor.getScreenFileField());
        deviceInstanceField.setTextEditorField(editor.getDeviceInstanceField());
        // The address field is bound to the editor's device address field, while every other field
        // binds to the editor field of the same name.
        addressField.setTextEditorField(editor.getDeviceAddressField());
    }
}
