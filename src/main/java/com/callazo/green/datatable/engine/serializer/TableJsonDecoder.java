package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.addonsupport.access.audit.AuditLogManager;
import com.callazo.green.datatable.definition.TableDefinition;
import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.InvalidSignatureTableException;
import com.callazo.green.datatable.engine.InvalidVersionTableException;
import com.callazo.green.datatable.engine.JsonHelperImpl;
import com.callazo.green.datatable.engine.JsonParseTableException;
import com.callazo.green.datatable.engine.MissingSignatureTableException;
import com.callazo.green.datatable.engine.ProviderNotFoundTableException;
import com.callazo.green.datatable.engine.Serializer;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableOutput;
import com.callazo.green.datatable.engine.TableOutputImpl;
import com.callazo.green.datatable.engine.util.HashGenerator;
import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.generators.RowGenerator;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;
import com.callazo.green.datatable.generators.TableComponentGeneratorDefinition;
import com.callazo.green.datatable.generators.TableProcessor;
import com.callazo.green.datatable.generators.TableProcessorDefinition;
import com.callazo.green.datatable.generators.WhereGenerator;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.datatable.variable.TableVariableDefinition;
import com.callazo.green.datatable.variable.TableVariableDefinitionImpl;
import com.callazo.green.datatable.variable.VariableType;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.datatable.engine.serializer.TableSerializerConstants.*;

/**
 * Decodes table JSON into a TableDefinitionPersisted. Instances hold state between calls (version
 * and originalName), so one decoder should serve one decode-and-save at a time.
 */
public class TableJsonDecoder{
    // keep track of the decoded version
    private int version;

    private TableStore tableStore;
    private DataTableRegistry dataTableRegistry;

    /**
     * Set only when decode runs with decodeName true. doSave reads it, so decodeAndSave must
     * decode with names before saving, or doSave fails on a null value.
     */
    private String originalName;              // Original name


    /**
     * Both collaborators are kept for the decoder's lifetime: the store validates names and saves,
     * and the registry resolves component types to their definitions.
     */
    public TableJsonDecoder(@NotNull TableStore tableStore, @NotNull DataTableRegistry dataTableRegistry){
        this.tableStore = tableStore;
        this.dataTableRegistry = dataTableRegistry;
        // start at the current version
        version = CURRENT_VERSION;
    }

    /**
     * Fails with a TableException naming the missing field instead of returning null, so callers
     * never pass a null node further down.
     */
    @SuppressWarnings("SameParameterValue")
    private JsonNode getExpectedNode(JsonNode container, String fieldName) throws TableException{
        JsonNode field = container.get(fieldName);
        if (field == null){
            throw new TableException("could not find '" + fieldName +"'");
        }
        return field;
    }

    /**
     * Given some json (as a file) build a table.  Name parsing is not done.
     * @param file The file to read json from
     * @return Name and DataTable from json string
     * @throws Exception on failure
     */
    @NotNull
    public TableDefinitionPersisted serializeIn(@NotNull File file) throws Exception{
        // The stream is closed by try-with-resources even when decoding throws. UTF-8 is fixed
        // here to match the encoder, which writes UTF-8.
        try (FileInputStream in = new FileInputStream(file)) {
            // A BufferedReader is required because readTableFileSignature casts to it to call
            // readLine.
            Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return decodeStream(reader);
        }
    }

    /**
     * Given some json (as a reader) build a table.  Name parsing is not done.
     * @param reader The the reader to read json content from
     * @return Name and DataTable from json string
     * @throws Exception on failure
     */
    @NotNull
    public TableDefinitionPersisted serializeIn(@NotNull Reader reader) throws Exception{
        // The cast in readTableFileSignature throws for any Reader that is not a BufferedReader.
        // That error is wrapped as a TableException about the signature.
        return decodeStream(reader);
    }


