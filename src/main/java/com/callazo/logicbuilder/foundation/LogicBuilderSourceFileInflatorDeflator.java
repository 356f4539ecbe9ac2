/*
 * Implements the source-file inflate/deflate contract on a lazily built Foundation.
 * initializeForInflate loads language and resource data and builds the Foundation once. inflate
 * needs that Foundation and delegates to SourceFileSizeReducerService, and shutdown closes the
 * Foundation and clears it, so initializeForInflate must run again before the next inflate.
 * deflate, getDownloadSignature and lockFile do not use the Foundation; they go through static
 * service calls or direct zip stream handling. lockFile rewrites a signed archive in place with
 * lock markers added to its info document.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataIOUtility;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.contexts.InternalToolApplicationContext;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.upgrade.UpgradeService;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LogicBuilderSourceFileInflatorDeflator implements SourceFileInflatorDeflator {
    private InternationalizationLord internationalizationLord;
    /**
     * A non-null value means initialized; shutdown sets it back to null, and inflate refuses to
     * run while it is null.
     */
    private Foundation foundation;

    public void initializeForInflate() throws CJException {
        // Repeated calls are no-ops. After shutdown, both the internationalization data and the
        // Foundation are rebuilt.
        if (foundation != null) {
            return;  // already initialized
        }

        try {
            internationalizationLord = new InternationalizationLord();
        }catch (Exception e) {
            e.printStackTrace();
            // Fails before any Foundation is created, so the field stays null and the call can be
            // retried.
            throw new CJException("Failed to load language packs.");
        }

        try {
            internationalizationLord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
        }catch (Exception e) {
            e.printStackTrace();
            throw new CJException("Failed to read in resources.", e);
        }

        foundation = new Foundation(new InternalToolApplicationContext("Inflator/Deflator", "compressor"));
        // The Foundation is initialized with the resources and language settings loaded just
        // above, which is why those steps must succeed first.
        foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(), internationalizationLord.getCurrentApplicationLanguageInfo(), false, null);
    }

    public void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
         if (foundation == null) {
             throw new CJException("inflate called without calling initializeForInflate first or after shutdown.");
         }

        SourceFileSizeReducerService sourceFileSizeReducerService = foundation.getServiceDirector().getService(SourceFileSizeReducerService.class);
        sourceFileSizeReducerService.inflate(bytesToInflate, outputFile, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord, interaction);
    }

    /**
     * Must follow initializeForInflate. When the Foundation is null (never initialized or already
     * shut down), this call throws NullPointerException.
     */
    public void shutdown() {
        foundation.shutdown(new CloseControlProgramService.CloseAllInteraction() {
            public CloseControlProgramService.CloseInteraction getCloseInteraction() {
                return new CloseControlProgramService.CloseInteraction() {
                    public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose) {
                        // Every save prompt gets the same fixed reply code of 70, so closing never
                        // waits on a user.
                        return 70;
                    }

                    public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) {
                    }

                    public String getLastEditedBy() {
                        return null;
                    }
                };
            }

            public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram) {
                // No serialize-out interaction is supplied for programs closed during shutdown.
                return null;
            }
        }, internationalizationLord);
        // Clearing the field makes later inflate calls throw, and it lets initializeForInflate
        // build a fresh Foundation.
        foundation = null;
    }

    public byte[] deflate(File fileToDeflate, final SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        // The adapter forwards each reducer callback unchanged to the caller's interaction;
        // reducing the file needs no initialized Foundation.
        return SourceFileSizeReducerService.reduceFileSizeAsByteArray(fileToDeflate, new SourceFileSizeReducerService.ReducerInteraction() {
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

    public String getDownloadSignature(File file) throws CJException {
        Integer signature = SourceFileSizeReducerService.getDownloadSignature(file);
        if (signature == null) {
            return null;
        } else {
            // The signature is rendered in base 16, so 255 becomes "ff"; a negative value keeps
            // its sign, giving "-ff" for -255.
            return Integer.toString(signature, 16);
        }
    }

     /**
      * Returns true only after the archive has been rewritten. It returns false after reporting an
      * invalid signature, a missing info entry, or any exception.
      */
     public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction) {
        try {
            // Read in the existing file
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            SignedZipStreamInputterInteraction signatureInteraction = new LogicBuilderInputterInteraction();
            DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zis, signatureInteraction);
            // The streams are closed here, and entries are only read from dataInputter afterwards.
            zis.close();
            bis.close();
            fis.close();

            // The signature is checked before anything is written, so a file with an invalid
            // signature is left untouched.
            if (!signatureInteraction.isValid()) {
                // File signature is not valid
                interaction.reportFileSignatureIsInvalid(file);
                return false;
            } else {
                // Prefers source/info.xml and falls back to a top-level info.xml. resourceName
                // keeps whichever path was found, so the override replaces that same entry.
                String resourceName = "source/info.xml";
                EntryInputStreamInfo docInfo = dataInputter.getInputStream(resourceName);

                if (docInfo == null) {
                    resourceName = "info.xml";
                    docInfo = dataInputter.getInputStream(resourceName);
                }

                if (docInfo == null) {
                    // No info file so this is the wrong file type
                    interaction.reportFileIsNotCorrectType(file);
                    return false;
                } else {
                    SAXBuilder saxBuilder = new SAXBuilder();
                    // Do not resolve external entities while parsing
                    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    Document docToOverride = saxBuilder.build(docInfo.inputStream);
                    markAsLocked(file, docToOverride);
                    // The edited document is registered under the found entry name on a wrapper
                    // around the original entries, and the wrapper's full content is then written
                    // out.
                    OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
                    UpgradeService.overrideXML(overridingDataInputter, docToOverride, resourceName);
                    // Opening this stream overwrites the original file in place; its content was
                    // already read in above.
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
                    SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
                    DataIOUtility.writeOut(overridingDataInputter, dataOutputter);
                    dataOutputter.close();
                    return true;
                }
            }
        } catch (Exception e) {
            // Any I/O or parsing failure is passed to the interaction and reported as false.
            interaction.reportUnknownError(e);
            return false;
        }

    }

    /**
     * Adds or updates two children of the root. is-locked-from-user gets value "true", and
     * last-saved-file-name gets the bare file name, so "dir/prog.zip" stores "prog.zip". Existing
     * elements are reused, so locking twice creates no duplicates.
     */
    private void markAsLocked(File file, Document doc) {
        Element lockedFromUserswer = doc.getRootElement().getChild("is-locked-from-user");
        if (lockedFromUserswer == null) {
            lockedFromUserswer = new Element("is-locked-from-user");
            doc.getRootElement().addContent(lockedFromUserswer);
        }
        lockedFromUserswer.setAttribute("value", "true");

        Element lastSavedFile = doc.getRootElement().getChild("last-saved-file-name");
        if (lastSavedFile == null) {
            lastSavedFile = new Element("last-saved-file-name");
            doc.getRootElement().addContent(lastSavedFile);
        }
        lastSavedFile.setAttribute("value", file.getName());
    }
}
