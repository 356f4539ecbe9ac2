/*
 * Turns configuration JSON into central-value augmentations. The JSON is read as a Jackson tree,
 * and a top-level "version" of 1 is required. Each element of a required "points" node must hold a
 * "cv" object with name, id and value_type. The value type is kept exactly as written. Any missing
 * node raises IOException, so one bad point fails the whole list.
 */
package com.callazo.green.core.data.gen5;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CentralValueAugmentationsExtractor {
    private static final String CENTRAL_VALUE = "cv";
    private static final String POINTS = "points";
    private static final String CENTRAL_VALUE_NAME = "name";
    private static final String CENTRAL_VALUE_ID = "id";
    private static final String CENTRAL_VALUE_TYPE = "value_type";

    @NotNull
    static List<CentralValueAugmentation> extractFromConfigurationJson(@NotNull InputStream configurationJsonInputStream) throws IOException {
        JsonNode configurationNode = new ObjectMapper().readTree(configurationJsonInputStream);

        ExtractionHelper.verifyVersion(configurationNode);

        return extractCentralValueAugmentations(configurationNode);
    }

    @NotNull
    private static List<CentralValueAugmentation> extractCentralValueAugmentations(@NotNull JsonNode configurationNode) throws IOException {
        // Required here, so a configuration with calculations but no points fails this extraction
        // with IOException.
        JsonNode pointsNode = ExtractionHelper.getExpectedChildNode(configurationNode, POINTS);
        List<CentralValueAugmentation> extractedCentralValues = new ArrayList<>();
        for (JsonNode pointNode : pointsNode) {
            extractedCentralValues.add(extractCentralValueAugmentation(pointNode));
        }
        return extractedCentralValues;
    }

    @NotNull
    private static CentralValueAugmentation extractCentralValueAugmentation(@NotNull JsonNode pointNode) throws IOException {
        // Example: {"cv":{"name":"sp1","id":5,"value_type":"FLOAT"}} gives ("sp1", 5, "FLOAT").
        JsonNode centralValueNode = ExtractionHelper.getExpectedChildNode(pointNode, CENTRAL_VALUE);
        String referenceName = ExtractionHelper.getExpectedChildNode(centralValueNode, CENTRAL_VALUE_NAME).asText();
        // asLong turns a non-numeric id into 0 instead of failing.
        long id = ExtractionHelper.getExpectedChildNode(centralValueNode, CENTRAL_VALUE_ID).asLong();
        String valueType = ExtractionHelper.getExpectedChildNode(centralValueNode, CENTRAL_VALUE_TYPE).asText();
        return new CentralValueAugmentation(referenceName, id, valueType);
    }
}
