/*
 * Checks the Rnet-related constraints of a control program in two phases. A recursive walk,
 * populateValidationInfo, feeds each microblock, including those inside nested multiblocks, to a
 * ValidationInfo. That object sorts them into lists of Rnet-enabled setpoint and schedule blocks,
 * sensor binders, Rnet-enabled blocks and blocks carrying Rnet tags, each paired with its
 * multiblock heritage. validate then reads those lists. When any block is Rnet enabled, it
 * requires exactly one sensor binder, at most one enabled setpoint and one enabled schedule, and
 * unique tag values; otherwise any sensor binder is an error. The definition-name lists are filled
 * once in the constructor and shared by all later calls.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MicroblockAndHeritageContainer;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RnetValidator implements ValidationRule
{
    /**
     * These definition names are matched exactly against each microblock's definition name, and
     * the lists are filled only in the constructor.
     */
    private List<String> scheduleDefinitionNames = new ArrayList<String>();
    private List<String> setpointDefinitionNames = new ArrayList<String>();
    private List<String> sensorBinderDefinitionNames = new ArrayList<String>();
    /**
     * Blocks with these definition names count as Rnet enabled without consulting any property.
     */
    private List<String> inherentlyRnetEnabledDefinitionNames = new ArrayList<String>();
    /**
     * Supplies the choice lookup that turns a tag value into a display name.
     */
    private Librarian librarian;
    /**
     * When true, validate returns at once and reports nothing; the default is false.
     */
    private boolean debugDisableValidation;

    /**
     * The category attached to each reported error, one for each kind of failure that validate can
     * raise.
     */
    public enum ErrorType implements ErrorHolder.ErrorType
    {
        TooManySensorBinders,
        MissingSensorBinder, IllegalSensorBinder, DuplicateRnetTag, TooManySetpoints, TooManySchedules;
    }

    public RnetValidator(Librarian librarian)
    {
        this.librarian = librarian;
        initializeRelatedMicroblocks(librarian);
    }

    private void initializeRelatedMicroblocks(Librarian librarian)
    {
        setpointDefinitionNames.add("m$bsptcs");
        setpointDefinitionNames.add("m$ccnsptcs");
        scheduleDefinitionNames.add("m$bschedcs");
        scheduleDefinitionNames.add("m$ccnschcs");
        sensorBinderDefinitionNames.add("m$snb");
        inherentlyRnetEnabledDefinitionNames.add("m$asvi");
        inherentlyRnetEnabledDefinitionNames.add("m$bsvi");
    }

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification,
                         ErrorList mistakeDestinationList)
    {
        if (isDebugDisableValidation())
            return;
        ValidationInfo validationInfo = new ValidationInfo();
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        ValueSetIdentifier defaultValueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        // The walk must finish before any check runs, because each rule below counts across the
        // whole program rather than within one level.
        populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, defaultValueSetIdentifier);
        // A canceled walk leaves the lists partial, so nothing is reported rather than errors
        // based on an incomplete scan.
        if (validationCancellation.hasValidationBeenCanceled())
            return;

        if (validationInfo.hasAnyRnetEnabledMicroblocks())
        {
            // Setpoint and schedule blocks already reported as too many are collected here so that
            // generateRnetTagMap leaves their tags out of the duplicate search.
            List<MicroblockAndHeritageContainer> ignoreDuplicates = new ArrayList<MicroblockAndHeritageContainer>();

            if (validationInfo.sensorBinderMicroblocks.size() != 1)
            {
                ErrorHolder error;
                if (validationInfo.sensorBinderMicroblocks.size() == 0)
                {
                    error = new ErrorHolder("Must have 1 Sensor Binder microblock if Rnet is enabled in other microblocks.",
                            ErrorLevel.FATAL,
                            ErrorType.MissingSensorBinder);
                } else
                {
                    error = new ErrorHolder("Can only have 1 Sensor Binder microblock if Rnet is enabled in other microblocks.",
                            ErrorLevel.FATAL,
                            ErrorType.TooManySensorBinders);
                }

                addSources(error, validationInfo.sensorBinderMicroblocks);
                // With no binder there is nothing to point at, so the Rnet-enabled blocks become
                // the sources instead. With two or more binders, only the binders are listed.
                if (validationInfo.sensorBinderMicroblocks.size() == 0)
                {
                    addSources(error, validationInfo.rnetEnabledMicroblocks);
                }

                mistakeDestinationList.add(error);
            }

            // This list holds only blocks of a setpoint definition whose Rnet-enabled property
            // reads "true", so two disabled setpoint blocks raise nothing here.
            if (validationInfo.rnetEnabledSetpointMicroblocks.size() > 1)
            {
                ErrorHolder error = new ErrorHolder("Only one Setpoint microblock can be used on Rnet",
                        ErrorLevel.FATAL,
                        ErrorType.TooManySetpoints);
                addSources(error, validationInfo.rnetEnabledSetpointMicroblocks);
                mistakeDestinationList.add(error);
                ignoreDuplicates.addAll(validationInfo.rnetEnabledSetpointMicroblocks); // Don't also notify there are duplicate tags
            }

            // The same rule applies to schedules, and the offending blocks are also kept out of
            // the duplicate-tag pass.
            if (validationInfo.rnetEnabledScheduleMicroblocks.size() > 1)
            {
                ErrorHolder error = new ErrorHolder("Only one Schedule microblock can be used on Rnet",
                        ErrorLevel.FATAL,
                        ErrorType.TooManySchedules);
                addSources(error, validationInfo.rnetEnabledScheduleMicroblocks);
                mistakeDestinationList.add(error);
                ignoreDuplicates.addAll(validationInfo.rnetEnabledScheduleMicroblocks); // Don't also notify there are duplicate tags
            }

            lookForDuplicateRnetTags(validationInfo, ignoreDuplicates, mistakeDestinationList, defaultValueSetIdentifier);
        } else if (!validationInfo.sensorBinderMicroblocks.isEmpty())
        {
            ErrorHolder error = new ErrorHolder("Sensor Binder microblock require at least one Rnet enabled microblock.",
                    ErrorLevel.FATAL,
                    ErrorType.IllegalSensorBinder);
            addSources(error, validationInfo.sensorBinderMicroblocks);
            mistakeDestinationList.add(error);
        }
    }

    private void populateValidationInfo(ValidationCancellation validationCancellation, ValidationInfo validationInfo, LogicBlock logicBlock, MultiblockHeritageStack heritage, ValueSetIdentifier valueSetIdentifier)
    {
        // Cancellation is checked before each microblock, so a canceled walk stops at the current
        // level and then unwinds through each recursive caller.
        Iterator<Microblock> iterator = logicBlock.getLogicList().getMicroblocks().iterator();
        while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
        {
            Microblock microblock = iterator.next();
            // A multiblock is recorded with its parent's heritage before its children are visited;
            // the stack is pushed only for the nested blocks.
            validationInfo.processMicroblock(microblock, heritage, valueSetIdentifier);
            if (microblock.isMultiblock())
            {
                // The push and pop bracket the recursion, so entries added inside record the
                // deeper path and later siblings see the original depth again.
                heritage.stepIntoMultiblock((Multiblock)microblock);
                populateValidationInfo(validationCancellation, validationInfo, ((Multiblock)microblock).getLogicBlock(), heritage, valueSetIdentifier);
                heritage.stepOutOfMultiblock();
            }
        }
    }

    /**
     * It is an inner, non-static class so that it can read the outer definition-name lists. One
     * instance serves a single validate call.
     */
    private class ValidationInfo
    {
        List<MicroblockAndHeritageContainer> rnetEnabledScheduleMicroblocks = new ArrayList<MicroblockAndHeritageContainer>();
        List<MicroblockAndHeritageContainer> rnetEnabledSetpointMicroblocks = new ArrayList<MicroblockAndHeritageContainer>();
        List<MicroblockAndHeritageContainer> rnetTagMicroblocks = new ArrayList<MicroblockAndHeritageContainer>();
        List<MicroblockAndHeritageContainer> rnetEnabledMicroblocks = new ArrayList<MicroblockAndHeritageContainer>();
        List<MicroblockAndHeritageContainer> sensorBinderMicroblocks = new ArrayList<MicroblockAndHeritageContainer>();

        public void processMicroblock(Microblock microblock, MultiblockHeritageStack heritage, ValueSetIdentifier valueSetIdentifier)
        {
            // A block may land in several lists. The setpoint and schedule lists require the
            // Rnet-enabled property to read "true", while sensor binders are counted whatever
            // their settings.
            addIfPresent(setpointDefinitionNames, microblock, heritage, rnetEnabledSetpointMicroblocks, true, valueSetIdentifier);
            addIfPresent(scheduleDefinitionNames, microblock, heritage, rnetEnabledScheduleMicroblocks, true, valueSetIdentifier);
            addIfPresent(sensorBinderDefinitionNames, microblock, heritage, sensorBinderMicroblocks, false, valueSetIdentifier);
            
            // Three cases decide Rnet-enabled membership and tag collection. Inherent definitions
            // count as enabled and are tag-checked. A block with an Rnet-enabled property counts
            // as enabled and is tag-checked only when the property reads "true", so a "false"
            // value also excludes it from the tag checks. A block without that property is never
            // counted as enabled, but its tags are still collected.
            if (!addIfPresent(inherentlyRnetEnabledDefinitionNames, microblock, heritage, rnetEnabledMicroblocks, false, valueSetIdentifier))
            {
                PathWithDisplayName rnetEnabledPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.RNET_ENABLED);
                if (rnetEnabledPath != null)
                {
                    String value = microblock.getPropertyValue(rnetEnabledPath, valueSetIdentifier);
                    if ("true".equals(value))
                    {
                        rnetEnabledMicroblocks.add(new MicroblockAndHeritageContainer(microblock, heritage));
                        addIfHasRnetTags(microblock, heritage);
                    }
                } else
                {
                    addIfHasRnetTags(microblock, heritage);
                }
            } else
            {
                addIfHasRnetTags(microblock, heritage);
            }
        }

        private void addIfHasRnetTags(Microblock microblock, MultiblockHeritageStack heritage)
        {
            if (RnetValidator.this.hasRnetTags(microblock.getMicroblockDefinition()))
                rnetTagMicroblocks.add(new MicroblockAndHeritageContainer(microblock, heritage));
        }

        private boolean addIfPresent(List<String> listInQuestion, Microblock microblock, MultiblockHeritageStack multiblockHeritageStack,
                                     List<MicroblockAndHeritageContainer> destinationList, boolean onlyIfRnetEnabled, ValueSetIdentifier valueSetIdentifier)
        {
            for (String microblockDefinitionName : listInQuestion)
            {
                // Only the first matching name adds the block, and the return value tells the
                // caller whether it was added. With onlyIfRnetEnabled set, a definition that lacks
                // the Rnet-enabled property is treated as disabled.
                if (microblockDefinitionName.equals(microblock.getMicroblockDefinition().getDefinitionName()) &&
                        (!onlyIfRnetEnabled || isRnetEnabled(microblock, valueSetIdentifier, false)))
                {
                    destinationList.add(new MicroblockAndHeritageContainer(microblock, multiblockHeritageStack));
                    return true;
                }
            }
            return false;
        }

        public boolean hasAnyRnetEnabledMicroblocks()
        {
            return !rnetEnabledMicroblocks.isEmpty();
        }
    }

    private void addSources(ErrorHolder errorHolder, List<? extends MicroblockAndHeritageContainer> sources)
    {
        // Every listed microblock is attached with its own heritage, so the error points at each
        // participant and where it sits.
        Iterator<? extends MicroblockAndHeritageContainer> iterator = sources.iterator();
        while (iterator.hasNext())
        {
            MicroblockAndHeritageContainer microblockAndHeritageContainer = iterator.next();
            errorHolder.addSource(microblockAndHeritageContainer.getMicroblock(), microblockAndHeritageContainer.getMultiblockHeritageStack());
        }
    }

    private void lookForDuplicateRnetTags(ValidationInfo validationInfo, List<MicroblockAndHeritageContainer> ignoreDuplicates, ErrorList mistakeDestinationList, ValueSetIdentifier valueSetIdentifier)
    {
        // The map keys are tag values, and each list holds the properties from the scanned blocks
        // that are set to that value. For example, if blocks A and B both have a tagged property
        // set to 5, the map holds {"5": [A, B]}. A list of size 2 produces one error naming both
        // properties and both blocks, while a value used once is skipped.
        HashMap<String, List<MicroblockAndProperty>> tagUsagesMap = generateRnetTagMap(validationInfo, ignoreDuplicates, valueSetIdentifier);

        Iterator<String> rnetTagIterator = tagUsagesMap.keySet().iterator();
        while (rnetTagIterator.hasNext())
        {
            String rnetTag = rnetTagIterator.next();
            List<MicroblockAndProperty> usages = tagUsagesMap.get(rnetTag);
            if (usages.size() > 1) // It's more than one user, so it's duplicated
            {
                StringBuilder errorMessage = new StringBuilder();
                // The display name is built from the first usage alone.
                String rnetTagName = getRnetTagDisplayName(rnetTag, usages.get(0), valueSetIdentifier);
                errorMessage.append("Rnet tag '").append(rnetTagName).append("' can only be used once per sensor.");
                // Names the owning blocks when a usage is a block's intrinsic tag.
                appendDuplicateTagForIntrinsicTagMicroblockNames(errorMessage, usages, valueSetIdentifier);
                MicroblockPropertyErrorHolder error = new MicroblockPropertyErrorHolder(
                        errorMessage.toString(),
                        ErrorLevel.FATAL,
                        ErrorType.DuplicateRnetTag);
                Iterator<MicroblockAndProperty> iterator = usages.iterator();
                while (iterator.hasNext())
                {
                    MicroblockAndProperty microblockAndProperty = iterator.next();
                    // The property entries mark which field on each block holds the clashing
                    // value; addSources then adds the blocks with their heritage.
                    error.addProperty(microblockAndProperty.getMicroblock(), microblockAndProperty.path);
                }
                addSources(error, usages);
                mistakeDestinationList.add(error);
            }
        }
    }

    private void appendDuplicateTagForIntrinsicTagMicroblockNames(StringBuilder errorMessage, List<MicroblockAndProperty> usedMicroblockAndPropertyList, final ValueSetIdentifier valueSetIdentifier)
    {
        // A usage counts as intrinsic when its path is among its own definition's intrinsic-tag
        // properties.
        List<MicroblockAndProperty> intrinsicMicroblocks =
            ListUtil.findAll(usedMicroblockAndPropertyList, new ListUtil.Criteria<MicroblockAndProperty>()
                {
                    @Override
                    public boolean matches(MicroblockAndProperty microblockAndProperty)
                    {
                        List<PathWithDisplayName> paths =
                                microblockAndProperty.getMicroblock().getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.INTRINSIC_RNET_TAG);
                        return paths.contains(microblockAndProperty.path);
                    }
                });
        // With no intrinsic owner, the base message is left unchanged.
        if (intrinsicMicroblocks.isEmpty())
            return;

        // One owner gives singular wording. Two or more owners are joined with ", " and no
        // trailing separator, as in "microblocks X, Y".
        if (intrinsicMicroblocks.size() == 1)
        {
            errorMessage.append(" This is already reserved by microblock ").append(intrinsicMicroblocks.get(0).getMicroblock().getShortDescription(valueSetIdentifier));
        } else
        {
            errorMessage.append(" This is already reserved by microblocks ");

            Iterator<MicroblockAndProperty> iterator = intrinsicMicroblocks.iterator();
            while (iterator.hasNext())
            {
                MicroblockAndProperty microblockAndProperty = iterator.next();
                errorMessage.append(microblockAndProperty.getMicroblock().getShortDescription(valueSetIdentifier));
                if (iterator.hasNext())
                {
                    errorMessage.append(", ");
                }
            }
        }
    }

    private HashMap<String, List<MicroblockAndProperty>> generateRnetTagMap(ValidationInfo validationInfo, List<MicroblockAndHeritageContainer> ignoreDuplicates, ValueSetIdentifier valueSetIdentifier)
    {
        HashMap<String, List<MicroblockAndProperty>> rnetTagMap = new HashMap<String, List<MicroblockAndProperty>>();

        Iterator<MicroblockAndHeritageContainer> iterator = validationInfo.rnetTagMicroblocks.iterator();
        while (iterator.hasNext())
        {
            MicroblockAndHeritageContainer microblockInfo = iterator.next();
            // Matching relies on MicroblockAndHeritageContainer equality, because these entries
            // and those in ignoreDuplicates are separately constructed objects.
            if (!ignoreDuplicates.contains(microblockInfo))
            {
                processMicroblockRnetTags(microblockInfo, rnetTagMap, valueSetIdentifier);
            }
        }
        return rnetTagMap;
    }

    private void processMicroblockRnetTags(MicroblockAndHeritageContainer microblockInfo, HashMap<String, List<MicroblockAndProperty>> rnetTagMap, ValueSetIdentifier valueSetIdentifier)
    {
        ComparableProperties comparableProperties = microblockInfo.getMicroblock().getMicroblockDefinition().getComparableProperties();
        // Tagged_Type properties are counted whatever the block's Rnet setting, and a definition
        // without comparable properties contributes none.
        List<PathWithDisplayName> userEditableTags = comparableProperties != null ? comparableProperties.get("Tagged_Type") : null;
        processRnetNetTags(userEditableTags, microblockInfo, rnetTagMap, valueSetIdentifier);

        // Intrinsic tags count only when the block's Rnet-enabled property reads "true". Because
        // false is passed as the default, a definition without that property has its intrinsic
        // tags left out.
        if (isRnetEnabled(microblockInfo.getMicroblock(), valueSetIdentifier, false))
        {
            List<PathWithDisplayName> intrinsicTags = microblockInfo.getMicroblock().getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.INTRINSIC_RNET_TAG);
            processRnetNetTags(intrinsicTags, microblockInfo, rnetTagMap, valueSetIdentifier);
        }
    }

    /**
     * Returns whether the Rnet-enabled property reads exactly "true" in the given value set. When
     * the definition has no such property, the third argument is returned, so each caller chooses
     * the default; passing false means a block without the field is treated as disabled.
     */
    public static boolean isRnetEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, boolean isEnabledIfNoRnetEnabledField)
    {
        PathWithDisplayName rnetEnabledPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.RNET_ENABLED);
        if (rnetEnabledPath != null)
        {
            String value = microblock.getPropertyValue(rnetEnabledPath, valueSetIdentifier);
            return "true".equals(value);
        } else
            return isEnabledIfNoRnetEnabledField;
    }

    private void processRnetNetTags(List<PathWithDisplayName> properties, MicroblockAndHeritageContainer microblockInfo, HashMap<String, List<MicroblockAndProperty>> rnetTagMap, ValueSetIdentifier valueSetIdentifier)
    {
        // A null list means the block has no such properties, and nothing is added.
        if (properties == null)
            return;
        Iterator<PathWithDisplayName> iterator = properties.iterator();
        while (iterator.hasNext())
        {
            PathWithDisplayName pathWithDisplayName = iterator.next();
            // Each property's current value becomes the map key, and putMapValueInList groups the
            // usages that share a value under one list.
            String rnetTag = microblockInfo.getMicroblock().getPropertyValue(pathWithDisplayName, valueSetIdentifier);
            ListUtil.<String, MicroblockAndProperty>putMapValueInList(rnetTagMap, rnetTag,
                    new MicroblockAndProperty(microblockInfo.getMicroblock(), microblockInfo.getMultiblockHeritageStack(), pathWithDisplayName));
        }
    }

    /**
     * Pairs a block and its heritage with the specific property path that holds a tag value, so
     * errors can point at that field.
     */
    private class MicroblockAndProperty extends MicroblockAndHeritageContainer
    {
        private MicroblockAndProperty(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack, PathWithDisplayName path)
        {
            super(microblock, multiblockHeritageStack);
            this.path = path;
        }

        private PathWithDisplayName path;

        /**
         * Equality and the hash depend only on the runtime class and the path, not on the
         * microblock or its heritage.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MicroblockAndProperty that = (MicroblockAndProperty)o;

            if (path != null ? !path.equals(that.path) : that.path != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return path != null ? path.hashCode() : 0;
        }
    }

    /**
     * Reads the choice-set name from the "definition" child of the tag's property path and looks
     * the tag value up in that set. It returns the choice's localized text followed by the raw
     * value in parentheses, as in "Name (5)". When the set or the choice is missing, it returns
     * the raw value alone.
     */
    private String getRnetTagDisplayName(String rnetTagValue, MicroblockAndProperty microblockAndProperty, ValueSetIdentifier valueSetIdentifier)
    {
        String definitionName;

        Path pathToDefinition = new PathInstance(microblockAndProperty.path.getPath(), "definition");
        definitionName = microblockAndProperty.getMicroblock().getPropertyValue(pathToDefinition, valueSetIdentifier);

        Choices choices = librarian.getChoiceLord().getChoices(definitionName);
        if (choices != null)
        {
            Choice choice = choices.getChoice(rnetTagValue);
            if (choice != null)
                return choice.toString(valueSetIdentifier.getLanguageInfo()) + " (" + rnetTagValue + ")";
        }

        return rnetTagValue;
    }

    /**
     * Returns true when the definition has a nonempty Tagged_Type comparable-property list or a
     * nonempty intrinsic-tag list. A block must pass this test to enter rnetTagMicroblocks.
     */
    private boolean hasRnetTags(MicroblockDefinition microblockDefinition)
    {
        ComparableProperties comparableProperties = microblockDefinition.getComparableProperties();
        if (comparableProperties != null)
        {
            List<PathWithDisplayName> rnetTaggedProperties = comparableProperties.get("Tagged_Type");
            if (rnetTaggedProperties != null && !rnetTaggedProperties.isEmpty())
                return true;
        }

        List<PathWithDisplayName> rnetTaggedProperties = microblockDefinition.getWellKnownProperties().getAsList(WellKnownPropertyConstants.INTRINSIC_RNET_TAG);
        if (rnetTaggedProperties != null && !rnetTaggedProperties.isEmpty())
            return true;
        return false;
    }

    public boolean isDebugDisableValidation()
    {
        return debugDisableValidation;
    }

    /**
     * Toggles the early return in validate for this instance, affecting all later calls.
     */
    public void setDebugDisableValidation(boolean debugDisableValidation)
    {
        this.debugDisableValidation = debugDisableValidation;
    }
}
