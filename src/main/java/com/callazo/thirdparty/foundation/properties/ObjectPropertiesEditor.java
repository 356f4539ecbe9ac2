/*
 * Shows a read-only view of one discovered object. The constructor copies its instance number,
 * name, description, object type and discovery time into five text fields once, and getters hand
 * them to the UI. Nothing is written back, so finishing the editor only cleans up.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ReadOnlyTextEditorField;
import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ObjectPropertiesEditor extends BasicPropertiesEditor implements CancelablePropertiesEditor
{
    protected DiscoveredObject object;

    private ReadOnlyTextEditorField instanceNumberFieldField;
    private ReadOnlyTextEditorField nameField;
    private ReadOnlyTextEditorField descriptionField;
    private ReadOnlyTextEditorField objectTypeField;
    private ReadOnlyTextEditorField discoveryDateTimeField;

    public ObjectPropertiesEditor(DiscoveredObject object, LanguageInfo applicationLanguageInfo)
    {
        super(false);

        this.object = object;

        instanceNumberFieldField = new ReadOnlyTextEditorField();
        // Values are captured as strings now, so later changes to the object do not update these
        // fields.
        instanceNumberFieldField.initialize(String.valueOf(object.getInstanceNumber()), this);

        nameField = new ReadOnlyTextEditorField();
        nameField.initialize(object.getName(), this);

        descriptionField = new ReadOnlyTextEditorField();
        descriptionField.initialize(object.getDescription(), this);

        objectTypeField = new ReadOnlyTextEditorField();
        // The object type is rendered in the application language passed to the constructor.
        objectTypeField.initialize(object.getObjectType().toString(applicationLanguageInfo), this);

        discoveryDateTimeField = new ReadOnlyTextEditorField();
        // The discovery time uses the same formatter as discovered devices.
        discoveryDateTimeField.initialize(DiscoveredDevice.formatDate(object.getDiscoveryDateTime()), this);
    }

    public ReadOnlyTextEditorField getInstanceNumberFieldField()
    {
        return instanceNumberFieldField;
    }

    public ReadOnlyTextEditorField getNameField()
    {
        return nameField;
    }

    public ReadOnlyTextEditorField getDescriptionField()
    {
        return descriptionField;
    }

    public ReadOnlyTextEditorField getObjectTypeField()
    {
        return objectTypeField;
    }

    public ReadOnlyTextEditorField getDiscoveryDateTimeField()
    {
        return discoveryDateTimeField;
    }

    public DiscoveredObject getObject()
    {
        return object;
    }

    /**
     * Returns true whether or not saveSettings is set, since there is nothing to save; cleanup
     * runs in both cases.
     */
    @Override
    public boolean editingComplete(boolean saveSettings)
    {
        cleanup();
        return true;
    }
}
