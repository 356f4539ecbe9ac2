/*
 * Checks LogicBuilderFileInfo.readFileInfo on small zip files built by zip(). The
 * download.signature entry holds hexadecimal text that is read as the download signature. info.xml
 * must contain a DIR element whose reference-name is version-info, and its file-modified-date
 * gives the modified date. A file without that element is refused with CJException.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.CJException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The download signature and modified date of a logic file are read from its entries without
 * opening the program.
 */
class LogicBuilderFileInfoTest {

    /**
     * Arguments alternate an entry name and its UTF-8 text, and each pair becomes one entry of
     * test.logic in dir. A second call in the same directory overwrites the file.
     */
    private static File zip(File dir, String... namesAndTexts) throws Exception {
        File file = new File(dir, "test.logic");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    void readsSignatureAndModifiedDate(@TempDir File dir) throws Exception {
        File file = zip(dir, "download.signature", "1a2b",
                "info.xml", "<info><DIR reference-name=\"version-info\" file-modified-date=\"2020.03.04 05:06:07 8\"/></info>");
        LogicBuilderFileInfo.EquipmentFileInfo info = LogicBuilderFileInfo.readFileInfo(file);
        // The text 1a2b is read as hexadecimal: 0x1a2b = 4096 + 2560 + 32 + 11 = 6699.
        assertEquals(0x1a2b, info.getDownloadSignature().intValue());
        // The pattern is year.month.day hour:minute:second millisecond. The expected value is
        // parsed in the same JVM time zone, so it does not depend on where the test runs.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss S").parse("2020.03.04 05:06:07 8"), info.getFileModifiedDate());
    }

    @Test
    void fileWithoutVersionInfoIsRefused(@TempDir File dir) throws Exception {
        // info.xml here lacks the version-info DIR element, and the file has no signature entry.
        File file = zip(dir, "info.xml", "<info/>");
        assertThrows(CJException.class, () -> LogicBuilderFileInfo.readFileInfo(file));
    }
}
