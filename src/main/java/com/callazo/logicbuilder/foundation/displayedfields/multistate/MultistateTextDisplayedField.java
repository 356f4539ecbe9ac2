/*
 * Presents a multistate text property for editing and writes the edits back. updateValues picks
 * the editor by whether the piece has a sensor path. With no sensor path it uses a
 * BasicMultistateTextEditor; with one it uses a MultistateWithSensorTextEditor, fed from the
 * sensor property's value and optional per-state enabled flags. The first call creates the editor
 * and later calls refresh it, firing a change notification only when asked. save reads the
 * editor's results and stores them: the basic case through setValue, the sensor case through one
 * batch editor so every write shares a single memento description.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.MultistateTextDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.DisplayedFieldService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ArrayRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * This class controls the display of the MultistateTextDisplayedField and related validations
 */
public class MultistateTextDisplayedField
    extends PropertyDisplayedField
{
    /**
     * Its concrete class is fixed on the first updateValues call by whether the piece has a sensor
     * path, and later calls cast to that same class.
     */
    private MultistateTextEditor multistateTextEditor;
    /**
     * This is the boolean property that switches sensor state text on. It is null when the piece
     * gives no full path, which makes both hasEnabledRnetOption and isRnetEnabled false.
     */
    private Path enableSensorStateTextTargetPath;

    public MultistateTextDisplayedField(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo,
                                        Path propertyPath, EditorType editorType, Object editorHint,
                                        MultistateTextDisplayedFieldPiece displayedFieldPiece,
                                        DisplayedFieldRule overriddenRule)
    {
        super(displayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, overriddenRule);

        // Passing false keeps construction from announcing a change; the editor is always created
        // here, so later methods can use it without a null check.
        updateValues(displayedFieldEditor, propertyInfo, displayedFieldPiece, false);
    }

    private void updateValues(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo,
                              final MultistateTextDisplayedFieldPiece displayedFieldPiece, boolean fireNotification) {
        // This is 0 when the property info is null or its rule is not an ArrayRule.
        int primaryMaximumNumberOfStates = getMaximumNumberOfStates(propertyInfo);

        if (displayedFieldPiece.getSensorPath() == null)
        {
            if ( multistateTextEditor == null )
            {
                multistateTextEditor = new BasicMultistateTextEditor(true, getValue(), primaryMaximumNumberOfStates);
            }
            else
            {
                ((BasicMultistateTextEditor)multistateTextEditor).updateStates(getValue());
                if ( fireNotification )
                {
                    notificationOfDisplayedFieldChange();
                }
            }
        }
        else
        {
            // The sensor's text and state limit are read from the sensor path through the same
            // editor that supplies the primary value.
            String sensorText = displayedFieldEditor.getPropertyValue(displayedFieldPiece.getSensorPath());
            PropertyInfo sensorPropertyInfo = displayedFieldEditor.getPropertyInfo(displayedFieldPiece.getSensorPath());
            int sensorMaximumNumberOfStates = getMaximumNumberOfStates(sensorPropertyInfo);

            // The path is recomputed on each call so that hasEnabledRnetOption and isRnetEnabled
            // below test the piece's current full path.
            enableSensorStateTextTargetPath = initializeEnabledStateOptionPath();
            boolean[] enabledStates = null;
            // enabledStates stays null without an option path, and it is also null when the piece
            // has no enabled-state paths.
            if (hasEnabledRnetOption())
            {
                enabledStates = determineInitialEnabledStates(sensorMaximumNumberOfStates);
                // The listener keeps the sensor editor's enabled switch in step with the option
                // property; any value other than a case-insensitive "true" disables it.
                displayedFieldEditor.addPropertyChangeListener(new DisplayedFieldEditor.PropertyChangeListener()
                {
                    @Override
                    public void propertyChanged(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value)
                    {
                        if (path.equals(enableSensorStateTextTargetPath))
                        {
                            ((MultistateWithSensorTextEditor)multistateTextEditor).setSensorEnabled(Boolean.parseBoolean(value));
                        }
                    }
                });

            }

            // This is false when there is no option path or the property value does not parse as
            // true.
            boolean isSensorEnabled = isRnetEnabled();

            if ( multistateTextEditor == null )
            {
                multistateTextEditor = new MultistateWithSensorTextEditor(true, getValue(), sensorText, enabledStates, primaryMaximumNumberOfStates, sensorMaximumNumberOfStates, isSensorEnabled);
            }
            else
            {
                ((MultistateWithSensorTextEditor)multistateTextEditor).updateStates(getValue(), sensorText, enabledStates);
                if ( fireNotification )
                {
                    notificationOfDisplayedFieldChange();
                }
            }
        }
    }

    private int getMaximumNumberOfStates(PropertyInfo propertyInfo)
    {
        if ( propertyInfo == null )
            return 0;

        DisplayedFieldRule rule = propertyInfo.getDisplayedFieldRule();

        if ( !(rule instanceof ArrayRule) )
            return 0;

        ArrayRule arrayRule = (ArrayRule)rule;

        return arrayRule.getMaximumNumberOfStates();
    }

    public MultistateTextEditor getMultistateTextEditor()
    {
        return multistateTextEditor;
    }

    /**
     * Only the two known editor classes are handled; any other editor saves nothing.
     */
    public void save()
    {
        if ( multistateTextEditor instanceof BasicMultistateTextEditor )
        {
            BasicMultistateTextEditor basicMultistateTextEditor = (BasicMultistateTextEditor)multistateTextEditor;
            BasicMultistateTextEditor.Results results = basicMultistateTextEditor.buildResults();

            // The overridden setValue also refreshes the editor from the stored value and fires
            // the change notification.
            setValue(results.getMultistateText());

            // Notify the evaluating microblock that the displayed field changed.
            DisplayedFieldService.notifyDisplayedFieldChanged(null, (Microblock)getDisplayedFieldEditor().getEvaluator());
        }
        else if ( multistateTextEditor instanceof MultistateWithSensorTextEditor )
        {
            MultistateWithSensorTextEditor multistateWithSensorTextEditor = (MultistateWithSensorTextEditor)multistateTextEditor;
            MultistateWithSensorTextEditor.Results results = multistateWithSensorTextEditor.buildResults();

            // Create a memento for the change.  All changes are grouped under the same description created here.
            CompoundMemento.Description description = new CompoundMemento.Description()
            {
                public String getDescription(LanguageInfo languageInfo)
                {
                    return "State text field changed";
                }
            };

            // This check comes after the results are built but before any write, so a definition
            // editor leaves every property unchanged.
            DisplayedFieldEditor displayedFieldEditor = getDisplayedFieldEditor();
            if (displayedFieldEditor instanceof MicroblockDefinitionDisplayedFieldEditor)
                // Only instance editors can create a batch editor.
                return;

            PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = ((MicroblockInstanceDisplayedFieldEditor)displayedFieldEditor).createBatchEditor(description);

            // The primary text, sensor text and enabled flags all go through the batch editor, so
            // they are grouped under the one description.
            setPropertyValue(propertyDisplayedFieldEditor, propertyPath, results.getPrimaryMultistateText());
            MultistateTextDisplayedFieldPiece displayedFieldPiece = (MultistateTextDisplayedFieldPiece)getDisplayedFieldPiece();
            setPropertyValue(propertyDisplayedFieldEditor, displayedFieldPiece.getSensorPath(), results.getSensorMultistateText());


            // Worked example: with 3 result flags, a sensor maximum of 5 and the option on, states
            // 0 to 2 take the results and states 3 and 4 are set to false. With the option off,
            // finalIndex stays 0 and all 5 states are set to false.
            if ( displayedFieldPiece.hasEnabledStatePath() )
            {
                int finalIndex = 0;
                if ( isRnetEnabled() ) {
                for (int i = 0; i < results.getEnabled().length; i++)
                {
                    boolean isEnabledState = results.getEnabled()[i];
                    Path path = displayedFieldPiece.getEnabledStatePath(i);
                    setPropertyValue(propertyDisplayedFieldEditor, path, Boolean.toString(isEnabledState));
                    finalIndex = i + 1;
                }
                }
                // Clear the enabled flag of every remaining sensor state.
                for (int i = finalIndex; i < multistateWithSensorTextEditor.getSensorMaximumNumberOfStates(); i++) {
                    Path path = displayedFieldPiece.getEnabledStatePath(i);
                    setPropertyValue(propertyDisplayedFieldEditor, path, Boolean.toString(false));
                }
            }
        }
    }

    /**
     * The property info is looked up through the field's editor, but the value is written through
     * the given batch editor.
     */
    private void setPropertyValue(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, Path path, String valueToSet)
    {
        PropertyInfo propertyInfo = displayedFieldEditor.getPropertyInfo(path);
        propertyDisplayedFieldEditor.setPropertyValue(propertyInfo, path, valueToSet, 1);
    }

    /**
     * One property is read per state index from 0 to the maximum minus 1, and missing or non-true
     * values become false. A maximum of 0 gives an empty array.
     */
    private boolean[] determineInitialEnabledStates(int sensorMaximumNumberOfStates)
    {
        MultistateTextDisplayedFieldPiece displayedFieldPiece = (MultistateTextDisplayedFieldPiece)getDisplayedFieldPiece();
        if ( !displayedFieldPiece.hasEnabledStatePath() )
        {
            return null;
        }

        boolean[] enabledStates = new boolean[sensorMaximumNumberOfStates];

        for (int i = 0; i < sensorMaximumNumberOfStates; i++)
        {
            Path path = displayedFieldPiece.getEnabledStatePath(i);
            String propertyValue = displayedFieldEditor.getPropertyValue(path);
            boolean enabled = Boolean.parseBoolean(propertyValue);
            enabledStates[i] = enabled;
        }

        return enabledStates;
    }

    /**
     * The refresh runs whatever the base call returns, and the base result is passed back
     * unchanged.
     */
    public DisplayedFieldError setValue(String value)
    {
        DisplayedFieldError displayedFieldError = super.setValue(value);

        updateValues(displayedFieldEditor, getPropertyInfo(), (MultistateTextDisplayedFieldPiece)getDisplayedFieldPiece(), true);

        return displayedFieldError;
    }

    /**
     * This re-reads the property values into the existing editor without firing a change
     * notification.
     */
    public void updateValues()
    {
        updateValues(displayedFieldEditor, getPropertyInfo(), (MultistateTextDisplayedFieldPiece)getDisplayedFieldPiece(), false);
    }

    private boolean hasEnabledRnetOption()
    {
        return enableSensorStateTextTargetPath != null;
    }

    private boolean isRnetEnabled()
    {
        if ( enableSensorStateTextTargetPath == null )
            return false;

        String propertyValue = displayedFieldEditor.getPropertyValue(enableSensorStateTextTargetPath);

        return Boolean.parseBoolean(propertyValue);
    }

    private Path initializeEnabledStateOptionPath()
    {
        String businessPath = ((MultistateTextDisplayedFieldPiece)getDisplayedFieldPiece()).getEnableSensorStateTextTargetFullPath();

        if (businessPath == null)
            return null;

        return PathInstance.createPathObjectFromFullPath(businessPath);
    }

    /**
     * A null result from the editor means the field is valid; otherwise its error is wrapped for
     * the displayed-field API.
     */
    public DisplayedFieldError validateFieldStandAlone()
    {
        EditorFieldError error = multistateTextEditor.validate();

        if ( error == null )
            return null;

        return new Error(error);
    }

    /**
     * This adapts an EditorFieldError to DisplayedFieldError; the language argument is ignored and
     * the editor's message is returned as is.
     */
    public class Error
        implements DisplayedFieldError
    {
        private EditorFieldError error;

        public Error(EditorFieldError error)
        {
            this.error = error;
        }

        public String getMessage(LanguageInfo languageInfo)
        {
            return error.getMessage();
        }
    }


}
