/*
 * Adds microblock nodes under a control program's "blocks" child, built from the augmentations in
 * an equipment file. augment extracts both lists before changing anything. When central values
 * exist, it adds one microblock per central value, then one per calculation, then a comm-failure
 * alarm microblock. Any exception in augment is logged as a fault and swallowed. A per-entry
 * failure is logged, and the remaining entries are still added.
 */
package com.callazo.green.core.data.gen5;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class Gen5GCPAugmenter {
    private static final String BLOCKS_NODE_IDENTIFIER = "blocks";
    private static final String COMM_FAILURE_REFERENCE_NAME = "~comm_failure";
    private static final String COMM_FAILED_PG_PATH = "~event";
    private static final String COMM_FAILED_MB_PATH = "$dcg5/m$evt_commfailed";
    /**
     * The id is appended to this prefix, so id 5 gives PGID "2/5".
     */
    private static final String CENTRAL_VALUE_PROTOCOL_ID = "2/";
    /**
     * The reference name is appended to this prefix, so "sp1" gives PGSTR "~cv/sp1". Calculations
     * use the "~calc/" prefix instead.
     */
    private static final String CENTRAL_VALUE_PROTOCOL_NAME = "~cv/";
    private static final String CALCULATION_VALUE_PROTOCOL_NAME = "~calc/";
    private static final String BINARY_TYPE = "BOOLEAN";
    private static final String ANALOG_TYPE = "FLOAT";
    private static final String CALCULATION_FLOAT_TYPE = "CALCULATION_FLOAT";
    private static final String ANALOG_CENTRAL_VALUE_MB_PATH = "$dcg5/m$acvx1";
    private static final String BINARY_CENTRAL_VALUE_MB_PATH = "$dcg5/m$bcvx1";
    private static final String ANALOG_CALCULATION_MB_PATH = "$dcg5/m$acalcx1";

    public void augment(@NotNull Path equipmentPath, @NotNull CoreNode gcpNode) {
        try {
            Optional<List<CentralValueAugmentation>> centralValueAugmentations =
                    AugmentationsExtractor.extractFromEquipmentFile(equipmentPath);
            Optional<List<CalculationAugmentation>> calculationAugmentations =
                    AugmentationsExtractor.extractCalculationFromEquipmentFile(equipmentPath);

            // Both Optionals rest on the same extension and nested-archive checks, so whenever
            // central values are present the calculation list is present too. Both extractions
            // finish before any node is added, so an exception from either adds nothing.
            if (centralValueAugmentations.isPresent()) {
                addCentralValues(centralValueAugmentations.get(), gcpNode);
                addCalculations(calculationAugmentations.get(), gcpNode);
                addCommFailureAlarm(gcpNode);
            }
        } catch (Exception e) {
            CJProduct.logFault("Gen5GCPAugmenter failed", e);
        }
    }

    private void addCommFailureAlarm(@NotNull CoreNode gcpNode) {
        CoreNode blocksNode = gcpNode.getExpectedChild(BLOCKS_NODE_IDENTIFIER);
        // This uses the same node type code as the value microblocks. If an attribute fails, the
        // created child stays in place with the attributes set before the failure.
        CoreNode mbNode = blocksNode.createChild((short) 27, COMM_FAILURE_REFERENCE_NAME);
        try {
            mbNode.setAttribute(CoreNodeConstants.DEFINITION, COMM_FAILED_MB_PATH);
            mbNode.setAttribute(CoreNodeConstants.PGID, "0");
            mbNode.setAttribute(CoreNodeConstants.PGSTR, COMM_FAILED_PG_PATH);
        } catch (CJDataValueException e) {
            CJProduct.logFault("cannot augment comm failed alarm", e);
        }
    }

    private void addCalculations(@NotNull List<CalculationAugmentation> calculations, @NotNull CoreNode gcpNode) {
        CoreNode blocksNode = gcpNode.getExpectedChild(BLOCKS_NODE_IDENTIFIER);
        // Calculations go through the central-value path. Their types carry the "CALCULATION_"
        // prefix, so only CALCULATION_FLOAT maps to a definition, and other calculation types are
        // logged and skipped.
        for (CentralValueAugmentation centralValue : calculations) {
            try {
                addCentralValueToBlocksNode(blocksNode, centralValue);
            } catch (CJDataValueException e) {
                CJProduct.logFault("cannot augment central value", e);
            }
        }
    }

    private void addCentralValues(@NotNull List<CentralValueAugmentation> centralValues, @NotNull CoreNode gcpNode) {
        CoreNode blocksNode = gcpNode.getExpectedChild(BLOCKS_NODE_IDENTIFIER);
        for (CentralValueAugmentation centralValue : centralValues) {
            try {
                addCentralValueToBlocksNode(blocksNode, centralValue);
            } catch (CJDataValueException e) {
                CJProduct.logFault("cannot augment central value", e);
            }
        }
    }

    private void addCentralValueToBlocksNode(@NotNull CoreNode blocksNode, @NotNull CentralValueAugmentation centralValue) throws CJDataValueException {
        String centralValueRefName = centralValue.getReferenceName();
        String centralValueMBPath = getCentralValueMicroblockType(centralValue);

        // The child is created only after the type has resolved, so an unsupported type leaves no
        // node. A later attribute failure leaves a partly set node.
        CoreNode mbNode = blocksNode.createChild((short) 27, centralValueRefName);
        mbNode.setAttribute(CoreNodeConstants.DEFINITION, centralValueMBPath);
        mbNode.setAttribute(CoreNodeConstants.PGID, CENTRAL_VALUE_PROTOCOL_ID + centralValue.getId());

        // The calculation definition selects the "~calc/" prefix, so calculation "c1" gives PGSTR
        // "~calc/c1".
        String pgstr = centralValueMBPath.equalsIgnoreCase(ANALOG_CALCULATION_MB_PATH)
                ? CALCULATION_VALUE_PROTOCOL_NAME : CENTRAL_VALUE_PROTOCOL_NAME;
        mbNode.setAttribute(CoreNodeConstants.PGSTR, pgstr + centralValueRefName);
    }

    @NotNull
    private String getCentralValueMicroblockType(@NotNull CentralValueAugmentation centralValue) throws CJDataValueException {
        String valueTypeString = centralValue.getValueType();

        if (BINARY_TYPE.equalsIgnoreCase(valueTypeString)) {
            return BINARY_CENTRAL_VALUE_MB_PATH;
        } else if (ANALOG_TYPE.equalsIgnoreCase(valueTypeString)) {
            return ANALOG_CENTRAL_VALUE_MB_PATH;
        } else if (CALCULATION_FLOAT_TYPE.equalsIgnoreCase(valueTypeString)) {
            return ANALOG_CALCULATION_MB_PATH;
        } else {
            throw new CJDataValueException("Unsupported CV microblock type '" + valueTypeString + "'");
        }
    }
}
