/*
 * Finds reference-name problems across a whole control program: names used by more than one
 * microblock, compared in lower case, and names equal to a reserved word. validate walks every
 * microblock depth-first, entering each multiblock's inner logic list while a heritage stack
 * tracks the nesting, and records each usage with its own snapshot of that stack. Usages are
 * grouped by lowercased name, and each group with more than one member becomes a single
 * DuplicateReferenceNameError naming every source. Reserved-word usages are gathered into the
 * instance field reservedViolations during the same walk and reported afterward, one error each.
 * That list is cleared at the start of every validate call.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReferenceNameValidator implements ValidationRule {
    /**
     * Matched against lowercased names, so "Program" or "CPMETA" also count as reserved.
     */
    private static final String[] RESERVED_WORDS = {"program", "cpmeta"};

    /**
     * Filled by ReferenceNameUsagesContainer.addUsage during the walk and read by
     * generateReferenceNameReservedErrors afterward.
     */
    List<ReferenceNameUsage> reservedViolations = new ArrayList<ReferenceNameUsage>();

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram,
                         EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {
        // Clearing first keeps violations from an earlier run from being reported again.
        reservedViolations.clear();

        // If the run is already canceled, no walk happens and the just-cleared list stays empty,
        // so nothing is reported.
        if (!validationCancellation.hasValidationBeenCanceled()) {
            ReferenceNameUsagesContainer referenceNameUsagesContainer = new ReferenceNameUsagesContainer();

            MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());

            buildUsedReferenceNames(validationCancellation,
                    controlProgram.getLogicBlock().getLogicList(),
                    referenceNameUsagesContainer,
                    multiblockHeritageStack);
            // Duplicates are evaluated only after the whole tree is walked, so the same name at
            // the top level and inside a multiblock counts as a duplicate.
            referenceNameUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);
        }

        if (reservedViolations.size() > 0)
            generateReferenceNameReservedErrors(validationCancellation, mistakeDestinationList);
    }

    private void buildUsedReferenceNames(ValidationCancellation validationCancellation,
                                         LogicList logicList,
                                         ReferenceNameUsagesContainer referenceNameUsagesContainer,
                                         MultiblockHeritageStack multiblockHeritageStack) {
        // A multiblock is itself recorded as a usage before the walk descends into its contents.
        for (Iterator<Microblock> iterator =
                logicList.getMicroblocks().iterator();
             iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {

            Microblock microblock = iterator.next();
            String referenceName = microblock.getReferenceName();

            // Lowercasing makes "Fan1" and "FAN1" collide. A null reference name would throw a
            // NullPointerException here.
            referenceNameUsagesContainer.addUsage(referenceName.toLowerCase(), microblock, multiblockHeritageStack);

            if (microblock.isMultiblock()) {
                // The push and pop bracket the recursion, so usages inside record this
                // multiblock's path and later siblings see the parent path.
                multiblockHeritageStack.stepIntoMultiblock((Multiblock) microblock);
                buildUsedReferenceNames(validationCancellation,
                        ((Multiblock) microblock).getLogicBlock().getLogicList(),
                        referenceNameUsagesContainer,
                        multiblockHeritageStack);
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }
    }

    /**
     * Exact comparison, relying on the caller having already lowercased the name.
     */
    private boolean nameIsReserved(String referenceName) {
        for (String reserved : RESERVED_WORDS) {
            if (referenceName.equals(reserved))
                return true;
        }
        return false;
    }

    private void generateReferenceNameReservedErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList) {
        for (Iterator<ReferenceNameUsage> iterator = reservedViolations.iterator(); iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {
            ReferenceNameUsage usage = iterator.next();
            // The message uses the microblock's current name in its original case, not the
            // lowercased key.
            InvalidReferenceNameError mistake = new InvalidReferenceNameError(usage.microblock.getReferenceName(), usage);
            mistakeDestinationList.add(mistake);
        }
    }

    private class ReferenceNameUsagesContainer {
        /**
         * Keyed by lowercased reference name. Each key collects every usage of that name found in
         * the walk.
         */
        private HashMap<String, List<ReferenceNameUsage>> usages;

        public ReferenceNameUsagesContainer() {
            usages = new HashMap<String, List<ReferenceNameUsage>>();
        }

        public void addUsage(String referenceName, Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
            ReferenceNameUsage referenceNameUsage = new ReferenceNameUsage(microblock, multiblockHeritageStack);

            // A reserved usage is still added to the map below, so a reserved name used twice
            // yields both a reserved error and a duplicate error.
            if (nameIsReserved(referenceName))
                reservedViolations.add(referenceNameUsage);

            ListUtil.putMapValueInList(usages, referenceName, referenceNameUsage);
        }

        public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList) {
            // HashMap iteration order is unspecified, so the order of duplicate errors can vary
            // between runs.
            for (Iterator<String> iterator = usages.keySet().iterator();
                 iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled();
                    ) {
                String referenceName = iterator.next();

                List<ReferenceNameUsage> usageList = usages.get(referenceName);

                // For example, two microblocks named "ahu" and "AHU" share the key "ahu" with two
                // usages and give one error. A name used once gives none.
                if (usageList.size() > 1) {
                    DuplicateReferenceNameError duplicateError = new DuplicateReferenceNameError(referenceName, usageList);
                    mistakeDestinationList.add(duplicateError);
                }
            }
        }
    }

    /**
     * One sighting of a reference name: the microblock plus where it sits in the multiblock
     * nesting.
     */
    private class ReferenceNameUsage {
        private MultiblockHeritageStack multiblockHeritageStack;
        private Microblock microblock;

        private ReferenceNameUsage(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
            // A separate stack is built from the current one rather than keeping the shared stack,
            // which the walk keeps pushing and popping.
            this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
            this.microblock = microblock;
        }


        /**
         * Two usages are equal when both the microblock and the heritage stack are equal, with
         * null fields matching only null.
         */
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ReferenceNameUsage that = (ReferenceNameUsage) o;


            if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null)
                return false;

            if (multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
                return false;

            return true;
        }

        public int hashCode() {
            // Combines the same two fields that equals compares, using the usual multiplier of 31,
            // so equal usages hash alike.
            int result = multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0;
            result = 31 * result + (microblock != null ? microblock.hashCode() : 0);
            return result;
        }
    }

    /**
     * Raised once per duplicated name, with one source added per usage so every clashing
     * microblock is located.
     */
    public class DuplicateReferenceNameError extends ErrorHolder {
        private String referenceName;

        public DuplicateReferenceNameError(String referenceName, List<ReferenceNameUsage> usageList) {
            super(ErrorLevel.FATAL);

            this.referenceName = referenceName;

            for (Iterator<ReferenceNameUsage> iterator = usageList.iterator(); iterator.hasNext(); ) {
                ReferenceNameUsage referenceNameUsage = iterator.next();
                addSource(referenceNameUsage.microblock, referenceNameUsage.multiblockHeritageStack);
            }
        }

        public String getReferenceName() {
            return referenceName;
        }

        /**
         * Gives a description of the error in the specified locale.
         *
         * @param locale The locale whose language to give a description of the error
         * @return a String with the error in the description language of the specified locale.
         */
        public String getMessage(Locale locale) {
            String pattern = getLanguageInfo(locale).getText("Duplicate_reference_names_0");
            // The {0} placeholder is filled with the lowercased map key, not the name as the user
            // typed it.
            return MessageFormat.format(pattern, referenceName);
        }
    }

    /**
     * Raised once per usage of a reserved word, at fatal level.
     */
    public class InvalidReferenceNameError extends ErrorHolder {
        private String referenceName;

        public InvalidReferenceNameError(String referenceName, ReferenceNameUsage referenceNameUsage) {
            super(ErrorLevel.FATAL);
            this.referenceName = referenceName;
            addSource(referenceNameUsage.microblock, referenceNameUsage.multiblockHeritageStack);
        }

        /**
         * Gives a description of the error in the specified locale.
         *
         * @param locale The locale whose language to give a description of the error
         * @return a String with the error in the description language of the specified locale.
         */
        public String getMessage(Locale locale) {
            String pattern = getLanguageInfo(locale).getText("reference_name_is_reserved");
            return MessageFormat.format(pattern, referenceName);
        }

    }
}
