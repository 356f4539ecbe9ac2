/*
 * Edits the system NAT flag, which is stored as a string at a fixed node path and reached through
 * the session of the given node. initialize parses that string into the inherited boolean state.
 * The setValue override tells this field's own observers about each real change, so other code can
 * react to the toggle. save always writes the current value back as text and clears any error.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

/**
 * Properties system field for whether NAT is enabled.
 */
public class EnableNATField extends AbstractBooleanEditorCoreNodeField
{
    private static final String ENABLE_NAT_PATH = "/trees/config/system/enable_nat";
    /**
     * This observer list belongs to this field instance and is separate from the inherited UI
     * observer. It holds only observers registered through addValueChangedObserver.
     */
    private FieldValueObserverLord observerLord = new FieldValueObserverLord();

    public EnableNATField(boolean fieldEnabled)
    {
        super(fieldEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "Enable NAT";
    }

    @Override
    public void initialize(CoreNode rootNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        CoreNode enableNatNode = rootNode.getSession().getExpectedNode(ENABLE_NAT_PATH);
        // Boolean.parseBoolean treats only "true", in any letter case, as true, so "TRUE" gives
        // true while "yes", an empty string or null all give false.
        boolean enableNat = Boolean.parseBoolean(enableNatNode.getValueString());
        initialize(enableNat, propertiesEditor);
    }

    @Override
    public void setValue(boolean value)
    {
        // The old value is read before super.setValue replaces it; otherwise the comparison below
        // would always see equal values.
        boolean previousValue = getValue();
        super.setValue(value);
        // For example, setting true on a field that already holds true sends nothing, while
        // flipping it from false to true notifies every registered observer once.
        if (value != previousValue)
        {
            observerLord.notifyValueChange(this);
        }
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        CoreNode enableNatNode = saveToNode.getSession().getExpectedNode(ENABLE_NAT_PATH);
        // A boolean needs no validation, so the text from getValueAsString is written straight to
        // the NAT node.
        enableNatNode.setValueString(getValueAsString());
        // Resetting error here clears any earlier state, and save therefore always reports
        // success.
        error = null;
        return error;
    }

    public void addValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer)
    {
        observerLord.addValueChangedObserver(observer);
    }

    public void removeValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer)
    {
        observerLord.removeValueChangedObserver(observer);
    }

}
