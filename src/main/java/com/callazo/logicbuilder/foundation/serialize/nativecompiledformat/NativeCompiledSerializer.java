/*
 * Reads and writes control programs as an archive that holds both native source and compiled
 * equipment. On load, performActualSerializationInFromFile accepts signed archives that are not
 * gateway-generated, and otherwise tries older layouts in a fixed order before reporting why the
 * file was rejected. On save, it first makes property group ids unique, then writes the native
 * contents, then compiles through the inner InternalCompiledSerializer using a
 * CompileNativeSerializeInteraction. Next it adds a download signature entry, and last it writes
 * the alarm info. The signature travels from postProcessDom to addDownloadSignature through the
 * interaction's downloadSignature field.
 */
package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.MicroblockPropertyGroupIdGenerator;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.AlarmInfoWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SignatureMismatchErrorHolder;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.DownloadSignatureService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

public class NativeCompiledSerializer extends NativeSerializer
{

  /**
   * Compiler for the equipment part. It shares nativeCompiledSerializerInfo with this outer
   * instance.
   */
  protected InternalCompiledSerializer internalCompiledSerializer;
  protected SerializerInfo nativeCompiledSerializerInfo;
  /**
   * This field and resourceLookup are exposed through getters so that
   * CompileNativeSerializeInteraction can build LanguageInfo objects.
   */
  private LanguageFontRelations languageFontRelations;
  private ResourceLookup resourceLookup;
  /**
   * May be null; the load fallback checks for that before trying an older-format import.
   */
  private XeikonSerializer xeikonSerializer;

  public NativeCompiledSerializer(SerializerInfo nativeCompiledSerializerInfo,
      ServiceDirector serviceDirector,
      PatternLord patternLord,
      Librarian lib,
      ResourceLookup resourceLookup,
      LanguageFontRelations languageFontRelations,
      GenerateImagesService generateImagesService,
      GlyphLord glyphLord,
      ControlProgramLord controlProgramLord,
      XeikonSerializer xeikonSerializer,
      Foundation.ApplicationContext applicationContext)
  {
    super(nativeCompiledSerializerInfo,
        serviceDirector,
        patternLord,
        lib,
        languageFontRelations,
        glyphLord,
        controlProgramLord,
        applicationContext);
    this.xeikonSerializer = xeikonSerializer;
    this.nativeCompiledSerializerInfo = nativeCompiledSerializerInfo;
    this.resourceLookup = resourceLookup;
    this.languageFontRelations = languageFontRelations;

    // Must come after nativeCompiledSerializerInfo is assigned. The inner constructor passes that
    // outer field to CompiledSerializer, so moving this line earlier would hand it null.
    internalCompiledSerializer = new InternalCompiledSerializer(generateImagesService, serviceDirector, applicationContext, lib.getChoiceLord());

  }

  protected boolean performActualSerializationInFromFile(File sourceFile,
                                                         DataInputter inputter,
                                                         NativeSignedZipStreamInputterInteraction zipStreamInteraction,
                                                         ControlProgram controlProgram,
                                                         NativeInSerializerInteraction interactionToReportTo,
                                                         LanguageLocaleCorrelator languageLocaleCorrelator,
                                                         SerializationContext context)
  {
    // A valid signed archive is loaded normally, unless the gateway check rejects it first.
    if (zipStreamInteraction.isOverallValid())
    {
      if (isGatewayGeneratedEquipment(inputter))
      {
        interactionToReportTo.reportSerializationError(new ErrorHolder(interactionToReportTo.getLanguageInfo().getText("gateway_generated_equipment_file"), ErrorLevel.FATAL));
        return false;
      } else
        return super.performActualSerializationInFromFile(sourceFile,
            inputter,
            zipStreamInteraction,
            controlProgram,
            interactionToReportTo,
            languageLocaleCorrelator,
            context);

    } else
    {
      // For archives that are not valid, the checks run in this order: old layout with a
      // "logic-source" entry, then the Xeikon import, then an invalid-signature report, then the
      // InterOp report, then a generic error. Only the first two can succeed.
      if (isOldLogicBuilderEquipment(inputter))
        return serializeInFromOldLogicBuilderEquipment(sourceFile, controlProgram, interactionToReportTo, languageLocaleCorrelator, context);
      else if (xeikonSerializer != null && xeikonSerializer.serializeInEikonFileFromEquipmentFile(sourceFile, controlProgram, interactionToReportTo))
        return true;
      else if (zipStreamInteraction.isInvalidSignature())
      {
        SignatureMismatchErrorHolder errorHolder = new SignatureMismatchErrorHolder();
        // The mismatch error names only the archive file itself, not individual entries.
        errorHolder.addInvalidEntry(sourceFile.getName());
        interactionToReportTo.reportSerializationError(errorHolder);
      } else if (isEquipmentConvertedByInterOpConversionWizard(sourceFile, inputter)) {
        interactionToReportTo.reportSerializationError(new ErrorHolder(applicationContext.getApplicationName() + " cannot open InterOp equipment files.", "This appears to be a file converted with the InterOp Conversion Wizard.", ErrorLevel.FATAL));
      } else {
        interactionToReportTo.reportSerializationError(new ErrorHolder(interactionToReportTo.getLanguageInfo().getText("Not_a_valid_file"), ErrorLevel.FATAL));
      }
      // Every failing fallback branch has already reported exactly one fatal error before
      // returning false.
      return false;
    }

  }

