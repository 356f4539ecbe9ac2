/*
 * Checks the BACnet object IDs of a control program once for each value set. For each value set it
 * walks the microblock tree depth first, stepping into multiblocks through a shared heritage
 * stack. For each OBJECT_ID property path it reads the object-type, instance and
 * is-value-user-preset values and then does one of three things: it records the parsed type and
 * instance, reports an invalid ID, or warns. After each walk, a usage container built fresh for
 * that value set raises one fatal duplicate error per type and instance pair found more than once.
 * Cancellation is checked between value sets, between microblocks and between duplicate keys.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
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
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ObjectIDValidator implements ValidationRule {

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {

        // the ValueSets in this ControlProgram.
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();

        Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
        // When validation is cancelled, the remaining value sets are skipped, but errors already
        // added to the list stay there.
        while (valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            // build up the usage of every Object ID
            ObjectIDUsagesContainer objectIDUsagesContainer = new ObjectIDUsagesContainer();
            // The container and heritage stack are new for each value set, so duplicates are only
            // counted within one value set; the same ID used in two different value sets is not
            // reported.
            MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
            // The walk only records usages and invalid IDs; duplicates can be judged only after
            // every microblock has been seen, which is why generateErrors runs afterwards.
            buildUsedObjectIDs(validationCancellation, controlProgram.getLogicBlock().getLogicList(), objectIDUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);

            // generate errors in the usage of BACnet object IDs, now that we know which ones are used multiple times
            objectIDUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);

        }
    }

    // recursively builds up the objectID usages
    private void buildUsedObjectIDs(ValidationCancellation validationCancellation, LogicList logicList, ObjectIDUsagesContainer objectIDUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        // A microblock's own IDs are recorded before the contents of a multiblock are visited, so
        // nested IDs count against the whole program, not just their own level.
        Iterator<Microblock> iterator = logicList.getMicroblocks().iterator();
        while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            Microblock microblock = iterator.next();
            buildObjectIDsForMicroblock(microblock, objectIDUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
            // Multiblocks get special treatment
            if (microblock.isMultiblock()) {
                // Stepping in before the recursive call and out after it keeps the shared stack
                // matching the current nesting, so each usage and error records the right ancestry
                // for its microblock.
                multiblockHeritageStack.stepIntoMultiblock((Multiblock)microblock);
                buildUsedObjectIDs(validationCancellation, ((Multiblock)microblock).getLogicBlock().getLogicList(), objectIDUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }
    }

    // Builds up the object IDs for a single microblock
    private void buildObjectIDsForMicroblock(Microblock microblock, ObjectIDUsagesContainer objectIDUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {

        // The definition, not the instance, lists which property paths hold object IDs; a null or
        // empty list means this microblock contributes nothing.
        List<PathWithDisplayName> objectIDPaths = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.OBJECT_ID);
        if (objectIDPaths == null || objectIDPaths.isEmpty())
            return;

        // Iterate through all the objects
        for (PathWithDisplayName instancePath : objectIDPaths) {
            processSingleObjectID(microblock, objectIDUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList, instancePath);
        }


    }

    private void processSingleObjectID(Microblock microblock, ObjectIDUsagesContainer objectIDUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList, PathWithDisplayName instancePath) {
        // build 'is-value-user-preset' path
        Path isUserPresetPath = new PathInstance(instancePath.getPath(), "is-value-user-preset");
        try {
            // The type and user-preset flag are read from paths built from the instance path's own
            // path plus a fixed name, so each object ID's three values stay paired.
            Path objectTypePath = new PathInstance(instancePath.getPath(), "object-type");
    
            String objectType = microblock.getPropertyValue(objectTypePath, valueSetIdentifier);
            String objectInstance = microblock.getPropertyValue(instancePath, valueSetIdentifier);
            String isUserPreset = microblock.getPropertyValue(isUserPresetPath, valueSetIdentifier);
    
            // Only the text "true", in any letter case, counts as user-preset; null or any other
            // value takes the auto-assign branch below.
            if ("true".equalsIgnoreCase(isUserPreset)) {
                // parse both values, and add them to the list.
                // Check if the objectInstance is null first!
                if (objectInstance == null || objectInstance.trim().equals("")) {
                    // Error! Object Instance is empty!
                    InvalidObjectIDError invalidObjectIDError = new InvalidObjectIDError(objectInstance, objectType, microblock, instancePath, multiblockHeritageStack);
                    // For a user-preset ID, an instance that is null or only whitespace is fatal
                    // and is not recorded as a usage.
                    mistakeDestinationList.add(invalidObjectIDError);
                } else {
    
                    int typeNumber;
                    int instanceNumber;
                    // Both values must parse as int. For example, type "8" with instance "x" gives
                    // an InvalidObjectIDError, and the return skips addUsage, so a bad ID never
                    // takes part in duplicate checks.
                    try {
                        typeNumber = Integer.parseInt(objectType);
                        instanceNumber = Integer.parseInt(objectInstance);
                    } catch (Throwable e) {
                        InvalidObjectIDError invalidObjectIDError = new InvalidObjectIDError(objectInstance, objectType, microblock, instancePath, multiblockHeritageStack);
                        mistakeDestinationList.add(invalidObjectIDError);
                        return;
                    }
        
                    // Only user-preset IDs that parsed are recorded, so auto-assigned IDs can
                    // never be reported as duplicates.
                    objectIDUsagesContainer.addUsage(typeNumber, instanceNumber, microblock, instancePath, multiblockHeritageStack);
                }
            } else {
                // the object ID isn't marked as a 'user-preset', so an entered positive instance only gets a warning
                
                if (objectInstance == null || "".equals(objectInstance.trim())) {
                    // do nothing!
                    return;
                }

                try {
                    // The parsed type is discarded; the call only ensures the type is numeric
                    // before a warning can be raised.
                    Integer.parseInt(objectType);
                    int objectInstanceI = Integer.parseInt(objectInstance);

                    // Only an instance above zero warns. For example, "12" warns, while "0" and
                    // "-3" do not.
                    if (objectInstanceI > 0) {
                        // Create a warning
                        ObjectIDWarning invalidObjectIDError = new ObjectIDWarning(objectInstance, objectType, microblock, instancePath, multiblockHeritageStack);
                        mistakeDestinationList.add(invalidObjectIDError);
                    }
                } catch (Throwable e) {
                    // values that don't parse are left alone
                    return;
                }
            }
        } catch (Exception e) {
            // Any other exception is printed with the microblock and paths, then rethrown
            // unchecked, which ends the whole validation run rather than only this ID.
            System.out.println("Exception at "+microblock.getDefinitionName() + " " + microblock.getReferenceName() +"\n"+isUserPresetPath+"\n"+ instancePath );
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Groups the usages of one value set by object ID so that a repeated ID can be found after the
     * walk.
     */
    private class ObjectIDUsagesContainer {
        /**
         * Keyed by the value of ObjectID, so two separately built IDs with the same type and
         * instance share one list.
         */
        private HashMap<ObjectID, List<ObjectIDUsage>> usages = new HashMap<ObjectID, List<ObjectIDUsage>>();

        public void addUsage(int objectType, int objectInstance, Microblock microblock, Path objectInstancePath, MultiblockHeritageStack multiblockHeritageStack) {
            ObjectID objectID = new ObjectID(objectType, objectInstance);
            ObjectIDUsage objectIDUsage = new ObjectIDUsage(microblock, objectInstancePath, multiblockHeritageStack);
            ListUtil.putMapValueInList(usages, objectID, objectIDUsage);
        }

        // generate DuplicateObjectIDError's for every situation where a single object id is used more than once
        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList) {
            // HashMap iteration order is not defined, so the order of duplicate errors in the list
            // can vary between runs.
            Iterator<ObjectID> iterator = usages.keySet().iterator();
            while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
                ObjectID objectID = iterator.next();
                List<ObjectIDUsage> usageList = usages.get(objectID);
                // A list of one is a single legitimate use; two or more produce one error that
                // covers every location.
                if (usageList.size() > 1) {
                    // uh-oh!  Duplicate object ID usages!  Bad news!
                    mistakeDestinationList.add(new DuplicateObjectIDError(objectID, usageList));
                }
            }
        }
    }

    /**
     * Value key for the usage map, made of the numeric BACnet type and instance.
     */
    private class ObjectID {
        private int type;
        private int instance;

        private ObjectID(int type, int instance) {
            this.type = type;
            this.instance = instance;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ObjectID objectID = (ObjectID) o;

            // Equality needs both the instance and the type to match; for example, type 2 and type
            // 3 with instance 5 are different IDs.
            if (instance != objectID.instance) return false;
            if (type != objectID.type) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hash combines type then instance; for example, type 2 and instance 5 give 2 * 31 + 5
            // = 67.
            int result = type;
            result = 31 * result + instance;
            return result;
        }

        /**
         * Used in the duplicate message; the type is narrowed to short before it is looked up in
         * BACnetObjectTypes.
         */
        public String toString() {
            final ObjectType objectType = BACnetObjectTypes.lookup((short) type);
            return objectType.getShortName()+':'+instance;
        }


    }

    /**
     * One place where an object ID is used: the microblock, the property path and the nesting the
     * microblock sits in.
     */
    private class ObjectIDUsage {
        private MultiblockHeritageStack multiblockHeritageStack;
        private Microblock microblock;
        private Path path;

        private ObjectIDUsage(Microblock microblock, Path path, MultiblockHeritageStack multiblockHeritageStack) {
            // A new stack is built from the walk's shared stack, which keeps being stepped into
            // and out of after this usage is recorded.
            this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
            this.microblock = microblock;
            this.path = path;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ObjectIDUsage that = (ObjectIDUsage) o;

            // Two usages are equal when the microblock, stack and path each match, with null
            // matching only null.
            if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;
            if (multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
                return false;
            if (path != null ? !path.equals(that.path) : that.path != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hash built from the same three fields that equals compares, in the order stack,
            // microblock, path.
            int result = multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0;
            result = 31 * result + (microblock != null ? microblock.hashCode() : 0);
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    public class DuplicateObjectIDError extends MicroblockPropertyErrorHolder {
        private ObjectID objectID;
        private List<ObjectIDUsage> usageList;


        /**
         * Each usage adds its microblock as a source and its instance path as a property, so every
         * conflicting location is attached to one fatal error.
         */
        public DuplicateObjectIDError(ObjectID objectID, List<ObjectIDUsage> usageList) {
            super(ErrorLevel.FATAL);
            this.objectID = objectID;
            this.usageList = usageList;

            Iterator<ObjectIDUsage> iterator = usageList.iterator();
            while (iterator.hasNext()) {
                ObjectIDUsage objectIDUsage = iterator.next();
                addSource(objectIDUsage.microblock, objectIDUsage.multiblockHeritageStack);
                addProperty(objectIDUsage.microblock, objectIDUsage.path);
            }


        }

        @Override
        public String getMessage(Locale locale) {
            // The message shows the ID through ObjectID.toString and counts the places from the
            // size of the usage list.
            return "Duplicate Object ID. The Object ID '" + objectID + "' is used in " + usageList.size() + " places. Object IDs must be unique throughout a control program.";
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    public class InvalidObjectIDError extends MicroblockPropertyErrorHolder {
        private String objectType;
        private String objectInstance;

        /**
         * The instance comes before the type in the parameters; the callers pass them in that
         * order.
         */
        public InvalidObjectIDError(String objectInstance, String objectType, Microblock microblock, Path instancePath, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.FATAL);
            this.objectInstance = objectInstance;
            this.objectType = objectType;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }

        @Override
        public String getMessage(Locale locale) {

            String typeName;
            try {
                // Falls back to the raw type text when it does not parse or the lookup throws; for
                // example, type "x" with instance "12" gives "Invalid Object ID: 'x:12'.".
                int type = Integer.parseInt(objectType);
                final ObjectType objectType = BACnetObjectTypes.lookup((short) type);
                typeName = objectType.getShortName();
            } catch (Exception e) {
                typeName = objectType;
            }

            return "Invalid Object ID: '" + typeName + ":" + objectInstance + "'.";
        }
    }

    public class ObjectIDWarning extends MicroblockPropertyErrorHolder {
        private String objectType;
        private String objectInstance;

        public ObjectIDWarning(String objectInstance, String objectType, Microblock microblock, Path instancePath, MultiblockHeritageStack multiblockHeritageStack) {
            // Reported at WARNING level instead of FATAL, because auto-assign will still pick the
            // ID.
            super(ErrorLevel.WARNING);
            this.objectInstance = objectInstance;
            this.objectType = objectType;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }

        @Override
        public String getMessage(Locale locale) {
            String typeName;
            try {
                // Same type-name fallback as InvalidObjectIDError, so an unknown or non-numeric
                // type still prints as its raw text.
                int type = Integer.parseInt(objectType);
                final ObjectType objectType = BACnetObjectTypes.lookup((short) type);
                typeName = objectType.getShortName();
            } catch (Exception e) {
                typeName = objectType;
            }

            return "Object ID has had a value entered, but it is still set to Auto-assign: '" + typeName + ":" + objectInstance + "'.";
        }
    }
}