    /**
     * The order is fixed. The first line is the signature and everything after it is the content,
     * so the signature must be read first, and the whole content must be read before the hash can
     * be checked. Names are never decoded on this path.
     */
    private TableDefinitionPersisted decodeStream(final Reader reader) throws Exception {
        // first line is the signature
        String signature = readTableFileSignature(reader);

        // read the rest of the file content and return it as content string with new line characters
        String tableContent = readTableFileContent(reader);

        // calculate the signature of the table content and compare to signature in the file header.
        // if different, then table was manually edited.  in this case, this should not be loaded into the table store
        validateSignature(signature, tableContent);

        // Parses the same trimmed string that was hashed, so the checked bytes are exactly the
        // bytes decoded.
        return decode(tableContent, false);
    }

    /**
     * Read the table signature from the first line.
     * @param reader : table content reader (must be a BufferedReader)
     * @return signature as String, trimmed
     * @throws TableException
     */
    private String readTableFileSignature(Reader reader) throws TableException {
        try {
            // An empty stream makes readLine return null, and the resulting NullPointerException
            // is wrapped as a TableException below.
            return ((BufferedReader)reader).readLine().trim();
        } catch (Exception e) {
            throw new TableException("Cannot read signature from table definition file.", e);
        }
    }

    /**
     * Read the rest of the table file and return it as the content.
     * @param reader : table content reader
     * @return table content
     * @throws TableException
     */
    private String readTableFileContent(final Reader reader) throws TableException {
        try {
            StringBuilder contentString = new StringBuilder();
            int value = 0;
            // Reads char by char until end of stream. Surrogate pairs survive because each UTF-16
            // unit is appended as is.
            while ((value = reader.read()) != -1) {
                char c = (char) value;
                contentString.append(c);
            }

            // The trim drops the line separator the encoder writes after the signature, plus any
            // trailing newline, so the hash input matches the encoder's data string. Whitespace
            // added at either end of the body does not change the hash.
            return contentString.toString().trim();
        } catch (Exception e) {
            throw new TableException("Cannot read content from table definition file.", e);
        }
    }