  /**
   * Gateway-generated means the archive has "augmentations.zip" but no "source/source.xml". For
   * example, entries {augmentations.zip} give true, while {augmentations.zip, source/source.xml}
   * give false, and an archive without augmentations.zip always gives false.
   */
  private boolean isGatewayGeneratedEquipment(DataInputter dataInputter) {
    List<String> entryNames = dataInputter.getEntryNames();

    boolean isAugmentedEquipment = entryNames.contains("augmentations.zip");
    if(isAugmentedEquipment)
    {
      boolean isLogicBuilderCreated = entryNames.contains(NativeCompiledConstants.INTERNAL_SOURCE_FILE_PATH);
      return !isLogicBuilderCreated;
    }
    return false;
  }

  /**
   * For a file "pump.equipment", this looks for "pump.xml", "pump_parameters.xml" and
   * "pump_status.xml". All three must exist; a missing base XML entry returns false at once.
   */
  private boolean isEquipmentConvertedByInterOpConversionWizard(File sourceFile, DataInputter dataInputter) {
    String sourceBaseName = Utility.getFileNameMinusExtension(sourceFile.getName());
    EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(sourceBaseName + ".xml");
    if(entryInputStreamInfo == null)
      return false;
    EntryInputStreamInfo entryInputStream = dataInputter.getInputStream(sourceBaseName + NativeCompiledConstants.SUPERVISION_PARAMETER_SUFFIX);
    EntryInputStreamInfo entryInputStream2 = dataInputter.getInputStream(sourceBaseName + NativeCompiledConstants.SUPERVISION_STATUS_SUFFIX);
    return entryInputStream != null && entryInputStream2 != null;
  }

  private boolean isOldLogicBuilderEquipment(DataInputter dataInputter) {
    // Only the presence of the entry is tested here; its contents are not read.
    EntryInputStreamInfo inputStream = dataInputter.getInputStream("logic-source");
    boolean foundProbablyOldLogicBuilderEquipment = inputStream != null;
    return foundProbablyOldLogicBuilderEquipment;
  }

  /**
   * Opens the file with ZipFile rather than through the inputter, because the old layout is read
   * with ZipFile entry access.
   */
  private boolean serializeInFromOldLogicBuilderEquipment(File sourceFile, ControlProgram controlProgram, NativeInSerializerInteraction interactionToReportTo, LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext context) {
    ZipFile zipFile;
    try {
      zipFile = new ZipFile(sourceFile);
    } catch (IOException e)
    {
      e.printStackTrace();
      String errorMessage = interactionToReportTo.getLanguageInfo().getText("An_unknown_error_occured");
      interactionToReportTo.reportSerializationError(new ErrorHolder(errorMessage, "Failed to open file", e, ErrorLevel.FATAL));
      return false;
    }
    ZipEntry entry = zipFile.getEntry("logic-source");
    if(entry != null)
    {
      // These bytes only confirm that the entry can be read. The source actually passed on comes
      // from getUncompressedBytes, which decompresses the entry using the size stored in info.xml.
      byte[] logicSourceBytes = XeikonSerializer.getBytesFromEntryForSerializingIn(zipFile, entry, interactionToReportTo);
      if (logicSourceBytes != null)
      {
        String baseName = Utility.getFileNameMinusExtension(sourceFile.getName());
        byte[] originalNativeSource = getUncompressedBytes(zipFile, entry, interactionToReportTo);
        return serializeInFromBuffer(originalNativeSource, baseName, controlProgram, interactionToReportTo, languageLocaleCorrelator, context);
      }
    }
    // Reached when the entry is missing or could not be read; a failure to open the zip file
    // returns earlier.
    String errorMessage = interactionToReportTo.getLanguageInfo().getText("An_unknown_error_occured");
    interactionToReportTo.reportSerializationError(new ErrorHolder(errorMessage, ErrorLevel.FATAL));
    return false;
  }

