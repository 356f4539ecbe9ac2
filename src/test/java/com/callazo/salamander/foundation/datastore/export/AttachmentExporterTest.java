/*
 * Exports one attachment into a temporary directory and checks the element AttachmentExporter
 * returns against the file it writes.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.xdatabase.objects.AttachmentDefInstance;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An equipment attachment is written under its identifier folder and listed with its SAL entry path.
 */
class AttachmentExporterTest
{
    @Test
    void attachmentFileIsWritten(@TempDir Path temp) throws Exception
    {
        AttachmentDefInstance attachment = new AttachmentDefInstance(null);
        attachment.setName("manual.txt");
        attachment.setDescription("Manual");
        attachment.setIdentifier(AttachmentIdentifier.base);
        attachment.setData("fan manual".getBytes(StandardCharsets.UTF_8));
        // The export folder sits below an equipment_export directory, and the expected path keeps
        // only the part after it: equipment/ahu/attachment, then the identifier folder base and a
        // trailing slash.
        Path directory = temp.resolve("equipment_export").resolve("equipment").resolve("ahu").resolve("attachment");

        Element element = new AttachmentExporter().export(attachment, directory.toString(), null);

        assertEquals("equipment/ahu/attachment/base/", element.attributeValue("path"));
        // The bytes set on the attachment must come back unchanged from a file named after the
        // attachment inside the identifier folder.
        assertEquals("fan manual", Files.readString(directory.resolve("base").resolve("manual.txt")));
    }
}
