/*
 * Exposes each tree setting as a writable true/false field backed by the operator's stored
 * preferences. The constructor reads the preferences once and keeps one Value per setting.
 * getValue and setValue then work only on that in-memory map, keyed by the association's
 * expression, which must name a setting exactly. Nothing is saved until validate runs, which
 * writes every setting that currently holds true back through TreeSettings.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.trees.TreeSetting;
import com.callazo.green.web.trees.TreeSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ValueBinder for managing Folder Tree Settings that are stored in the operator's preferences.
 */
public class TreeSettingsValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction
{
    CoreDataSession cds;

    TreeSettings treeSettings;

    private final Map<TreeSetting,  Value> fields = new HashMap<TreeSetting,  Value>();

    public TreeSettingsValueBinder(CoreDataSession cds)
    {
        this.cds = cds;
        // This must run before initializeValues, which asks treeSettings whether each setting is
        // enabled.
        treeSettings = new TreeSettings(cds.getOperator().getPreferences(cds));
        initializeValues();
    }

    private void initializeValues()
    {
        for (TreeSetting field : TreeSetting.values())
        {
            Value val = new Value((short) 1);
            val.init(Boolean.toString(treeSettings.isSettingEnabled(field)));
            fields.put(field, val);
        }
    }

    private Value getValueObjectForAssociation(Association assoc)
    {
        // The expression is looked up with enum valueOf, so a name that matches no setting throws
        // IllegalArgumentException instead of returning null.
        return fields.get(TreeSetting.valueOf(((SingleValuedAssociation)assoc).getExpression()));
    }

    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc)
    {
        return null;
    }

    @Override
    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        Value val = getValueObjectForAssociation(assoc);
        return val.getStr();
    }

    @Override
    public void setValue(Association assoc, String value)
            throws CJException
    {
        Value associatedValue = getValueObjectForAssociation(assoc);
        // Only the cached Value changes here; the preference itself is written later by validate.
        associatedValue.set(value);
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        Value val = getValueObjectForAssociation(assoc);
        SingleValuedAssociation association = (SingleValuedAssociation)assoc;
        association.setValueType(val.getDataType());
        association.setWritable();
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        return false;
    }

    @Override
    public ValidationDetails validate(Association assoc, String value) {
        // The value argument is not checked. Instead every setting is scanned and the enabled ones
        // are saved together, so one validate call persists the edits made to all fields. For
        // example, if exactly two settings hold true, only those two are passed to saveSettings.
        Collection<TreeSetting> settings = new ArrayList<TreeSetting>();

        for (TreeSetting setting : TreeSetting.values())
        {
            Value val = fields.get(setting);

            if (val.getBool()) {
                settings.add(setting);
            }
        }

        treeSettings.saveSettings(settings, cds);

        return ValidationDetails.VALID;
    }

}