  /**
   * Reads the entry into a buffer of sourceSize bytes with a single read call, then decompresses
   * it with sourceSize as the output length. Any failure is reported and returns null.
   */
  private byte[] getUncompressedBytes(ZipFile zipFile, ZipEntry entry, NativeInSerializerInteraction interactionToReportTo) {
    try {
      int sourceSize = getSourceSizeFromEquipment(zipFile, interactionToReportTo);
      // -1 is the failure sentinel. getSourceSizeFromEquipment has already reported the cause, and
      // this step adds a second fatal error naming the failed step.
      if(sourceSize==-1)
      {
        String errorMessage = interactionToReportTo.getLanguageInfo().getText("An_unknown_error_occured");
        interactionToReportTo.reportSerializationError(new ErrorHolder(errorMessage, "Failed to determine source size", ErrorLevel.FATAL));
        return null;
      }
      InputStream inputStream = zipFile.getInputStream(entry);
      BufferedInputStream bis = new BufferedInputStream(inputStream);
      byte[] generateXML = new byte[sourceSize];
      bis.read(generateXML);
      bis.close();
      inputStream.close();
      return CompressedArchiveDataInputter.decompressByteArray(generateXML, sourceSize);
    } catch (Exception e) {
      e.printStackTrace();
      String errorMessage = interactionToReportTo.getLanguageInfo().getText("An_unknown_error_occured");
      interactionToReportTo.reportSerializationError(new ErrorHolder(errorMessage, e, ErrorLevel.FATAL));
      return null;
    }
  }

  /**
   * Reads the root-level "info.xml" entry, not "source/info.xml". For example, a root with child
   * <source-size value="2048"/> yields 2048. A missing entry, element or attribute, or a
   * non-numeric value, raises an exception that is reported and turned into -1.
   */
  private int getSourceSizeFromEquipment(ZipFile zipFile, NativeInSerializerInteraction interactionToReportTo) {

    ZipEntry infoXMLEntry = zipFile.getEntry("info.xml");
    try {
      InputStream inputStream = zipFile.getInputStream(infoXMLEntry);
      Document document = JDOMHelper.loadXML(inputStream);
      Element sourceSizeElement = document.getRootElement().getChild("source-size");
      String sourceSize = sourceSizeElement.getAttributeValue("value");
      return Integer.parseInt(sourceSize);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      String errorMessage = interactionToReportTo.getLanguageInfo().getText("An_unknown_error_occured");
      interactionToReportTo.reportSerializationError(new ErrorHolder(errorMessage, e, ErrorLevel.FATAL));
    }
    return -1;
  }


  protected boolean writeOutControlProgramContents(String name,
                                                   DataOutputterEx outputter,
                                                   ControlProgram controlProgram,
                                                   LogicList itemsToSerialize,
                                                   NativeSerializerInfo nativeSerializerInfo,
                                                   NativeOutSerializerInteraction interactionToReportTo,
                                                   LanguageLocaleCorrelator languageLocaleCorrelator,
                                                   String digitalSignature) {
    // Routes to writeOutControlProgramInternal so that subclasses can override the full compiled
    // write.
    return writeOutControlProgramInternal(name, outputter, controlProgram, itemsToSerialize, nativeSerializerInfo, interactionToReportTo, languageLocaleCorrelator, digitalSignature);
  }

