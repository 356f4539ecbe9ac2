package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.green.common.RefName;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CompiledValueSetInfo takes a list of ValueSetIdentifiers and generates reference names for them.
 */
public class CompiledValueSetInfo {

    private List<ValueSetReferenceNameInfo> valueSetReferenceNameInfoList;
    private ValueSetReferenceNameInfo defaultValueSetReferenceNameInfo;
    private List<ValueSetIdentifier> valueSetIdentifiers;
    private ValueSetIdentifier defaultValueSetIdentifier;

    /**
     * Constructs a new CompiledValueSetInfo using the specified value set list and default value set.
     * Neither may be null.
     *
     * @param valueSetIdentifiers  The list of all the ValueSetIdentifiers for this CompiledValueSetInfo. The list can
     *                             not be null.
     * @param defaultValueSetIdentifier The default ValueSetIdentifier for this logic block. If it also appears in
     *                             valueSetIdentifiers it is skipped there. It can not be null.
     */
    public CompiledValueSetInfo(List<ValueSetIdentifier> valueSetIdentifiers,
                                ValueSetIdentifier defaultValueSetIdentifier) {
        valueSetReferenceNameInfoList = new ArrayList<ValueSetReferenceNameInfo>();
        this.valueSetIdentifiers = valueSetIdentifiers;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
        initialize();
    }

    private void initialize() {
        // Build up the reference name of the default value set.
        String referenceName = generateUniqueReferenceName(this.defaultValueSetIdentifier);
        this.defaultValueSetReferenceNameInfo = new ValueSetReferenceNameInfo(this.defaultValueSetIdentifier, referenceName);

        // Generate the reference names for all the value sets in the list.
        Iterator<ValueSetIdentifier> valueSetIterator = this.valueSetIdentifiers.iterator();
        while (valueSetIterator.hasNext()) {
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            // Skip generating a reference name for the default value set because it has already
            // been done above.
            if (valueSetIdentifier != this.defaultValueSetIdentifier) {
                referenceName = generateUniqueReferenceName(valueSetIdentifier);
                ValueSetReferenceNameInfo valueSetReferenceNameInfo = new ValueSetReferenceNameInfo(valueSetIdentifier, referenceName);
                this.valueSetReferenceNameInfoList.add(valueSetReferenceNameInfo);
            }
        }
    }

    public List<ValueSetIdentifier> getValueSetIdentifiers() {
        return this.valueSetIdentifiers;
    }

    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return this.defaultValueSetIdentifier;
    }

    /**
     * Generate a unique reference name for the specified value set. The reference
     * name will not match any of the non-default value sets of this CompiledValueSetInfo.
     *
     * @param valueSetIdentifier The value set to generate a unique reference name for.
     * @return The newly generated reference name.
     */
    private String generateUniqueReferenceName(ValueSetIdentifier valueSetIdentifier) {
        int index = 1;
        String testName;
        do {
            // Tries index 1, 2, 3 and so on until no earlier non-default entry holds that name.
            // Names are checked only against the list, not the default's name, so a non-default
            // set can share the default's name.
            testName = RefName.createUserReferenceName(valueSetIdentifier.getName(), index);
            index++;
        }
        while (getValueSetReferenceNameInfo(testName) != null);
        return testName;
    }

    /**
     * Checks to see if the specified reference name matches any of the
     * ValueSetReferenceNameInfo contained by this CompiledValueSetInfo.
     *
     * @param referenceName The reference name to search for.
     * @return The matching ValueSetReferenceNameInfo or null if a match was not found.
     */
    private ValueSetReferenceNameInfo getValueSetReferenceNameInfo(String referenceName) {
        ValueSetReferenceNameInfo valueSetReferenceNameInfo = null;

        for (Iterator<ValueSetReferenceNameInfo> iterator = valueSetReferenceNameInfoList.iterator(); iterator.hasNext() && valueSetReferenceNameInfo == null;) {
            valueSetReferenceNameInfo = iterator.next();

            // If the actual reference name matches then valueSetReferenceNameInfo is returned.
            if (!valueSetReferenceNameInfo.getReferenceName().equals(referenceName)) {
                valueSetReferenceNameInfo = null;
            }
        }
        return valueSetReferenceNameInfo;
    }

    /**
     * Gets the ValueSetReferenceNameInfo for this value set. This value set can
     * be the default value set or any of the other value sets of this
     * CompiledValueSetInfo.
     *
     * @param valueSetIdentifier The value set the desired information returned in the
     *                           ValueSetReferenceNameInfo.
     * @return The ValueSetReferenceNameInfo that holds the information for the desired
     * value set, or null if none matches.
     */
    public ValueSetReferenceNameInfo getValueSetReferenceNameInfo(ValueSetIdentifier valueSetIdentifier) {

        // Return the reference name for the default value set. The default value set is
        // not stored in the reference name list.
        if (valueSetIdentifier.isDefault()) {
            return this.defaultValueSetReferenceNameInfo;
        }

        ValueSetReferenceNameInfo valueSetReferenceNameInfo = null;
        for (Iterator<ValueSetReferenceNameInfo> iterator = valueSetReferenceNameInfoList.iterator(); iterator.hasNext() && valueSetReferenceNameInfo == null;) {
            valueSetReferenceNameInfo = iterator.next();

            // The cast to Object forces the ordinary Object.equals override, not some overloaded
            // equals on ValueSetIdentifier.
            if (!((Object) valueSetReferenceNameInfo.getValueSetIdentifier()).equals(valueSetIdentifier)) {
                valueSetReferenceNameInfo = null;
            }
        }
        return valueSetReferenceNameInfo;
    }

    /**
     * Gets a list of all the ValueSetReferenceNameInfos in this CompiledValueSetInfo. The
     * list does not include the reference name information for the default value set.
     *
     * @return List of ValueSetReferenceNameInfos.
     */
    public List<ValueSetReferenceNameInfo> getValueSetReferenceNameInfo() {
        // Returns the live internal list; changes by the caller alter this object's lookups.
        return this.valueSetReferenceNameInfoList;
    }

    /**
     * Gets the reference name information for the default value set.
     *
     * @return the reference name information for the default value set.
     */
    public ValueSetReferenceNameInfo getDefaultValueSetReferenceNameInfo() {
        return defaultValueSetReferenceNameInfo;
    }

    /**
     * Whether or not this compiled value set info has non-default value sets
     *
     * @return true if this compiled value set info has non-default value sets
     */
    public boolean hasNonDefaultValueSetsAndLocals() {
        return !valueSetReferenceNameInfoList.isEmpty();
    }
}
