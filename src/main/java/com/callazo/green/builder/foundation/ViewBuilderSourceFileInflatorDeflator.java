/*
 * Reads, rewrites and hashes view files stored as signed zip archives. Inflating writes the given
 * bytes straight to a file, and deflating hands the file to ViewSourceFileSizeReducer, passing its
 * callbacks on to the caller's interaction. The download signature is either read as hex text from
 * a stored entry or hashed from the XML of the source.cjv entry. Locking edits the info.xml entry
 * in memory and rewrites the whole archive in place through a signing outputter. The signature and
 * lock paths each open and verify the archive themselves, and the class keeps no fields, so calls
 * need no set order.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.serialization.ViewSourceFileSizeReducer;
import com.callazo.green.builderutils.foundation.serialize.DataIOUtility;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ViewBuilderSourceFileInflatorDeflator implements SourceFileInflatorDeflator {
    /**
     * No preparation is needed because inflate keeps nothing between calls.
     */
    @Override
    public void initializeForInflate() {
    }

    @Override
    public void inflate(byte[] bytesToInflate, File outputFile, final SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        // The bytes are written unchanged, with no unzipping or signature check, so the output
        // file holds exactly the given bytes.
        writeBytesAsFile(bytesToInflate, outputFile, interaction);
    }

    /**
     * Creates or truncates outputFile and writes every byte through a buffer. Failures are printed
     * and passed to interaction.reportUnknownError rather than thrown, so the caller learns of
     * them only through the interaction.
     */
    public void writeBytesAsFile(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) {
        try(FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
            bufferedOutputStream.write(bytesToInflate);
        } catch(Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
    }

    @Override
    public void shutdown() {
    }

    @Override
    public byte[] deflate(File fileToDeflate, final SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        // Returns the reduced archive bytes, or null when the reducer skips a hidden file, rejects
        // the name or signature, or hits an error. Each callback is forwarded unchanged, and
        // shouldOverwriteFile is never asked on this in-memory path.
        return ViewSourceFileSizeReducer.reduceFileSizeToByteArray(fileToDeflate, new ViewSourceFileSizeReducer.ReducerInteraction() {
            public void reportFileIsNotCorrectType(File sourceFile) {
                interaction.reportFileIsNotCorrectType(sourceFile);
            }

            public void reportFileSignatureIsInvalid(File sourceFile) {
                interaction.reportFileSignatureIsInvalid(sourceFile);
            }

            public boolean shouldOverwriteFile(File outputFile) {
                return interaction.shouldOverwriteFile(outputFile);
            }

            public void reportUnknownError(Exception e) {
                interaction.reportUnknownError(e);
            }
        });
    }

    /**
     * Archive entry holding a precomputed signature as hex text. When it is present it wins over
     * hashing the source entry.
     */
    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";

    /**
     * Gives the signature in lowercase hex, so 8537 becomes "2159" and a negative value keeps a
     * leading minus sign. Returns null when the file can't be read, fails verification or has
     * neither entry.
     */
    public String getDownloadSignature(File file) throws CJException {
        Integer downloadSignature = getDownloadSignatureInternal(file);
        if (downloadSignature == null) {
            return null;
        }
        return Integer.toString(downloadSignature, 16);
    }

    /**
     * Prefers the stored hex entry and falls back to hashing source.cjv. Any exception, including
     * hex text that parseInt rejects, is printed and gives null.
     */
    private Integer getDownloadSignatureInternal(File file) {
        Integer signature = null;
        try(FileInputStream fileInputStream = new FileInputStream(file);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {

            SignedZipStreamInputterInteraction signatureInteraction = new ViewBuilderInputterInteraction();
            DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signatureInteraction);

            // An invalid archive gives null silently, since nothing is reported to an interaction
            // here.
            if (signatureInteraction.isValid()) {
                EntryInputStreamInfo inputStream= dataInputter.getInputStream(DOWNLOAD_SIGNATURE_ENTRY);
                if(inputStream != null) {
                    // The buffer is sized from the entry's recorded size, and its bytes are
                    // decoded with the platform default charset before being parsed as hex.
                    byte[] buffer = new byte[inputStream.size];
                    inputStream.inputStream.read(buffer);
                    String signatureString = new String(buffer);
                    return Integer.parseInt(signatureString, 16);
                } else {
                    EntryInputStreamInfo entry = dataInputter.getInputStream("source.cjv");
                    if(entry != null) {
                        // Can still be null if the XML fails to parse.
                        signature = calculateDownloadSignature(entry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Parses the entry with the restricted builder and hashes the result. Parse and I/O failures
     * are printed and give null.
     */
    private static Integer calculateDownloadSignature(EntryInputStreamInfo cjvEntry) {
        try {
            SAXBuilder builder = createBuilder();
            Document document = builder.build(cjvEntry.inputStream);
            return calculateDownloadSignature(document);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * External general and parameter entities are turned off, and the resolver answers any
     * external reference with empty content, so such references add nothing to the parsed document
     * instead of being fetched.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    /**
     * Mutable holder that lets the recursive walk update one running hash. It starts at 0.
     */
    private static class SignatureValue {
        int signature;
    }

    /**
     * Only descendants of the root are hashed, in document order, and the root's own name, text
     * and attributes are left out. A root with no included children gives 0.
     */
    public static Integer calculateDownloadSignature(Document cjvDocument) {
        SignatureValue signatureValue = new SignatureValue();
        calculateDownloadSignatureForElement(cjvDocument.getRootElement(), signatureValue);

        return signatureValue.signature;
    }

    /**
     * Depth-first walk over each child accepted by DownloadSignatureFilter. For each one it mixes
     * in the name, then the trimmed text if any, then the filtered attributes as name and value
     * pairs, and then recurses into that child. A rejected child is skipped along with its whole
     * subtree.
     */
    private static void calculateDownloadSignatureForElement(Element element, SignatureValue signatureValue) {
        Iterator iter = element.getChildren().iterator();
        while (iter.hasNext()) {
            Element childElement = (Element) iter.next();
            if(DownloadSignatureFilter.includeElement(childElement)) {
                List attributes = DownloadSignatureFilter.includeAttributes(childElement);
                // Sorting by name ignoring case makes the hash independent of attribute order in
                // the file. Since Collections.sort is stable, names that are equal ignoring case
                // keep their filtered order.
                Collections.sort(attributes, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Attribute a1 = (Attribute) o1;
                        Attribute a2 = (Attribute) o2;

                        return a1.getName().compareToIgnoreCase(a2.getName());
                    }
                });
                addToSignature(childElement.getName(), signatureValue);

                String textValue = childElement.getTextTrim();
                if(textValue != null && !textValue.isEmpty()) {
                    addToSignature(childElement.getTextTrim(), signatureValue);
                }

                Iterator iterator = attributes.iterator();
                while (iterator.hasNext()) {
                    Attribute attribute = (Attribute) iterator.next();
                    addToSignature(attribute.getName(), signatureValue);
                    addToSignature(attribute.getValue(), signatureValue);
                }
                calculateDownloadSignatureForElement(childElement, signatureValue);
            }
        }
    }

    /**
     * Rolling hash with base 87 over the chars, wrapping silently on int overflow. For example,
     * starting from 0, "ab" gives (0*87+97)*87+98 = 8537. Strings are chained with no separator,
     * so "ab" then "c" hashes the same as "a" then "bc".
     */
    private static void addToSignature(String string, SignatureValue signatureValue) {
        if (string.length() == 0) return;
        for (int x = 0; x < string.length(); x++) {
            signatureValue.signature = (signatureValue.signature * 87) + string.charAt(x);
        }
    }


    /**
     * Returns false after reporting an invalid signature, a missing info.xml or any exception.
     * Otherwise it returns true once the rewrite has run, and errors inside writeOutFile reach the
     * caller only through interaction.
     */
    @Override
    public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction) {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {

            SignedZipStreamInputterInteraction signatureInteraction = new ViewBuilderInputterInteraction();
            DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signatureInteraction);

            if (!signatureInteraction.isValid()) {
                interaction.reportFileSignatureIsInvalid(file);
                return false;
            }

            // info.xml is required, and a file without it is reported as the wrong type.
            EntryInputStreamInfo info = dataInputter.getInputStream("info.xml");
            if(info == null) {
                interaction.reportFileIsNotCorrectType(file);
                return false;
            }
            SAXBuilder builder = createBuilder();
            Document document = builder.build(info.inputStream);

            // Edits happen only on the in-memory document, and the file on disk is untouched until
            // writeOutFile.
            markAsLocked(file, document);

            // Wraps the original inputter and registers the reserialized info.xml bytes under the
            // same entry name through overrideEntry.
            OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
            overrideXML(overridingDataInputter, document, "info.xml");

            writeOutFile(file, overridingDataInputter, interaction);
            return true;
        } catch(Exception e) {
            interaction.reportUnknownError(e);
        }

        return false;
    }

    /**
     * Serializes the document into memory and registers the bytes for entryName. A failure is only
     * printed, and lockFile still goes on to write the archive.
     */
    private void overrideXML(OverridingDataInputter overridingDataInputter, Document document, String entryName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            saveXML(document, baos);
            byte[] bytes = baos.toByteArray();
            overridingDataInputter.overrideEntry(entryName, bytes);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pretty-prints with a three-space indent. An IOException is wrapped in a JDOMException that
     * keeps only its message.
     */
    private void saveXML(Document document, OutputStream outStream) throws JDOMException {
        try {
            XMLOutputter2 outputter = new XMLOutputter2();
            Format format = outputter.getFormat();
            format.setIndent("   ");
            // Uses the format's declared encoding, and the writer is never flushed here, so bytes
            // still held in it may be missing from the stream.
            OutputStreamWriter writer = new OutputStreamWriter(outStream, format.getEncoding());
            outputter.output(document, writer);
        } catch (IOException e) {
            throw new JDOMException("generating XML failed: " + e.getMessage());
        }
    }

    /**
     * Reuses or appends two direct children of the root: is-locked-from-user gets value="true" and
     * last-saved-file-name gets the file's bare name with no directory. Because existing elements
     * are reused, locking twice does not duplicate them, though getChild only finds the first
     * match in no namespace.
     */
    private void markAsLocked(File file, Document document) {
        Element lockedFromUserElement = document.getRootElement().getChild("is-locked-from-user");
        if (lockedFromUserElement == null) {
            lockedFromUserElement = new Element("is-locked-from-user");
            document.getRootElement().addContent(lockedFromUserElement);
        }
        lockedFromUserElement.setAttribute("value", "true");

        Element lastSavedAsElement = document.getRootElement().getChild("last-saved-file-name");
        if (lastSavedAsElement == null) {
            lastSavedAsElement = new Element("last-saved-file-name");
            document.getRootElement().addContent(lastSavedAsElement);
        }
        lastSavedAsElement.setAttribute("value", file.getName());
    }

    /**
     * Truncates originalFile and copies every entry the inputter offers through the signing
     * outputter. Try-with-resources closes the outputter, then the zip stream, then the file
     * stream, and any exception is printed, reported and gives false.
     */
    protected boolean writeOutFile(File originalFile, OverridingDataInputter overridingDataInputter, SourceFileInflatorDeflatorInteraction interaction) {
        try(FileOutputStream fileOutputStream = new FileOutputStream(originalFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream)) {

            DataIOUtility.writeOut(overridingDataInputter, dataOutputter);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return false;
    }
}
