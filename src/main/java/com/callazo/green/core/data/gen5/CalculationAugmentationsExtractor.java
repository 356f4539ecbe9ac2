/*
 * Turns configuration JSON into calculation augmentations. The JSON is read as a Jackson tree, and
 * a top-level "version" of 1 is required. Each element of an optional "calculations" node is then
 * mapped to a CalculationAugmentation. A missing "calculations" node gives an empty list. A
 * calculation that lacks name, id or value_type raises IOException and fails the whole list.
 */
package com.callazo.green.core.data.gen5;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CalculationAugmentationsExtractor {
    private static final String CALCULATION_VALUE_ID = "id";
    private static final String CALCULATIONS = "calculations";
    private static final String CALCULATION_NAME = "name";
    /**
     * This prefix is added to value_type: "FLOAT" becomes "CALCULATION_FLOAT", which is the type
     * Gen5GCPAugmenter maps to the analog calculation microblock.
     */
    private static final String VALUE_TYPE_PREFIX = "CALCULATION_";
    private static final String CALCULATION_VALUE_TYPE = "value_type";

    @NotNull
    static List<CalculationAugmentation> extractCalculationsFromConfigurationJson(@NotNull InputStream configurationJsonInputStream) throws IOException {
        JsonNode configurationNode = new ObjectMapper().readTree(configurationJsonInputStream);

        ExtractionHelper.verifyVersion(configurationNode);

        return extractCalculationsAugmentations(configurationNode);
    }

    @NotNull
    private static List<CalculationAugmentation> extractCalculationsAugmentations(@NotNull JsonNode configurationNode) throws IOException {
        List<CalculationAugmentation> extractedCentralValues = new ArrayList<>();
        // Calculations are optional here, unlike "points", which the central-value extractor
        // requires.
        if (ExtractionHelper.hasChildNode(configurationNode, CALCULATIONS)) {
            JsonNode calculationsNode = ExtractionHelper.getExpectedChildNode(configurationNode, CALCULATIONS);
            // Iterating a Jackson node yields array elements, or an object's field values. A
            // scalar "calculations" node yields nothing.
            for (JsonNode calculationNode : calculationsNode) {
                extractedCentralValues.add(extractCalculationAugmentation(calculationNode));
            }
        }
        return extractedCentralValues;
    }

    @NotNull
    private static CalculationAugmentation extractCalculationAugmentation(@NotNull JsonNode pointNode) throws IOException {
        JsonNode calculationNode = pointNode;

        String referenceName = ExtractionHelper.getExpectedChildNode(calculationNode, CALCULATION_NAME).asText();
        // asLong turns a non-numeric id into 0 instead of failing.
        long id = ExtractionHelper.getExpectedChildNode(calculationNode, CALCULATION_VALUE_ID).asLong();
        String valueType = VALUE_TYPE_PREFIX + ExtractionHelper.getExpectedChildNode(calculationNode, CALCULATION_VALUE_TYPE).asText();

        return new CalculationAugmentation(referenceName, id, valueType);
    }
}
