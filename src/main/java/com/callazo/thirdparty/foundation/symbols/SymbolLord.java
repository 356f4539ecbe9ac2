/*
 * Builds a fixed registry of microblock symbols at construction, from definitions looked up in the
 * Librarian, each tied to a list of BACnet object type codes. It answers lookups in both
 * directions: symbols or definitions for an object type, object types for a microblock, and a
 * symbol by definition name. It also gives the default symbol for a type and tells whether a
 * microblock's address may be set. Both lists hold the same symbols in registration order. The
 * defaults map keeps the first symbol registered for each symbol's first object type, so the order
 * of registration decides the defaults.
 */
package com.callazo.thirdparty.foundation.symbols;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.BACnetObjectTypeLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SymbolLord {

    /**
     * Both lists are filled only by addMicroblockSymbolInternal, so they hold the same instances
     * in the same order.
     */
    private List<Symbol> symbols = new ArrayList<>();
    private List<MicroblockSymbol> microblockSymbols = new ArrayList<>();

    /**
     * Keyed only by a symbol's first object type; a type that appears only later in a symbol's
     * list gets no default from that symbol.
     */
    private HashMap<BACnetObjectType, Symbol> defaults = new HashMap<>();

    public SymbolLord(Librarian librarian) {
        setHardCodedSymbols(librarian);
    }

    /**
     * Arguments after the two flags are numeric object type codes, and the first one is the
     * default key. Since the first registration for a key wins, order matters here: code 0
     * defaults to m$mbai, not to the later m$gaix1 that also lists 0 first.
     */
    private void setHardCodedSymbols(Librarian librarian) {
        addMicroblockSymbolInternal(librarian, "m$mbai", false, true, 0);
        addMicroblockSymbolInternal(librarian, "m$gaix1", true, false, 0,2,1);
        addMicroblockSymbolInternal(librarian, "m$gai2x1", true, false, 0,2,1);
        addMicroblockSymbolInternal(librarian, "m$mbao", false, true, 1);
        addMicroblockSymbolInternal(librarian, "m$anox1", true, false, 1,2,0);
        addMicroblockSymbolInternal(librarian, "m$ano2x1", true, false, 1,2,0);
        addMicroblockSymbolInternal(librarian, "m$mbav", false, true, 2);
        addMicroblockSymbolInternal(librarian, "m$mbbi", false, true, 3);
        addMicroblockSymbolInternal(librarian, "m$gbix1", true, false, 3,5,4);
        addMicroblockSymbolInternal(librarian, "m$gbi2x1", true, false, 3,5,4);
        addMicroblockSymbolInternal(librarian, "m$mbbo", false, true, 4);
        addMicroblockSymbolInternal(librarian, "m$bnox1", true, false, 4,5,3);
        addMicroblockSymbolInternal(librarian, "m$bno2x1", true, false, 4,5,3);
        addMicroblockSymbolInternal(librarian, "m$mbbv", false, true, 5);
        addMicroblockSymbolInternal(librarian, "m$mbcal", false, true, 6);
        addMicroblockSymbolInternal(librarian, "m$mbdev", false, true, 8);
        addMicroblockSymbolInternal(librarian, "m$mbee", false, true, 9);
        addMicroblockSymbolInternal(librarian, "m$mbfil", false, true, 10);
        addMicroblockSymbolInternal(librarian, "m$mbgrp", false, true, 11);
        addMicroblockSymbolInternal(librarian, "m$mbloop", false, true, 12);
        addMicroblockSymbolInternal(librarian, "m$mbmsi", false, true, 13);  // multistateinput
        addMicroblockSymbolInternal(librarian, "m$mbmso", false, true, 14);  // multistateoutput
        addMicroblockSymbolInternal(librarian, "m$mbnc", false, true, 15);
        addMicroblockSymbolInternal(librarian, "m$mbprg", false, true, 16);
        addMicroblockSymbolInternal(librarian, "m$mbsched$binary", false, true, 17);
        addMicroblockSymbolInternal(librarian, "m$mbmsv", false, true, 19);
        addMicroblockSymbolInternal(librarian, "m$mbtrend", false, true, 20);
        addMicroblockSymbolInternal(librarian, "m$mbacc", false, true, 23);
        addMicroblockSymbolInternal(librarian, "m$mbpc", false, true, 24);
    }


    private void addMicroblockSymbolInternal(Librarian librarian, String microblockDefinitionName, boolean hasBacnetAddressField,  boolean hasObjectInstanceField, int... bacnetObjectTypes) {
        MicroblockDefinition microblockDefinition = (MicroblockDefinition) librarian.getDefinition(microblockDefinitionName);
        // An unknown definition is logged to stdout and skipped, so the registry lacks that symbol
        // instead of construction failing.
        if (microblockDefinition == null) {
            System.out.println("unknown microblock definition: " +microblockDefinitionName);
            return;
        }
        List<BACnetObjectType> btypes = convertToBacnetObjectTypes(bacnetObjectTypes);
        MicroblockSymbol microblockSymbol = new MicroblockSymbolInstance(microblockDefinition, btypes, hasBacnetAddressField, hasObjectInstanceField);
        symbols.add(microblockSymbol);
        microblockSymbols.add(microblockSymbol);
        // get(0) needs at least one type code; every registration in setHardCodedSymbols passes at
        // least one.
        BACnetObjectType bacnetObjectType = microblockSymbol.getObjectTypes().get(0);
        // Keeps the first symbol registered for this type; later symbols with the same first type
        // don't replace it.
        if (defaults.get(bacnetObjectType) == null) {
            defaults.put(bacnetObjectType, microblockSymbol);
        }
    }

    private List<BACnetObjectType> convertToBacnetObjectTypes(int[] bacnetObjectTypes) {
        List<BACnetObjectType> returnList = new ArrayList<>();

        for (int i=0; i<bacnetObjectTypes.length; i++) {
            int objectType = bacnetObjectTypes[i];
            // Each code is resolved through BACnetObjectTypeLord and added in the order given.
            BACnetObjectType bacnetObjectType = BACnetObjectTypeLord.getObjectType(objectType);
            returnList.add(bacnetObjectType);
        }

        return returnList;
    }

    /**
     * Filters symbols in registration order by membership in each one's type list. For example,
     * code 2 yields the symbols for m$gaix1, m$gai2x1, m$anox1, m$ano2x1 and m$mbav, provided all
     * were registered. Returns an empty list when nothing matches.
     */
    public List<Symbol> getCompatibleSymbols(BACnetObjectType bacnetObjectType) {

        List<Symbol> returnList = new ArrayList<Symbol>();
        for (Symbol symbol : symbols) {
            if (symbol.getObjectTypes().contains(bacnetObjectType)) {
                returnList.add(symbol);
            }
        }
        return returnList;
    }

    /**
     * Same filter as getCompatibleSymbols, but returns each matching symbol's definition instead
     * of the symbol.
     */
    public List<MicroblockDefinition> getCompatibleMicroblockDefinitions(BACnetObjectType type) {
        List<MicroblockDefinition> returnList = new ArrayList<MicroblockDefinition>();
        for (MicroblockSymbol microblockSymbol : microblockSymbols) {
            if (microblockSymbol.getObjectTypes().contains(type)) {
                returnList.add(microblockSymbol.getMicroblockDefinition());
            }
        }
        return returnList;
    }

    /**
     * Get all objects this definition would be compatible with
     */
    public List<BACnetObjectType> getCompatibleObjectTypes(Microblock microblock) {
        // Merges the type lists of every symbol whose definition equals the microblock's, skipping
        // repeats so first-seen order is kept; an unregistered definition gives an empty list.
        List<BACnetObjectType> returnList = new ArrayList<BACnetObjectType>();
        for (MicroblockSymbol microblockSymbol : microblockSymbols) {
            if (microblockSymbol.getMicroblockDefinition().equals(microblock.getMicroblockDefinition())) {
                for (BACnetObjectType objectType : microblockSymbol.getObjectTypes()) {
                    if (!returnList.contains(objectType)) {
                        returnList.add(objectType);
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Get the default symbol to use with this object type.
     */
    public Symbol getDefaultSymbol(final BACnetObjectType bacnetObjectType) {
        // Null when no registered symbol had this type as its first type.
        return defaults.get(bacnetObjectType);
    }

    /**
     * Retrieve a microblock symbol by microblock name
     */
    public MicroblockSymbol getMicroblockSymbol(final String microblockName) {
        // A null name returns null at once instead of reaching the equals call in the criteria.
        if (microblockName == null) {
            return null;
        }
        return ListUtil.find(microblockSymbols,
            new ListUtil.Criteria<MicroblockSymbol>() {
                public boolean matches(MicroblockSymbol microblockSymbol) {
                    // Exact, case-sensitive match on the definition name.
                    return microblockSymbol.getMicroblockDefinition().getDefinitionName().equals(microblockName);
                }
            }
        );
    }

    public List<MicroblockDefinition> getAllMicroblockDefinitions() {
        List<MicroblockDefinition> returnList = new ArrayList<MicroblockDefinition>();
        for (MicroblockSymbol microblockSymbol : microblockSymbols) {
            // Deduplicated by equals in case two symbols share a definition.
            if (!returnList.contains(microblockSymbol.getMicroblockDefinition())) {
                returnList.add(microblockSymbol.getMicroblockDefinition());
            }
        }
        return returnList;
    }

    /**
     * True for the first symbol whose definition equals the microblock's, provided its type list
     * contains the given type when mustMatchBacnetObjectType is set. For example, an m$gaix1
     * microblock passes with code 2 and fails with code 3. A microblock whose definition is not
     * registered gives false.
     */
    public boolean canSetAddress(Microblock microblock, BACnetObjectType bacnetObjectType, boolean mustMatchBacnetObjectType) {
        for (MicroblockSymbol microblockSymbol : microblockSymbols) {
            if (microblock.getMicroblockDefinition().equals(microblockSymbol.getMicroblockDefinition())) {
                 if (!mustMatchBacnetObjectType) {
                     // we can set address of any object type so go yes
                    return true;
                 }
                 if (microblockSymbol.getObjectTypes().contains(bacnetObjectType)) {
                        return true;
                  }
             }
        }
        return false;
    }


}
