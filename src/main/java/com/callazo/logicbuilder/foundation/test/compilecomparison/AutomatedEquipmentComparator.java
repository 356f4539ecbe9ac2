/*
 * Finds each Xeikon .eiw project, either one file or every .eiw below a directory, and checks it
 * against the compiled .equipment file that sits beside it. For each project it confirms that the
 * sibling file is a zip with no source entries. It then loads the .eiw through
 * FileSerializationService, applies the classification and metric setting from the options, and
 * compiles it into a "LogicBuilder compiler results" subfolder with the serializer the format type
 * selects. Finally it passes both .equipment files to one shared EquipmentComparator. The inner
 * interaction classes answer the serializers' callbacks and collect their errors. Progress and
 * failures go through AutomatedEquipmentComparatorInteraction, and every failed step ends with
 * null instead of results.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourcePropertyXMLConverter;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

public class AutomatedEquipmentComparator
{
    private Foundation foundation;
    private AutomatedEquipmentComparatorInteraction interaction;
    private LanguageInfo languageInfo;
    private LanguageLocaleCorrelator languageLocaleCorrelator;

    private FileSerializationService fileSerializationService;
    private EikonSerializeInUnknownInteraction serializeInFileInteraction;
    /**
     * Built once from the root librarian and reused for every file compared by this instance.
     */
    private EquipmentComparator equipmentComparator;
    /**
     * Replaced with a fresh object at the start of each compileAndCompare, so the instance built
     * in initialize is overwritten before any serializer reads it.
     */
    private EikonSerializeInUnknownInteraction serializeInInteraction;

    public AutomatedEquipmentComparator(Foundation foundation,
                                        AutomatedEquipmentComparatorInteraction interaction,
                                        LanguageInfo languageInfo,
                                        LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        initialize(foundation, interaction, languageInfo, languageLocaleCorrelator);
    }

    private void initialize(Foundation foundation,
                            AutomatedEquipmentComparatorInteraction interaction,
                            LanguageInfo languageInfo,
                            LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        this.foundation = foundation;
        this.interaction = interaction;
        this.languageInfo = languageInfo;
        this.languageLocaleCorrelator = languageLocaleCorrelator;

        // Looked up once and used both to read the .eiw file and to fetch the compile serializers
        // in performActualCompile.
        fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        serializeInFileInteraction = new EikonSerializeInUnknownInteraction();
        serializeInInteraction = new EikonSerializeInUnknownInteraction();

        equipmentComparator = new EquipmentComparator(foundation.getRootLibrarian());
    }

    /**
     * Walks the tree depth-first and discards each file's results, so callers see outcomes only
     * through the interaction callbacks. For root/a.eiw and root/sub/b.eiw, a.eiw is compared in
     * place and b.eiw through the recursive call. A results folder left by an earlier run is also
     * walked, but it holds only .equipment files, so nothing in it is compared.
     */
    public void startCompilationAndComparisonOnDirectory(File directory,
                                                         EquipmentComparisonOptions options)
    {
        File[] files = directory.listFiles();
        // java.io.File.listFiles returns null when the path is not a directory or cannot be read,
        // so such a call returns without reporting anything.
        if (files == null) {
            return;
        }

        for (int index = 0; index < files.length; index++) {
            File file = files[index];

            if (file.isFile()) {
                // The suffix test is case-sensitive, so a file named PUMP.EIW is skipped.
                if (file.getName().endsWith(".eiw")) {
                    compileAndCompare(file, options);
                }
            } else {
                startCompilationAndComparisonOnDirectory(file, options);
            }
        }
    }

    /**
     * Compares one file and returns null if any step fails; that step has already been reported
     * through the interaction.
     */
    public EquipmentComparisonResults startCompilationAndComparison(File file,
                                                  EquipmentComparisonOptions options)
    {
        return compileAndCompare(file, options);
    }

    /**
     * The order is fixed: the sibling file is checked first, then the .eiw is imported, then the
     * options are applied, then the program is compiled and only after that compared. Each early
     * return follows a report call, so the caller gets null together with one explanation.
     */
    private EquipmentComparisonResults compileAndCompare(File eikonEIWFile,
                                          EquipmentComparisonOptions options)
    {
        // We have the file... now we need to find the compiled eikon file
        // The compiled file should be in the same directory and have the same
        // name, but with the .equipment extension
        String eikonBaseFileName = ResourcePropertyXMLConverter.getFileNameSansExtension(eikonEIWFile);
        // With a base name of pump in directory /x, this looks for /x/pump.equipment.
        File eikonEquipmentFile = new File(eikonEIWFile.getParentFile(),
                                           eikonBaseFileName + ".equipment");

        if (!eikonEquipmentFile.exists()) {
            interaction.reportFailedToLocateCompiledEikonFile(eikonEquipmentFile);
            return null;
        }

        // Rejects a sibling file that cannot be opened as a zip or that carries source entries.
        if (!isEikonCompiledEquipment(eikonEquipmentFile)) {
            interaction.reportNotEikonCompiledEquipment(eikonEquipmentFile);
            return null;
        }

        // At this point all the files are in place.

        // Compile the logic, but make sure we don't update the current control program
        interaction.reportImportingEikonFile(eikonEIWFile);

        // The serialize-in interaction answers the file prompt with this file, so it must be set
        // before the call below asks for one. A fresh interaction object is used for each file,
        // so no fatal-error flag or error list carries over from earlier files.
        serializeInInteraction = new EikonSerializeInUnknownInteraction();
        serializeInInteraction.setFile(eikonEIWFile);
        // Limits the import to the Xeikon reader, matching the format that promptForInFile
        // returns.
        Class[] allowedSerializerClasses = new Class[] { XeikonSerializer.class };
        ControlProgram controlProgram
                = fileSerializationService.serializeInUnknownFileType(
                    allowedSerializerClasses, languageInfo, false, serializeInInteraction,
                    languageLocaleCorrelator, SerializationContext.AllAccessTool);

        // A null program means the load failed, and the errors the reader collected in
        // SerializerInteraction are passed on with the report.
        if (controlProgram == null) {
            interaction.reportFailedToOpenEikonFile(
                    eikonEIWFile, serializeInInteraction.serializerInteraction.errors);
            return null;
        }

        // The fatal flag is set only by reportPreSerializationError. When it is set, the user sees
        // the reader's error list and a false answer abandons this file.
        if (serializeInInteraction.hasFatalErrors()
                && !interaction.reportErrorExistDoYouWantToContinue(
                        serializeInInteraction.serializerInteraction.errors)) {
            return null;
        }

        // The destination is worked out, and its folder created, before compiling so that the
        // serializer can write straight into it.
        File destinationFile = getDestinationFile(eikonEIWFile);
        // The classification and unit system go onto the loaded program before compiling, so the
        // output reflects the options and not whatever the .eiw file held.
        controlProgram.setEquipmentClassification(options.getEquipmentClassification());

        ValueSetService valueSetService
                = foundation.getServiceDirector().getService(ValueSetService.class);
        valueSetService.setMetricForDefaultValueSet(controlProgram, options.isMetric(), languageInfo);

        interaction.reportCompilingLogicBuilderFile();

        if (!performActualCompile(controlProgram, options, eikonEIWFile, destinationFile)) {
            return null;
        }

        // Perform the actual comparison
        interaction.reportStartingComparisonForEikonFile(eikonEIWFile);

        return equipmentComparator.compareEquipment(options, destinationFile, eikonEquipmentFile);
    }

    /**
     * Returns true only when the file opens as a zip and has none of the three source entries. Any
     * IOException, for example on a file that is not a zip, prints the stack trace and counts as
     * false.
     */
    private boolean isEikonCompiledEquipment(File eikonEquipmentFile)
    {
        boolean result = false;
        try {
            ZipFile zipFile = new ZipFile(eikonEquipmentFile);
            result = zipFile.getEntry("info.xml") == null
                        && zipFile.getEntry("source/info.xml") == null
                        && zipFile.getEntry("logic-source") == null;
            zipFile.close();
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Chooses the writer by format type. EikonEquipment uses CompiledSerializer with the compile
     * version from the options, and LogicBuilderEquipment uses NativeCompiledSerializer with the
     * program's last-edited-by value. On failure it reports the errors that the out-interaction
     * collected, which is null when the serializer reported none.
     */
    private boolean performActualCompile(ControlProgram controlProgram,
                                         EquipmentComparisonOptions options,
                                         File eikonEIWFile,
                                         File destinationFile)
    {
        interaction.reportCompilingLogicBuilderFile();

        FileCompileSerializeOutInteraction fileCompileSerializeOutInteraction
                = new FileCompileSerializeOutInteraction(controlProgram, destinationFile);
        boolean compiledSuccessfully = false;
        // Identity comparison is enough because FormatType is an enum. A null format type falls
        // through to the else branch.
        if (options.getFormatType() == EquipmentComparisonOptions.FormatType.EikonEquipment) {
            CompiledSerializer compiledSerializer
                    = fileSerializationService.getSerializerForClass(CompiledSerializer.class);
            compiledSuccessfully
                    = compiledSerializer.serializeOutToSpecificFile(
                            options.getCompileVersion(),
                            destinationFile,
                            controlProgram,
                            fileCompileSerializeOutInteraction, languageLocaleCorrelator);
        } else if (options.getFormatType() == EquipmentComparisonOptions.FormatType.LogicBuilderEquipment) {
            NativeCompiledSerializer compiledSerializer
                    = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
            compiledSuccessfully
                    = compiledSerializer.serializeOutToSpecificFile(destinationFile,
                            controlProgram, fileCompileSerializeOutInteraction,
                            languageLocaleCorrelator, controlProgram.getLastEditedBy());
        } else {
            // Any other value, including null, is reported as a FATAL error, and
            // compiledSuccessfully stays false.
            interaction.reportFailedToCompileInLogicBuilder(
                    new ErrorList(new ErrorHolder("Unknown format type: "
                                                    + options.getFormatType(),
                                                ErrorLevel.FATAL)));
        }

        if (!compiledSuccessfully) {
            interaction.reportFailedToCompileInLogicBuilder(fileCompileSerializeOutInteraction.errors);
        }
        return compiledSuccessfully;
    }

    /**
     * For /x/pump.eiw this yields /x/LogicBuilder compiler results/pump.equipment. The result of
     * mkdirs is not checked, so a folder that cannot be created only shows up later as a write
     * failure.
     */
    private File getDestinationFile(File eikonSourceFile)
    {
        String fileNameSansExtension = ResourcePropertyXMLConverter.getFileNameSansExtension(eikonSourceFile);
        
        File file = new File(eikonSourceFile.getParentFile(),
                             "LogicBuilder compiler results" + File.separator + fileNameSansExtension + ".equipment");
        file.getParentFile().mkdirs();
        
        return file;
    }

    /**
     * Drives the import without user prompts: it answers the file prompt with the file preset by
     * setFile and hands both readers the same SerializerInteraction, so all read errors end up in
     * one list.
     */
    private class EikonSerializeInUnknownInteraction
            implements FileSerializationService.SerializeInUnknownInteraction
    {
        private File file;
        private boolean hasError = false;
        private SerializerInteraction serializerInteraction = new SerializerInteraction();

        public void setFile(File file)
        {
            this.file = file;
        }

        public boolean hasFatalErrors()
        {
            return hasError;
        }

        /**
         * Ignores the suggested directory and filters. setFile must be called first, or the file
         * returned is null.
         */
        public FileAndFormat promptForInFile(File suggestedInDirectory,
                                             List<FileFilterEx> allowedFileFilters)
        {
            return new FileAndFormat(file, XeikonSerializer.class);
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        /**
         * Sets the flag that compileAndCompare checks after loading, then passes the error to
         * ReportError.displayError.
         */
        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            hasError = true;
            ReportError.displayError(null, languageInfo, new ErrorList(errorHolder), null, null, null);
        }

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
        {
            return serializerInteraction;
        }

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
        {
            return serializerInteraction;
        }
    }

    /**
     * Collects the reader's errors so that compileAndCompare can pass them to the report
     * callbacks. The notification callbacks do nothing.
     */
    private class SerializerInteraction
        implements XeikonSerializer.XeikonInSerializerInteraction,
                   NativeSerializer.NativeInSerializerInteraction
    {
        private ErrorList errors;

        private SerializerInteraction()
        {
            errors = new ErrorList();
        }

        public void showEiwImportWarning()
        {
        }

        public void notifySerializationStarted(String informationAboutSerialization)
        {
        }

        public ErrorHolder getErrorHolder(String errorId)
        {
            // Looks up a previously reported error by its id in the collected list.
            return errors.get(errorId);
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public boolean hasFatalErrors()
        {
            return errors.hasFatalErrors();
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            errors.add(errorHolder);
        }
    }

    /**
     * Answers the compile serializers' questions from the loaded control program. It compiles
     * every value set with the lord's default and includes a preview image. It declines pound
     * signs in file names, overriding compile errors and saving the source. Errors it is given go
     * into a list that is created on first use.
     */
    private class FileCompileSerializeOutInteraction
            implements CompiledSerializer.CompiledFileSerializerInteraction,
                       NativeSerializer.NativeOutFileSerializerInteraction
    {
        private ControlProgram controlProgram;
        private File destinationFile;
        private ErrorList errors;

        public FileCompileSerializeOutInteraction(ControlProgram controlProgram,
                                                  File destinationFile)
        {
            this.controlProgram = controlProgram;
            this.destinationFile = destinationFile;
        }

        public ValueSetIdentifier getDefaultValueSetIdentifier()
        {
            // Both this and the list below come from the program's value set lord, so they reflect
            // the metric default set in compileAndCompare.
            return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        }

        public List<ValueSetIdentifier> getValueSetIdentifiersToCompile()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean allowPoundSignsInFileName()
        {
            return false;
        }

        public void notifySerializationStarted(String informationAboutSerialization)
        {
        }

        public LanguageInfo getLanguageInfo(Locale locale)
        {
            return languageLocaleCorrelator.getLanguageInfo(locale);
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public ErrorHolder getErrorHolder(String errorId)
        {
            return null;
        }

        public boolean hasFatalErrors()
        {
            // The null check is needed because the list exists only after the first reported
            // error.
            return errors != null && errors.hasFatalErrors();
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            // Created lazily, so the list stays null for a compile that reports nothing.
            if (errors == null) {
                errors = new ErrorList();
            }

            errors.add(errorHolder);
        }

        /**
         * These errors go straight to the outer interaction and are not added to this object's
         * list.
         */
        public void cannotCompileErrorsExist(ErrorList errors)
        {
            interaction.reportFailedToCompileInLogicBuilder(errors);
        }

        /**
         * Returning false means that compile errors are not overridden for any classification.
         */
        public boolean overrideCompileErrors(EquipmentClassification compileType)
        {
            return false;
        }

        public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler)
        {
        }

        public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator)
        {
        }

        public boolean saveSource()
        {
            return false;
        }

        public void compiledSuccessfully(File file)
        {
        }

        /**
         * Turns an illegal file name into a FATAL error, so it counts in hasFatalErrors and
         * appears in the failure report.
         */
        public void warnUserFileNameIsIllegal(String fileName,
                                              String reason)
        {
            reportSerializationError(new ErrorHolder(reason, ErrorLevel.FATAL));
        }

        public boolean shouldUpdateCurrentControlProgram()
        {
            return false;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut()
        {
            // The whole top-level logic block of the loaded program is written; this method and
            // the next one both read it from the same program.
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut()
        {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public List<ValueSetIdentifier> getValueSets()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage()
        {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
        {
            return false;
        }
    }

    /**
     * Receives progress and failure reports from compileAndCompare and performActualCompile.
     * reportErrorExistDoYouWantToContinue is the only method whose answer changes the flow.
     */
    public interface AutomatedEquipmentComparatorInteraction
    {
        public void reportImportingEikonFile(File eikonEIWFile);

        public void reportCompilingLogicBuilderFile();

        public void reportStartingComparisonForEikonFile(File eikonEIWFile);

        public void reportFailedToOpenEikonFile(File eikonEIWFile,
                                                ErrorList errorList);

        public void reportNotEikonCompiledEquipment(File eikonEquipmentFile);

        public void reportFailedToLocateCompiledEikonFile(File eikonEquipmentFile);

        public void reportFailedToCompileInLogicBuilder(ErrorList errors);

        /**
         * Return true to go on compiling despite fatal load errors, or false to abandon the file.
         */
        public boolean reportErrorExistDoYouWantToContinue(ErrorList errors);
    }
}
