/*
 * Validates the property values of every microblock in a control program by building each
 * microblock's displayed-field editor against a headless interaction that collects the fields
 * instead of drawing them, then asking each field to validate itself. validate starts at the
 * program's top logic block, and validateLogicBlock checks that level's microblocks before
 * recursing into each multiblock, keeping a MultiblockHeritageStack in step so that each error
 * records where its microblock sits. Each microblock is checked once per value set, and its field
 * findings from all value sets are pooled into a single PropertyError. Trend microblocks also get
 * a notification threshold check against max samples, which adds separate error or warning
 * entries. Cancellation is polled between microblocks, multiblocks and value sets.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.TrendObject;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PropertyValueValidator implements ValidationRule {
    /**
     * Shared by every editor build in this validator; it is created once in the constructor from
     * the stub collaborators declared at the end of the class.
     */
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private ServiceDirector serviceDirector;
    private ResourceLookup resourceLookup;
    private LanguageFontRelations languageFontRelations;


    public PropertyValueValidator(final ServiceDirector serviceDirector,
                                  final ResourceLookup resourceLookup,
                                  final LanguageFontRelations languageFontRelations) {
        this.serviceDirector = serviceDirector;
        this.resourceLookup = resourceLookup;
        this.languageFontRelations = languageFontRelations;


        displayedFieldEditorInfo = new DisplayedFieldEditorInfo(new DummyEditorInteraction(),
                new DummyModifiable(), new DummyLockedFromUser(), new BasicDesignTimeEnabled(true), null);
    }

    /**
     * Validates the displayed property fields of every microblock in the control program, for every value set,
     * descending into multiblocks.
     */
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {

        // Fetched once and reused for every microblock at every nesting level, so each microblock
        // is checked against the same value sets.
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();

        // The heritage stack starts at the top logic block, and validateMultiblocks pushes and
        // pops it as the walk enters and leaves multiblocks.
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        validateLogicBlock(validationCancellation, controlProgram.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);
    }

    /**
     * Checks every microblock directly in this logic block first, then descends into its
     * multiblocks. The caller must pass a heritage stack already positioned at this block.
     */
    public void validateLogicBlock(ValidationCancellation validationCancellation, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage, List<ValueSetIdentifier> valueSetIdentifiers) {
        Iterator<Microblock> iterator = logicBlock.getLogicList().getMicroblocks().iterator();
        // Cancellation is checked before each microblock. After a cancel, validateMultiblocks is
        // still called, but its own loop condition stops it before any multiblock is visited.
        while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            Microblock microblock = iterator.next();

            checkMicroblockForErrors(validationCancellation,
                    logicBlock,
                    microblock,
                    mistakeDestinationList,
                    heritage,
                    valueSetIdentifiers);
        }

        validateMultiblocks(validationCancellation, logicBlock, equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);
    }

    private void validateMultiblocks(ValidationCancellation validationCancellation,
                                     LogicBlock logicBlock,
                                     EquipmentClassification equipmentClassification,
                                     ErrorList mistakeDestinationList,
                                     MultiblockHeritageStack heritage,
                                     List<ValueSetIdentifier> valueSetIdentifiers) {
        List multiblocks = logicBlock.getLogicList().getMultiblocks();

        for (Iterator iterator = multiblocks.iterator();
             iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {
            // The multiblock list is untyped, so each entry is cast.
            Multiblock multiblock = (Multiblock) iterator.next();

            // The step in and the step out bracket the recursive call, so errors raised inside
            // carry this multiblock's path and later siblings see the parent path again.
            heritage.stepIntoMultiblock(multiblock);

            validateLogicBlock(validationCancellation, multiblock.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);

            heritage.stepOutOfMultiblock();

        }
    }

    private void checkMicroblockForErrors(ValidationCancellation validationCancellation,
                                          LogicBlock logicBlock,
                                          Microblock microblock,
                                          ErrorList mistakeDestinationList,
                                          MultiblockHeritageStack heritage, List<ValueSetIdentifier> valueSetIdentifiers) {

        // One interaction is used per microblock, so errors from all value sets accumulate in its
        // list. The collected fields are cleared after each value set.
        ValidatingInteraction interaction = new ValidatingInteraction();

        for (Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator(); valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {

            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            MicroblockDefinition microblockDefinition = microblock.getMicroblockDefinition();

            // The editor is rebuilt for each value set, so its fields reflect that set's values. A
            // null editor simply contributes no fields.
            DisplayedFieldEditor displayedFieldEditor = microblockDefinition.createDisplayedFieldEditor(
                    displayedFieldEditorInfo, logicBlock.getLogicList(), microblock, null, serviceDirector, valueSetIdentifier);
            if (displayedFieldEditor != null) {

                // Building the UI makes the interaction's createDisplayedFieldComponent receive
                // each displayed field, which is how the fields get collected.
                displayedFieldEditor.buildEditorUI(interaction);
            }

            // Runs even when no editor was built. The field list is then empty, so nothing is
            // added.
            interaction.validateFields(valueSetIdentifier);

            String definitionName = microblockDefinition.getDefinitionName();
            // The trend check runs for each value set, separately from the field errors, and adds
            // its findings straight to the destination list.
            if (TrendObject.isTrendMicroblock(definitionName)) {
                validateNotificationThresholdValue(definitionName, microblock, valueSetIdentifier, heritage, mistakeDestinationList);
            }

        }
        //only if there was an anomaly for any value set on this microblock will it be an error.
        if (!interaction.errors.isEmpty()) {
            // The level comes from all the pooled errors, but the error itself keeps only the
            // first entry's value set for its message.
            PropertyError error = new PropertyError(getErrorLevel(interaction.errors), microblock, heritage, interaction.errors);
            mistakeDestinationList.add(error);
        }
    }

    /**
     * Returns FATAL as soon as any collected error is not a warning, and WARNING otherwise. For
     * example, a warning followed by an error gives FATAL. An empty list would give WARNING, but
     * the caller only reaches here with at least one error.
     */
    private ErrorLevel getErrorLevel(List<ErrorInformation> errors) {
        for (ErrorInformation errorInformation : errors) {
            if (!errorInformation.error.isWarning())
                return ErrorLevel.FATAL;
        }
        return ErrorLevel.WARNING;
    }

    /**
     * Checks the notification threshold of each trend object of the microblock against its max samples value:
     * above the max samples is an error, above half of it is a warning.
     *
     * @param definitionName is the microblock definition name for one of the trend microblocks.
     */
    private void validateNotificationThresholdValue(String definitionName, Microblock microblock,
                                                    ValueSetIdentifier valueSetIdentifier,
                                                    MultiblockHeritageStack heritage, ErrorList mistakeDestinationList) {
        // A definition name can map to several trend objects. Each one is checked on its own, and
        // each can add its own entry.
        List<TrendObject> trendMicroblocks = TrendObject.getTrendObjects(definitionName);
        for (TrendObject trend : trendMicroblocks) {

            String bufferSizeValue = microblock.getPropertyValue(trend.getBufferSize(), valueSetIdentifier);
            String notificationThreshValue = microblock.getPropertyValue(trend.getNotificationThreshold(), valueSetIdentifier);
            String useNotificationThreshValue = microblock.getPropertyValue(trend.getUseNotificationThreshold(), valueSetIdentifier);

            String logEnabledValue = microblock.getPropertyValue(trend.getLogEnabled(), valueSetIdentifier);
            try {
                // A null or non-numeric buffer size or threshold throws here and is swallowed by
                // the catch, which skips only this trend object. Boolean.parseBoolean never
                // throws: anything other than a case-insensitive "true", including null, gives
                // false.
                long bufferSize = Long.parseLong(bufferSizeValue);
                long notificationThresh = Long.parseLong(notificationThreshValue);
                boolean logEnabled = Boolean.parseBoolean(logEnabledValue);
                boolean useNotificationThresh = Boolean.parseBoolean(useNotificationThreshValue);

                if (useNotificationThresh && logEnabled) {    // Make sure log is enabled
                    // With max samples 100, a threshold of 101 is an error, 51 is a warning (above
                    // 100 / 2 = 50), and 50 passes. Division is integer, so with 101 samples the
                    // warning limit is still 50.
                    if (notificationThresh > bufferSize) {    // Error
                        mistakeDestinationList.add(
                                new NotificationThresholdError(
                                        notificationThreshValue,
                                        bufferSizeValue,
                                        microblock,
                                        trend.getNotificationThreshold(),
                                        heritage));
                    } else if (notificationThresh > (bufferSize / 2)) { // Warning

                        mistakeDestinationList.add(
                                new NotificationThresholdWarning(
                                        notificationThreshValue,
                                        bufferSizeValue,
                                        microblock,
                                        trend.getNotificationThreshold(),
                                        heritage));
                    }
                }
            } catch (Exception e) {
                //values that can't be parsed are not reported
            }
        }
    }

    /**
     * Stands in for the UI factory: it records each field it is handed instead of creating a
     * component.
     */
    private class ValidatingInteraction extends DisplayedFieldFactoryInteractionAdapter {
        /**
         * errors accumulates over all value sets of one microblock. fields holds only the fields
         * of the value set currently being built.
         */
        private List<ErrorInformation> errors = new ArrayList<ErrorInformation>();
        private List<DisplayedField> fields = new ArrayList<DisplayedField>();

        public ValidatingInteraction() {
        }

        public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier) {

            fields.add(displayedField);

            // No component is created, because the fields are only gathered for validation.
            return null;
        }

        public void validateFields(ValueSetIdentifier valueSetIdentifier) {
            for (DisplayedField displayedField : fields) {
                // A null result means the field's value passed its own check.
                DisplayedFieldError displayedFieldError = displayedField.validateFieldStandAlone();
                if (displayedFieldError != null) {
                    ErrorInformation errorInformation = new ErrorInformation(valueSetIdentifier, displayedFieldError);
                    errors.add(errorInformation);
                }
            }

            // Clearing stops the next value set's build from validating these fields a second
            // time.
            fields.clear();
        }
    }

    /**
     * Pairs a field error with the value set it was found in.
     */
    private class ErrorInformation {
        ValueSetIdentifier valueSetIdentifier;
        DisplayedFieldError error;

        public ErrorInformation(ValueSetIdentifier valueSetIdentifier, DisplayedFieldError error) {
            this.valueSetIdentifier = valueSetIdentifier;
            this.error = error;
        }
    }

    /**
     * One entry per microblock that has at least one field error in any value set, at the level
     * chosen by getErrorLevel.
     */
    public class PropertyError extends ErrorHolder {
        private Microblock microblock;
        private ValueSetIdentifier valueSetIdentifier;

        public PropertyError(ErrorLevel errorLevel, Microblock microblock, MultiblockHeritageStack multiblockHeritageStack, List<ErrorInformation> errors) {
            super(errorLevel);
            this.microblock = microblock;

            // errors must be non-empty or get(0) throws, which the caller's isEmpty check ensures.
            // Only the first error's value set is kept.
            ErrorInformation errorInformation = errors.get(0);
            this.valueSetIdentifier = errorInformation.valueSetIdentifier;

            addSource(microblock, multiblockHeritageStack);
        }

        @Override
        public String getMessage(Locale locale) {
            // The text comes from the locale's language resources under "property-errors-exist",
            // with the microblock's short description for the kept value set as its argument.
            return getLanguageInfo(locale).getText("property-errors-exist", new Object[]{microblock.getShortDescription(valueSetIdentifier)});
        }
    }

    /**
     * Warning entry for a threshold above half of max samples. It records both the microblock
     * source and the property path of the threshold.
     */
    public class NotificationThresholdWarning extends MicroblockPropertyErrorHolder {
        private Microblock microblock;
        private String notificationThreshold;
        private String bufferSize;

        public NotificationThresholdWarning(String notificationThreshold, String bufferSize, Microblock microblock,
                                            Path instancePath, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.WARNING);
            this.notificationThreshold = notificationThreshold;
            this.bufferSize = bufferSize;
            this.microblock = microblock;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }

        @Override
        public String getMessage(Locale locale) {
            // The text is a fixed English literal, and the locale argument is not used.
            return "WARNING  Write every __ samples ('" + notificationThreshold + "') should be less than 50% of Max samples ('" + bufferSize + "')  for microblock '" + microblock.getReferenceName() + "'.";
        }
    }


    /**
     * Fatal counterpart of the warning, raised when the threshold is above max samples itself.
     */
    public class NotificationThresholdError extends MicroblockPropertyErrorHolder {
        private Microblock microblock;
        private String notificationThreshold;
        private String bufferSize;

        public NotificationThresholdError(String notificationThreshold, String bufferSize, Microblock microblock,
                                          Path instancePath, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.FATAL);
            this.notificationThreshold = notificationThreshold;
            this.bufferSize = bufferSize;
            this.microblock = microblock;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }

        @Override
        public String getMessage(Locale locale) {
            return "ERROR  Write every __ samples ('" + notificationThreshold + "') must be less than Max samples ('" + bufferSize + "')  for microblock '" + microblock.getReferenceName() + "'.";
        }
    }

    private class DummyEditorInteraction implements EditorInteraction {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    }


    private class DummyModifiable implements Modifiable {
        public boolean isModified() {
            return false;
        }

        public void setModified(boolean requiresValidation, int reason) {
        }

        public int getModifiedType() {
            return 0;
        }
    }


    private class DummyLockedFromUser implements LockedFromUser {
        public boolean isLockedFromUser() {
            return true;
        }
    }
}
