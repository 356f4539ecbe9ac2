/*
 * Turns a signed ".equipment" zip archive into a smaller ".logicsource" archive, and can later
 * inflate such an archive back into a full file. Reduction reads and verifies the archive, records
 * a per-call plan in Info (a rewritten source/source.xml and entry names to drop), then copies
 * every remaining entry into a new signed zip. Inflation verifies the bytes, rebuilds a
 * ControlProgram through NativeCompiledSerializer and writes it out. It then reopens that written
 * file and overlays every entry of the reduced archive onto it. Finally it renames the top-level
 * compiled XML entry after the destination file and recomputes the download signature.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.builderutils.foundation.serialize.DataIOUtility;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SourceFileSizeReducerService {
    /**
     * Only the instance inflation methods use this, to look up NativeCompiledSerializer; the
     * static reduction methods never touch it.
     */
    private FormatLord formatLord;
    public SourceFileSizeReducerService(FormatLord formatLord){
        this.formatLord = formatLord;
    }

    /**
     * Reduction failures are reported through one of these callbacks, and the calling method then
     * returns null instead of throwing.
     */
    public interface ReducerInteraction {
        public void reportFileIsNotCorrectType(File sourceFile);
        public void reportFileSignatureIsInvalid(File file);
        /**
         * If return true assuming user wants to overwrite the existing file.
         */
        public boolean shouldOverwriteFile(File destinationFile);
        public void reportUnknownError(Exception e);
    }

    /**
     * Steps run in a fixed order: read and verify, choose the output path, ask before overwriting,
     * plan removals, then write. Any of them can end the call with null. Only the last step
     * creates or replaces the output file.
     */
    public static File reduceFileSize(File sourceFile, ReducerInteraction interaction){
        try {
            SecureSignedZipStreamDataInputter zipFile = readInSourceFile(sourceFile, interaction);
            if(zipFile == null){
                return null;
            }

            String fileName = FileSerializationService.removeFileExtension(sourceFile.getName());
            File outputFile = new File(sourceFile.getParentFile(), fileName + ".logicsource");
            // The overwrite question is asked only when the target already exists. If the user
            // declines, the method returns null without reporting anything.
            if(outputFile.exists()){
                if(!interaction.shouldOverwriteFile(outputFile)){
                    return null;
                }
            }

            Info info = new Info();
            // Problems here are reported inside the call and signalled through info.failed rather
            // than thrown, so the flag must be checked before writing.
            removeUnecessaryThings(sourceFile, zipFile, interaction, info);
            if(info.failed){
                return null;
            }

            if(!writeOutReducedFile(zipFile, outputFile, interaction, info)){
                return null;
            }
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return null;
        }
    }

    /**
     * Runs the same read, plan and copy steps as reduceFileSize, but keeps the reduced archive in
     * memory. No file is created and no overwrite question is asked.
     */
    public static byte[] reduceFileSizeAsByteArray(File sourceFile, ReducerInteraction interaction){
        try {
            SecureSignedZipStreamDataInputter zipFile = readInSourceFile(sourceFile, interaction);
            if(zipFile == null){
                return null;
            }

            Info info = new Info();
            removeUnecessaryThings(sourceFile, zipFile, interaction, info);
            if(info.failed){
                return null;
            }
            return writeOutReducedFileAsByteArray(zipFile, interaction, info);
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return null;
        }
    }

    /**
     * Returns null in three ways: a hidden file is skipped without any report; a name not ending
     * in ".equipment" (case-insensitive, so "A.EQUIPMENT" passes) is reported as the wrong type;
     * and a bad signature or an exception is reported through the interaction.
     */
    public static SecureSignedZipStreamDataInputter readInSourceFile(File sourceFile, ReducerInteraction interaction) {
        if(sourceFile.isHidden()){
            return null;
        }
        if(!sourceFile.getName().toLowerCase().endsWith(".equipment")){
            interaction.reportFileIsNotCorrectType(sourceFile);
            return null;
        }

        try {
           FileInputStream fileInputStream = new FileInputStream(sourceFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

            LogicBuilderInputterInteraction inputterInteraction = new LogicBuilderInputterInteraction();
            // The three streams are closed right after this constructor returns, and callers read
            // entries from zipFile only after that point.
            SecureSignedZipStreamDataInputter zipFile =  new SecureSignedZipStreamDataInputter(zipInputStream, inputterInteraction);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            // The validity flag is set while the inputter is being built, so it can only be
            // checked after construction.
            if(inputterInteraction.isValid()){
                return zipFile;
            }else{
                interaction.reportFileSignatureIsInvalid(sourceFile);
            }
         } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return null;
    }

    /**
     * Per-call plan shared by two steps. removeUnecessaryThings fills it, and
     * writeOutAndEliminateUnecessaryEntries reads it. failed is set when planning could not
     * finish.
     */
    private static class Info {
        private HashMap<String, EntryInputStreamInfo> overridenEntires = new HashMap<>();
        private List<String> entriesToRemove = new ArrayList<>();
        private boolean failed;

        /**
         * Only source/source.xml is ever put into the override map. If the stored value is null,
         * get returns null, so the original entry is used.
         */
        public EntryInputStreamInfo getOverriddenEntry(String entryName, EntryInputStreamInfo defaultEntry) {
            EntryInputStreamInfo entryInputStreamInfo = overridenEntires.get(entryName);
            if(entryInputStreamInfo != null){
                return entryInputStreamInfo;
            }
            return defaultEntry;
        }
    }

    /**
     * On a copy failure only fileOutputStream is closed before returning false.
     */
    private static boolean writeOutReducedFile(SecureSignedZipStreamDataInputter dataInputter, File outputFile, ReducerInteraction interaction, Info info) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
            if(!writeOutAndEliminateUnecessaryEntries(dataInputter, dataOutputter, info, interaction)){
                fileOutputStream.close();
                return false;
            }
            dataOutputter.close();
            zipOutputStream.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return false;
        }
    }

    /**
     * The zip and data outputters are closed before toByteArray so that ZipOutputStream writes its
     * trailing central directory into the buffer. Taking the bytes earlier would give an
     * incomplete archive.
     */
    private static byte[] writeOutReducedFileAsByteArray(SecureSignedZipStreamDataInputter sourceZipFile, ReducerInteraction interaction, Info info) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
            if(!writeOutAndEliminateUnecessaryEntries(sourceZipFile, dataOutputter, info, interaction)){
                return null;
            }
            NativeSerializer.closeStream(dataOutputter);
            NativeSerializer.closeStream(zipOutputStream);
            NativeSerializer.closeStream(byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return null;
        }
    }

    /**
     * Walks every entry name in the source archive. Names rejected by isEntryWrittenOut are
     * dropped. Each kept entry is copied whole, using the override stream if Info has one.
     * Encrypted entries are written through cipherEntry and plain ones through writeEntry. Returns
     * false after reporting the first exception.
     */
    private static boolean writeOutAndEliminateUnecessaryEntries(SecureSignedZipStreamDataInputter dataInputter, SecureSignedZipStreamDataOutputter dataOutputter, Info info, ReducerInteraction interaction) {
        try {
            List<String> names = dataInputter.getEntryNames();
            Iterator<String> iterator = names.iterator();
            while(iterator.hasNext()){
                String entryName = iterator.next();
              EntryInputStreamInfo streamInfo = dataInputter.getInputStream(entryName);
                if(isEntryWrittenOut(entryName, info)){
                    streamInfo = info.getOverriddenEntry(entryName, streamInfo);
                    InputStream inputStream = streamInfo.inputStream;
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    // The buffer length comes from streamInfo.size. For the rewritten source.xml
                    // that is the serialised byte count set in generateStreamInfo.
                    byte[] buffer = new byte[streamInfo.size];
                    bufferedInputStream.read(buffer);
                    // The encrypted flag is looked up by name on the original inputter, so a
                    // replaced source.xml keeps the encryption state of the entry it replaces.
                    if(dataInputter.isEncrypted(entryName)){
                        dataOutputter.cipherEntry(entryName, buffer);
                    }else{
                        dataOutputter.writeEntry(entryName, buffer);
                    }
                    bufferedInputStream.close();
                    inputStream.close();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return false;
        }
    }

    /**
     * Plans the reduction without writing anything. A missing source/source.xml is reported as the
     * wrong file type. Otherwise the source XML is parsed and at most one matching original-file
     * resource is removed from the resources directory. That resource's archive entry is queued
     * for removal, and the edited XML is queued as a replacement. A name derived from the original
     * file plus ".png" is always queued for removal.
     */
    private static void removeUnecessaryThings(File originalFile, DataInputter dataInputter, ReducerInteraction interaction, Info info){
        EntryInputStreamInfo sourceEntryInfo = dataInputter.getInputStream("source/source.xml");
        if(sourceEntryInfo == null){
            interaction.reportFileIsNotCorrectType(originalFile);
            info.failed = true;
            return;
        }
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities from the file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            boolean rewriteSource = false;
            Document sourceDocument = builder.build(sourceEntryInfo.inputStream);
            Element resourcesDirectory = JDomUtility.getChild(sourceDocument.getRootElement(), "DIR", "reference-name", "resources");
            // When no resources directory is found, source.xml is left as it is, and only the png
            // name is queued.
            if(resourcesDirectory != null){
             Element originalFileElement = getOriginalFileElement(resourcesDirectory);
                if(originalFileElement != null){
                    // The entry attribute names the archive entry that is dropped. If the
                    // attribute is absent, null is queued, which matches no entry name.
                    String entryName = originalFileElement.getAttributeValue("entry");
                    rewriteSource = true;
                    resourcesDirectory.removeContent(originalFileElement);
                    info.entriesToRemove.add(entryName);
                }
            }

            // source.xml is replaced only when an element was actually removed; otherwise its
            // original bytes are copied unchanged.
            if(rewriteSource){
                EntryInputStreamInfo entryInputStreamInfo = generateStreamInfo(sourceDocument);
                info.overridenEntires.put("source/source.xml", entryInputStreamInfo);
            }
            // eventually remove view image
            String logicBackgroundImage = Utility.getFileNameMinusExtension(originalFile.getName()) + ".png";
            info.entriesToRemove.add(logicBackgroundImage);
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            info.failed = true;
        }
    }

    /**
     * Returns the first resource in document order whose key starts with "original/" and ends with
     * ".eiw" or ".sym". For example "original/a.sym" matches, while "original/a.txt" and
     * "other/a.eiw" do not. A resource with no key attribute throws here, and
     * removeUnecessaryThings catches that and marks the plan failed.
     */
    private static Element getOriginalFileElement(Element resourceDirectory){
        Iterator iterator = resourceDirectory.getChildren("resource").iterator();
        while(iterator.hasNext()){
           Element resourceElement = (Element) iterator.next();
            String key = resourceElement.getAttributeValue("key");
            if( key.startsWith("original/") && (key.endsWith(".eiw") || key.endsWith(".sym"))){
                return resourceElement;
            }
        }
        return null;
    }

    /**
     * Serialises the edited document to bytes and wraps them with their exact length, because the
     * copy step sizes its read buffer from that length. Returns null on failure without reporting
     * it.
     */
    private static EntryInputStreamInfo generateStreamInfo(Document document) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JDOMHelper.saveXML(document, baos);
            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            EntryInputStreamInfo info = new EntryInputStreamInfo(byteArrayInputStream, bytes.length);
            baos.close();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops the preview image, the two entries under resources/sign/, and any name queued in Info.
     * Every other entry is kept.
     */
    private static boolean isEntryWrittenOut(String entryName, Info info){
        if(entryName.equals("source/preview.png")){
            return false;
        }
        if(entryName.equals("resources/sign/info.xml") || entryName.equals("resources/sign/signatures")){
            return false;
        }
        if(info.entriesToRemove.contains(entryName)){
            return false;
        }
        return true;
    }





















    ///////////////////////////// ------------inflation ---------------////////////////////////////////

    public static Integer getDownloadSignature(File file){
        return DownloadSignatureService.getDownloadSignature(file);
    }

    /**
     * Converts file into a fully formed pristine logic file. All values will be straight from file.
     */
    public void inflate(File deflatedFile, File inflatedFile, LanguageInfo applicationLanguageInfo, LanguageLocaleCorrelator languageLocaleCorrelator, SourceFileInflatorDeflatorInteraction interaction) throws CJException{

        byte[] bytesToInflate;
        try {
            // The whole deflated file is read into memory. A read failure is rethrown as
            // CJException carrying the absolute path.
            bytesToInflate = CJIoUtils.getFileContentsAsByteArray(deflatedFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CJException("Failed to read file '" + deflatedFile.getAbsolutePath() + "'" , e);
        }
        inflate(bytesToInflate, inflatedFile, applicationLanguageInfo, languageLocaleCorrelator, interaction);
    }

    /**
     * An unreadable or badly signed input is reported through the interaction and returns quietly,
     * with no exception. A null ControlProgram also writes nothing. Errors while reading, writing
     * or overlaying are thrown as CJException.
     */
    public void inflate(byte[] bytesToInflate, File inflatedFile, LanguageInfo applicationLanguageInfo, LanguageLocaleCorrelator languageLocaleCorrelator, SourceFileInflatorDeflatorInteraction interaction) throws CJException{
        SecureSignedZipStreamDataInputter dataInputter = getDataInputter(bytesToInflate, interaction);
        if(dataInputter == null){
            return;
        }
        ControlProgram controlProgram = readIn(dataInputter, inflatedFile, applicationLanguageInfo, languageLocaleCorrelator, interaction);
        if(controlProgram != null){
            writeOut(controlProgram, inflatedFile, applicationLanguageInfo, languageLocaleCorrelator, interaction);
            // This must run after writeOut, because injectCompiledOutput reopens the freshly
            // written inflatedFile and rewrites it in place.
            if(!injectCompiledOutput(dataInputter, inflatedFile, interaction)){
                throw new CJException("Failed to write out file '" + inflatedFile.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Uses the inflated file's name without its extension as the program name and reads in the
     * discovery context. Errors collected by the interaction during the read are turned into a
     * CJException.
     */
    private ControlProgram readIn(SecureSignedZipStreamDataInputter dataInputter, File inflatedFile, LanguageInfo applicationLanguageInfo, LanguageLocaleCorrelator languageLocaleCorrelator, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        String fileName = Utility.getFileNameMinusExtension(inflatedFile.getName());
        MyNativeInSerializerInteraction serializerInteraction= new MyNativeInSerializerInteraction(applicationLanguageInfo);
        NativeCompiledSerializer nativeCompiledSerializer = formatLord.getSerializer(NativeCompiledSerializer.class);
        ControlProgram controlProgram = nativeCompiledSerializer.serializeInFromDataInputter(dataInputter, fileName, false , serializerInteraction, languageLocaleCorrelator, SerializationContext.IsDiscovery);
        if(serializerInteraction.hasAnyErrors()){
            throw new CJException("Errors exist readin in file that is to be output to " + inflatedFile);
        }
        return controlProgram;
    }

    /**
     * Collects serializer errors through the base class. The eiw import warning is ignored during
     * inflation.
     */
    private class MyNativeInSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction {

        public MyNativeInSerializerInteraction(LanguageInfo languageInfo){
            super(languageInfo);
        }

        @Override
        public void showEiwImportWarning() {

        }
    }

    /**
     * Builds a verified inputter from the raw bytes. An invalid signature is reported with a null
     * file because no file exists here. The streams are closed after construction, as in
     * readInSourceFile.
     */
    private SecureSignedZipStreamDataInputter getDataInputter(byte[] bytesToInflate, SourceFileInflatorDeflatorInteraction interaction){
        try {
            SignedZipStreamInputterInteraction zipInteraction = new LogicBuilderInputterInteraction();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesToInflate);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            SecureSignedZipStreamDataInputter dataInputter =  new SecureSignedZipStreamDataInputter(zipInputStream, zipInteraction);
            if(!zipInteraction.isValid()){
                interaction.reportFileSignatureIsInvalid(null);
                dataInputter = null;
            }
            NativeSerializer.closeStream(zipInputStream);
            NativeSerializer.closeStream(bufferedInputStream);
            NativeSerializer.closeStream(byteArrayInputStream);
            return dataInputter;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return null;
    }

    /**
     * An illegal-file-name warning is checked before general errors. Either one aborts the
     * inflation with a CJException after the serializer has run.
     */
    private void writeOut(ControlProgram controlProgram, File inflatedFile, LanguageInfo applicationLanguageInfo, LanguageLocaleCorrelator languageLocaleCorrelator, SourceFileInflatorDeflatorInteraction interaction) throws CJException{
        MyNativeSerializerNativeOutFileSerializerInteraction serializerInteraction = new MyNativeSerializerNativeOutFileSerializerInteraction(controlProgram, applicationLanguageInfo);
        NativeCompiledSerializer nativeCompiledSerializer = formatLord.getSerializer(NativeCompiledSerializer.class);
        nativeCompiledSerializer.serializeOutToSpecificFile(inflatedFile, controlProgram, serializerInteraction, languageLocaleCorrelator, controlProgram.getLastEditedBy());
        serializerInteraction.checkForIllegalNameWarning();
        if(serializerInteraction.hasAnyErrors()){
            throw new CJException("Failed to write out file. Errors occurred: " + serializerInteraction.getErrors());

        }
    }

    /**
     * Supplies the serializer with the program's top-level logic block, its logic list and its
     * value sets. It also asks for the current program to be left alone, the preview image to be
     * included, all meta microblocks to be copied and pound signs to be allowed in file names.
     */
    private class MyNativeSerializerNativeOutFileSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
        private ControlProgram controlProgram;
        private String illegalFileName, illegalFileReason;

        public MyNativeSerializerNativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo){
            super(languageInfo);
            this.controlProgram = controlProgram;
        }

        @Override
        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            // Only the most recent warning is kept; checkForIllegalNameWarning throws for it after
            // serialisation ends.
            this.illegalFileName = fileName;
            this.illegalFileReason  = reason;
        }

        public void checkForIllegalNameWarning() throws CJException{
            if(illegalFileName != null){
                throw new CJException("Fail name '" + illegalFileName + " is illegal: " + illegalFileReason);
            }
        }

        @Override
        public boolean shouldUpdateCurrentControlProgram() {
            return false;
        }

        @Override
        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        @Override
        public LogicList getTopLevelLogicListToWriteOut() {
            return controlProgram.getLogicBlock().getLogicList();
        }

        @Override
        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public boolean shouldIncludePreviewImage() {
            return true;
        }

        @Override
        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

        @Override
        public boolean allowPoundSignsInFileName() {
            return true;
        }
    }

    /**
     * Overrides entries in inflated file with all the entries in deflatedFile. Also will
     * adjust the compiled output reference-name and file name to match the inflated file.
     */
    private boolean injectCompiledOutput(SecureSignedZipStreamDataInputter sourceInputter, File destinationFile, SourceFileInflatorDeflatorInteraction interaction){
        SignedZipStreamInputterInteraction zipInteraction = new LogicBuilderInputterInteraction();
        SecureSignedZipStreamDataInputter destinationInputter = null;
        try {
            FileInputStream fileIn = new FileInputStream(destinationFile);
            ZipInputStream zipStream = new ZipInputStream(fileIn);
            destinationInputter = new SecureSignedZipStreamDataInputter(zipStream, zipInteraction);
        } catch (Exception e) {
        }

        // Only the signature check on the freshly written file decides whether to continue. If it
        // fails, the interaction is told and the destination is not rewritten.
        if(!zipInteraction.isValid()){
            interaction.reportFileSignatureIsInvalid(destinationFile);
            return false;
        }

        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(destinationInputter);
        String originalCompiledEntryName = null;
        List<String> entries = sourceInputter.getEntryNames();
        // Each entry of the reduced archive replaces the same-named entry, keeping its encrypted
        // flag. A name with no slash that ends in ".xml" counts as the compiled output, and the
        // last such name listed wins. For example "Pump.xml" qualifies, while "source/source.xml"
        // does not.
        for(String entry : entries){
            overridingDataInputter.overrideEntry(entry, sourceInputter.getInputStream(entry),sourceInputter.isEncrypted(entry));

            if(!entry.contains("/") && entry.endsWith(".xml")){
                originalCompiledEntryName = entry;
            }
        }

        // The compiled entry is renamed after the destination file. For example, if the compiled
        // entry is "Pump.xml" and the destination's name without extension is "Valve", the result
        // is "Valve.xml" with root reference-name "Valve".
        String newDefinitionName = Utility.getFileNameMinusExtension(destinationFile.getName());
        String newCompiledEntryName = newDefinitionName + ".xml";
        correctCompiledEntry(originalCompiledEntryName, overridingDataInputter, newDefinitionName, newCompiledEntryName, interaction);

        EntryInputStreamInfo compiledEntry = overridingDataInputter.getInputStream(newCompiledEntryName);
        // The signature is recomputed because the compiled entry's bytes have just changed. A null
        // result removes download.signature; any other value replaces it.
        Integer signature = DownloadSignatureService.calculateSignature(compiledEntry);
        if(signature == null){
            overridingDataInputter.removeEntry("download.signature");
        }else{
            byte[] bytes = NativeCompiledSerializer.convertSignatureToEntryBytes(signature);
            overridingDataInputter.overrideEntry("download.signature", bytes);
        }

        // The merged entries are written back over the same destination file. The destination
        // inputter is closed only in finally, after writing, since the overriding inputter may
        // still read its entries during the copy.
        try {
            FileOutputStream fileOut = new FileOutputStream(destinationFile);
            ZipOutputStream zipOut = new ZipOutputStream(fileOut);
            SecureSignedZipStreamDataOutputter signedZipFileDataOutputter = new SecureSignedZipStreamDataOutputter(zipOut);
            DataIOUtility.writeOut(overridingDataInputter, signedZipFileDataOutputter);
            signedZipFileDataOutputter.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally{
            IOUtils.closeQuietly(destinationInputter);
        }
        return true;
    }

    /**
     * Re-serialises the compiled XML with a new root reference-name and stores it under the new
     * entry name, keeping its encrypted flag. Returns false after reporting any exception; the
     * caller does not check the result.
     */
    private  boolean correctCompiledEntry(String originalCompiledEntryName, OverridingDataInputter overridingDataInputter, String newDefinitionName, String newCompiledEntryName, SourceFileInflatorDeflatorInteraction interaction){
        try {
            EntryInputStreamInfo compiledEntry = overridingDataInputter.getInputStream(originalCompiledEntryName);
            boolean wasEncrypted = overridingDataInputter.isEncrypted(originalCompiledEntryName);
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities from the file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(compiledEntry.inputStream);
            // The old name is removed before the new entry is added. When both names are the same,
            // the entry is therefore replaced rather than deleted.
            overridingDataInputter.removeEntry(originalCompiledEntryName);
            document.getRootElement().setAttribute("reference-name", newDefinitionName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            JDOMHelper.saveXML(document, byteArrayOutputStream);
            overridingDataInputter.overrideEntry(newCompiledEntryName, byteArrayOutputStream.toByteArray(), wasEncrypted);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return false;
    }
}
