package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.text.MessageFormat;

/**
 * An extension of the PropertyDisplayedPiece which is meant to facilitate
 * the {@link MultistateTextDisplayedField}.
 */
public class MultistateTextDisplayedFieldPiece extends PropertyDisplayedFieldPiece
{
    private Path sensorPath;
    private String enableSensorStateTextTargetFullPath;
    private String enabledStatePathPattern;

    /**
     * Constructor
     *
     * @param propertyPath
     * @param editorType
     * @param editorHint
     * @param helpID
     * @param isDesignTimeEditableOnly
     * @param isValueSetOverridable
     * @param overriddenRule
     * @param overriddenEditorType
     * @param providedName
     * @param sensorPath - The <strong>full path</strong> to the sensor to be watched
     * @param enabledStatePathPattern - A pattern which represents the paths to the enabled state properties that correspond
     * to each text state.
     */
    public MultistateTextDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint,
                                             String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable,
                                             boolean isReadOnlyMarkable,
                                             DisplayedFieldRule overriddenRule, EditorType overriddenEditorType,
                                             String providedName, Path sensorPath, String enabledStatePathPattern,
                                             String enableSensorStateTextTargetFullPath)
    {
        // The super constructor receives null in place of a custom displayed-field class, so this
        // piece always builds a MultistateTextDisplayedField.
        super(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule,
                overriddenEditorType, null, providedName);
        this.sensorPath = sensorPath;
        this.enableSensorStateTextTargetFullPath = enableSensorStateTextTargetFullPath;
        this.enabledStatePathPattern = enabledStatePathPattern;
    }

    public EditorDefinitionPiece copy(boolean forHelp)
    {
        // The copy carries all three sensor-related fields, so any new field must be added here
        // too.
        return new MultistateTextDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly,
                isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, externalName, sensorPath,
                enabledStatePathPattern, enableSensorStateTextTargetFullPath);
    }

    protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor,
            PropertyInfo propertyInfo)
    {
        return new MultistateTextDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType,
                editorHint, this, determineRule(propertyInfo));
    }

    public Path getSensorPath()
    {
        return sensorPath;
    }

    /**
     * @return the enabledStatePathPattern
     */
    public String getEnabledStatePathPattern()
    {
        return enabledStatePathPattern;
    }

    public String getEnableSensorStateTextTargetFullPath()
    {
        return enableSensorStateTextTargetFullPath;
    }

    /**
     * Generates a path to the corresponding enable state property based on the index given.
     *
     * @param index
     * @return
     */
    public Path getEnabledStatePath(int index)
    {
        // With no pattern, this returns null; callers can check hasEnabledStatePath first.
        if (enabledStatePathPattern == null)
        {
            return null;
        }
        // Single quotes are doubled so MessageFormat keeps them as literal text and only
        // placeholders such as {0} are replaced.
        String pattern = enabledStatePathPattern.replace("'", "''");
        // MessageFormat formats the int with grouping for the default locale, so an index of 1000
        // becomes "1,000" in an en-US locale.
        String str = MessageFormat.format(pattern, index);
        return PathInstance.createPathObjectFromFullPath(str);
    }

    public boolean hasEnabledStatePath()
    {
        return enabledStatePathPattern != null;
    }
}
