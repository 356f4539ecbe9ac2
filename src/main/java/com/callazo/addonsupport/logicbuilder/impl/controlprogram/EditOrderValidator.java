/*
 * Checks that a proposed edit order holds exactly the same microblocks as the original, matched by
 * unique ID. The original list is indexed by ID once, at construction. Each validation indexes the
 * new list the same way and compares the two maps in both directions. Order itself is not
 * compared, only membership, and any difference ends in an IllegalArgumentException naming the
 * blocks.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EditOrderValidator {
    private Map<Long, Microblock> originalIdsToMicroblockMap;

    public EditOrderValidator(List<Microblock> originalOrder) {
        originalIdsToMicroblockMap = getMapByIDs(originalOrder);
    }

    private Map<Long, Microblock> getMapByIDs(List<Microblock> originalOrder) {
        Map<Long, Microblock> microblocksOrderedById = new HashMap<>();
        originalOrder.forEach(microblock -> {
            // put returns the previous entry for an ID, so a non-null value means two microblocks
            // share an ID; this check applies to both the original and the new order.
            Microblock existingValue = microblocksOrderedById.put(microblock.getUniqueID(), microblock);
            if (existingValue != null) {
                throw new IllegalArgumentException("Duplicate microblock '" + microblock.getReferenceName() + "' in edit order");
            }
        });
        return microblocksOrderedById;
    }

    /**
     * This method compares the original edit order with the newly supplied since the two must be the same
     * so we thrown an IlleglArgumentException in places where they differ.  No new microblocks can be added
     * and no existing microblocks can be removed.
     */
    public void validateEditOrder(List<Microblock> newEditOrder) {
        Map<Long, Microblock> newEditOrderIds = getMapByIDs(newEditOrder);
        // Example: original IDs {1,2,3} and new IDs {2,3,4} give extra [4] and missing [1].
        List<Microblock> extraMicroblocks = getMicroblocksMissingFromMapA(originalIdsToMicroblockMap, newEditOrderIds);
        List<Microblock> missingMicroblocks = getMicroblocksMissingFromMapA(newEditOrderIds, originalIdsToMicroblockMap);
        validateDifferences(extraMicroblocks, missingMicroblocks);
    }

    private void validateDifferences(List<Microblock> extraMicroblocks, List<Microblock> missingMicroblocks) {
        String missing = getMissingMicroblockError(missingMicroblocks);
        String extra = getExtraMicroblocksError(extraMicroblocks);

        // Validation passes only when both lists are empty. Otherwise the two messages are joined
        // by a space, so an empty one leaves the other text with a leading or trailing space.
        if (missing.isEmpty() && extra.isEmpty()) return;
        throw new IllegalArgumentException(missing + " " + extra);
    }

    private List<Microblock> getMicroblocksMissingFromMapA(Map<Long, Microblock> mapA, Map<Long, Microblock> mapB) {
        // Returns the values of mapB whose IDs have no entry in mapA; their order follows HashMap
        // iteration and is not defined.
        return mapB.values().stream().filter(microblockB -> mapA.get(microblockB.getUniqueID())==null).collect(Collectors.toList());
    }

    private String getMissingMicroblockError(List<Microblock> missingMicroblocks) {
        if (missingMicroblocks.isEmpty()) {
            return "";
        }
        return "The following microblocks are missing from the new edit order: " + missingMicroblocks.stream().map(Microblock::getReferenceName).collect(Collectors.joining(", "));
    }

    private String getExtraMicroblocksError(List<Microblock> extraMicroblocks) {
        if (extraMicroblocks.isEmpty()) {
            return "";
        }
        return "The following microblocks are not in the original edit order: " + extraMicroblocks.stream().map(Microblock::getReferenceName).collect(Collectors.joining(", "));
    }
}
