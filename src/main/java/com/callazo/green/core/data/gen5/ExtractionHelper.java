/*
 * Provides the shared JSON checks for the two configuration extractors: a required-child lookup
 * that turns an absent field into IOException, an optional presence test, and the version check
 * that both extractors run first.
 */
package com.callazo.green.core.data.gen5;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ExtractionHelper {
    private static final int CURRENT_VERSION = 1;
    private static final String VERSION = "version";

    static void verifyVersion(@NotNull JsonNode configurationNode) throws IOException {
        JsonNode versionNode = getExpectedChildNode(configurationNode, VERSION);
        // asInt accepts 1 or "1". Non-numeric text becomes 0 and is rejected.
        int version = versionNode.asInt();
        if (version != CURRENT_VERSION) {
            throw new IOException("File version " + version + " is not supported.");
        }
    }

    @NotNull
    static JsonNode getExpectedChildNode(@NotNull JsonNode parentNode, @NotNull String expectedChild)
            throws IOException {
        // get returns null only when the field is absent. An explicit JSON null comes back as a
        // null node and passes this check.
        JsonNode expectedChildNode = parentNode.get(expectedChild);
        if (expectedChildNode == null) {
            throw new IOException("Invalid file format. Missing " + expectedChild + " node.");
        }
        return expectedChildNode;
    }

    static boolean hasChildNode(@NotNull JsonNode parentNode, @NotNull String expectedChild) {
        // This is true even when the field's value is an explicit JSON null.
        return parentNode.has(expectedChild);
    }
}
