/*
 * Shows the properties of a discovered object as five read-only text fields in one column:
 * instance number, name, description, object type and discovery date/time. setupUI stacks them
 * with a 10-pixel strut before every field except the first and passes each one to the inherited
 * add. populateFields binds each field to the editor field of the same role.
 * ExtendedObjectPropertiesSwingEditor calls both methods directly, passing itself as the editor.
 */
package com.callazo.thirdparty.userinterface.swing.properties;

import com.callazo.green.toolscommon.properties.swing.fields.ReadOnlyTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.thirdparty.foundation.properties.ObjectPropertiesEditor;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ObjectPropertiesSwingEditor extends AbstractPropertiesSwingEditor<ObjectPropertiesEditor> {
    private ReadOnlyTextSwingEditorField instanceNumberFieldField = new ReadOnlyTextSwingEditorField("Instance Number");
    private ReadOnlyTextSwingEditorField nameField = new ReadOnlyTextSwingEditorField("Name");
    private ReadOnlyTextSwingEditorField descriptionField = new ReadOnlyTextSwingEditorField("Description");
    private ReadOnlyTextSwingEditorField objectTypeField = new ReadOnlyTextSwingEditorField("Object Type");
    private ReadOnlyTextSwingEditorField discoveryDateTimeField = new ReadOnlyTextSwingEditorField("Discovery Date/Time");

    public ObjectPropertiesSwingEditor(ObjectPropertiesEditor editor) {
        super(editor, "Discovered Object Properties");
    }

    /**
     * Declared protected so the extended editor in the same package can call it and embed the
     * panel, which it then wraps in a titled border.
     */
    protected JComponent setupUI() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(instanceNumberFieldField.getComponent());
        add(instanceNumberFieldField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(nameField.getComponent());
        add(nameField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(descriptionField.getComponent());
        add(descriptionField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(objectTypeField.getComponent());
        add(objectTypeField);

        panel.add(Box.createVerticalStrut(10));
        panel.add(discoveryDateTimeField.getComponent());
        add(discoveryDateTimeField);

        return panel;
    }

    /**
     * Only reads from the editor's fields of the same role. Because the extended editor passes
     * itself here, it must supply all five fields.
     */
    protected void populateFields(ObjectPropertiesEditor editor) {
        instanceNumberFieldField.setTextEditorField(editor.getInstanceNumberFieldField());
        nameField.setTextEditorField(editor.getNameField());
        descriptionField.setTextEditorField(editor.getDescriptionField());
        objectTypeField.setTextEditorField(editor.getObjectTypeField());
        discoveryDateTimeField.setTextEditorField(editor.getDiscoveryDateTimeField());
    }
}
