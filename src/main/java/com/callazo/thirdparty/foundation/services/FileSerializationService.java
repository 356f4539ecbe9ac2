/*
 * Saves and loads an editor document as a pretty-printed XML file whose root element has a fixed
 * name, and asks the user before discarding unsaved changes. Each public write and read entry
 * point only picks the basic or the grouping serializer; the shared work happens in
 * writeOutInternal and readInInternal. The root element can carry the generated directory's
 * absolute path as an attribute, which is written on save and restored on load. Reading first
 * obtains a file and then calls confirmWritingIfModified, which may itself write the current
 * document out before the new file is parsed.
 */
package com.callazo.thirdparty.foundation.services;

import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.toolscommon.serialization.foundation.BasicFileSerializeInAssistant;
import com.callazo.green.toolscommon.serialization.foundation.BasicFileSerializeOutAssistant;
import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditorSerializer;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditorSerializer;
import com.callazo.thirdparty.foundation.EditorDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Helper class for handling reading and writing BACnet utility files
 */
public class FileSerializationService {
    /**
     * Extension of the one file type offered when choosing a file to save or open.
     */
    public static final String EXTENSION = ".3pbu";
    /**
     * Name of the optional root attribute holding the generated directory's absolute path.
     */
    public static final String GENERATED_DIRECTORY = "generated-directory";
    /**
     * readInInternal rejects any file whose root element has a different name.
     */
    private static final String ROOT_TAG_NAME = "third-party-bacnet-utility";

    /**
     * Joins the shared save interaction with error reporting, so that one object serves both the
     * assistant and the serializer.
     */
    public interface SerializeOutInteraction extends com.callazo.green.toolscommon.serialization.foundation.SerializeOutInteraction, DiscoveredObjectsEditorSerializer.ErrorInteraction {
    }

    /**
     * Also requires ConfirmWritingInteraction, so that readInInternal can pass the same object to
     * confirmWritingIfModified.
     */
    public interface SerializeInInteraction extends com.callazo.green.toolscommon.serialization.foundation.SerializeInInteraction, DiscoveredObjectsEditorSerializer.ErrorInteraction, ConfirmWritingInteraction {
    }

    /**
     * Called before modified editor data would be replaced; getSerializeOutInteraction supplies
     * the interaction used when the answer is Save.
     */
    public interface ConfirmWritingInteraction {
        enum SavePromptResult {Save, DoNotSave, Cancel}

        /**
         * Save writes the current document first, DoNotSave goes on without writing, and Cancel
         * stops the caller.
         */
        SavePromptResult saveExistingData();

        FileSerializationService.SerializeOutInteraction getSerializeOutInteraction();
    }

    public static boolean writeOutBasic(EditorDocument editorDocument, boolean isSaveAs, SerializeOutInteraction serializeOutInteraction) {
        return FileSerializationService.writeOutInternal(editorDocument, isSaveAs, serializeOutInteraction, new DiscoveredObjectsEditorSerializer<>());
    }

    public static boolean writeOutGrouping(EditorDocument editorDocument, boolean isSaveAs, SerializeOutInteraction serializeOutInteraction) {
        return FileSerializationService.writeOutInternal(editorDocument, isSaveAs, serializeOutInteraction, new DiscoveredObjectsGroupingEditorSerializer());
    }

