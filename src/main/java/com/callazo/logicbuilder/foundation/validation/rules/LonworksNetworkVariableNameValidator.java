/*
 * Checks each value set of a control program so that every enabled LON SNVT meta microblock has a
 * usable network variable name and no name is used twice. validate walks the value sets and, for
 * each one, hands the SNVT microblocks to a fresh pass. That pass reports bad names at once and
 * collects the other names in a map keyed by name. Once the pass ends, each name with more than
 * one usage yields one fatal duplicate error. Cancellation is polled between value sets, between
 * microblocks and between collected names.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LonworksNetworkVariableNameValidator implements ValidationRule {

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {
        List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();
        Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
        while (valueSetIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
        {
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();
            List<MetaMicroblockInstance> snvtMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks().getMetaMicroblocks(MetaContextID.LON_SNVT);
            // A program with no SNVT microblocks yields nothing for this value set, so a null or
            // empty list is not an error.
            if (snvtMicroblocks != null && !snvtMicroblocks.isEmpty())
            {
                validateSnvtProperties(validationCancellation, snvtMicroblocks, valueSetIdentifier, mistakeDestinationList);
            }
        }
    }

    private void validateSnvtProperties(ValidationCancellation validationCancellation, List<MetaMicroblockInstance> snvtMicroblocks, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        // A new container is made for each value set, so duplicates are only counted within one
        // value set; the same name in two value sets is not reported.
        LonNetworkVariableNameUsagesContainer nameUsagesContainer = new LonNetworkVariableNameUsagesContainer();

        for(MetaMicroblockInstance snvtMicroblock : snvtMicroblocks) {
            if (validationCancellation.hasValidationBeenCanceled())
                break;

            processSingleNetworkVariableName(snvtMicroblock, nameUsagesContainer, valueSetIdentifier, mistakeDestinationList);
        }
        // Runs even after a cancel breaks the loop above, but its own loop checks cancellation
        // first and then adds nothing.
        nameUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);
    }

    private void processSingleNetworkVariableName(MetaMicroblockInstance snvtMicroblock, LonNetworkVariableNameUsagesContainer nameUsagesContainer, ValueSetIdentifier valueSetIdentifier, ErrorList mistakeDestinationList) {
        // The cast and the get(0) calls assume the definition is a MicroblockDefinition that
        // exposes "enabled" and "nv_name" properties; only the first path for each is used.
        ComparableProperties comparableProperties = ((MicroblockDefinition) snvtMicroblock.getDefinition()).getComparableProperties();
        PathWithDisplayName enabledPath = comparableProperties.get("enabled").get(0);
        String enabledStr = snvtMicroblock.getPropertyValue(enabledPath, valueSetIdentifier);
        // Only the exact value "1" counts as enabled; a null value compares false here, so the
        // block is skipped.
        if ("1".equalsIgnoreCase(enabledStr))
        {
            PathWithDisplayName netVarNamePath = comparableProperties.get("nv_name").get(0);
            String networkVariableName = snvtMicroblock.getPropertyValue(netVarNamePath, valueSetIdentifier);
            // Null, blank or over 16 characters is invalid; length is taken before trimming, so a
            // 17-character name like "ABCDEFGHIJKLMNOPQ" fails while " AB" (3 characters) passes.
            if (networkVariableName == null || "".equals(networkVariableName.trim()) || networkVariableName.length() > 16)
            {
                mistakeDestinationList.add(new InvalidNetworkVariableName(networkVariableName, snvtMicroblock, netVarNamePath));
            }
            else if (!"".equals(networkVariableName))
            {
                // Names are keyed exactly as stored, so "Temp" and "temp", or "AB" and " AB",
                // never count as duplicates.
                nameUsagesContainer.addUsage(networkVariableName, snvtMicroblock, netVarNamePath);
            }

        }
    }

    /**
     * Pairs one microblock with the path of its name property; equals and hashCode compare both
     * fields and treat two nulls as equal.
     */
    private class NetworkVariableNameUsage
    {
        private MetaMicroblockInstance snvtMetaMicroblock;
        private Path networkVarNamePath;

        private NetworkVariableNameUsage(MetaMicroblockInstance snvtMetaMicroblock, Path networkVarNamePath) {
            this.snvtMetaMicroblock = snvtMetaMicroblock;
            this.networkVarNamePath = networkVarNamePath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NetworkVariableNameUsage usage = (NetworkVariableNameUsage) o;

            if (networkVarNamePath != null ? !networkVarNamePath.equals(usage.networkVarNamePath) : usage.networkVarNamePath != null)
                return false;
            if (snvtMetaMicroblock != null ? !snvtMetaMicroblock.equals(usage.snvtMetaMicroblock) : usage.snvtMetaMicroblock != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = snvtMetaMicroblock != null ? snvtMetaMicroblock.hashCode() : 0;
            result = 31 * result + (networkVarNamePath != null ? networkVarNamePath.hashCode() : 0);
            return result;
        }
    }

    /**
     * Maps each network variable name to every usage seen in one value set.
     */
    private class LonNetworkVariableNameUsagesContainer
    {
        private Map<String, List<NetworkVariableNameUsage>> usages = new HashMap<String, List<NetworkVariableNameUsage>>();

        public void addUsage(String networkVariableName, MetaMicroblockInstance snvtMetaMicroblock, Path path)
        {
            NetworkVariableNameUsage usage = new NetworkVariableNameUsage(snvtMetaMicroblock, path);
            ListUtil.putMapValueInList(usages, networkVariableName, usage);
        }

        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList)
        {
            Iterator<String> iterator = usages.keySet().iterator();
            // HashMap key order is unspecified, so duplicate errors may be added in any order.
            while (iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
            {
                String networkVariableName = iterator.next();
                List<NetworkVariableNameUsage> usageList = usages.get(networkVariableName);
                // A single usage is fine; two or more give one error per name that lists every
                // usage, not one error per usage.
                if (usageList.size() > 1)
                {
                    mistakeDestinationList.add(new DuplicateNetworkVariableNameError(networkVariableName, usageList));
                }
            }
        }
    }

    /**
     * Fatal error that marks the name property on every microblock sharing the name, via
     * addProperty in the constructor.
     */
    public class DuplicateNetworkVariableNameError extends MicroblockPropertyErrorHolder {
        private String networkVariableName;
        private List<NetworkVariableNameUsage> usageList;

        public DuplicateNetworkVariableNameError(String networkVariableName, List<NetworkVariableNameUsage> usageList) {
            super(ErrorLevel.FATAL);
            this.networkVariableName = networkVariableName;
            this.usageList = usageList;
            for(NetworkVariableNameUsage  networkVariableNameUsage: usageList) {
                addProperty(networkVariableNameUsage.snvtMetaMicroblock, networkVariableNameUsage.networkVarNamePath);
            }
        }

        @Override
        public String getMessage(Locale locale) {
            // The count is the size of the usage list, so a name used by three microblocks reads
            // "used in 3 places"; the locale argument is not used.
            return "Duplicate Lonworks Network Variable Name.  The Network Variable Name '" + networkVariableName + "' is used in " + usageList.size() + " places. Network varable names must be unique throughout a control program.";
        }
    }

    /**
     * Fatal error that marks the name property of one microblock.
     */
    public class InvalidNetworkVariableName extends MicroblockPropertyErrorHolder
    {
        private String networkVariableName;

        public InvalidNetworkVariableName(String networkVariableName, MetaMicroblockInstance snvtMicroblock, Path path) {
            super(ErrorLevel.FATAL);
            this.networkVariableName = networkVariableName;
            addProperty(snvtMicroblock, path);
        }

        @Override
        public String getMessage(Locale locale) {
            // A null name is concatenated as the text "null".
            return "Invalid Network Variable Name " + networkVariableName;
        }
    }

}
