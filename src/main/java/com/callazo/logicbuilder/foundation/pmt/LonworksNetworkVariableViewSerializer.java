/*
 * Imports a LonWorks network-variable table from a text file into SNVT meta-property editors and
 * hands them to a SnvtMetaMicroblockContainer, with an optional undo step. The file is read in a
 * fixed order: the program identifier line, the self-documentation line, one skipped line, the
 * header row, then one data row per line. Only rows naming the current control program's title are
 * used. Each row fills the editor for its NV number, and rows sharing a number share one editor.
 * The editors are mapped into the container only after all rows parse, and updateUI then reloads
 * the table model from the container and the BACnet editors.
 */
package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.Direction;
import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtOutlet;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.pmt.editors.BACnetMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksProgramIdMetaPropertyEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksSelfDocStringMetaProperiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.logicbuilder.userinterface.pmt.table.NVTableModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Fields such as languageInfo, controlProgram, failedToImport, numberOfImportedRows and
 * startingColumn, and helpers such as getRowData and write, are inherited.
 */
public class LonworksNetworkVariableViewSerializer extends LonworksBACnetViewSerializer {
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    private PMTUndoLord undoLord;
    private List<BACnetMetaPropertiesEditor> bacnetMetaPropertiesEditors;
    /**
     * Keyed by NV number. Because it is a TreeMap, updateValues maps the editors in ascending NV
     * order whatever the row order in the file.
     */
    private Map<Integer, SnvtMetaPropertiesEditor> snvtMetaPropertiesMap;

    /**
     * Maps localized header text to column index, counted after the control-program column is
     * dropped. A repeated header keeps its last index.
     */
    private Map<String, Integer> columnDataMap;
    private List<String> snvtProperties;
    private SnvtOutlet snvtOutlet;

    protected List<MicroblockWithLogicList> microblocksWithLogicList;

    public LonworksNetworkVariableViewSerializer(SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                                                 LonworksSelfDocStringMetaProperiesEditor selfDocStringEditor,
                                                 LonworksProgramIdMetaPropertyEditor programIdEditor,
                                                 LanguageInfo languageInfo,
                                                 BACnetEditorPopulator bacnetEditorPopulator,
                                                 List<MicroblockWithLogicList> microblocksWithLogicList,
                                                 PMTUndoLord undoLord,
                                                 ControlProgram controlProgram) {
        super(selfDocStringEditor, programIdEditor, languageInfo, controlProgram);
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.undoLord = undoLord;
        columnDataMap = new HashMap<String, Integer>();
        // These are the keys of the columns a file must have. readHeaders fails unless the
        // localized text of each one is a header, which also lets getRowValue assume every lookup
        // finds a column.
        snvtProperties = Arrays.asList(NetworkVarLonValues.NV_NUMBER.key(), NetworkVarLonValues.SNVT.key(),
            NetworkVarLonValues.NETWORK_VARIABLE_NAME.key(), NetworkVarLonValues.DIRECTION.key(),
            NetworkVarLonValues.ELEMENT_NAME.key(), NetworkVarLonValues.REFRESH_TIME.key(), NetworkVarLonValues.PRIORITY.key(),
            NetworkVarLonValues.ACKNOWLEDGE.key(), NetworkVarLonValues.DISPLAY_NAME.key(),
            NetworkVarLonValues.OBJECT_TYPE.key(), NetworkVarLonValues.OBJECT_NAME.key(), NetworkVarLonValues.BACNET_PROPERTY.key(),
            NetworkVarLonValues.UNITS.key(), NetworkVarLonValues.DEFAULT_VALUE.key());
        this.microblocksWithLogicList = microblocksWithLogicList;
        // Built once here, so the BACnet editors a row can link to are fixed for the life of this
        // instance.
        bacnetMetaPropertiesEditors = bacnetEditorPopulator.populatePropertiesEditors(microblocksWithLogicList);
        // Cleared at the start of each table read, so editors from an earlier read on the same
        // instance are not mapped again.
        snvtMetaPropertiesMap = new TreeMap<Integer, SnvtMetaPropertiesEditor>();

        snvtOutlet = new SnvtOutlet();
                                                     
        startingColumn = 0;
        numberOfImportedRows = 0;
    }