    /**
     * Returns true only when a file was chosen and the XML was fully written; the document's file
     * changes only in that case.
     */
    private static boolean writeOutInternal(EditorDocument editorDocument, boolean isSaveAs, SerializeOutInteraction serializeOutInteraction, DiscoveredObjectsEditorSerializer discoveredObjectsEditorSerializer) {

        BasicFileSerializeOutAssistant<SerializeOutInteraction> assistant = new BasicFileSerializeOutAssistant<SerializeOutInteraction>();
        String name = editorDocument.getFileName();
        if (name == null)
            name = "BACnet Objects";
        FileAndType serizalizeOutFile = assistant.getSerializeOutFile(editorDocument.getFile(), name, isSaveAs, serializeOutInteraction, getFileType());
        // A null result means no target file, so nothing is written and the method returns false.
        if (serizalizeOutFile == null)
            return false;

        Element root = new Element(ROOT_TAG_NAME);
        // With no generated directory the attribute is left out, and a later load then keeps
        // whatever directory the document already has.
        if (editorDocument.getGeneratedDirectory() != null)
            root.setAttribute(GENERATED_DIRECTORY, editorDocument.getGeneratedDirectory().getAbsolutePath());
        discoveredObjectsEditorSerializer.writeOut(editorDocument.getEditor(), root, serializeOutInteraction);

        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream truncates an existing file before any XML is written.
            fileOutputStream = new FileOutputStream(serizalizeOutFile.file);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            outputter.output(root, fileOutputStream);
            // The file is recorded only after output succeeds, so a failed write leaves the
            // document pointing at its previous file.
            editorDocument.setFile(serizalizeOutFile.file);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            serializeOutInteraction.reportError("Error trying to save file: " + ex.getMessage());
            return false;
        } finally {
            // closeQuietly also accepts the null stream left when the constructor threw.
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Saving and opening use the same extension and description key.
     */
    private static FileType getFileType() {
        return new FileType(EXTENSION, new SimpleInternationalizedText("third-party-bacnet-utility-file-type-description"));
    }

    public static void readInBasic(EditorDocument editorDocument, SerializeInInteraction serializeInInteraction) {
        readInInternal(editorDocument, serializeInInteraction, new DiscoveredObjectsEditorSerializer<>(), false);
    }

    /**
     * Passes true so that a save triggered by the modified-data prompt uses the grouping
     * serializer.
     */
    public static void readInGrouping(EditorDocument<DiscoveredObjectsGroupingEditor> editorDocument, SerializeInInteraction serializeInInteraction) {
        readInInternal(editorDocument, serializeInInteraction, new DiscoveredObjectsGroupingEditorSerializer(), true);
    }

    private static void readInInternal(EditorDocument editorDocument, SerializeInInteraction serializeInInteraction, DiscoveredObjectsEditorSerializer discoveredObjectsEditorSerializer, boolean isForGroup) {
        BasicFileSerializeInAssistant assistant = new BasicFileSerializeInAssistant();
        FileAndType serizalize = assistant.getSerializeInFile(serializeInInteraction, new FileType[]{getFileType()});
        if (serizalize == null)
            return;

        // This runs only after a file was chosen, so cancelling file selection never prompts; a
        // false result leaves the editor untouched.
        if (!confirmWritingIfModified(editorDocument, serializeInInteraction, isForGroup)) {
            // User cancelled, or saving the existing data failed
            return;
        }

        SAXBuilder builder = new SAXBuilder();
        // Don't resolve external entities or DTDs
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        try {
            Document document = builder.build(serizalize.file);
            if (!ROOT_TAG_NAME.equals(document.getRootElement().getName())) {
                serializeInInteraction.reportError("Invalid File Type");
                return;
            }
            // The editor is filled before the file and generated directory are set, so if readIn
            // throws, both keep their old values and the error is reported.
            discoveredObjectsEditorSerializer.readIn(editorDocument.getEditor(), document.getRootElement(), serializeInInteraction);

            editorDocument.setFile(serizalize.file);


            String generatedDir = document.getRootElement().getAttributeValue(GENERATED_DIRECTORY);
            // When the attribute is absent, the document's current generated directory stays as it
            // is.
            if (generatedDir != null) {
                editorDocument.setGeneratedDirectory(new File(generatedDir));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            serializeInInteraction.reportError("Error trying to read file: " + ex.getMessage());
        }
    }

    /**
     * Returns true when the editor is unmodified or the answer is anything other than Cancel or
     * Save; Cancel gives false, and Save returns the write result, so a failed or abandoned save
     * also stops the caller. Saving passes isSaveAs as false.
     */
    public static boolean confirmWritingIfModified(EditorDocument editorDocument, ConfirmWritingInteraction confirmWritingInteraction, boolean writeOutGrouping) {
        if (editorDocument.getEditor().isModified()) {
            ConfirmWritingInteraction.SavePromptResult result = confirmWritingInteraction.saveExistingData();
            if (result == ConfirmWritingInteraction.SavePromptResult.Cancel)
                return false;
            else if (result == ConfirmWritingInteraction.SavePromptResult.Save) {
                if (writeOutGrouping)
                    return FileSerializationService.writeOutGrouping(editorDocument, false, confirmWritingInteraction.getSerializeOutInteraction());
                else
                    return FileSerializationService.writeOutBasic(editorDocument, false, confirmWritingInteraction.getSerializeOutInteraction());
            }
        }
        return true;

    }
}