    /**
     * Returns the json tree in a string content. Use this when working with JSON lite data.
     * @param data : string content containing Json data
     * @return json tree
     * @throws TableException
     */
    private ObjectNode getJsonData(String data) throws TableException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonParser jsonParser = objectMapper.getFactory().createParser(data);
            return objectMapper.readTree(jsonParser);
        } catch (Exception e) {
            // Throws JsonParseTableException so that validateSignature can tell a malformed
            // signature line apart from other failures.
            throw new JsonParseTableException("Cannot decode table data.", e);
        }
    }

    /**
     * Returns the json tree from the provided content reader. Use this when working with JSON lite data.
     * @param reader : table file
     * @return json tree
     * @throws TableException
     */
    private ObjectNode getJsonData(Reader reader) throws TableException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonParser jsonParser = objectMapper.getFactory().createParser(reader);
            return objectMapper.readTree(jsonParser);
        } catch (Exception e) {
            throw new TableException("Cannot decode table data.", e);
        }
    }

    /**
     * Validate the signature contained in the header of the table file. Create a signature from the rest of the file content
     * and compare with the signature in the header. If different then table file was manually modified outside the table editor.
     * @param signature : signature JSON data stored in the table file
     * @param tableContent : json data content to generate signature from
     * @throws TableException
     */
    void validateSignature(String signature, String tableContent) throws TableException {

        ObjectNode jsonTree;
        try {
            jsonTree = getJsonData(signature);
        } catch (TableException e) {
            throw new MissingSignatureTableException("Cannot parse signature JSON structure.", e);
        }

        // Both fields must be present, otherwise the signature counts as missing. The version
        // chooses the hash algorithm, so files signed under an older version are checked with that
        // version's hash.
        JsonNode hashVersionNode = jsonTree.get(SIGNATURE_VERSION);
        JsonNode hashNode = jsonTree.get(SIGNATURE);
        if (hashVersionNode != null && hashNode != null) {
            int hashVersion = hashVersionNode.asInt();
            String hashValue = hashNode.asText();

            // Hashes the UTF-8 bytes of the trimmed content. This mirrors encodeSignature, which
            // hashes the encoder's data string.
            String calculatedHash = new HashGenerator().calculateHash(hashVersion,
                                                                          tableContent.getBytes(StandardCharsets.UTF_8));

            if (!hashValue.equals(calculatedHash)) {
                throw new InvalidSignatureTableException("Cannot decode table file. Invalid Signature.");
            }
        }
        else {
            throw new MissingSignatureTableException("Cannot decode table file. Missing Signature.");
        }
    }


    /**
     * Given some json (as a string) build a table.
     * @param fileContent file content with the json data for the table
     * @param decodeName Does the data contain the table name?
     * @return Name and DataTable decoded from json string
     */
    private TableDefinitionPersisted decode(String fileContent, boolean decodeName) throws TableException {
        // A parse failure here surfaces as JsonParseTableException.
        return decode(getJsonData(fileContent), decodeName);
    }

    /**
     * Given some json (as a Reader) build a table.
     * @param reader Reader for the json data
     * @param decodeName Does the data contain the table name?
     * @return Name and DataTable decoded from json string
     * @throws TableException on failure
     */
    public TableDefinitionPersisted decode(Reader reader, boolean decodeName) throws TableException {
        return decode(getJsonData(reader), decodeName);
    }

    /**
     * Given some parsed json tree build a table.
     * @param jsonTree jsonTree containing the table data
     * @param decodeName Does the data contain the table name?
     * @return Name and DataTable decoded from json string
     */
    private TableDefinitionPersisted decode(ObjectNode jsonTree, boolean decodeName) throws TableException {
        // TableExceptions are rethrown unchanged, so specific subclasses such as InvalidVersion
        // and ProviderNotFound reach callers. Anything else, including a NullPointerException from
        // a missing required field, becomes a generic TableException.
        try {
            // read version
            JsonNode versionNode = jsonTree.get(VERSION);
            // A missing version field is accepted and leaves the version field as it was. Any
            // version other than CURRENT_VERSION is rejected.
            if (versionNode != null){
                version = versionNode.asInt();
                if (version != CURRENT_VERSION){
                    throw new InvalidVersionTableException("Cannot decode table data version : [" + version + "]");
                }
            }

            TableDefinitionPersisted def = new TableDefinitionPersisted();

            // based on a flag, read or not read the name.
            // using this flag allows the serializer to be used for full file in or out.
            if (decodeName){
                // With decodeName true, NAME and ORIGINAL_NAME are both required. An empty
                // original name means the table is new or unnamed, so it is not validated.
                String name = jsonTree.get(NAME).asText();
                tableStore.validateTableName(name);
                def.name = name;
                String decodedOriginalName = jsonTree.get(ORIGINAL_NAME).asText();
                if (!decodedOriginalName.isEmpty()) {
                    tableStore.validateTableName(decodedOriginalName);
                }
                originalName = decodedOriginalName;
            }


            // grab the basic translation info
            String displayName = jsonTree.get(DISPLAY_NAME).asText();
            // Missing or non-boolean values default to false. DISPLAY_NAME and CATEGORY, by
            // contrast, must be present.
            boolean dataOnly = jsonTree.get(SHOW_IN_REPORT_MENU).asBoolean(false);
            String category = jsonTree.get(CATEGORY).asText();

            // convert the Json into table elements
            RowGenerator rowGenerator = checkedDecodeRow(jsonTree);
            List<ColumnGenerator> columnGeneratorsList = checkedDecodeColumnGenerators(jsonTree);
            WhereGenerator where = checkedDecodeWhere(jsonTree);
            List<TableProcessor> tableProcessors = checkedDecodeTableProcessors(jsonTree);

            // VARIABLE is required, but an empty array gives an empty list.
            List<TableVariableDefinition> tableVariables = decodeVariableDefinitions(getExpectedNode(jsonTree, VARIABLE));

            // OUTPUT is optional, and decodeOutput supplies a default when it is absent.
            TableOutput output = decodeOutput(jsonTree.get(OUTPUT));

            def.tableDefinition = new TableDefinition(rowGenerator, columnGeneratorsList, tableProcessors, tableVariables,
                    where);
            def.displayName = displayName;
            def.dataOnly = dataOnly;
            def.category = category;
            def.output = output;
            return def;
        }
        catch (TableException e){
            throw e;
        }
        catch (Exception e){
            throw new TableException("cannot decode table data", e);
        }
    }

    private TableOutput decodeOutput(JsonNode jsonNode) {
        if (jsonNode == null){
            // A missing output section gives a default TableOutputImpl, never null.
            return new TableOutputImpl();
        }
        JsonHelperImpl helper = new JsonHelperImpl(jsonNode);
        TableOutputImpl printOutput = helper.parseAsObject(TableOutputImpl.class);
        return printOutput;
    }


    /**
     * Build a where generator from the JSON definition
     * @param node the node with the definition of the where generator
     * @return the where generator defined by the JSON
     * @throws Exception on failure
     */
    private WhereGenerator decodeWhere(JsonNode node) throws Exception {
        String whereType = node.get(TYPE).asText();
        WhereGeneratorDefinition<? extends WhereGenerator> whereGeneratorDefinition =
                dataTableRegistry.getWhereGeneratorDefinition(whereType);
        JsonNode paramsNode = getExpectedNode(node, PARAMS);
        return readTableComponent(paramsNode, whereGeneratorDefinition);
    }

    /**
     * The registry reports an unknown type with IllegalArgumentException, which is turned here
     * into ProviderNotFoundTableException. Each checkedDecode* method follows the same pattern.
     */
    private WhereGenerator checkedDecodeWhere(JsonNode node) throws Exception {
        try {
            return decodeWhere(getExpectedNode(node, WHERE));
        } catch (IllegalArgumentException e) {
            throw new ProviderNotFoundTableException("The addon for this where provider is missing or incorrectly named.",
                                                         e);
        }
    }

    /**
     * Must decode with names, because doSave relies on originalName, which only a name decode
     * sets.
     */
    public void decodeAndSave(AuditLogManager auditLogManager, Reader reader) throws TableException {
        TableDefinitionPersisted def = decode(reader, true);
        doSave(auditLogManager, def);
    }

    private void doSave(AuditLogManager auditLogManager, TableDefinitionPersisted def) throws TableException {
        String name = def.name;

        // An empty or unchanged original name means a plain save. A rename refuses to overwrite an
        // existing table under the new name.
        boolean isRename = !originalName.isEmpty() && !originalName.equals(name);
        if (isRename) {
            checkExistingTable(name);
        }

        // The new table is saved before the old one is deleted, so a failed save leaves the
        // original in place.
        tableStore.createAndSaveTable(def);

        if (isRename) {
            // Delete src table
            tableStore.deleteTable(originalName);
        }

        if (isRename) {
            auditLogManager.addEntry(null, "Table '" + originalName
                    + "' renamed to '" + name + "' and saved");
        } else {
            auditLogManager.addEntry(null, "Table '" + name + "' saved");
        }
    }

    private void checkExistingTable(String name) throws TableException {
        // Existence is checked directly on the tables directory using the name plus ".table".
        File file = new File(DataTableRegistryFactory.getTablesDirectory(), name+ ".table");
        if (file.exists()) {
            throw new TableException("Table '" + name + "' already exists");
        }
    }

    /**
     * Build the list of column generators from the JSON definition
     * @param columnListNode list of nodes from the JSON with the column definitions
     * @return List of built column generators from the JSON definition
     * @throws Exception on failure
     */
    private List<ColumnGenerator> decodeColumnGenerators(JsonNode columnListNode) throws Exception{
        List<ColumnGenerator> resultList = new ArrayList<>();

        // Entries are decoded in array order, which keeps the column order of the saved table.
        for (JsonNode colNode : columnListNode){
            String colType = colNode.get(TYPE).asText();
            ColumnGeneratorDefinition<? extends ColumnGenerator> columnGeneratorDefinition =
                    dataTableRegistry.getColumnGeneratorDefinition(colType);
            JsonNode paramsNode = getExpectedNode(colNode, PARAMS);
            resultList.add(readTableComponent(paramsNode, columnGeneratorDefinition));
        }
        return resultList;
    }

    private List<ColumnGenerator> checkedDecodeColumnGenerators(JsonNode columnListNode) throws Exception {
        try {
            return decodeColumnGenerators(getExpectedNode(columnListNode, COLUMN));
        } catch (IllegalArgumentException e) {
            throw new ProviderNotFoundTableException("The addon for this column provider is missing or incorrectly named.",
                                                         e);
        }
    }

    private List<TableProcessor> decodeTableProcessors(JsonNode processorListNode) throws Exception{
        List<TableProcessor> resultList = new ArrayList<>();

        // Processors are decoded in array order, so the order in which they apply is preserved.
        for (JsonNode colNode : processorListNode){
            String processorType = colNode.get(TYPE).asText();
            TableProcessorDefinition<? extends TableProcessor> tableProcessorDefinition =
                    dataTableRegistry.getTableProcessorDefinition(processorType);
            JsonNode paramsNode = getExpectedNode(colNode, PARAMS);
            resultList.add(readTableComponent(paramsNode, tableProcessorDefinition));
        }
        return resultList;
    }

    private List<TableProcessor> checkedDecodeTableProcessors(JsonNode processorListNode) throws Exception {
        try {
            return decodeTableProcessors(getExpectedNode(processorListNode, PROCESSOR));
        } catch (IllegalArgumentException e) {
            throw new ProviderNotFoundTableException("The addon for this table processor provider is missing " +
                                                             "or incorrectly named.", e);
        }
    }

    private RowGenerator decodeRow(JsonNode row) throws Exception {
        String rowType = row.get(TYPE).asText();
        RowGeneratorDefinition<? extends  RowGenerator> rowGeneratorDefinition =
                dataTableRegistry.getRowGeneratorDefinition(rowType);
        JsonNode paramsNode = getExpectedNode(row, PARAMS);
        return readTableComponent(paramsNode, rowGeneratorDefinition);
    }

    private RowGenerator checkedDecodeRow(JsonNode row) throws Exception {
        try {
            return decodeRow(getExpectedNode(row, ROW));
        } catch (IllegalArgumentException e) {
            throw new ProviderNotFoundTableException("The addon for this row provider is missing or incorrectly named.",
                                                         e);
        }
    }

    /**
     * The definition's serializer builds the component from its params node.
     */
    private <T> T readTableComponent(JsonNode node, TableComponentGeneratorDefinition<T> definition) throws Exception{
        Serializer<T> serializer = definition.getSerializer();

        T tableComponent = serializer.parseJson(new JsonHelperImpl(node));
        return tableComponent;
    }

    /**
     * Decode the table variable definitions from the JSON list
     */
    private List<TableVariableDefinition> decodeVariableDefinitions(JsonNode variableListNode) {
        List<TableVariableDefinition> tableVariableDefinitions = new ArrayList<>();
        for (JsonNode variableNode : variableListNode) {
            TableVariableDefinitionImpl tableVariableDefinition = new TableVariableDefinitionImpl();

            tableVariableDefinition.setDisplayName(variableNode.get(DISPLAY_NAME).asText());
            tableVariableDefinition.setReferenceName(variableNode.get(REFERENCE_NAME).asText());
            tableVariableDefinition.setEditable(variableNode.get(EDITABLE).asBoolean());
            // valueOf throws IllegalArgumentException for an unknown type name, and decode wraps
            // that as a TableException.
            tableVariableDefinition.setType(VariableType.valueOf(variableNode.get(TYPE).asText()));
            tableVariableDefinition.setValue(variableNode.get(VALUE).asText());

            tableVariableDefinitions.add(tableVariableDefinition);
        }
        return tableVariableDefinitions;
    }
}
