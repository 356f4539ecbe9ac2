/*
 * Turns a persisted table definition into pretty-printed JSON and, for files, writes a one-line
 * signature followed by that JSON. encodeTable resets the shared topNode field and then calls the
 * encode helpers in turn; each helper adds one section to it, so the helpers only work after that
 * reset, and one instance should run one encoding at a time. The row, the where and each column
 * and processor are written as an object with "type" set to the definition's reference name and
 * "params" set to its serializer's output. TableJsonDecoder uses that reference name to look the
 * definition up in its registry.
 */
package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.JsonHelperImpl;
import com.callazo.green.datatable.engine.Serializer;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableOutput;
import com.callazo.green.datatable.engine.util.HashGenerator;
import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.generators.RowGenerator;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;
import com.callazo.green.datatable.generators.TableProcessor;
import com.callazo.green.datatable.generators.TableProcessorDefinition;
import com.callazo.green.datatable.generators.WhereGenerator;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;
import com.callazo.green.datatable.variable.TableVariableDefinition;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.datatable.engine.serializer.TableSerializerConstants.*;

public class TableJsonEncoder {
    /**
     * Root of the JSON tree being built. It is replaced on each encodeTable call and filled by the
     * private encode helpers.
     */
    private ObjectNode topNode = null;

    /**
     * If the file has no parent directory, getParentFile returns null and this line throws. A
     * false result from mkdirs is ignored; a directory that is really missing then makes the
     * FileOutputStream fail.
     */
    public void writeTable(@NotNull File file, @NotNull TableDefinitionPersisted def) throws Exception {
        file.getParentFile().mkdirs();

        // The name is left out of file content; the decoder's file path calls decode with
        // decodeName false to match.
        String data = encodeTable(def, false);
        // The hash covers the exact UTF-8 bytes of data. The decoder trims the text after the
        // first line and hashes that, so the data must be written unchanged after the separator.
        String signature = encodeSignature(data, new HashGenerator());

        try ( FileOutputStream out = new FileOutputStream(file) ) {
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(signature);
            writer.write(System.getProperty("line.separator"));
            // The signature must fit on the first line because the decoder reads it with readLine.
            // encodeSignature uses the compact writer, so its JSON contains no line breaks.
            writer.write(data);
            // Closing the BufferedWriter flushes its buffer. try-with-resources only closes the
            // FileOutputStream, so without this call the buffered text would be lost.
            writer.close();
        }
    }

    public String encodeTable(@NotNull TableDefinitionPersisted def, boolean encodeName) throws TableException {
        try {
            topNode = JsonNodeFactory.instance.objectNode();
            topNode.put(VERSION, CURRENT_VERSION);
            if (encodeName) {
                topNode.put(NAME, def.name);
                // ORIGINAL_NAME starts equal to NAME. If a client changes only NAME, for example
                // from "sales" to "sales2", decodeAndSave sees the two differ. It treats this as a
                // rename, saves "sales2" and deletes "sales".
                topNode.put(ORIGINAL_NAME, def.name);
            }
            topNode.put(DISPLAY_NAME, def.displayName);
            topNode.put(SHOW_IN_REPORT_MENU, def.dataOnly);
            topNode.put(CATEGORY, def.category);
            // Any exception from these steps, including a serializer failure or a null component,
            // is wrapped in a TableException below.
            encodeRow(def.tableDefinition.getRowGenerator());
            encodeColumns(def.tableDefinition.getColumnGenerators());
            encodeTableVariables(def.tableDefinition.getTableVariableDefinitions());
            encodeWhere(def.tableDefinition.getWhereGenerator());
            encodeTableProcessors(def.tableDefinition.getProcessors());
            encodeOutput(def.output);
            ObjectMapper mapper = new ObjectMapper();
            // The table body is pretty-printed over several lines. Only the signature line has to
            // stay on a single line.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(topNode);
        }
        catch (Exception e){
            throw new TableException("cannot encode table data", e);
        }
    }

    private void encodeOutput(TableOutput output) {
        JsonHelperImpl helper = new JsonHelperImpl();
        helper.buildFromObject(output);
        // The decoder reads this section back with parseAsObject into TableOutputImpl. A file
        // without the section decodes to a default TableOutputImpl.
        topNode.set(OUTPUT, helper.getNode());
    }

    /**
     * Build the table processor portion of the json tree
     * @param processors List of processors on the table to be built into nodes
     * @throws Exception if a processor serializer fails
     */
    private void encodeTableProcessors(List<TableProcessor> processors) throws Exception{
        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

        for (TableProcessor processor : processors){
            TableProcessorDefinition definition = processor.getDefinition();
            Serializer serializer = definition.getSerializer();
            JsonHelperImpl helper = new JsonHelperImpl();
            serializer.buildJson(processor, helper);

            ObjectNode node = JsonNodeFactory.instance.objectNode();
            // The decoder turns this reference name back into a definition through the registry.
            // An unknown name there becomes a ProviderNotFoundTableException.
            node.put(TYPE, definition.getReferenceName());
            node.set(PARAMS, helper.getNode());

            arrayNode.add(node);
        }
        // Always set, even for an empty list, because the decoder requires the "processor" key
        // through getExpectedNode.
        topNode.set(PROCESSOR, arrayNode);
    }

