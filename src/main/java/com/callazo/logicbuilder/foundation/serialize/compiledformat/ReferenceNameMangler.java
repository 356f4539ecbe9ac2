package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to assign a mangled (unique) reference name to each microblock and multiblock in a logic list
 */
public class ReferenceNameMangler
{
    private Map<Microblock, String> microblockReferenceNameMap = new HashMap();
    // Suffix counter for mangled names; shared by all instances and reset by reset().
    private static int count = 2;



    public ReferenceNameMangler() {
        reset();
    }

    /**
     * Build up the map of microblock to reference names.
     *
     * @param logicList logic list containing the microblocks for which mangled reference
     *                  names need to be generated.
     */
    public void buildReferenceNamesMap( LogicList logicList ) {
        // Top-level names are stored as they are, lowercased; only names found inside multiblocks
        // are made unique.
        buildReferenceNamesMapInternal(logicList, false);
    }

    /**
     * Get a unique reference name for a microblock. This method must be called for all microblocks in the logic
     * list to get a unique reference name for this microblock.
     *
     * @param microblock the microblock that needs a unique reference name
     * @return the new unique reference name for the microblock passed in
     */
    public String getReferenceNameForMicroblock( Microblock microblock ) {
        String referenceName = microblockReferenceNameMap.get(microblock);
        if (referenceName == null) {
            // Unmapped microblocks are named on first request and cached, so later calls return
            // the same name.
            referenceName = getUniqueReferenceName(microblock.getReferenceName());
            microblockReferenceNameMap.put(microblock, referenceName);
        }
        return referenceName;
    }

    /**
     * Get a unique reference name for a String
     *
     * @param oldReferenceName
     * @return the new unique reference name for the reference passed in
     */
    public String getReferenceNameForMicroblock( String oldReferenceName ) {
        // The result is not stored in the map, so repeat calls with the same name can return the
        // same string.
        return getUniqueReferenceName(oldReferenceName);
    }

    /* reset the counter and the map */
    public void reset() {
        count = 2;
        microblockReferenceNameMap.clear();
    }


    private void buildReferenceNamesMapInternal(LogicList logicList, boolean mangleNames) {
        List<Microblock> microblocks = logicList.getMicroblocks();
        for (Microblock microblock : microblocks) {
            // Initialize the map with the reference names in lower case; names inside
            // multiblocks are made unique.
            String referenceName = microblock.getReferenceName().toLowerCase();
            if (mangleNames) {
                referenceName = getUniqueReferenceName(referenceName);
            }
            microblockReferenceNameMap.put(microblock, referenceName);
        }
        List<Multiblock> multiblocks = logicList.getMultiblocks();
        for (Multiblock multiblock : multiblocks) {
            buildReferenceNamesMapInternal(multiblock.getLogicBlock().getLogicList(), true);
        }
    }

    private String getUniqueReferenceName(String referenceName) {
        String mangledReferenceName = referenceName.toLowerCase();
        // Check to see if there is already a mapped reference name
        while (microblockReferenceNameMap.values().contains(mangledReferenceName)) {
            mangledReferenceName = referenceName + "_" + count++;
        }
        return mangledReferenceName;
    }


    /**
     * Assigns new reference names to microblocks whose names match one in the supplied
     * list of microblocks, when the name is an auto-correcting name or the microblock
     * is inside a multiblock. Recurses into multiblocks.
     * @param sourceLogicList
     * @param allMicroblocks
     * @param insideMultiblock
     */
    public static void generateUniqueReferenceNames( LogicList sourceLogicList, List allMicroblocks, boolean insideMultiblock ) {
        generateUniqueReferenceNamesInternal(sourceLogicList, new ArrayList(allMicroblocks), insideMultiblock);
    }


    private static void generateUniqueReferenceNamesInternal( LogicList sourceLogicList, List allMicroblocks, boolean insideMultiblock ) {
        List microblocks = sourceLogicList.getMicroblocks();
        for (Iterator i = microblocks.iterator(); i.hasNext();) {
            Microblock microblock = (Microblock) i.next();
            String currentRN = microblock.getReferenceName();
            // If the microblock's name matches an existing microblock, it needs to be corrected.
            if (isReferenceNameInList(currentRN, allMicroblocks) && (isAutoCorrectingReferenceName(currentRN) || insideMultiblock)) {
                generateUniqueReferenceName(microblock, allMicroblocks);
                if (!allMicroblocks.contains(microblock)) {
                    allMicroblocks.add(microblock);
                }
            }
            if (microblock.isMultiblock()) {
                generateUniqueReferenceNamesInternal(((Multiblock) microblock).getLogicBlock().getLogicList(), allMicroblocks, true);
            }
        }
    }


    private static void generateUniqueReferenceName( ReferenceNameable referenceNameable, List peerReferenceNameables ) {
        // A non-null name that does not clash is kept; a null name always gets a generated one.
        if (referenceNameable.getReferenceName() != null && !isReferenceNameInList(referenceNameable.getReferenceName(), peerReferenceNameables)) {
            return;
        }
        // Assumes every ReferenceNameable passed here also implements Definitionable, or the cast
        // throws.
        String prefix = ((Definitionable) referenceNameable).getDefinition().getReferenceNamePrefix();
        NumberFormat formatter = new DecimalFormat("000");
        // Starts numbering at peer count plus one. Example: 12 peers with prefix "av" gives
        // "av013", stepping up until free.
        int number = peerReferenceNameables.size() + 1;
        String proposedNewReferenceName = prefix + formatter.format(number);
        while (isReferenceNameInList(proposedNewReferenceName, peerReferenceNameables)) {
            number++;
            proposedNewReferenceName = prefix + formatter.format(number);
        }
        referenceNameable.setReferenceName(proposedNewReferenceName);
    }


    public static boolean isReferenceNameInList( String referenceName, List referenceNameableList ) {
        boolean foundAMatch = false;
        for (Iterator i = referenceNameableList.iterator(); i.hasNext() && !foundAMatch;) {
            ReferenceNameable referenceNameable = (ReferenceNameable) i.next();
            // Case-insensitive, and a peer with a null reference name throws here.
            if (referenceNameable.getReferenceName().equalsIgnoreCase(referenceName)) {
                foundAMatch = true;
            }
        }
        return foundAMatch;
    }


    public static boolean isAutoCorrectingReferenceName( String name ) {
        // Needs a letter then at least three digits; "a12" is too short, "a123" qualifies.
        if (name.length() < 4) {
            return false;
        }
        char firstChar = name.charAt(0);
        if (!Character.isLetter(firstChar)) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char character = name.charAt(i);
            if (!Character.isDigit(character)) {
                return false;
            }
        }
        return true;
    }
}