  protected boolean writeOutControlProgramInternal(String name,
                                                   DataOutputterEx outputter,
                                                   ControlProgram controlProgram,
                                                   LogicList itemsToSerialize,
                                                   NativeSerializerInfo originalNativeSerializerInfo,
                                                   NativeOutSerializerInteraction interactionToReportTo,
                                                   LanguageLocaleCorrelator languageLocaleCorrelator,
                                                   String digitalSignature) {
    // The info passed in is ignored; the base write always uses this serializer's own info.
    final NativeSerializerInfo nativeSerializerInfo = nativeCompiledSerializerInfo;
    // Ids are fixed before the base write so that the native source and the compiled output carry
    // the same property group ids.
    ensurePropertyGroupIdAssignments(controlProgram);
    boolean safeWriteOut =
              super.writeOutControlProgramContents(name, outputter, controlProgram, itemsToSerialize, nativeSerializerInfo, interactionToReportTo, languageLocaleCorrelator, digitalSignature);

    // No compile is attempted when the native contents failed to write.
    if (!safeWriteOut)
      return false;

    String fileNameNoExt = nativeCompiledSerializerInfo.getEquipmentName(name);

    CompileNativeSerializeInteraction compileNativeSerializeInteraction =
              new CompileNativeSerializeInteraction(this, controlProgram, interactionToReportTo);

    try {
      if(internalCompiledSerializer.serializeOutCommonInternal(outputter, getSerializerCompileVersion(controlProgram), controlProgram, fileNameNoExt, compileNativeSerializeInteraction, languageLocaleCorrelator))
      {
        // The signature entry is written only when the compile step reports success, which is when
        // postProcessDom has stored the value.
        addDownloadSignature(outputter, compileNativeSerializeInteraction);
      }
      // Fatal compile errors get a header error followed by each collected error, whether or not
      // the compile returned true.
      if (compileNativeSerializeInteraction.hasFatalErrors()) {
        interactionToReportTo.reportSerializationError(new ErrorHolder("Failed to build equipment correctly. The reasons are listed below.", (String) null, ErrorLevel.FATAL));
        compileNativeSerializeInteraction.reportCompileErrors(interactionToReportTo);
      }
      // Alarm info is written even after a failed compile, and the method's result is that of the
      // alarm write. Compile failures show up only through the reported errors.
      boolean writtenOutAlarms = writeOutAlarmInfo(outputter, controlProgram, itemsToSerialize, interactionToReportTo);
      return writtenOutAlarms;
    } catch (Throwable throwable) {
      // Catches every Throwable from the compile and alarm steps and turns it into a single fatal
      // build error.
      interactionToReportTo.reportSerializationError(new ErrorHolder(interactionToReportTo.getLanguageInfo().getText("Failed-to-build-equipment"), (String) null, throwable, ErrorLevel.FATAL));
      return false;
    }
  }

  private boolean writeOutAlarmInfo(DataOutputterEx outputter, ControlProgram controlProgram, LogicList itemsToSerialize, NativeOutSerializerInteraction interactionToReportTo) {
    AlarmInfoWriter alarmInfoWriter = new AlarmInfoWriter();
    boolean writtenOut = alarmInfoWriter.write(outputter, controlProgram, itemsToSerialize, interactionToReportTo);
    return writtenOut;
  }

  protected CompileVersion getSerializerCompileVersion(ControlProgram controlProgram)
  {
    // Encrypted formats are compiled at version FiveZero; every other file uses the current
    // compile version.
    if(FileSerializationService.isEncryptedFileFormat(controlProgram))
      return CompileVersion.FiveZero;
    else
      return LogicBuilderVersion.CURRENT_COMPILE_VERSION;
  }

  private void addDownloadSignature(DataOutputter outputter, CompileNativeSerializeInteraction serializeInteraction)
  {
    byte[] signatureBytes = convertSignatureToEntryBytes(serializeInteraction.downloadSignature);
    try {
      // The entry holds the signature as lowercase hexadecimal text.
      outputter.writeEntry("download.signature", signatureBytes);
    } catch (Exception e)
    {
      e.printStackTrace();
      serializeInteraction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
    }
  }

