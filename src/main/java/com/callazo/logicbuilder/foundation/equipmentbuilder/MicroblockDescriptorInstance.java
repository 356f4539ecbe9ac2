/*
 * Wraps one microblock of a control program as a design-time descriptor, so callers can read and
 * change its properties either by GQL expression or by well-known property. Reads go straight to
 * the microblock's values in a value set, which defaults to the one given at construction. Writes
 * go through a displayed-field editor that is created lazily and rebuilt whenever the target value
 * set changes. Any error the editor reports becomes a LogicRendererException, localized with the
 * stored language info. Setters for well-known properties do nothing when the microblock does not
 * define that property.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.salamander.api.logic.LogicRendererException;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.logic.ValueSet;

import java.awt.Rectangle;
import java.util.List;

/**
 * @exclude
 */
public class MicroblockDescriptorInstance implements MicroblockDescriptor, DesignTimeEnabled {

    /**
     * Paired with LOG_ENABLE: getTrendHistorianPath strips LOG_ENABLE from the end of the
     * trend-enable path and appends this suffix in its place.
     */
    private static final String HISTORICAL_TRENDING_ENABLE = "/BOOL[@reference-name='historical_trending_enable']";
    private static final String LOG_ENABLE = "/BOOL[@reference-name='log_enable']";

    private Foundation foundation;
    private ControlProgram controlProgram;
    private Microblock microblock;
    /**
     * Value set used by every read and write that is not given an explicit ValueSet.
     */
    private ValueSetIdentifier defaultValueSetIdentifier;
    private LanguageInfo appliactionLanguageInfo;
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private CompileVersion compileAsVersion;
    /**
     * Null until the first write through ensureDisplayFieldEditorExists, then reused while its
     * value set name matches the requested one.
     */
    private MicroblockDisplayedFieldEditor displayedFieldEditor;

    /**
     * Only stores collaborators; no editor is built until a property is first written.
     */
    public MicroblockDescriptorInstance(Foundation foundation, ControlProgram controlProgram, Microblock microblock,
                                        ValueSetIdentifier valueSetIdentifier, LanguageInfo appliactionLanguageInfo,
                                        DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                        CompileVersion compileAsVersion) {
        this.foundation = foundation;
        this.controlProgram = controlProgram;
        this.microblock = microblock;
        this.defaultValueSetIdentifier = valueSetIdentifier;
        this.appliactionLanguageInfo = appliactionLanguageInfo;
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.compileAsVersion = compileAsVersion;
    }

    public String getDefinitionName() {
        return microblock.getDefinitionName();
    }

    @Override
    public boolean isDesignTime() {
        return true;
    }

    /**
     * Returns null when the microblock has no display-name well-known property; otherwise reads it
     * from the default value set without touching the editor.
     */
    public String getDisplayName() {
        Path namePath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        if (namePath == null) {
            return null;
        }
        return microblock.getPropertyValue(namePath, defaultValueSetIdentifier);
    }

    /**
     * A microblock without a display-name property makes this a silent no-op, so the caller cannot
     * tell a skipped write from a successful one.
     */
    @Override
    public void setDisplayName(String displayName) throws LogicRendererException {
        Path namePath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        if (namePath == null) {
            return;
        }
        setPropertyInternal(namePath, displayName, defaultValueSetIdentifier);
    }

