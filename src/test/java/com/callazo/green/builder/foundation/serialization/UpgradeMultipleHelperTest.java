/*
 * Builds a signed view archive in memory holding one source entry, then writes it twice: once
 * unchanged, and once with that entry's bytes replaced while its stored signatures are kept.
 * UpgradeMultipleHelper is run over both files. The interaction collects each error, and the
 * language stub renders each error as key plus first argument, so the single expected error names
 * only the changed file.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Upgrading signed view zips: a file whose entries no longer match their signatures is reported
 * as not upgraded, like a file without signatures.
 */
class UpgradeMultipleHelperTest {

    /**
     * Each call builds a fresh archive, so the two files below start from identical signed
     * content; the outputter is closed before the bytes are taken.
     */
    private static byte[] signedZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SignedZipStreamDataOutputter outputter = new SignedZipStreamDataOutputter(new ZipOutputStream(bytes));
        outputter.writeEntry("source.cjv", "<view><screen/></view>".getBytes(StandardCharsets.UTF_8));
        outputter.close();
        return bytes.toByteArray();
    }

    @Test
    void aFileChangedAfterSigningIsReportedAsNotUpgraded(@TempDir File dir) throws Exception {
        File signed = new File(dir, "signed.view");
        try (FileOutputStream out = new FileOutputStream(signed)) {
            out.write(signedZip());
        }
        // the same archive with the bytes of its one entry replaced, keeping the stored signatures
        File changed = new File(dir, "changed.view");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signedZip()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            // Every entry, including any the outputter added alongside the source, is copied under
            // its own name, with only the source's content swapped.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("source.cjv")) {
                    content = "<view><screen hidden='true'/></view>".getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
                out.closeEntry();
            }
        }

        List<String> errors = new ArrayList<>();
        // The stub joins the key and the first argument with a space, so it expects at least one
        // argument with each key.
        LanguageInfo languageInfo = new LanguageInfo(null, null) {
            @Override
            public String getText(String resourceKey, Object... arguments) {
                return resourceKey + " " + arguments[0];
            }
        };
        new UpgradeMultipleHelper().upgrade(List.of(signed, changed), new UpgradeMultipleHelper.UpgradeMultipleInteraction() {
            public void addError(String error) {
                errors.add(error);
            }

            public void reportErrors() {
            }
        }, languageInfo);

        // Only the changed file is reported; the untouched signed file upgrades without any error.
        assertEquals(List.of("File_0_could_not_be_upgraded changed.view"), errors);
    }
}
