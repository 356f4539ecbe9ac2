/*
 * Checks the N2 point addresses of a control program, once for each of its value sets. For each
 * value set it walks every microblock depth first, descending into multiblocks. It reads the point
 * type, address and enabled values from each N2 meta microblock and reports out-of-range or
 * unparsable addresses straight away. It gathers enabled (type, address) pairs in a container and
 * reports every pair used more than once after the walk. The heritage stack is shared across the
 * walk and must be stepped in and out around each multiblock so that each error points to where
 * its block sits.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.pmt.N2PointType;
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

/**
 * Holds no fields, so each validate call works only on the containers and stacks it creates.
 */
public class N2PointAddressValidator implements ValidationRule
{

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();
        // The loop stops early when validation is cancelled; errors already added to the list stay
        // there.
        for (Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
             valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); )
        {

            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            // A new container for each value set means duplicates are only counted within one
            // value set; the same address in two value sets is not an error.
            N2PointAddressUsagesContainer n2PointAddressUsagesContainer = new N2PointAddressUsagesContainer();
            // Starts at the program's top-level logic block, and the recursive walk below pushes
            // and pops multiblocks on it.
            MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());

            buildUsedN2PointAddress(validationCancellation,
                    controlProgram.getLogicBlock().getLogicList(),
                    n2PointAddressUsagesContainer,
                    multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);

            // Runs only after the whole tree has been walked for this value set, because a
            // duplicate is known only once every usage is collected.
            n2PointAddressUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);
        }
    }

    /**
     * Visits a logic list depth first, so the usages of nested multiblocks land in the same
     * container as the top level.
     */
    private void buildUsedN2PointAddress(ValidationCancellation validationCancellation,
                                         LogicList logicList,
                                         N2PointAddressUsagesContainer n2PointAddressUsagesContainer,
                                         MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier,
                                         ErrorList mistakeDestinationList)
    {
        for (Microblock microblock : logicList.getMicroblocks())
        {

            // Checked before each microblock, so a cancelled run leaves this level and every level
            // above it at the next check.
            if (validationCancellation.hasValidationBeenCanceled())
                return;

            // A multiblock's own N2 points are handled before the microblocks inside it.
            buildN2PointAddressForMicroblock(microblock, n2PointAddressUsagesContainer, multiblockHeritageStack, valueSetIdentifier,
                    mistakeDestinationList);
            if (microblock.isMultiblock())
            {
                // Stepping in before the recursion and out after it keeps the stack matching the
                // current nesting; without the step out, later siblings would be placed inside the
                // wrong multiblock.
                multiblockHeritageStack.stepIntoMultiblock((Multiblock) microblock);
                buildUsedN2PointAddress(validationCancellation,
                        ((Multiblock) microblock).getLogicBlock().getLogicList(),
                        n2PointAddressUsagesContainer,
                        multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }
    }

    private void buildN2PointAddressForMicroblock(Microblock microblock,
                                                  N2PointAddressUsagesContainer n2PointAddressUsagesContainer,
                                                  MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier,
                                                  ErrorList mistakeDestinationList)
    {
        // Only meta microblocks in the N2 context count; a null or empty list means the microblock
        // has no N2 points.
        List<MetaMicroblockInstance> metaMicroblockInstances = microblock.getMetaMicroblocks(MetaContextID.N2);
        if (metaMicroblockInstances == null || metaMicroblockInstances.isEmpty())
            return;
        for (MetaMicroblockInstance metaMicroblockInstance : metaMicroblockInstances)
            processSingleN2PointAddress(microblock, metaMicroblockInstance, n2PointAddressUsagesContainer, multiblockHeritageStack, valueSetIdentifier, mistakeDestinationList);
    }

    private void processSingleN2PointAddress(Microblock microblock, MetaMicroblockInstance metaMicroblockInstance, N2PointAddressUsagesContainer n2PointAddressUsagesContainer, MultiblockHeritageStack multiblockHeritageStack, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList)
    {
        // The three property paths come from the definition by name, and only the first path
        // listed for each name is used.
        ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblockInstance.getDefinition()).getComparableProperties();
        PathWithDisplayName n2PointAddressPath = comparableProperties.get("point_address").get(0);
        Path n2PointTypePath = comparableProperties.get("point_type").get(0);
        Path n2EnabledPath = comparableProperties.get("enabled").get(0);

        // Any exception while reading the property values is printed with the block's names and
        // paths, then rethrown unchecked, which ends the whole validation.
        try
        {
            String n2PointTypeStr = metaMicroblockInstance.getPropertyValue(n2PointTypePath, valueSetIdentifier);
            String n2PointAddress = metaMicroblockInstance.getPropertyValue(n2PointAddressPath, valueSetIdentifier);
            String n2PointEnabled = metaMicroblockInstance.getPropertyValue(n2EnabledPath, valueSetIdentifier);
            // Anything thrown while parsing or checking, for example a NumberFormatException from
            // a null or non-numeric value, is reported as an invalid address instead of ending the
            // run.
            try
            {
                int typeNumber = Integer.parseInt(n2PointTypeStr);
                // A negative type skips the point completely, with no range check and no usage
                // recorded.
                if (typeNumber < 0)
                    return;

                int addressNumber = Integer.parseInt(n2PointAddress);
                // Valid addresses run from 1 to 255: "0" or "256" are reported here, while "abc"
                // fails to parse and is reported by the catch below.
                if (addressNumber < 1 || addressNumber > 255)
                {
                    // In this branch the message shows the type's N2PointType form, while the
                    // catch below shows the raw type string.
                    N2PointType pointType = N2PointType.getType(typeNumber);
                    notAValidAddressValue(metaMicroblockInstance, multiblockHeritageStack, mistakeDestinationList, n2PointAddressPath, pointType.toString(), n2PointAddress);
                    return;
                }

                // Only enabled points take part in duplicate checks, yet disabled points still get
                // the range check above; a null enabled value compares false.
                if ("1".equalsIgnoreCase(n2PointEnabled))
                    n2PointAddressUsagesContainer.addUsage(typeNumber, addressNumber, metaMicroblockInstance, n2PointAddressPath, multiblockHeritageStack);

            } catch (Throwable e)
            {
                // The raw type string is used because parsing may be what failed.
                notAValidAddressValue(metaMicroblockInstance, multiblockHeritageStack, mistakeDestinationList, n2PointAddressPath, n2PointTypeStr, n2PointAddress);
            }
        } catch (Exception e)
        {
            System.out.println("Exception at " + microblock.getDefinitionName() + " " + microblock.getReferenceName() + "\n" + n2PointTypePath + "\n" + n2PointAddressPath);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one invalid-address error for this property and appends it to the caller's list.
     */
    private void notAValidAddressValue(MetaMicroblockInstance metaMicroblockInstance, MultiblockHeritageStack multiblockHeritageStack, ErrorList mistakeDestinationList, PathWithDisplayName n2PointAddressPath, String n2PointType, String n2PointAddress)
    {
        InvalidN2PointAddressError invalidN2PointAddressError = new InvalidN2PointAddressError(n2PointAddress, n2PointType, metaMicroblockInstance, n2PointAddressPath, multiblockHeritageStack);
        mistakeDestinationList.add(invalidN2PointAddressError);
    }

    /**
     * One FATAL error per duplicated address, naming every place that uses it.
     */
    public class DuplicateN2PointAddressError
            extends MicroblockPropertyErrorHolder
    {

        private N2PointAddress n2PointAddress;
        private List<N2PointAddressUsage> usageList;


        public DuplicateN2PointAddressError(N2PointAddress n2PointAddress, List<N2PointAddressUsage> usageList)
        {
            super(ErrorLevel.FATAL);
            this.n2PointAddress = n2PointAddress;
            this.usageList = usageList;

            // Each usage is added as both a source, with its own heritage stack, and a property,
            // so every clashing field can be found.
            for (N2PointAddressUsage n2PointAddressUsage : usageList)
            {
                addSource(n2PointAddressUsage.microblock, n2PointAddressUsage.multiblockHeritageStack);
                addProperty(n2PointAddressUsage.microblock, n2PointAddressUsage.path);
            }
        }


        @Override
        public String getMessage(Locale locale)
        {
            // The address prints through N2PointAddress.toString as type and number, and the count
            // is the size of the usage list, for example 3 when three blocks share it.
            return "Duplicate N2Address. The N2Address '" + n2PointAddress + "' is used in " +
                    usageList.size() + " places. N2Address's must be unique throughout a control program.";
        }
    }

    /**
     * A FATAL error tied to a single microblock property whose address is out of range or could
     * not be parsed.
     */
    public class InvalidN2PointAddressError
            extends MicroblockPropertyErrorHolder
    {

        private String n2Address;
        private String n2Type;

        public InvalidN2PointAddressError(String n2Address,
                                          String n2Type,
                                          Microblock microblock,
                                          Path instancePath,
                                          MultiblockHeritageStack multiblockHeritageStack)
        {
            super(ErrorLevel.FATAL);
            this.n2Address = n2Address;
            this.n2Type = n2Type;
            addSource(microblock, multiblockHeritageStack);
            addProperty(microblock, instancePath);
        }


        @Override
        public String getMessage(Locale locale)
        {
            // With type "2" and address "abc" the message reads Invalid N2Address: '2:abc'.
            return "Invalid N2Address: '" + n2Type + ":" + n2Address + "'.";
        }
    }

    /**
     * Groups usages by their (type, address) value; it lives for one value set's walk only.
     */
    private class N2PointAddressUsagesContainer
    {
        private HashMap<N2PointAddress, List<N2PointAddressUsage>> usages = new HashMap();

        public void addUsage(int n2Type,
                             int n2Address,
                             Microblock microblock,
                             Path n2AddressPath,
                             MultiblockHeritageStack multiblockHeritageStack)
        {
            N2PointAddress n2PointAddress = new N2PointAddress(n2Type, n2Address);
            // Stores a new stack made from the current one rather than the shared instance, which
            // keeps changing as the walk steps in and out of multiblocks.
            N2PointAddressUsage n2PointAddressUsage = new N2PointAddressUsage(microblock, n2AddressPath, new MultiblockHeritageStack(multiblockHeritageStack));

            // Files the usage under its address key so that all blocks sharing an address end up
            // in one list.
            ListUtil.putMapValueInList(usages, n2PointAddress, n2PointAddressUsage);
        }

        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList)
        {
            // HashMap order is unspecified, so duplicate errors may come out in any order;
            // cancellation is checked before each key.
            for (Iterator<N2PointAddress> iterator = usages.keySet().iterator(); iterator.hasNext()
                    && !validationCancellation.hasValidationBeenCanceled(); )
            {
                N2PointAddress n2PointAddress = iterator.next();
                List<N2PointAddressUsage> usageList = usages.get(n2PointAddress);
                // A single usage is fine; two or more produce one error that lists them all.
                if (usageList.size() > 1)
                    mistakeDestinationList.add(new DuplicateN2PointAddressError(n2PointAddress, usageList));
            }
        }
    }

    /**
     * Map key whose equality rests only on type and address, so the same pair from different
     * blocks falls into one entry.
     */
    private class N2PointAddress
    {
        private int type;
        private int address;

        private N2PointAddress(int type, int address)
        {
            this.type = type;
            this.address = address;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            // Comparing getClass keeps instances of other classes, subclasses included, unequal.
            if (o == null || getClass() != o.getClass()) return false;

            N2PointAddress n2PointAddress = (N2PointAddress) o;

            if (address != n2PointAddress.address) return false;
            if (type != n2PointAddress.type) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = type;
            // Type 2 with address 10 hashes to 31 * 2 + 10 = 72.
            result = 31 * result + address;
            return result;
        }

        @Override
        public String toString()
        {
            // The type number is turned into an N2PointType for display, joined to the address
            // with a colon.
            return N2PointType.getType(type) + ":" + address;
        }
    }


    /**
     * Records where an address is used: the meta microblock, the property path and the nesting it
     * sat in.
     */
    private class N2PointAddressUsage
    {

        private MultiblockHeritageStack multiblockHeritageStack;
        private Microblock microblock;
        private Path path;

        private N2PointAddressUsage(Microblock microblock, Path path, MultiblockHeritageStack multiblockHeritageStack)
        {
            this.multiblockHeritageStack = multiblockHeritageStack;
            this.microblock = microblock;
            this.path = path;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            N2PointAddressUsage that = (N2PointAddressUsage) o;

            // Two usages are equal when microblock, heritage stack and path are each equal or both
            // null.
            if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;
            if (multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
                return false;
            if (path != null ? !path.equals(that.path) : that.path != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Mixes the same three fields as equals, with null counting as 0, so equal usages hash
            // alike.
            int result = multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0;
            result = 31 * result + (microblock != null ? microblock.hashCode() : 0);
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }
    }
}
