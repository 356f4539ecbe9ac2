/*
 * Exports one parse file: it checks the parse file's bytes for compile errors, builds a parse_file
 * element with identifier, name and entry path, then writes the bytes into a subfolder named by
 * the identifier. Validation runs before anything is written to disk, so a parse file that does
 * not compile leaves no file behind and returns no element.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.modelnumber.ParseFileCompilationException;
import com.callazo.salamander.foundation.modelnumber.ParseFileRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ParseFileExporter implements DataStoreConstants {
    public Element export(ParseFileDef parseFileDef, String directoryPath, ExportSettings exportSettings) throws Exception {
        // The identifier subfolder is appended first so both the entry path and the saved file
        // point inside it, as in base/identifier/name.
        directoryPath = directoryPath + File.separator + parseFileDef.getIdentifier();
        String entryPath = ExportUtility.getSalEntryPathFromDirectory(directoryPath);

        // now create the xml for the parse file
        Element parseFileElement = Dom4JUtility.createDocument("parse_file");

        //  validate its compiled
        validateParseFile(parseFileDef);

        addParseFileToXml(parseFileDef, parseFileElement, entryPath);

        //  export the file
        exportParseFile(directoryPath, parseFileDef);

        return parseFileElement;
    }

    private void addParseFileToXml(ParseFileDef parseFileDef, Element parseFileElement, String entryPath) {
        parseFileElement.addAttribute("identifier", parseFileDef.getIdentifier().toString());
        parseFileElement.addAttribute("name", parseFileDef.getName());
        parseFileElement.addAttribute("path", entryPath);
    }

    private void exportParseFile(String directoryName, ParseFileDef parseFileDef) throws Exception {
        byte[] parserBytes = parseFileDef.getData();
        ByteArrayInputStream stream = new ByteArrayInputStream(parserBytes);
        StringUtility.saveToFolder(stream, directoryName + File.separator + parseFileDef.getName(), true);
        stream.close();
    }

    private void validateParseFile(ParseFileDef parseFileDef) throws ParseFileCompilationException {
        ByteArrayInputStream stream = new ByteArrayInputStream(parseFileDef.getData());
        try {
            ParseFileRunner.checkForCompileErrors(stream);
        } catch (Exception e) {
            List<String> errorList = new ArrayList<String>();
            errorList.add(e.getMessage());
            throw new ParseFileCompilationException(parseFileDef.getEquipment(), errorList);
        }
    }
}