    public String getDescription() {
        Path namePath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DESCRIPTION);
        if (namePath == null) {
            return null;
        }
        return microblock.getPropertyValue(namePath, defaultValueSetIdentifier);
    }

    public void setDescription(String description) throws LogicRendererException {
        Path namePath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DESCRIPTION);
        if (namePath == null) {
            return;
        }
        setPropertyInternal(namePath, description, defaultValueSetIdentifier);
    }

    /**
     * Shared write path: the editor is first made to match valueSetIdentifier, and a non-null
     * DisplayedFieldError means the value was rejected, which is rethrown with its message in the
     * application language.
     */
    private void setPropertyInternal(Path path, String newValue, ValueSetIdentifier valueSetIdentifier)
            throws LogicRendererException {
        ensureDisplayFieldEditorExists(valueSetIdentifier);
        DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(path, newValue);
        if (displayedFieldError != null) {
            throw new LogicRendererException(displayedFieldError.getMessage(appliactionLanguageInfo));
        }
    }

    /**
     * The comparison is by value set name against the editor's identifier, so writes that
     * alternate between two value sets rebuild the editor on every call.
     */
    private void ensureDisplayFieldEditorExists(ValueSetIdentifier valueSetIdentifier) {
        // Recreate the editor only when none exists yet or the value set has changed
        if (displayedFieldEditor == null ||
            !valueSetIdentifier.getName().equals(displayedFieldEditor.getValueSetIdentifier())) {
            // The definition builds the editor from the program's logic list, getUndoLord() and
            // the service director; the cast relies on it returning a
            // MicroblockDisplayedFieldEditor.
            displayedFieldEditor = (MicroblockDisplayedFieldEditor)
                microblock.getDefinition().createDisplayedFieldEditor(
                    displayedFieldEditorInfo, controlProgram.getLogicBlock().getLogicList(),
                    microblock, controlProgram.getUndoLord(), foundation.getServiceDirector(),
                    valueSetIdentifier);
        }
    }

    /**
     * The literal .reference-name bypasses the editor and sets the name directly on the
     * microblock, ignoring valueSet.
     */
    public void setProperty(String gqlExpression, String value, ValueSet valueSet) throws LogicRendererException {
        if (".reference-name".equals(gqlExpression)){
            microblock.setReferenceName(value);
        } else {
            // An expression that resolves to no path is an error here, unlike in the two-argument
            // overload.
            Path path = microblock.getMicroblockDefinition().getPathFromGQL(gqlExpression);

            if (path == null) {
                throw new LogicRendererException("Unable to find gqlExpression " + gqlExpression +
                        " for " + getReferenceName() + " trying to set value to " + value + " in value set " + valueSet.getName());
            }

            // The lookup is by name, so the ValueSet argument only has to carry a name the
            // program's value set lord knows.
            ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSet.getName());
            if(valueSetIdentifier == null) {
                throw new LogicRendererException("Internal error. Failed to find value set "+valueSet);
            }

            setPropertyInternal(path, value, valueSetIdentifier);
        }
    }

    /**
     * Unlike the ValueSet overload, an unresolvable expression is silently ignored, and writes go
     * to the default value set.
     */
    public void setProperty(String gqlExpression, String value) throws LogicRendererException {
        if (".reference-name".equals(gqlExpression)){
            microblock.setReferenceName(value);
        } else {
            Path path = microblock.getMicroblockDefinition().getPathFromGQL(gqlExpression);

            if (path != null) {
                setPropertyInternal(path, value, defaultValueSetIdentifier);
            }
        }

    }


    /**
     * Any exception while reading is swallowed, so null means either no value or a failed lookup.
     */
    public String getProperty(String gqlExpression) {
        String value = null;
        if(gqlExpression.equals(".reference-name")) {
            value = microblock.getReferenceName();
        } else {
            try{
                value = getPropertyValueInternal(gqlExpression, defaultValueSetIdentifier);
            } catch(Exception e) {
                // ignore and return null
            }
        }
        return value;
    }

    /**
     * Unlike the single-argument overload, .reference-name gets no special case here and is
     * resolved as an ordinary GQL expression; any exception, including one from the value-set
     * lookup, yields null.
     */
    public String getProperty(String gqlExpression, ValueSet valueSet) {
        String value = null;
        try {
            ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSet.getName());
            value = getPropertyValueInternal(gqlExpression, valueSetIdentifier);
        } catch(Exception e) {
            // ignore and return null
        }
        return value;
    }

    private String getPropertyValueInternal(String gqlExpression, ValueSetIdentifier valueSet) {
        Path path = microblock.getMicroblockDefinition().getPathFromGQL(gqlExpression);

        if (path != null) {
            return microblock.getPropertyValue(path, valueSet);
        }

        return null;
    }

    /**
     * True only when there is exactly one output receptacle and its type is BINARY; zero
     * receptacles, several receptacles or a null list throw instead of returning false.
     */
    public boolean isDigitial() throws Exception {
        List<Receptacle> receptacles =   microblock.getOutputReceptacles();
        if(receptacles != null && !receptacles.isEmpty() && receptacles.size()==1) {
            Receptacle receptacle = receptacles.get(0);
            Type type = receptacle.getType();
            return type == Type.BINARY;
        }
        throw new Exception("Cannot determine if " + getDisplayName() + " is digitial or not.");
    }

    public String getReferenceName() {
        return microblock.getReferenceName();
    }

    /**
     * Unlike setProperty with .reference-name, this goes through the editor for the default value
     * set, so a rejected name surfaces as a LogicRendererException.
     */
    @Override
    public void setReferenceName(String referenceName) throws LogicRendererException {
        ensureDisplayFieldEditorExists(defaultValueSetIdentifier);
        DisplayedFieldError displayedFieldError = displayedFieldEditor.setReferenceName(referenceName);
        if (displayedFieldError != null) {
            throw new LogicRendererException(displayedFieldError.getMessage(appliactionLanguageInfo));
        }
    }

    @Override
    public void enableTrend(boolean trend) throws LogicRendererException {
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.TREND_ENABLE, Boolean.toString(trend), defaultValueSetIdentifier);
    }

    public boolean isTrendEnabled() {
        return isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.TREND_ENABLE, defaultValueSetIdentifier);
    }

    private Path getTrendHistorianPath() {
        Path trendingPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.TREND_ENABLE);
        if (trendingPath == null) {
            return null;
        }
        String path = trendingPath.getPath();
        if (!path.endsWith(LOG_ENABLE)) {
            return null;
        }
        path = path.substring(0, path.length() - LOG_ENABLE.length());
        Path historianPath = new PathInstance(path + HISTORICAL_TRENDING_ENABLE, "value");
        return historianPath;
    }

    /**
     * Does nothing when there is no historian path; a rejection is printed with the microblock
     * definition and its stack trace instead of reaching the caller.
     */
    public void enableTrendHistorian(boolean trend) throws LogicRendererException {
        Path historianPath = getTrendHistorianPath();
        if (historianPath == null) {
            return;
        }
        try {
            setPropertyInternal(historianPath, Boolean.toString(trend), defaultValueSetIdentifier);
        } catch (LogicRendererException e) {
            System.out.println("Microblock: " + microblock.getMicroblockDefinition());
            e.printStackTrace();
        }
    }

    /**
     * Reads the derived path directly from the microblock; only the exact string true counts as
     * enabled.
     */
    public boolean isTrendHistorianEnabled() {
        Path historianPath = getTrendHistorianPath();
        if (historianPath == null) {
            return false;
        }
        String propertyValue = microblock.getPropertyValue(historianPath, defaultValueSetIdentifier);
        return "true".equals(propertyValue);
    }

    @Override
    public void setIsAlarmSource(boolean alarm) throws LogicRendererException {
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.IS_ALARM_SOURCE, Boolean.toString(alarm), defaultValueSetIdentifier);
    }

    /**
     * Writes 1 or 0 when the property's editor type is BIT_ONE_ZERO, otherwise true or false, so
     * the text matches the property's editor.
     */
    @Override
    public void setAlarmEnable(boolean alarm) throws LogicRendererException {
        String value = Boolean.toString(alarm);
        if (isBitType(WellKnownPropertyConstants.ALARM_ENABLED)) {
            value = alarm ? "1" : "0";
        }
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.ALARM_ENABLED, value, defaultValueSetIdentifier);
    }

    /**
     * A property that the definition has no info for gives false, so the caller falls back to the
     * boolean text form.
     */
    private boolean isBitType(WellKnownProperty wellKnownProperty) {
        Path propertyPath = microblock.getWellKnownPropertyXPath(wellKnownProperty);
        PropertyInfo propertyInfo = microblock.getMicroblockDefinition().getPropertyInfo(propertyPath, true);
        return propertyInfo != null && propertyInfo.getEditorType() == EditorType.BIT_ONE_ZERO;
    }

    /**
     * Checks six alarm-related well-known properties in order and stops at the first that reads as
     * true in the named value set.
     */
    public boolean isAlarmEnable(ValueSet valueSet) {
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSet.getName());
        return isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.POTENTIAL_ALARM_SOURCE, valueSetIdentifier) ||
                isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.ALARM_ENABLED, valueSetIdentifier) ||
                isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.ALARM_HIGH_LIMIT_ENABLED, valueSetIdentifier) ||
                isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.ALARM_LOW_LIMIT_ENABLED, valueSetIdentifier) ||
                isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.RETURN_TO_NORMAL, valueSetIdentifier) ||
                isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.FAULT_ENABLE, valueSetIdentifier);
    }

    /**
     * A missing property and any value other than the exact lowercase string true both give false.
     */
    private boolean isBooleanWellKnownPropertyTrue(WellKnownProperty property, ValueSetIdentifier valueSetIdentifier) {
        Path wellKnownPropertyXPath = microblock.getWellKnownPropertyXPath(property);
        if (wellKnownPropertyXPath == null) {
            return false;
        }
        String propertyValue = microblock.getPropertyValue(wellKnownPropertyXPath, valueSetIdentifier);
        return "true".equals(propertyValue);
    }

    /**
     * Always writes 1 or 0, without the bit-type check that setAlarmEnable makes.
     */
    @Override
    public void setAlarmEnableLowLimit(boolean alarm) throws LogicRendererException {
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.ALARM_LOW_LIMIT_ENABLED, alarm? "1" : "0", defaultValueSetIdentifier);
    }

    @Override
    public void setAlarmEnableHighLimit(boolean alarm) throws LogicRendererException {
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.ALARM_HIGH_LIMIT_ENABLED, alarm ? "1" : "0", defaultValueSetIdentifier);
    }

    public boolean isNetworkVisible(ValueSet valueSet) {
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSet.getName());
        return isBooleanWellKnownPropertyTrue(WellKnownPropertyConstants.NETWORK_VISIBLE, valueSetIdentifier);
    }

    @Override
    public void setNetworkVisible(boolean visible) throws LogicRendererException {
        setWellKnownPropertyIfPresent(WellKnownPropertyConstants.NETWORK_VISIBLE, Boolean.toString(visible), defaultValueSetIdentifier);
    }

    /**
     * Common guard for the well-known setters: a property the microblock does not define is
     * skipped without error.
     */
    private void setWellKnownPropertyIfPresent(WellKnownProperty wellKnownProperty, String value,
                                               ValueSetIdentifier valueSetIdentifier)
            throws LogicRendererException {
        Path wellKnownPropertyXPath = microblock.getWellKnownPropertyXPath(wellKnownProperty);
        if (wellKnownPropertyXPath == null) {
            return;
        }
        setPropertyInternal(wellKnownPropertyXPath, value, valueSetIdentifier);
    }

    /**
     * Reports only whether a units property exists, not its value.
     */
    public boolean hasUnits() {
        Path wellKnownPropertyXPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.UNITS);
        return wellKnownPropertyXPath != null;
    }

    /**
     * Writes two attributes on the object-id element in order: the number (for example 5 as "5"),
     * then is-value-user-preset as true. If the first write is rejected, the exception stops the
     * second.
     */
    public void setObjectIDInstance(int number)  throws LogicRendererException{
        Path objectIDPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.OBJECT_ID);
        if (objectIDPath == null) {
            return;
        }
        Path objectInstancePath = new PathInstance(objectIDPath.getPath(), "object-instance-number");
        Path isUserPresetPath = new PathInstance(objectIDPath.getPath(), "is-value-user-preset");
        setPropertyInternal(objectInstancePath, Integer.toString(number), defaultValueSetIdentifier);
        setPropertyInternal(isUserPresetPath, "true", defaultValueSetIdentifier);
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public Rectangle getBounds() {
        return microblock.getBounds();
    }

    /**
     * Returns the value set lord's default identifier, not the defaultValueSetIdentifier held by
     * this instance.
     */
    public ValueSet getDefaultValueSet() {
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }
}