  public static byte[] convertSignatureToEntryBytes(Integer downloadSignature)
  {
    // Base-16 text, for example 255 becomes "ff" and -255 becomes "-ff". A null argument throws
    // when it is unboxed.
    String signatureAsString = Integer.toString(downloadSignature, 16);
    byte[] signatureBytes = signatureAsString.getBytes();
    return signatureBytes;
  }

  public LanguageFontRelations getLanguageFontRelations()
  {
    return languageFontRelations;
  }
  public ResourceLookup getResourceLookup() {
    return resourceLookup;
  }


  protected void ensurePropertyGroupIdAssignments(ControlProgram controlProgram)
  {
    // Walks the flat microblock list once. A microblock needs a new id if its id was never
    // initialized or repeats one already seen earlier in the list. The short-circuit means
    // uninitialized ids never enter usedPGIDs.
    List<Microblock> microblockFlatList = controlProgram.getMicroblocksAsFlatList();
    Set<Integer> usedPGIDs = new HashSet<>();
    // Example: ids [3, 5, 3, uninitialized] flag the second 3 and the uninitialized block, while
    // the first 3 and the 5 keep their values.
    List<Microblock> missingPGID = microblockFlatList.stream()
        .filter(m -> !m.isPropertyGroupIdInitialized() || !usedPGIDs.add(m.getPropertyGroupId()))
        .collect(Collectors.toList());
    if(!missingPGID.isEmpty()) {
      // The generator is built from the whole list, and new ids are handed out in list order. The
      // program's highest id is updated only when at least one microblock was changed.
      MicroblockPropertyGroupIdGenerator idGenerator = new MicroblockPropertyGroupIdGenerator(controlProgram, microblockFlatList);
      missingPGID.forEach(mb -> mb.setPropertyGroupId(idGenerator.getAndIncrementNextId()));
      controlProgram.setHighestPgid(idGenerator.getLastIndex());
    }
  }

  /**
   * Joins the native and compiled info contracts so that one object configures both the outer
   * serializer and the inner compiler.
   */
  public interface SerializerInfo extends NativeSerializerInfo, CompiledSerializer.CompiledSerializerInfo
  {
  }

  /**
   * Non-static so that its constructor can read the outer nativeCompiledSerializerInfo.
   */
  class InternalCompiledSerializer extends CompiledSerializer
  {
    public InternalCompiledSerializer(GenerateImagesService generateImagesService, ServiceDirector serviceDirector, Foundation.ApplicationContext context, ChoiceLord choiceLord)
    {
      super(nativeCompiledSerializerInfo, generateImagesService, serviceDirector, context, choiceLord);
    }

    protected boolean isInEikonCompatibiltyMode()
    {
      return false;
    }

    // no source file is written by the compiled part
    protected void writeOutSourceDotLogicFile(DataOutputter outputter, ControlProgram controlProgram, BaselineInteraction baselineInteraction, LanguageLocaleCorrelator languageLocaleCorrelator)
    {

    }

    protected boolean serializeOutCommonInternal(DataOutputterEx dataOutputterEx, CompileVersion compileVersion, ControlProgram controlProgram, String compiledFileNameNoExt, BaselineInteraction baselineInteraction, LanguageLocaleCorrelator languageLocaleCorrelator)
    {

      // Receptacles are updated for every value set before the compile check, so the check sees
      // the updated program.
      updateMultiblockReceptacles(controlProgram, controlProgram.getValueSetLord().getValueSetIdentifiers());

      // The && means nothing is compiled or written when checkForCanBeCompiled fails.
      return checkForCanBeCompiled(controlProgram, baselineInteraction) &&
          super.serializeOutCommonInternal(dataOutputterEx, compileVersion, controlProgram, compiledFileNameNoExt, baselineInteraction, languageLocaleCorrelator);

    }

    @Override
    protected void postProcessDom(Document compiledFormat, BaselineInteraction baselineInteraction) {
      // Assumes the interaction is a CompileNativeSerializeInteraction, as
      // writeOutControlProgramInternal supplies; any other type throws ClassCastException.
      CompileNativeSerializeInteraction compileInteraction = (CompileNativeSerializeInteraction)baselineInteraction;
      // Computed from the final compiled document and handed to addDownloadSignature through the
      // interaction.
      compileInteraction.downloadSignature = DownloadSignatureService.calculateDownloadSignature(compiledFormat);
    }



  }
}
