/*
 * Merges discovered objects from a separate file type into the open editor's discovered-objects
 * lord. The user picks a file, it is parsed with external entities answered by empty input, read
 * into a fresh lord, and then handed to the editor's lord with performMerge. Unlike loading a
 * document, it neither checks the root element's name nor prompts about unsaved changes.
 */
package com.callazo.thirdparty.foundation.services;

import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.toolscommon.serialization.foundation.BasicFileSerializeInAssistant;
import com.callazo.green.toolscommon.serialization.foundation.FileAndType;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.SerializeInInteraction;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditorSerializer;
import com.callazo.thirdparty.foundation.DiscoveredObjectsLord;
import com.callazo.thirdparty.foundation.DiscoveredObjectsLordSerializer;
import com.callazo.thirdparty.foundation.EditorDocument;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ImportService {

    /**
     * One object both selects the file and receives error reports from the reader.
     */
    public interface ImportInteraction extends SerializeInInteraction, DiscoveredObjectsEditorSerializer.ErrorInteraction {}

    public static void importDiscoveredObjects(EditorDocument editorDocument, ImportInteraction importInteraction) {
        BasicFileSerializeInAssistant assistant = new BasicFileSerializeInAssistant();
        FileAndType serizalize = assistant.getSerializeInFile(importInteraction, new FileType[]{getFileType()});
        // A null result means no file was chosen, so nothing is read or merged.
        if (serizalize == null)
            return;

        // Read in the file
        Document doc = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Don't resolve external entities or DTDs
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.build(serizalize.file);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A parse failure is reported and ends the import before the editor's lord is touched.
            importInteraction.reportError("Failed to read file: " + ex.getMessage());
            return;
        }

        // The file is loaded into a separate, empty lord first and the editor's existing lord only
        // receives it through performMerge.
        DiscoveredObjectsLord loadedLord = new DiscoveredObjectsLord();
        DiscoveredObjectsLordSerializer lordSerializer = new DiscoveredObjectsLordSerializer();
        // Only the parse step above is inside the try, so an exception thrown here reaches the
        // caller.
        lordSerializer.readInDiscoveredObjectsLord(loadedLord, doc.getRootElement(), importInteraction);

        editorDocument.getEditor().getDiscoveredObjectsLord().performMerge(loadedLord);
    }

    private static FileType getFileType() {
        // Offered as the only choice in the open dialog.
        return new FileType(".discovery", new SimpleInternationalizedText("bacnet-export-file-type-description"));
    }
}
