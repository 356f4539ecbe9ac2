/*
 * Checks that object names that are not blank are unique within a control program, once for each
 * value set, unless the debug flag turns the check off. For each value set it walks the microblock
 * tree depth first, stepping into multiblocks through a shared heritage stack. It reads the value
 * at each OBJECT_NAME property path of the microblock's definition and records names that are not
 * blank in a usage container built fresh for that value set. After the walk, one fatal error is
 * raised for each name found more than once, and it lists every microblock and property that used
 * it.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Validates that the Object Name is not duplicated within a single control program.
 *
 */
@SuppressWarnings({"UnnecessaryLocalVariable", "RedundantIfStatement"})
public class ObjectNameValidator implements ValidationRule {

    // When true, validate returns at once, so no object name errors are produced; it is set
    // through setDebugDisableValidation.
    private boolean debugDisableValidation = false;

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {
        if (isDebugDisableValidation()) return;

        // the ValueSets in this ControlProgram.
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();

        Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
        // Cancellation stops further value sets, but errors already reported stay in the list.
        while (valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            // build up the usage of every Object Name
            ObjectNameUsagesContainer objectNameUsagesContainer = new ObjectNameUsagesContainer();
            // Fresh stack and container per value set, so a name repeated only across different
            // value sets is not a duplicate.
            MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
            buildUsedObjectNames(validationCancellation, controlProgram.getLogicBlock().getLogicList(), objectNameUsagesContainer, multiblockHeritageStack, valueSetIdentifier);

            // generate errors in the usage of BACnet object names, now that we know which ones are used multiple times
            objectNameUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);

        }
    }

    // recursively builds up the objectName usages
    private void buildUsedObjectNames(ValidationCancellation validationCancellation, LogicList logicList, ObjectNameUsagesContainer objectNameUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier) {
        Iterator<Microblock> iterator = logicList.getMicroblocks().iterator();
        // Each microblock's names are recorded before the contents of a multiblock, so names at
        // every nesting level share one map.
        while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            Microblock microblock = iterator.next();
            buildObjectNamesForMicroblock(microblock, objectNameUsagesContainer, multiblockHeritageStack, valueSetIdentifier);
            // Multiblocks get special treatment
            if (microblock.isMultiblock()) {
                // Stepping out right after the recursive call restores the stack before the next
                // sibling, keeping each usage's recorded ancestry correct.
                multiblockHeritageStack.stepIntoMultiblock((Multiblock)microblock);
                buildUsedObjectNames(validationCancellation, ((Multiblock)microblock).getLogicBlock().getLogicList(), objectNameUsagesContainer, multiblockHeritageStack, valueSetIdentifier);
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }

    }

    // Builds up the object names for a single microblock
    private void buildObjectNamesForMicroblock(Microblock microblock, ObjectNameUsagesContainer objectNameUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier) {
        // The definition supplies the paths that hold object names; each path gives at most one
        // name to check.
        List<PathWithDisplayName> objectNamePaths = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.OBJECT_NAME);

        // Iterate through all the potential object names
        for (PathWithDisplayName instancePath : objectNamePaths) {
            processSingleObjectName(microblock, objectNameUsagesContainer, multiblockHeritageStack, valueSetIdentifier, instancePath);
        }
    }

    private void processSingleObjectName(Microblock microblock, ObjectNameUsagesContainer objectNameUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, PathWithDisplayName instancePath) {
        String objectName = microblock.getPropertyValue(instancePath, valueSetIdentifier);

        // Null and whitespace-only names are skipped, so blank names never count as duplicates.
        if (objectName != null && ! objectName.trim().isEmpty()) {
            // The key is the name exactly as read, untrimmed and case-sensitive; for example,
            // "AHU1" and "ahu1 " are counted separately.
            objectNameUsagesContainer.addUsage(objectName, microblock, instancePath, multiblockHeritageStack);
        }
    }

    public boolean isDebugDisableValidation() {
        return debugDisableValidation;
    }

    public void setDebugDisableValidation(boolean debugDisableValidation) {
        this.debugDisableValidation = debugDisableValidation;
    }

    private class ObjectNameUsagesContainer {
        /**
         * Maps each exact name to every place it appears during one walk.
         */
        private HashMap<String, List<ObjectNameUsage>> usages = new HashMap<String, List<ObjectNameUsage>>();

        public void addUsage(String objectName, Microblock microblock, Path objectInstancePath, MultiblockHeritageStack multiblockHeritageStack) {
            ObjectNameUsage objectNameUsage = new ObjectNameUsage(microblock, objectInstancePath, multiblockHeritageStack);
            ListUtil.putMapValueInList(usages, objectName, objectNameUsage);
        }

        // generate DuplicateObjectNameError's for every situation where a single object name is used more than once
        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList) {
            Iterator<String> iterator = usages.keySet().iterator();
            while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
                String objectName = iterator.next();
                List<ObjectNameUsage> usageList = usages.get(objectName);
                // A single use is fine; two or more raise one error covering all of them.
                if (usageList.size() > 1) {
                    // uh-oh!  Duplicate object name usages!  Bad news!
                    mistakeDestinationList.add(new DuplicateObjectNameError(objectName, usageList));
                }
            }
        }
    }

    private class ObjectNameUsage {
        private MultiblockHeritageStack multiblockHeritageStack;
        private Microblock microblock;
        private Path path;

        private ObjectNameUsage(Microblock microblock, Path path, MultiblockHeritageStack multiblockHeritageStack) {
            // A new stack is built from the shared one, because the walk keeps stepping that
            // shared stack into and out of multiblocks after this usage is stored.
            this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
            this.microblock = microblock;
            this.path = path;
        }

    }

    public class DuplicateObjectNameError extends MicroblockPropertyErrorHolder {
        private String objectName;
        private List<ObjectNameUsage> usageList;


        public DuplicateObjectNameError(String objectName, List<ObjectNameUsage> usageList) {
            super(ErrorLevel.FATAL);
            this.objectName = objectName;
            this.usageList = usageList;

            // Every usage adds both a source and a highlighted property, so the user sees every
            // place the repeated name appears.
            for (ObjectNameUsage objectNameUsage : usageList) {
                addSource(objectNameUsage.microblock, objectNameUsage.multiblockHeritageStack);
                addProperty(objectNameUsage.microblock, objectNameUsage.path);
            }
        }

        @Override
        public String getMessage(Locale locale) {
            // For example, a name used by three microblocks reports "is used in 3 places".
            return "Duplicate Object Name. The Object Name '" + objectName + "' is used in " + usageList.size() + " places. Object Names must be unique throughout a control program.";
        }
    }
}