    /**
     * Build the where portion of the json tree
     * @param whereGenerator the where generator on the table to be built into a node
     * @throws Exception if the where serializer fails
     */
    private void encodeWhere(WhereGenerator whereGenerator) throws Exception{
        WhereGeneratorDefinition definition = whereGenerator.getDefinition();
        Serializer serializer = definition.getSerializer();
        JsonHelperImpl helper = new JsonHelperImpl();
        serializer.buildJson(whereGenerator, helper);

        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put(TYPE, definition.getReferenceName());
        node.set(PARAMS, helper.getNode());
        // The decoder requires the "where" key and its "params" child, so a table always needs a
        // where generator here.
        topNode.set(WHERE, node);
    }

    /**
     * Build the column portion of the json tree
     * @param columnGenerators Objects on the table to be built into nodes
     * @throws Exception if a column serializer fails
     */
    private void encodeColumns(List<ColumnGenerator> columnGenerators) throws Exception{
        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

        for (ColumnGenerator columnGenerator : columnGenerators){
            ColumnGeneratorDefinition definition = columnGenerator.getDefinition();
            Serializer serializer = definition.getSerializer();
            JsonHelperImpl helper = new JsonHelperImpl();
            serializer.buildJson(columnGenerator, helper);

            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.put(TYPE, definition.getReferenceName());
            node.set(PARAMS, helper.getNode());
            arrayNode.add(node);
        }
        // The list order is kept, and the decoder rebuilds the columns in the same order.
        topNode.set(COLUMN, arrayNode);

    }

    private void encodeRow(RowGenerator rowGenerator) throws Exception{
        RowGeneratorDefinition definition = rowGenerator.getDefinition();
        Serializer serializer = definition.getSerializer();
        JsonHelperImpl helper = new JsonHelperImpl();
        serializer.buildJson(rowGenerator, helper);

        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put(TYPE, definition.getReferenceName());
        node.set(PARAMS, helper.getNode());
        // "row" holds a single object, unlike "column" and "processor", which hold arrays.
        topNode.set(ROW, node);
    }

    /**
     * Encode table variables
     * @param tableVariableDefinitions : Variables specific to the table instance
     */
    private void encodeTableVariables(List<TableVariableDefinition> tableVariableDefinitions) {
        ArrayNode variablesArrayNode = JsonNodeFactory.instance.arrayNode();

        for (TableVariableDefinition tableVariableDefinition : tableVariableDefinitions) {
            ObjectNode variableDefinitionNode = variablesArrayNode.addObject();
            variableDefinitionNode.put(DISPLAY_NAME, tableVariableDefinition.getDisplayName());
            variableDefinitionNode.put(REFERENCE_NAME, tableVariableDefinition.getReferenceName());
            variableDefinitionNode.put(EDITABLE, tableVariableDefinition.isEditable());
            // The enum constant name is stored so that VariableType.valueOf in the decoder can map
            // it back. Renaming a constant breaks existing files.
            variableDefinitionNode.put(TYPE, tableVariableDefinition.getType().name());
            variableDefinitionNode.put(VALUE, tableVariableDefinition.getValue());
        }
        topNode.set(VARIABLE, variablesArrayNode);
    }

    /**
     * Creates hash of the table file generated by Data Table writer (using tableData) and generate signature in a JSON structure
     * @param tableData : table file JSON content
     * @param hashGenerator : hash generator
     * @return String: signature stored as JSON String
     * @throws TableException
     */
    String encodeSignature(final String tableData, final HashGenerator hashGenerator) throws TableException {
        try {
            // The signature version is stored beside the hash. The decoder hashes with the stored
            // version, not the current one, so files signed under an older version still verify if
            // HashGenerator supports it.
            String calculatedHash = hashGenerator.calculateHash(CURRENT_SIGNATURE_VERSION,
                    tableData.getBytes(StandardCharsets.UTF_8));

            ObjectNode signatureNode = JsonNodeFactory.instance.objectNode();

            signatureNode.put(SIGNATURE_VERSION, CURRENT_SIGNATURE_VERSION);
            signatureNode.put(SIGNATURE, calculatedHash);
            signatureNode.put(WARNING, WARNING_MESSAGE);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(signatureNode);
        }
        catch (Exception e){
            throw new TableException("cannot encode table hash", e);
        }
    }
}
