/*
 * Checks every Modbus register number configured in a control program's microblocks, and reports
 * numbers that are malformed or out of range as well as numbers that more than one enabled point
 * claims. validate runs one pass per value set. In each pass, buildUsedModbusRegisterNumber walks
 * the logic block depth first, tracking multiblock nesting in a shared heritage stack, and hands
 * each Modbus meta microblock to processSingleModbusRegisterNumber. That method parses the point's
 * properties, reports invalid values at once and records valid enabled ones in a fresh
 * ModbusRegisterNumberUsagesContainer. When the walk finishes, the container turns each register
 * claimed more than once into a single duplicate error.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.pmt.ModbusRegisterType;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ModbusRegisterNumberValidator implements ValidationRule {
    public ModbusRegisterNumberValidator() {
    }

    /**
     * Map key pairing a register type with a number. Two keys match when both the number and
     * type.value() are equal, and hashCode combines the same two values, so it agrees with equals.
     */
    private class ModbusRegisterNumber{
        private ModbusRegisterType type;
        private int number;

        private ModbusRegisterNumber(ModbusRegisterType type, int number) {
            this.type = type;
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ModbusRegisterNumber modbusRegisterNumber = (ModbusRegisterNumber)o;
            return number == modbusRegisterNumber.number && type.value() == modbusRegisterNumber.type.value();
        }

        @Override
        public int hashCode() {
            int result = type.value();
            result = 31 * result + number;
            return result;
        }

        @Override
        public String toString() {
            // This text is what appears inside the duplicate error message.
            return type + ":" + number;
        }
    }

    /**
     * One place where a register number is used: the meta microblock, the property path of its
     * register number, and a snapshot of the multiblock nesting at that point. Equality and
     * hashing cover all three fields, and each comparison tolerates null.
     */
    private class ModbusRegisterNumberUsage{
        private MultiblockHeritageStack multiblockHeritageStack;
        private Microblock microblock;
        private Path path;

        private ModbusRegisterNumberUsage(Microblock microblock, Path path, MultiblockHeritageStack multiblockHeritageStack) {
            this.multiblockHeritageStack = multiblockHeritageStack;
            this.microblock = microblock;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ModbusRegisterNumberUsage that = (ModbusRegisterNumberUsage)o;

            if(microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;
            // Relies on the heritage stack's own equals; each usage holds its own copy of the stack.
            if(multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
                return false;
            if(path != null ? !path.equals(that.path) : that.path != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0;
            result = 31 * result + (microblock != null ? microblock.hashCode() : 0);
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }
    }

    /**
     * Groups usages by register number for one value set. A fresh container is created for each
     * value set, so the same number used in two different value sets never counts as a duplicate.
     */
    private class ModbusRegisterNumberUsagesContainer{
        private HashMap<ModbusRegisterNumber, List<ModbusRegisterNumberUsage>> usages = new HashMap<ModbusRegisterNumber, List<ModbusRegisterNumberUsage>>();

        public void addUsage(ModbusRegisterType modbusRegisterType, int modbusNumber, Microblock microblock, Path modbusNumberPath, MultiblockHeritageStack multiblockHeritageStack){
            ModbusRegisterNumber modbusRegisterNumber = new ModbusRegisterNumber(modbusRegisterType, modbusNumber);
            // The caller's stack keeps changing as the walk steps in and out of multiblocks. A
            // copy freezes the nesting as it was for this usage; storing the shared instance would
            // tie every usage to that one changing stack.
            ModbusRegisterNumberUsage modbusRegisterNumberUsage = new ModbusRegisterNumberUsage(microblock, modbusNumberPath, new MultiblockHeritageStack(multiblockHeritageStack));

            // Stores the usage under its register-number key; generateErrors later reads these
            // lists back key by key.
            ListUtil.putMapValueInList(usages, modbusRegisterNumber, modbusRegisterNumberUsage);
        }

        /**
         * Emits one error per register number that has two or more usages. Cancellation is checked
         * before each key, so a cancelled run may report only some of the duplicates.
         */
        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList) {
            Iterator<ModbusRegisterNumber> iterator = usages.keySet().iterator();
            while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
                ModbusRegisterNumber modbusRegisterNumber = iterator.next();

                List<ModbusRegisterNumberUsage> usageList = usages.get(modbusRegisterNumber);
                // For example, if two enabled points of the same type both use register 40, the
                // list holds two usages and a single error names both, saying "used in 2 places".
                if(usageList.size() > 1){
                    mistakeDestinationList.add(new DuplicateModbusRegisterNumberError(modbusRegisterNumber, usageList));
                }
            }
        }
    }

    /**
     * Each value set is checked independently, so a bad or duplicated number that appears in
     * several value sets is reported once per value set.
     */
    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram,
                         EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();
        Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
        while(valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            // collects the usage of Modbus Register Numbers in the logic block
            ModbusRegisterNumberUsagesContainer modbusRegisterNumberUsagesContainer = new ModbusRegisterNumberUsagesContainer();
            // The stack starts at the program's top logic block and is stepped into and out of by
            // the walk below, so at any moment it describes the multiblock currently being
            // visited.
            MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
            buildUsedModbusRegisterNumber(validationCancellation, controlProgram.getLogicBlock().getLogicList(), modbusRegisterNumberUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);

            // evaluate the Modbus Register Numbers for uniqueness
            modbusRegisterNumberUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);
        }
    }

    /**
     * Walks depth first: each microblock's own Modbus points are recorded before the walk descends
     * into it, when it is a multiblock. stepOutOfMultiblock after the recursive call restores the
     * stack for the remaining siblings. Cancellation is checked before each microblock.
     */
    private void buildUsedModbusRegisterNumber(ValidationCancellation validationCancellation, LogicList logicList, ModbusRegisterNumberUsagesContainer modbusRegisterNumberUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        Iterator<Microblock> iterator = logicList.getMicroblocks().iterator();
        while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            Microblock microblock = iterator.next();

            buildModbusRegisterNumberForMicroblock(microblock, modbusRegisterNumberUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);

            if(microblock.isMultiblock()){
                multiblockHeritageStack.stepIntoMultiblock((Multiblock)microblock);
                buildUsedModbusRegisterNumber(validationCancellation, ((Multiblock)microblock).getLogicBlock().getLogicList(), modbusRegisterNumberUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }
    }

    private void buildModbusRegisterNumberForMicroblock(Microblock microblock, ModbusRegisterNumberUsagesContainer modbusRegisterNumberUsagesContainer,
                                                        MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        // Only meta microblocks attached in the Modbus context are examined. A microblock with
        // none, or with a null list, contributes nothing.
        List<MetaMicroblockInstance> metaMicroblockInstances = microblock.getMetaMicroblocks(MetaContextID.MODBUS);
        if(metaMicroblockInstances == null || metaMicroblockInstances.isEmpty()){
            return;
        }

        for(MetaMicroblockInstance metaMicroblockInstance : metaMicroblockInstances){
            processSingleModbusRegisterNumber(microblock, metaMicroblockInstance, modbusRegisterNumberUsagesContainer,
                    multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
        }
    }

    private void processSingleModbusRegisterNumber(Microblock microblock, MetaMicroblockInstance metaMicroblockInstance, ModbusRegisterNumberUsagesContainer modbusRegisterNumberUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        // The first path under each property key is used. These lookups sit outside both try
        // blocks, so any exception they raise propagates directly.
        ComparableProperties comparableProperties = ((MicroblockDefinition)metaMicroblockInstance.getDefinition()).getComparableProperties();
        PathWithDisplayName modbusRegisterNumberPath = comparableProperties.get("register_number").get(0);
        Path modbusPointTypePath = comparableProperties.get("register_type").get(0);
        Path modbusEnabledPath = comparableProperties.get("enabled").get(0);
        Path isFloatPath = comparableProperties.get("is_float").get(0);

        // Failures while reading the four values or parsing the float flag reach the outer catch,
        // which logs the block and the two paths and rethrows as a RuntimeException out of this
        // rule. Parse failures of the type or the number are handled by the inner catch instead.
        try{
            String modbusPointType = metaMicroblockInstance.getPropertyValue(modbusPointTypePath, valueSetIdentifier);
            String modbusRegisterNumber = metaMicroblockInstance.getPropertyValue(modbusRegisterNumberPath, valueSetIdentifier);
            String modbusPointEnabled = metaMicroblockInstance.getPropertyValue(modbusEnabledPath, valueSetIdentifier);
            String isFloatStr = metaMicroblockInstance.getPropertyValue(isFloatPath, valueSetIdentifier);
            int isFloat = Integer.parseInt(isFloatStr);

            try {
                int typeNumber = Integer.parseInt(modbusPointType);
                ModbusRegisterType registerType = ModbusRegisterType.getType(typeNumber, isFloat);

                // The type is resolved before this check. Once it resolves, a negative type number
                // records nothing and reports nothing for this point.
                if (typeNumber >= 0) {
                    int registerNumber = Integer.parseInt(modbusRegisterNumber);
                    // The valid range is 1 to 65535 inclusive: 0 or 65536 is reported, and 65535
                    // is accepted. Out-of-range values are reported even for disabled points,
                    // because the enabled check comes later.
                    if (registerNumber < 1 || registerNumber > 65535) {
                        // On this path the message shows the resolved register type's text,
                        // whereas the parse-failure path below shows the raw type string.
                        notAValidNumberValue(metaMicroblockInstance, multiblockHeritageStack, mistakeDestinationList, modbusRegisterNumberPath, registerType.toString(), modbusRegisterNumber);
                    }
                    else{
                        // Only the string "1" counts as enabled, and a null value counts as
                        // disabled. Disabled points are range-checked but never take part in
                        // duplicate detection.
                        if ("1".equalsIgnoreCase(modbusPointEnabled)) {
                            modbusRegisterNumberUsagesContainer.addUsage(registerType, registerNumber, metaMicroblockInstance, modbusRegisterNumberPath, multiblockHeritageStack);
                            // With isFloat 1 and register 100, usages are recorded for both 100
                            // and 101 under the same type. Another point on 101 is then reported
                            // as a duplicate.
                            if (isFloat == 1) {
                                // a float value also occupies the following register
                                modbusRegisterNumberUsagesContainer.addUsage(registerType, registerNumber + 1, metaMicroblockInstance, modbusRegisterNumberPath, multiblockHeritageStack);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Catches anything thrown while parsing the type or the number or while resolving
                // the type, such as a NumberFormatException for "abc" or an empty string. It
                // reports the problem using the raw strings as they were read.
                notAValidNumberValue(metaMicroblockInstance, multiblockHeritageStack, mistakeDestinationList, modbusRegisterNumberPath, modbusPointType, modbusRegisterNumber);
            }
        }catch(Exception e){
            System.out.println("Exception at " + microblock.getDefinitionName() + " " + microblock.getReferenceName() + "\n" + modbusPointTypePath + "\n" + modbusRegisterNumberPath);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds one fatal InvalidModbusRegisterNumberError that points at the register-number property
     * of the given meta microblock.
     */
    private void notAValidNumberValue(MetaMicroblockInstance metaMicroblockInstance, MultiblockHeritageStack multiblockHeritageStack, ErrorList mistakeDestinationList, PathWithDisplayName modbusRegisterNumberPath, String modbusPointType, String modbusRegisterNumber) {
        InvalidModbusRegisterNumberError invalidModbusRegisterNumberError = new InvalidModbusRegisterNumberError(modbusRegisterNumber, modbusPointType, metaMicroblockInstance, modbusRegisterNumberPath, multiblockHeritageStack);
        mistakeDestinationList.add(invalidModbusRegisterNumberError);
    }

    /**
     * Fatal error for one point whose register number could not be parsed or is out of range. The
     * message shows the type and number text as passed in; for example, type "3" and number "0"
     * give "Invalid Modbus Number: '3:0'."
     */
    public class InvalidModbusRegisterNumberError extends MicroblockPropertyErrorHolder {
        private String modbusNumber;
        private String modbusType;

        public InvalidModbusRegisterNumberError(String modbusNumber, String modbusType, Microblock microblock, Path instancePath, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.FATAL);

            this.modbusNumber = modbusNumber;
            this.modbusType = modbusType;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }

        @Override
        public String getMessage(Locale locale) {
            return "Invalid Modbus Number: '" + modbusType + ":" + modbusNumber + "'.";
        }
    }

    /**
     * Fatal error for one register number that is claimed more than once. Each usage is added as a
     * source with its own nesting snapshot and register-number path, so one error points at every
     * conflicting block. The list is kept only to report its size in the message.
     */
    public class DuplicateModbusRegisterNumberError extends MicroblockPropertyErrorHolder {
        private ModbusRegisterNumber modbusRegisterNumber;
        private List<ModbusRegisterNumberUsage> usageList;

        public DuplicateModbusRegisterNumberError(ModbusRegisterNumber modbusRegisterNumber, List<ModbusRegisterNumberUsage> usageList) {
            super(ErrorLevel.FATAL);

            this.modbusRegisterNumber = modbusRegisterNumber;
            this.usageList = usageList;

            for(ModbusRegisterNumberUsage modbusRegisterNumberUsage : usageList){
                addSource(modbusRegisterNumberUsage.microblock, modbusRegisterNumberUsage.multiblockHeritageStack);
                addProperty(modbusRegisterNumberUsage.microblock, modbusRegisterNumberUsage.path);
            }
        }

        @Override
        public String getMessage(Locale locale) {
            return "Duplicate Modbus Number. The Modbus Number '" + modbusRegisterNumber + "' is used in " + usageList.size() + " places. Modbus Number's must be unique throughout a control program.";
        }
    }
}
