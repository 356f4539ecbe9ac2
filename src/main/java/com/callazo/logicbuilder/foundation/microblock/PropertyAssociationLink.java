package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.List;

/**
 * See PropertyAssocation for high-level description
 * <p/>
 * When you set a property value, you must check for property associations. If there is one, then you need to
 * enable and disable properties when the value is set. When executing the PropertyAssociationLink, set the property to the
 * value and then enable/disable the field specified by the path (if a path is present)
 */
public class PropertyAssociationLink
{
    private Path path;
    protected String value;
    private boolean enableField;     // if true, enable this property, if false, disable
    private boolean ignoreEnable;    // ignore the enable flag, just set the field to the value

    /**
     * When ignoreEnableFlag is true, only the value is applied and enableField is not acted on.
     */
    public PropertyAssociationLink(Path path, String value, boolean enableField, boolean ignoreEnableFlag)
    {
        this.enableField = enableField;
        this.ignoreEnable = ignoreEnableFlag;
        this.path = path;
        this.value = value;
    }

    public PropertyAssociationLink(String blockId, String propertyName, String value, boolean enableField)
    {
        this(new PathInstance(blockId, propertyName), value, enableField, false);
    }

    public Path getPath()
    {
        return path;
    }

    public String getValue()
    {
        return value;
    }

    public void setEnableField(boolean enableField)
    {
        this.enableField = enableField;
    }

    public boolean enableField()
    {
        return enableField;
    }

    public boolean ignoreEnable()
    {
        return ignoreEnable;
    }

    /**
     * Sets the property that this association is about, updates its displayed field
     * and stores the value in the editor.
     *
     * @param microblockDisplayedFieldEditor
     * 
     * @param compoundMemento
     */
    public void setProperty(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, CompoundMemento compoundMemento)
    {
        // A null value means there is nothing to set, so neither the property nor its fields
        // change.
        if (value == null)
            return;

        // find the property that is specified to be set
        PropertyInfo propertyInfo = microblockDisplayedFieldEditor.getPropertyInfo(getPath());

        // set the value for the property
        microblockDisplayedFieldEditor.setPropertyValueInternal(null, propertyInfo, getPath(), value, 1, compoundMemento);

        // fire the field change so the field will update its value
        PropertyDisplayedField propertyDisplayedField = microblockDisplayedFieldEditor.getPropertyDisplayedField(getPath());
        if (propertyDisplayedField != null)
        {
            // The value goes into the field before the notification, so listeners read the new
            // value.
            propertyDisplayedField.setValue(value); // put our value into the field just before firing notification
            propertyDisplayedField.notificationOfDisplayedFieldChange(); 
        }

        // set the property value so it reflects the new value
        microblockDisplayedFieldEditor.setPropertyValue(getPath(), value);
    }

    /**
     * Notifies the displayed fields that a property that represents the block
     * has been changed. 
     * @param microblockDisplayedFieldEditor
     * @param path path and attribute name of field
     */
    void fireDisplayFieldChangeToPath(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, Path path)
    {
        // notify every field shown for this path
        List<PropertyDisplayedField> fields = microblockDisplayedFieldEditor.getAllPropertyDisplayedFields(path);
        for (PropertyDisplayedField field : fields)
            field.notificationOfDisplayedFieldChange();
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (path != null)
            sb.append(PathInstance.getLastNodeReferenceName(getPath()));
        if (value != null)
            sb.append(" value: ").append(value).append("  ");
        if (path != null)
            sb.append(" path: ").append(getPath()).append("  ");

        // "enable field" is added only when nothing else was printed, so an enabled link with a
        // path or value shows no enable text.
        if (!enableField)
           sb.append("disable field");
        else
        { if (sb.length()==0)
            sb.append("enable field");
        }

        return sb.toString().trim();
    }
}