    public void read(File file, TableData tableData) throws IOException, ImportFailureException {
        // The snapshot is taken before reading so that undo returns the table as it was before
        // this import. Without an undo owner the import simply runs.
        if (undoLord != null) {
            createUndoToken(tableData, file);
        }
        readInternal(file);
    }

    private void readInternal(File file) throws IOException, ImportFailureException {
        // The stream is closed in the finally block of read(InputStream).
        FileInputStream fileInputStream = new FileInputStream(file);
        read(fileInputStream);
    }

    @Override
    public void updateUI(TableData tableData) {
        ((NVTableModel)tableData).reload(bacnetMetaPropertiesEditors, snvtMetaMicroblockContainer);
    }

    public void read(InputStream inputStream) throws ImportFailureException {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // The first two lines are always taken as the program id and the self-doc string. On a
            // file shorter than that, readLine gives null to the setters.
            readProgramIdAndSelfDocString(bufferedReader);
            bufferedReader.readLine(); //skip the line before the column headers
            readTableValues(bufferedReader);
        } catch (IOException e) {
            throw new ImportFailureException(languageInfo.getText("error-reading-file"));
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private void readProgramIdAndSelfDocString(BufferedReader bufferedReader) throws IOException, ImportFailureException {
        String lineRead = bufferedReader.readLine();
        setProgramIdentifier(lineRead);

        lineRead = bufferedReader.readLine();
        setSelfDocString(lineRead);
    }

    protected void readTableValues(BufferedReader bufferedReader) throws ImportFailureException {
        // Clearing first means an earlier import leaves no header row or editors behind. Headers
        // must be read before rows because readRow looks columns up through columnDataMap.
        failedToImport.clear();
        snvtMetaPropertiesMap.clear();
        readColumnHeaders(bufferedReader);
        readRowData(bufferedReader);
        updateValues();
    }

    private void readColumnHeaders(BufferedReader bufferedReader) throws ImportFailureException {
        try {
            String lineRead;
            // A null here means end of file, so no rows follow and updateValues leaves the
            // container unchanged.
            if ((lineRead = bufferedReader.readLine()) != null) {
                readHeaders(lineRead);
            }
        } catch (IOException e) {
            throw new ImportFailureException(languageInfo.getText("error-reading-file"));
        } catch (Exception ex) {
            throw new ImportFailureException(languageInfo.getText("import-failed-reading-column-values"));
        }
    }

    private void readRowData(BufferedReader bufferedReader) throws ImportFailureException {
        String lineRead;
        // rowIndex counts every data line, including lines skipped for another program, so
        // reported row numbers follow the file.
        int rowIndex = 0;
        try {
            while ((lineRead = bufferedReader.readLine()) != null) {
                rowIndex = readRow(lineRead, rowIndex);
            }
        } catch (IOException e) {
            throw new ImportFailureException(languageInfo.getText("error-reading-file"));
        }
    }

    private void updateValues() {
        // Only an import that produced at least one editor replaces the container's contents and
        // commits the program id and self-doc string read earlier. Otherwise the existing
        // configuration stays as it was.
        if (!snvtMetaPropertiesMap.isEmpty()) {
            reallySetProgramId();
            reallySetSelfDocString();

            // The old SNVT mapping is cleared before the new editors are mapped, so the result
            // holds only what this file contained.
            snvtMetaMicroblockContainer.clearAll(microblocksWithLogicList);
            for (Integer key : snvtMetaPropertiesMap.keySet()) {
                snvtMetaMicroblockContainer.mapSnvt(snvtMetaPropertiesMap.get(key));
            }            
            snvtMetaMicroblockContainer.postProcess();
        } else {
            numberOfImportedRows = 0;
        }
    }

    protected void readHeaders(String lineRead) throws ImportFailureException {
        List<String> rowValues = getRowData(lineRead);
        if (!rowValues.isEmpty()) {
            // Drops the first cell equal to the localized control-program header so that indices
            // line up with data rows, which drop their program title cell too. Example: headers
            // "Control Program, NV Number, SNVT" map NV Number to 0 and SNVT to 1.
            rowValues.remove(languageInfo.getText("control-program"));
            createColumnMap(rowValues);
            Set<String> columnNames = columnDataMap.keySet();
            for (String snvtProperty : snvtProperties) {
                if (!columnNames.contains(languageInfo.getText(snvtProperty))) {
                    throw new ImportFailureException(languageInfo.getText("import-failed-reading-column-values"));
                }
            }
            // The header row is kept at the front of failedToImport.
            failedToImport.add(0, rowValues);
        } else {
            throw new ImportFailureException(languageInfo.getText("import-failed-reading-column-values"));
        }
    }

    private void createColumnMap(List<String> rowValues) {
        for (int index = 0; index < rowValues.size(); index++) {
            columnDataMap.put(rowValues.get(index), index);
        }
    }

    protected int readRow(String lineRead, int rowIndex) throws ImportFailureException {
        // Reported row numbers add 5 to rowIndex, so the first data line is reported as row 5.
        int rowOffset = 5; //displayed in Excel sheet

        List<String> rowValues = getRowData(lineRead);
        // if the lineRead is not from the target program, then ignore and continue
        if (!rowValues.contains(controlProgram.getTitle())) {
            return ++rowIndex;
        }
        rowValues.remove(controlProgram.getTitle()); // remove Program value, not needed.

        // After removal, each row must have exactly one cell per header. For example, with 14
        // headers left, a row needs 14 cells once its title is removed.
        if (rowValues.size() != columnDataMap.size()) {
            // malformed
            throw new ImportFailureException(languageInfo.getText("import-failed-malformed-rowdata",rowIndex+rowOffset));
        }

        try {
            String nvNumberStr = getRowValue(rowValues, NetworkVarLonValues.NV_NUMBER.key());
            // The editor comes first because every setter below writes into it. The SNVT type must
            // be set before the BACnet mapping, which reads that type back from the editor.
            SnvtMetaPropertiesEditor snvtEditor = createOrGetSnvtEditor(nvNumberStr, rowIndex);

            String snvtType = getRowValue(rowValues, NetworkVarLonValues.SNVT.key());
            setSnvtType(snvtEditor, snvtType);

            String nvName = getRowValue(rowValues, NetworkVarLonValues.NETWORK_VARIABLE_NAME.key());
            setNetVarName(snvtEditor, nvName);

            String direction = getRowValue(rowValues, NetworkVarLonValues.DIRECTION.key());
            setDirection(snvtEditor, direction);

            String refreshTime = getRowValue(rowValues, NetworkVarLonValues.REFRESH_TIME.key());
            setRefreshTime(snvtEditor, refreshTime);

            String priority = getRowValue(rowValues, NetworkVarLonValues.PRIORITY.key());
            setBooleanValue(snvtEditor.getPriority(), priority);

            String acknowledge = getRowValue(rowValues, NetworkVarLonValues.ACKNOWLEDGE.key());
            setBooleanValue(snvtEditor.getAcknowledge(), acknowledge);
            mapBacnetPropertyToElementIfNecessary(snvtEditor, rowValues);

            // imported one row (snvt property) successfully
            numberOfImportedRows++;
        } catch (Exception e) {
            // Failures from the setters are rewrapped with the row number appended to their
            // message, so a refresh-time error on the first data line ends in " at row 5".
            throw new ImportFailureException(e.getMessage() + " at row " + (rowIndex + rowOffset));
        }

        return ++rowIndex;
    }

    private void setBooleanValue(PropertyDisplayedField field, String value) {
        // A blank cell leaves the field unchanged. Any other text becomes "true" only if it equals
        // true ignoring case, so "Yes" is stored as "false".
        if (null != value && !"".equals(value.trim())) {
            boolean bool = Boolean.parseBoolean(value);
            field.setValue(Boolean.toString(bool));
        }
    }

    private void setRefreshTime(SnvtMetaPropertiesEditor snvtEditor, String refreshTime) throws ImportFailureException {
        if (null != refreshTime && !"".equals(refreshTime.trim())) {
            try {
                // The number is only checked; the original string is what gets stored. " 30" with
                // a leading space fails, since parseInt does not trim.
                Integer.parseInt(refreshTime);
                snvtEditor.getRefreshTime().setValue(refreshTime);
            } catch (Exception e) {
                throw new ImportFailureException("Could not set refresh time for value: " + refreshTime);
            }
        }
    }

    private void mapBacnetPropertyToElementIfNecessary(SnvtMetaPropertiesEditor snvtEditor, List<String> rowValues) throws ImportFailureException {
        String bacnetProperty = getRowValue(rowValues, NetworkVarLonValues.BACNET_PROPERTY.key());
        // A blank BACnet property cell means no element link is made for this row.
        if (null != bacnetProperty && !"".equals(bacnetProperty.trim())) {
            try {
                String elementName = getRowValue(rowValues, NetworkVarLonValues.ELEMENT_NAME.key());
                BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor = findBACnetMetaPropertiesEditor(rowValues);
                // When no BACnet editor matches the object type, name and property, the row still
                // imports, just without a link.
                if (baCnetMetaPropertiesEditor != null) {
                    Integer snvtType = Integer.valueOf(snvtEditor.getSnvtType().getValue());
                    // The Snvt built from the type number is used only to list its elements.
                    Snvt snvt = snvtOutlet.createSnvt(SnvtType.getSnvtType(snvtType));
                    List<Element> elements = snvt.getElements();
                    Element foundElement = null;
                    // With several elements, the localized element name chooses one, and the last
                    // match wins. If none matches, foundElement stays null and nothing is linked.
                    // A single-element type uses its one element whatever the element-name cell
                    // says.
                    if (elements.size() > 1) {
                        // find
                        for (Element element : elements) {
                            if (languageInfo.getText(element.getNameKey()).equals(elementName)) {
                                foundElement = element;
                            }
                        }
                    } else {
                         foundElement = elements.get(0);
                    }
                    attemptToMapElement(snvtEditor, baCnetMetaPropertiesEditor, foundElement);
                }

            } catch (Exception e) {
                // Any failure here, including an empty element list making get(0) throw, is
                // reported with the BACnet property value.
                throw new ImportFailureException("Failed to map BACnet property for value: " + bacnetProperty);
            }
        }
    }

    private void attemptToMapElement(SnvtMetaPropertiesEditor snvtEditor, BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor, Element foundElement) {
        if (foundElement != null) {
            // The element editor records the SNVT element index, the BACnet object index, and the
            // numeric property id looked up from the microblock's definition name and the selected
            // property key.
            SnvtElementPropertiesEditor snvtElementProperty = snvtMetaMicroblockContainer.createSnvtElementProperty(baCnetMetaPropertiesEditor);
            snvtElementProperty.getSnvtElementIndex().setValue(Integer.toString(foundElement.getIndex()));
            snvtElementProperty.getObjectNumber().setValue(Integer.toString(baCnetMetaPropertiesEditor.getObjectIndex()));
            String propertyKey = baCnetMetaPropertiesEditor.getSelectedPropertyAsString();
            int propertyNumber = BACnetPropertyLookup.lookup(baCnetMetaPropertiesEditor.getParent().getMicroblock().getDefinitionName(), propertyKey);
            snvtElementProperty.getProperty().setValue(Integer.toString(propertyNumber));
            snvtElementProperty.setParent(baCnetMetaPropertiesEditor.getParent());
            snvtElementProperty.setParentSnvtEditor(snvtEditor);
            // When isAssigned reports false after the links are set, the element editor is taken
            // off the SNVT editor again.
            if (!snvtElementProperty.isAssigned()) {
                snvtEditor.removeElementEditor(snvtElementProperty);
            }
        }
    }

    private BACnetMetaPropertiesEditor findBACnetMetaPropertiesEditor(List<String> rowValues) {
        String objectType = getRowValue(rowValues, NetworkVarLonValues.OBJECT_TYPE.key());
        String objectName = getRowValue(rowValues, NetworkVarLonValues.OBJECT_NAME.key());
        String property = getRowValue(rowValues, NetworkVarLonValues.BACNET_PROPERTY.key());
        // The first editor in list order that matches wins; the method returns null when none
        // does.
        for (BACnetMetaPropertiesEditor bacnetMetaPropertiesEditor : bacnetMetaPropertiesEditors) {
            if (bacnetMetaPropertiesEditor.isBACnetProperty(objectType, objectName, property, languageInfo)) {
                return bacnetMetaPropertiesEditor;
            }
        }
        return null;
    }

    private void setDirection(SnvtMetaPropertiesEditor snvtEditor, String directionStr) throws ImportFailureException {
        // Direction is required: text that does not resolve to a localized direction fails the
        // row. A match is stored as two bit fields.
        Direction direction = Direction.getDirection(directionStr, languageInfo);
        if (direction != null) {
            snvtEditor.getDirection0().setValue(direction.getBit0Field());
            snvtEditor.getDirection1().setValue(direction.getBit1Field());
        } else {
            throw new ImportFailureException("Could not set direction for value: " + directionStr);
        }
    }

    private void setNetVarName(SnvtMetaPropertiesEditor snvtEditor, String nvName) throws ImportFailureException {
        if (null != nvName && !"".equals(nvName.trim())) {
            // Names longer than 16 characters are cut to their first 15. A 16-character name is
            // kept as it is, while a 17-character one becomes 15 characters.
            if (nvName.length() > 16) {
                nvName = nvName.substring(0, 15);
            }
            PropertyDisplayedField networkVariableName = snvtEditor.getNetworkVariableName();
            networkVariableName.setValue(nvName);
        } else {
            throw new ImportFailureException("Network Variable Name is a required field.");
        }
    }

    private void setSnvtType(SnvtMetaPropertiesEditor snvtEditor, String snvtTypeStr) throws ImportFailureException {
        try {
            // Takes the first run of digits in the cell, or -1 when there is none.
            int snvtValue = parseInt(snvtTypeStr);
            PropertyDisplayedField snvtTypeField = snvtEditor.getSnvtType();
            // When the field already holds a type other than -1, such as one set by an earlier row
            // with the same NV number, the new number must equal it.
            if (!"-1".equals(snvtTypeField.getValue().trim())) {
                if (!snvtTypeField.getValue().equals(Integer.toString(snvtValue))) {
                    throw new ImportFailureException(languageInfo.getText("Unrecognized SNVT Type for value:" + snvtValue));
                }
            } else {
                // Otherwise the number is looked up. SnvtType.Select is rejected, and an accepted
                // type also sets the editor's element count.
                SnvtType snvtType = SnvtType.getSnvtType(snvtValue);
                if (snvtType == SnvtType.Select) {
                    throw new ImportFailureException(languageInfo.getText("Unrecognized SNVT Type for value:" + snvtValue));
                } else {
                    snvtTypeField.setValue(Integer.toString(snvtType.getNumber()));
                }
                snvtEditor.getElementCount().setValue(Integer.toString(snvtType.getElementCount()));
            }
        } catch (Exception e) {
            throw new ImportFailureException("Could not set the SNVT type.");
        }
    }


    private String getRowValue(List<String> rowValues, String propertyKey) {
        // Relies on readHeaders having checked that every key in snvtProperties has a column. Each
        // key read here is in that list.
        Integer nvIndex = columnDataMap.get(languageInfo.getText(propertyKey));
        return rowValues.get(nvIndex);
    }

    private SnvtMetaPropertiesEditor createOrGetSnvtEditor(String nvNumberStr, int rowIndex) throws ImportFailureException {
        try {
            Integer nvNumber = Integer.valueOf(nvNumberStr);
            SnvtMetaPropertiesEditor editor = snvtMetaPropertiesMap.get(nvNumber);
            // Rows with the same NV number return the same editor, so later rows add to it rather
            // than create a second one.
            if (editor == null) {
                editor = snvtMetaMicroblockContainer.createSnvtMetaProperty();
                editor.getNetworkVariableNumber().setValue(nvNumberStr);
                // A new editor is enabled and carries the NV number exactly as written in the
                // cell.
                editor.getEnabled().setValue("1");
                // The NV number becomes the starting number only when the first data line of the
                // file belongs to this program, since rowIndex also counts skipped lines.
                if (rowIndex == 0) {
                    snvtMetaMicroblockContainer.setStartingNetworkVariableNumber(nvNumber);
                }
                snvtMetaPropertiesMap.put(nvNumber, editor); // TODO: Remove if something fails further along
            }
            return editor;
        } catch (Exception e) {
            throw new ImportFailureException("Could not set the NV Number for value: " + nvNumberStr);
        }
    }


    private int parseInt(String value) {
        int result = -1;
        // Example: "abc12def34" gives 12 and "none" gives -1. A digit run too long for an int
        // throws NumberFormatException, which setSnvtType catches.
        Pattern intsOnly = Pattern.compile("\\d+");
        Matcher makeMatch = intsOnly.matcher(value);
        if (makeMatch.find()) {
            result = Integer.valueOf(makeMatch.group());
        }
        return result;
    }


    /**
     * The current table is saved to a temp file here, and the undo token reads it when undoing. A failure is
     * printed and the import goes ahead without undo.
     */
    private void createUndoToken(TableData tableData, File file) {
        try {
            File tempFile = File.createTempFile("temp", ".csv"); // used to store saved table.
            write(tempFile, tableData);
            // The last argument records whether the table was empty. In that case undo clears the
            // container instead of re-reading a file with no rows, which updateValues would
            // ignore.
            undoLord.add(new LonWorksSerializerUndoToken(tempFile, tableData, file.getName(), tableData.getNumberOfRows() == 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An undo entry holding a saved table file. restore loads that file and pushes a new entry
     * that would bring back the table as it was just before the restore.
     */
    private class LonWorksSerializerUndoToken implements Memento {
        File tempFile;
        TableData tableData;
        private String fileName;
        private boolean wasEmpty;

        private LonWorksSerializerUndoToken(File tempFile, TableData tableData, String name, boolean wasEmpty) {
            this.tempFile = tempFile;
            this.tableData = tableData;
            this.fileName = name;
            this.wasEmpty = wasEmpty;

        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            try {
                // The current table is saved before anything changes; otherwise the new entry
                // would hold the restored state instead.
                File tempFile = File.createTempFile("temp", ".csv");
                boolean tableWasEmpty = tableData.getNumberOfRows() == 0;
                write(tempFile, tableData);

                if (wasEmpty) {
                    snvtMetaMicroblockContainer.clearAll();
                } else {
                    // Re-reading the saved file runs the full import again, program id and
                    // self-doc string included. It takes no undo snapshot, since readInternal
                    // bypasses read(File, TableData).
                    readInternal(this.tempFile);
                }
                // The table model is reloaded from the container in both branches.
                updateUI(tableData);
                // The new entry records whether the table saved before this restore was empty.
                undoList.add(new LonWorksSerializerUndoToken(tempFile, tableData, fileName, tableWasEmpty));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getDescription(LanguageInfo languageInfo) {
            // Describes the entry with the localized "imported-csv" text, filled in with the
            // imported file's name.
            return languageInfo.getText("imported-csv", fileName);
        }
    }

}
