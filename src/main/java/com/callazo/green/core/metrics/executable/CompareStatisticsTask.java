/*
 * Compares two JSON statistics files, the first read as the export and the second as the import,
 * and returns readable mismatch messages. compare parses both trees and, unless they are equal,
 * walks the system, trends and addons sections in turn. processNode recurses through
 * handleObjectNode and handleArrayItem, building slash-separated paths such as
 * system/db-info/db-type. All messages go into one instance list, so repeated compare calls on the
 * same object append to earlier results. An empty list means no difference was reported.
 */
package com.callazo.green.core.metrics.executable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompareStatisticsTask {
    /**
     * Only differing scalar values at these exact paths are suppressed; a node missing from the
     * import file at one of them is still reported.
     */
    private final List<String> skipValidationPathNames = Arrays.asList("system/system-name",
                                                                       "system/server-info/owner-name",
                                                                       "system/server-info/license-features",
                                                                       "system/db-info/db-type");
    private final List<String> msgList = new ArrayList<>();
    private final File statsFile1;
    private final File statsFile2;
    private final static ObjectMapper mapper = (new ObjectMapper()).enable(SerializationFeature.INDENT_OUTPUT);

    public CompareStatisticsTask(File statsFile1, File statsFile2) {
        this.statsFile1 = statsFile1;
        this.statsFile2 = statsFile2;
    }

    public List<String> compare() {

        // Nothing is parsed when either file is absent; the message shows both exists() flags,
        // e.g. "export file: true  import file: false".
        if (!statsFile1.exists() || !statsFile2.exists()) {
            msgList.add("Missing stats file for comparison. export file: " +
                        statsFile1.exists() + "  import file: " + statsFile2.exists());
            return msgList;
        }

        try {
            JsonNode file1JsonNode = mapper.readTree(statsFile1);
            JsonNode file2JsonNode = mapper.readTree(statsFile2);

            // if exact match, no need for further processing
            if (file1JsonNode.equals(file2JsonNode)) return msgList;

            // examine section by section to output mismatches
            validateStats(file1JsonNode, file2JsonNode, "system");
            validateStats(file1JsonNode, file2JsonNode, "trends");
            validateStats(file1JsonNode, file2JsonNode, "addons");
        }
        catch (IOException e) {
            // A read or parse failure is both printed and added to the list.
            msgList.add("Exception accessing stat files. Msg: " + e.getMessage());
            System.out.println("Exception accessing stat files. Msg: " + e.getMessage());
        }
        return msgList;
    }

    /**
     * A section found only in the import file warns, and one absent from both is silent. Otherwise
     * the section name becomes the root path for processNode.
     */
    private void validateStats(JsonNode file1JsonNode, JsonNode file2JsonNode, String section) {
        JsonNode file1SectionNode = file1JsonNode.get(section);
        JsonNode file2SectionNode = file2JsonNode.get(section);
        // A section missing from the first file gives a null node, which is handled here rather
        // than passed to processNode.
        if (file1SectionNode == null) {
            if (file2SectionNode != null) {
                msgList.add("Warning: " + section + " is not found in export stats file.");
            }
            return;
        }
        processNode(file1SectionNode, file2SectionNode, section);
    }

    /**
     * Equal subtrees stop the recursion at once, and a null import node gives a not-found warning.
     * Any other difference is dispatched by the kind of the export node. An export node that is
     * not a value, object or array reports nothing.
     */
    private void processNode(JsonNode file1Node, JsonNode file2Node, String pathName) {
        // if nodes match -- doesn't matter what the type is
        if (file1Node.equals(file2Node)) return;

        if (file2Node == null) {
            msgList.add("Warning: "+ pathName + " is not found in import stats file.");
            return;
        }

        // if there's still a difference, determine the type of difference
        if (file1Node.isValueNode()) {
            // Example: exported "a" against imported "b" at system/system-name is silent, while
            // the same difference at system/db-info/db-version adds a message naming that path.
            if (!skipValidationPathNames.contains(pathName)) {
                msgList.add(pathName + " exported value of " + file1Node.toString() +
                            " does not match imported value of " + file2Node.toString());
            }
        } else if (file1Node.isObject()) {
            handleObjectNode(file1Node, file2Node, pathName);
        } else if (file1Node.isArray()) {
            handleArrayItem(file1Node, file2Node, pathName);
        }
    }

    /**
     * Only the export object's fields are visited, so fields present only in the import object are
     * never reported. A key missing from the import node comes back as null, which processNode
     * turns into a warning.
     */
    private void handleObjectNode(JsonNode file1Node, JsonNode file2Node, String pathName) {
        Iterator<Map.Entry<String, JsonNode>> fields = file1Node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> jsonField = fields.next();
            // pathname is built up from each field
            processNode(jsonField.getValue(), file2Node.get(jsonField.getKey()),
                        pathName + "/" + jsonField.getKey() );
        }
    }

    /**
     * Items are compared by position only when the sizes match, and each item keeps the array's
     * path without an index. Export [1,2,3] against import [1,2] adds one message ending "Export
     * size: 3 Import size: 2". Any exception here is caught and recorded with the path, so the
     * remaining sections are still compared.
     */
    private void handleArrayItem(JsonNode file1Node, JsonNode file2Node, String pathName) {
        try {
            if (file1Node.size() != file2Node.size()) {
                msgList.add(pathName + " array comparison failed. Arrays have different sizes. " +
                            "Export size: " +file1Node.size() + " Import size: " + file2Node.size());
            } else {
                int index = 0;
                for (JsonNode arrayItem : file1Node) {
                    // compare array items by position; mismatching items are flagged for review
                    processNode(arrayItem, file2Node.get(index), pathName);
                    index++;
                }
            }
        } catch (Exception e) {
            msgList.add("Exception: Array comparison failed for " + pathName + ". Msg: " + e.getMessage());
            System.out.println("Exception: Array comparison failed for " + pathName + ". Msg: " + e.getMessage());
        }
    }

}
