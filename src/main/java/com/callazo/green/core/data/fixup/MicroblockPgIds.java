/*
 * Gives every microblock of a node-type 205 definition a PGID attribute of the form "99/n". Only
 * microblocks that appear in the GCP's filtered execution order and are children of the definition
 * are included, and they are handled in that order. The ids already present are mined first. If
 * every one parses and none repeats, each microblock keeps its number. Otherwise all of them get
 * fresh ids from a generator seeded with the largest id seen. Microblocks using the OCL default
 * action set also get gen5 access entries on their properties and a pgstr before their id is
 * written, and any failure is traced and logged as a fault rather than thrown.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.GcpWalker;
import com.callazo.logicbuilder.foundation.MicroblockPropertyGroupIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class MicroblockPgIds implements EquipmentDefinitionFixup {

    private static final CJTrace trace = new CJTrace(MicroblockPgIds.class);
    /**
     * Written before the slash in every PGID set here; the part after the slash is the
     * microblock's own number.
     */
    private static final int MBS_ID = 99;

    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 21;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.getNodeType() != 205) {
            return;
        }

        if (trace.on) trace.info("Fixup microblockPgIds for definition: " + eqDef.getDefinitionName());

        try {
            CoreNode gcp = eqDef.getGCPDefinition();
            // Execution order decides which microblocks are processed. When ids are regenerated,
            // it also decides which microblock receives each new id, because the supplier hands
            // out ids by call order.
            List<CoreNode> execution = getExecutionOrderNodes(gcp);

            MicroblockInfo microblockInfo = mineExistingPgIds(eqDef, execution);

            Function<CoreNode, Integer> idSupplier = createIdSupplier(microblockInfo);

            for (CoreNode microblock : microblockInfo.microblocks) {
                if (isOclMicroblock(microblock))
                    new OclPropertiesProcessor(microblock).processOclProperties();

                // On the valid path this is a map lookup that cannot miss, since validity means
                // every listed microblock was parsed and put in the map.
                int generatedPgId = idSupplier.apply(microblock);

                // Example: an existing "12/4" in a valid set becomes "99/4".
                microblock.setAttribute(CoreNodeConstants.PGID, MBS_ID + "/" + generatedPgId);
            }

        } catch (Exception e) {
            if (trace.on) trace.error("Failed to apply PGIDs to microblocks", e);
            // Intentional: the exception is logged, not rethrown.
            CJProduct.logFault("Failed to apply PGIDs to microblocks", e);
        }
    }

    /**
     * Result of mining: the microblocks in execution order, the mined ids (present only when
     * valid), the validity flag and the largest id parsed.
     */
    private static class MicroblockInfo {
        private final List<CoreNode> microblocks;
        // Map will not exist when generated PgIds are a result
        // of invalid, non-unique or null microblock pgids.
        private final Map<CoreNode, Integer> idMapIfValid;
        private final boolean isValid;
        /**
         * Largest id that parsed, duplicates included; it stays 0 when nothing parses.
         */
        private final int largestUsedId;

        public MicroblockInfo(List<CoreNode> microblocks, Map<CoreNode, Integer> idMapIfValid, boolean isValid, int largestUsedId) {
            this.microblocks = microblocks;
            this.idMapIfValid = idMapIfValid;
            this.isValid = isValid;
            this.largestUsedId = largestUsedId;
        }
    }

    private MicroblockInfo mineExistingPgIds(CoreEquipmentNode eqDef, List<CoreNode> execution) throws Exception {
        Set<Integer> usedIds = new HashSet<>();

        List<CoreNode> microblocks = new ArrayList<>();
        Map<CoreNode, Integer> idMap = new HashMap<>();
        boolean isValid = true;
        int largestUsedId = 0;

        for (CoreNode executionNode : execution) {
            String executionNodeReferenceName = executionNode.getReferenceName();
            // Execution nodes with no child of the same reference name in the definition are
            // skipped and never get an id.
            if (!hasChild(eqDef, executionNodeReferenceName)) continue;
            CoreNode microblock = getChild(eqDef, executionNodeReferenceName);
            microblocks.add(microblock);

            String pgIdAttribute = microblock.getAttribute(CoreNodeConstants.PGID);
            if (pgIdAttribute == null) {
                // If a null value occurs for this attribute
                // we will generate the IDs based on the previous max ID in the definition.
                isValid = false;
                continue;
            }

            try {
                // Takes the text after the first slash when there is one, else the whole value, so
                // "99/7" and "7" both give 7. A value such as "99/" splits into a single element,
                // so indexing [1] throws and the catch below marks the set invalid.
                String number = (pgIdAttribute.contains("/")) ? pgIdAttribute.split("/")[1] : pgIdAttribute;
                int pgId = Integer.parseInt(number);

                // If a duplicate pg id is found
                // generate the ids again based on the previous max ID in the definition.
                if (usedIds.contains(pgId)) {
                    isValid = false;
                } else {
                    usedIds.add(pgId);
                }

                // A duplicate is still mapped and still counts toward largestUsedId, which seeds
                // the generator.
                idMap.put(microblock, pgId);
                largestUsedId = Math.max(largestUsedId, pgId);
            } catch (Exception e) {
                // If we find a non-integer value in this attribute
                // we will generate the IDs based on the previous max ID in the definition.
                isValid = false;
            }
        }

        // Example: ids 3, 3 and 5 give an invalid result with largestUsedId 5 and a null map.
        return new MicroblockInfo(microblocks, isValid ? idMap : null, isValid, largestUsedId);
    }

    private Function<CoreNode, Integer> createIdSupplier(MicroblockInfo microblockInfo) {
        if (microblockInfo.isValid) {
            // Valid path: each microblock keeps its mined number.
            return microblockInfo.idMapIfValid::get;
        } else
            if (trace.verbose) trace.info("maxPgId used = " + microblockInfo.largestUsedId);
            // Invalid path: a new generator per definition, seeded with the largest id seen. Each
            // call takes its next id, whatever node is passed in.
            MicroblockPropertyGroupIdGenerator idGenerator = new MicroblockPropertyGroupIdGenerator(microblockInfo.largestUsedId);
            return node -> idGenerator.getAndIncrementNextId();
    }

    /* package-private so they can be overridden */
    List<CoreNode> getExecutionOrderNodes(CoreNode gcp) {
        return GcpWalker.getFilteredExecutionOrder(gcp, true);
    }

    CoreNode getChild(CoreEquipmentNode eqDef, String executionNodeReferenceName) throws CoreNotFoundException {
        return eqDef.getChild(executionNodeReferenceName);
    }

    boolean hasChild(CoreEquipmentNode eqDef, String executionNodeReferenceName) {
        return eqDef.hasChild(executionNodeReferenceName);
    }

    private boolean isOclMicroblock(CoreNode microblock) {
        // The literal is the receiver, so a missing ACTION_SET attribute yields false instead of
        // an exception; the match ignores case.
        return "$dc/actsets/ocl_default".equalsIgnoreCase(microblock.getAttribute(CoreNodeConstants.ACTION_SET));
    }

    /**
     * Tags the properties of one OCL microblock. Each distinct reference name is numbered from 1
     * in the order it is first seen, and a new instance is made per microblock, so numbering
     * restarts for each one.
     */
    private class OclPropertiesProcessor {
        private static final String INPUTS = "inputs";
        private static final String OUTPUTS = "outputs";
        private static final String PARS = "pars";
        private static final String STATS = "stats";
        private Map<String, Integer> oclProperties;
        private final CoreNode oclMicroblock;

        private OclPropertiesProcessor(CoreNode oclMicroblock) {
            this.oclMicroblock = oclMicroblock;
            this.oclProperties = new HashMap<>();
        }

        private void processOclProperties() {
            // Group order fixes the numbers. For example, inputs a and b get 1 and 2, and then
            // output c gets 3.
            processChildNodes(INPUTS);
            processChildNodes(OUTPUTS);
            processChildNodes(PARS);
            processChildNodes(STATS);

            // The microblock's direct children other than node type 106 are numbered next,
            // continuing the count; a name already seen reuses its earlier number.
            for (CoreNode child : oclMicroblock.getSortedChildren()) {
                if (child.getNodeType() != 106) {
                    addGen5Access(child);
                }
            }

            // set pgstr=mbs/? on the microblock
            try {
                oclMicroblock.setAttribute(CoreNodeConstants.PGSTR, "mbs/?");
            } catch (CJDataValueException e) {
                trace.error(oclMicroblock.getPath() + " pgstr attribute could not be updated!", e);
            }
        }

        private void processChildNodes(String referenceName) {
            try {
                for (CoreNode child : oclMicroblock.getChild(referenceName).getSortedChildren()) {
                    addGen5Access(child);
                }
            } catch (CoreNotFoundException e) {
                // there is no such property group and that's fine
            }
        }

        private void addGen5Access(CoreNode oclProperty) {
            String referenceName = oclProperty.getReferenceName();
            // putIfAbsent keeps the first number given to a repeated name, and size()+1 gives 1,
            // 2, 3 and so on to new names.
            oclProperties.putIfAbsent(referenceName, oclProperties.size() + 1);

            String access = oclProperty.getAccessString();
            try {
                // Appends to the existing access string a "|", the gen5 property access type, a
                // comma, the number and ";gen5". A failed update is only traced, and the remaining
                // properties are still processed.
                oclProperty.setAttribute(CoreNodeConstants.ACCESS, access + "|" + AccessType.ACCESS_TYPE_G5PROP + "," +  oclProperties.get(referenceName) + ";gen5");
            } catch (CJDataValueException e) {
                trace.error(oclProperty.getPath() + " access could not be updated!", e);
            }
        }
    }
}
