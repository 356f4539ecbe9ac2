/*
 * Opens and creates the zip containers behind touch view files. For reading it offers a
 * random-access ZipFile with per-entry streams, a secure signed inputter over a ZipInputStream,
 * and a language properties loader that can decrypt its entry. For writing it offers a plain or
 * secure signed outputter. Checked I/O errors and other construction failures are rethrown as
 * unchecked TouchViewIOException with a message naming the step. returnErrors only forwards to the
 * size validator, which no other method here uses.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.ZippedFile;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewInputterInteraction;
import com.callazo.viewbuilder.touchview.foundation.serialization.verify.TouchViewSizeValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.xerces.impl.io.UTF8Reader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZipUtilityFactory {
    private final ByteEncryptor encryptor;
    private TouchViewSizeValidator touchViewSizeValidator;

    @Autowired
    public ZipUtilityFactory(ByteEncryptor encryptor, TouchViewSizeValidator touchViewSizeValidator) {
        this.encryptor = encryptor;
        this.touchViewSizeValidator = touchViewSizeValidator;
    }

    /**
     * The returned ZipFile holds an open file handle that the caller must close.
     */
    public ZipFile openZipFile(File file) throws TouchViewIOException {
        try {
            return new ZipFile(file);
        } catch (IOException e) {
            throw new TouchViewIOException("Error opening zip file.", e);
        }
    }

    /**
     * The FileInputStream opened here is handed to the inputter inside the ZipInputStream, so the
     * caller owns its closing.
     */
    private ZipInputStream createZipInputStream(File file) throws TouchViewIOException {
        try {
            return new ZipInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new TouchViewIOException("Error opening zip file.", e);
        }
    }

    /**
     * The entry stream reads from zipFile, so it is only usable while that ZipFile stays open.
     */
    public InputStream createInputStreamFromZipEntry(ZipFile zipFile, ZipEntry zipEntry) throws TouchViewIOException {
        try {
            return zipFile.getInputStream(zipEntry);
        } catch (IOException e) {
            throw new TouchViewIOException("Error opening zip entry.", e);
        }
    }

    /**
     * decrypt is a boxed Boolean, and passing null throws NullPointerException when it is unboxed
     * in the if.
     */
    public Properties createLanguageMapFromEntry(SignedZipStreamDataInputter dataInputter, String languageResourceMapEntryName, Boolean decrypt) throws TouchViewIOException {
        try {
            UTF8Reader reader = null;
            Properties properties = new Properties();

            if (decrypt) {
                byte[] entryBytes = dataInputter.getBytes(languageResourceMapEntryName);
                // Only non-empty entry bytes are decrypted, so a zero-length entry never reaches
                // the encryptor.
                if (entryBytes.length > 0) {
                    reader = new UTF8Reader(new ByteArrayInputStream(encryptor.decrypt(entryBytes)));
                }

            } else {
                // The unencrypted path reads the entry stream directly, with no empty check.
                reader = new UTF8Reader(dataInputter.getInputStream(languageResourceMapEntryName).inputStream);
            }

            // An empty encrypted entry yields empty properties
            if (reader != null) {
                // Loading through a Reader decodes the entry as UTF-8;
                // Properties.load(InputStream) would have read it as ISO-8859-1.
                properties.load(reader);
            }
            return properties;
        } catch (IOException e) {
            throw new TouchViewIOException("Error reading zip file. Unable to create properties from entry.", e);
        }
    }

    public SecureSignedZipStreamDataInputter createSecureSignedZipStreamDataInputter(File file)
            throws TouchViewIOException {
        try {
            // Catching Exception wraps any failure from the inputter's constructor the same way as
            // a file open error.
            return new SecureSignedZipStreamDataInputter(createZipInputStream(file),
                    new TouchViewInputterInteraction(new ZippedFile(file)));
        } catch (Exception e) {
            throw new TouchViewIOException("Error creating secure signed zip stream data inputter.", e);
        }
    }

    /**
     * Opening FileOutputStream creates or truncates zipFile before the flag is checked. encrypt
     * false gives a plain ZipStreamDataOutputter and true gives a
     * SecureSignedZipStreamDataOutputter, both over the same stream, which the caller must close
     * through the outputter.
     */
    public DataOutputter createDataOutputter(File zipFile, boolean encrypt) throws TouchViewIOException {
        try {
            final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            if (!encrypt) {
                return new ZipStreamDataOutputter(zipOutputStream);
            }
            return new SecureSignedZipStreamDataOutputter(zipOutputStream);
        } catch (Exception e) {
            throw new TouchViewIOException("Error creating secure signed zip stream data outputter.", e);
        }
    }

    /**
     * Passes through whatever errors the injected size validator holds.
     */
    public ErrorsHolder returnErrors() {
        return touchViewSizeValidator.returnErrors();
    }
}
