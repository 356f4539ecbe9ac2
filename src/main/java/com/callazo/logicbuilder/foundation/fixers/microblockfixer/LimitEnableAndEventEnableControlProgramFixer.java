/*
 * Walks every microblock of a control program and, for those whose definition name appears in one
 * of two fixed lookup tables, hands the microblock, the program's default value set and the
 * table's structure element name to the matching consolidator. A microblock can be in both tables,
 * so it goes through the limit-enable step and then the event-enable step. The fixer reports true
 * when either step changed any microblock. A single shared instance is built once with fresh
 * consolidators, and its tables are read-only after construction.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LimitEnableAndEventEnableControlProgramFixer implements ControlProgramFixer {
    /**
     * Shared instance returned by create(); the package-private constructor lets other code in the
     * package supply its own consolidators.
     */
    private final static LimitEnableAndEventEnableControlProgramFixer SINGLETON =
            new LimitEnableAndEventEnableControlProgramFixer(
                    new LimitEnablePropertyConsolidator(),
                    new EventEnablePropertyConsolidator()
            );

    /**
     * Definition name to structure element name; both maps are unmodifiable, so the shared
     * instance never changes them.
     */
    private final Map<String, String> limitEnableMicroblockMap;
    private final Map<String, String> eventEnableMicroblockMap;
    private final LimitEnablePropertyConsolidator limitEnablePropertyConsolidator;
    private final EventEnablePropertyConsolidator eventEnablePropertyConsolidator;

    public static LimitEnableAndEventEnableControlProgramFixer create() {
        return SINGLETON;
    }

    LimitEnableAndEventEnableControlProgramFixer(
            LimitEnablePropertyConsolidator limitEnablePropertyConsolidator,
            EventEnablePropertyConsolidator eventEnablePropertyConsolidator
    ) {
        this.limitEnablePropertyConsolidator = limitEnablePropertyConsolidator;
        this.eventEnablePropertyConsolidator = eventEnablePropertyConsolidator;
        limitEnableMicroblockMap = createLimitEnableMicroblockMap();
        eventEnableMicroblockMap = createEventEnableMicroblockMap();
    }

    @Override
    public Boolean fix(ControlProgram controlProgram) {
        // Every microblock is visited even after a change, so changesMade accumulates with OR
        // instead of returning early.
        boolean changesMade = false;
        // Only the default value set is passed to the consolidators; other value sets of the
        // program are not touched here.
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            if (fixLimitEnable(microblock, valueSetIdentifier)) {
                changesMade = true;
            }
            // Runs regardless of the limit-enable result: a definition in both maps, such as
            // "m$mbai", is handled by both consolidators.
            if (fixEventEnable(microblock, valueSetIdentifier)) {
                changesMade = true;
            }
        }
        return changesMade;
    }

    //returns true if a change was made, false if nothing was done
    private boolean fixLimitEnable(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
        if (isLimitEnableMicroblockToFix(microblock)) {
            // The containsKey check above ensures get returns a non-null element name; e.g.
            // "m$mbao" yields "BMAO".
            String structureElement = limitEnableMicroblockMap.get(microblock.getDefinitionName());
            return limitEnablePropertyConsolidator.consolidate(microblock, valueSetIdentifier, structureElement);
        }
        return false;
    }

    //returns true if a change was made, false if nothing was done
    private boolean fixEventEnable(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
        if (isEventEnableMicroblockToFix(microblock)) {
            String structureElement = eventEnableMicroblockMap.get(microblock.getDefinitionName());
            // Whether a change counts is decided by the event-enable consolidator's own return
            // value.
            return eventEnablePropertyConsolidator.consolidate(microblock, valueSetIdentifier, structureElement);
        }
        return false;
    }

    private boolean isLimitEnableMicroblockToFix(Microblock microblock) {
        return limitEnableMicroblockMap.containsKey(microblock.getDefinitionName());
    }

    private boolean isEventEnableMicroblockToFix(Microblock microblock) {
        return eventEnableMicroblockMap.containsKey(microblock.getDefinitionName());
    }


    @Override
    public String id() {
        return "LimitEnableControlProgramFixer";
    }

    //key: microblock definition name, value: the element name of the structure element.
    private Map<String, String> createLimitEnableMicroblockMap() {
        // Three entries; each of these names also appears in the event-enable map below with the
        // same element name.
        Map<String, String> summonersToStuffedElephants = new HashMap<>();
        summonersToStuffedElephants.put("m$mbai", "BMAI");
        summonersToStuffedElephants.put("m$mbav", "BMAV");
        summonersToStuffedElephants.put("m$mbao", "BMAO");
        return Collections.unmodifiableMap(summonersToStuffedElephants);
    }

    //key: microblock definition name, value: the element name of the structure element.
    private Map<String, String> createEventEnableMicroblockMap() {
        // Eleven entries, a superset of the limit-enable map; only definitions listed here get the
        // event-enable pass.
        Map<String, String> summonersToStuffedElephants = new HashMap<>();
        summonersToStuffedElephants.put("m$mbai", "BMAI");
        summonersToStuffedElephants.put("m$mbav", "BMAV");
        summonersToStuffedElephants.put("m$mbao", "BMAO");
        summonersToStuffedElephants.put("m$mbbi", "BMBI");
        summonersToStuffedElephants.put("m$mbmsi", "BMSI");
        summonersToStuffedElephants.put("m$mbbo", "BMBO");
        summonersToStuffedElephants.put("m$mbmso", "BMSO");
        summonersToStuffedElephants.put("m$mbbv", "BMBV");
        summonersToStuffedElephants.put("m$mbmsv", "BMSV");
        summonersToStuffedElephants.put("m$mbtrend", "BMTRN");
        summonersToStuffedElephants.put("m$mbee", "BMEE");
        return Collections.unmodifiableMap(summonersToStuffedElephants);
    }
}
