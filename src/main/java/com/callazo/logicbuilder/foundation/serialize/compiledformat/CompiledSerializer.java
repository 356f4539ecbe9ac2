/*
 * Compiles a control program into a zip archive, either to a file or to an in-memory byte array;
 * loading is not supported. Both output paths refresh multiblock receptacles and validate the
 * program, then call serializeOutCommonInternal. That method builds a JDOM document with a GCP
 * root holding blocks, display and execution order, value sets, the logic image and equipment
 * info, saves it as an XML entry, and then adds the optional source, locale resources and JSP
 * entry. A ReferenceNameMangler is built once per compile and names every microblock, so the
 * blocks directory, the REF lists and the preview images all agree on names. The protocol-mapping
 * serializer field holds meta-microblock state that the meta step works on and the execution-order
 * step later reads, and results and errors go back through a BaselineInteraction.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.green.builderutils.foundation.Signature;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.SignedCompressedArchiveDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJServerRevision;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorClassification;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.PathFactory;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderService;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.OclMicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.meta.MetaMicroblockSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.meta.ProtocolMappingCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.ResourceDirectorReaderWriter;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.RnetMenuOrderEditor;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implements both FileSerializer and BufferSerializer. File output goes through
 * serializeOutToSpecificFile and buffer output through serializeOut, while the generic
 * interaction-based load and save entry points return null or false.
 */
public class CompiledSerializer implements FileSerializer, BufferSerializer {

    /**
     * Built once in the constructor and returned directly by getSaveFileFilters; it holds a single
     * filter for the .equipment extension.
     */
    private List<FileFilterEx> saveFileFilters;
    /**
     * Filled by initOpenSerializers with one filter that SerializerFormat builds from the
     * .equipment, .logic and .logicsource extensions; returned directly by getOpenFileFilters.
     */
    private List<FileFilterEx> openFileFilters;
    /**
     * Writes microblocks whose runtime class is exactly MicroblockInstance; writeOutMicroblocks
     * chooses between this writer and the OCL writer by class equality.
     */
    protected MicroblockReaderWriter microblockReaderWriter;
	/**
	 * Used only for microblocks whose class is exactly OclMicroblockInstance.
	 */
	protected MicroblockReaderWriter oclMicroblockReaderWriter;
	protected ResourceDirectorReaderWriter resourceDirectorReaderWriter;
    /**
     * Renders the whole logic page to an image in writeOutLogicPageInfo; a null image leaves the
     * ICON element without size attributes.
     */
    private GenerateImagesService generateImagesService;
    /**
     * Looked up each time a service is needed: validation, multiblock shape refreshing and buffer
     * serialization for the embedded source.
     */
    private ServiceDirector serviceDirector;
    /**
     * Supplies the naming rules: entry directories, the root reference name, the equipment name
     * used for entries, whether the logic page URL is written, and the compatibility flag given to
     * both microblock writers.
     */
    private CompiledSerializerInfo compiledSerializerInfo;
    /**
     * Carries meta-microblock state through a compile. writeOutControlProgramDOMInternal
     * initialises it and runs the meta step, and writeOutExecutionOrder later asks it for meta
     * reference names.
     */
    private ProtocolMappingCompiledSerializer protocolMappingCompiledSerializer;

    /**
     * Wires the collaborators in a fixed order: filters first, then the resource reader-writer
     * rooted at the compiled resource directory, then the two microblock writers, which share the
     * application context, the choice lord and the compatibility flag.
     */
    public CompiledSerializer(CompiledSerializerInfo compiledSerializerInfo, GenerateImagesService generateImagesService, ServiceDirector serviceDirector, Foundation.ApplicationContext applicationContext, ChoiceLord choiceLord) {
        this.compiledSerializerInfo = compiledSerializerInfo;
        this.generateImagesService = generateImagesService;
        this.serviceDirector = serviceDirector;
        saveFileFilters = new ArrayList<FileFilterEx>();
        saveFileFilters.add(new FileFilterEx(".equipment", new SimpleInternationalizedText("file-filter-compiled-file-description"), this));
        resourceDirectorReaderWriter = new ResourceDirectorReaderWriter(compiledSerializerInfo.getCompiledResourceDirectory());
        initOpenSerializers();
        microblockReaderWriter = new MicroblockReaderWriter(compiledSerializerInfo.isInEikonCompatibiltyMode(), applicationContext, choiceLord);
		oclMicroblockReaderWriter = new OclMicroblockReaderWriter(compiledSerializerInfo.isInEikonCompatibiltyMode(), applicationContext, choiceLord);
		protocolMappingCompiledSerializer = new ProtocolMappingCompiledSerializer();
    }

    /**
     * Builds a fresh list on each call, replacing any earlier one; the constructor calls it once.
     */
    private void initOpenSerializers() {
        openFileFilters = new ArrayList<FileFilterEx>();
        String filterResourceKey = "control-program-file-description";
        openFileFilters.add(SerializerFormat.getAppropriateFileFilter(this, filterResourceKey, ".equipment", ".logic", ".logicsource"));
    }

    public String toString() {
        return "Compiled";
    }

    /**
     * Loading compiled archives is not supported: this returns null, and canSerializeIn returns
     * false for every file.
     */
    public ControlProgram serializeInUsingCorrectInteraction(File fileToLoad, boolean addToControlProgramLord, FileSerializationService.SerializeInUnknownInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        return null; //Does not Serialize IN
    }

    public boolean serializesToZipBuffer() {
        return true;
    }

    public boolean canSerializeOutToBuffer() {
        return true;
    }

    /**
     * Always reports failure. Compiled files are written through serializeOutToSpecificFile, which
     * takes a CompileVersion and a CompiledFileSerializerInteraction that this generic signature
     * lacks.
     */
    public boolean serializeOutUsingCorrectInteraction(FileAndFormat fileToSave, ControlProgram controlProgramToSave, FileSerializationService.SerializeOutUnknownInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {
        return false; //Does not save using this method.
    }

    /**
     * Entry point for file output. A null target, or a null result from the extension and case
     * correction, yields false without any callback to the interaction; otherwise the corrected
     * file is passed on.
     */
    public boolean serializeOutToSpecificFile(CompileVersion compileVersion, File fileToSaveTo, ControlProgram controlProgram, CompiledFileSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        if (fileToSaveTo == null) {
            return false;
        }
        // The corrected file may differ from the requested one in extension and case, and the
        // later name check and success callback see the corrected one.
        fileToSaveTo = ensureFileHasCorrectExtensionAndCase(fileToSaveTo);
        return fileToSaveTo != null && serializeOutFileInternal(compileVersion, fileToSaveTo, controlProgram, interaction, languageLocaleCorrelator);
    }


    /**
     * Runs the file-based compile in this order: name check, receptacle refresh, validation, start
     * notification, archive writing, stream closing, then the completion callbacks. Both early
     * returns come before notifySerializationStarted, so neither a start nor a completion is
     * signalled for them.
     */
    private boolean serializeOutFileInternal(CompileVersion compileVersion, File fileToSaveTo, ControlProgram controlProgram, CompiledFileSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {

        // Checks the full file name, extension included, against isFileNameLegalStatic with
        // hashtags disallowed. On failure the user is warned and nothing is created on disk.
        if (!checkFileNameValidityAndWarnUser(fileToSaveTo, interaction)) {
            return false;
        }

        // Runs before validation, so the validator checks multiblocks whose receptacles have
        // already been refreshed for every value set being compiled.
        updateMultiblockReceptacles(controlProgram, interaction.getValueSetIdentifiersToCompile());

        // Validation failures that cannot be overridden stop the compile here, before the output
        // file is opened.
        if (!checkForCanBeCompiled(controlProgram, interaction)) {
            return false;
        }

        // Announces the file name, not the equipment name computed below.
        interaction.notifySerializationStarted(fileToSaveTo.getName());

        //=====Serialize Out Control Program

        String cleanFileName = FileSerializationService.removeFileExtension(fileToSaveTo.getName());

        // The extension-free file name is passed through getEquipmentName. The result is used for
        // the root reference name, the XML entry, the locale resource entries and the JSP entry.
        cleanFileName = compiledSerializerInfo.getEquipmentName(cleanFileName);

        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        boolean success = false;
        try {
            // Creating the FileOutputStream creates the file or truncates an existing one before
            // any content is produced.
            fileOutputStream = new FileOutputStream(fileToSaveTo);
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            // The zip stream is wrapped twice: ZipStreamDataOutputter writes named entries, and
            // UnsecureDataOutputter provides the DataOutputterEx interface whose cipherEntry is
            // used for the XML and the logic image.
            ZipStreamDataOutputter zipStreamDataOutputter = new ZipStreamDataOutputter(zipOutputStream);
            DataOutputterEx unsecureOutput = new UnsecureDataOutputter(zipStreamDataOutputter);

            success = serializeOutCommonInternal(unsecureOutput, compileVersion, controlProgram, cleanFileName, interaction, languageLocaleCorrelator);
        }
        catch (Throwable e) {
            // Any Throwable, including runtime errors from the writers, becomes a fatal error on
            // the interaction and a false result instead of propagating.
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
            success = false;
        }

        // The zip stream is closed before the file stream because closing a ZipOutputStream writes
        // the archive's central directory to the underlying stream.
        NativeSerializer.closeStream(zipOutputStream);
        NativeSerializer.closeStream(fileOutputStream);

        // Completion is signalled on success and on failure alike. compiledSuccessfully follows
        // only when no exception escaped and the common step returned true.
        interaction.notifySerializationComplete(controlProgram);
        if (success) {
            interaction.compiledSuccessfully(fileToSaveTo);
        }

        return success;
    }

    /**
     * Shared by the file and buffer paths. Only the DOM build and the XML save decide the returned
     * value; the source, locale and JSP steps that follow report problems as warnings or printed
     * stack traces rather than through the result.
     */
    protected boolean serializeOutCommonInternal(DataOutputterEx dataOutputter, CompileVersion compileVersion, ControlProgram controlProgram, String cleanFileName, BaselineInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {

        // The same cleaned name is passed both as the root name and as the file name used for the
        // logic image entry.
        Document compiledDocument = writeOutControlProgramDOMInternal(dataOutputter, compileVersion, controlProgram, controlProgram.getLogicBlock().getLogicList(), cleanFileName, cleanFileName, interaction);
        // A null document means either no microblocks were counted or the interaction holds fatal
        // errors. In the fatal-error case, the logic image and preview entries may already be in
        // the archive.
        if (compiledDocument == null) {
            return false;
        }
        if (!saveControlProgramDOM(compiledDocument, dataOutputter, cleanFileName, interaction)) {
            return false;
        }

        // Does nothing unless the interaction's saveSource returns true.
        writeOutSourceDotLogicFile(dataOutputter, controlProgram, interaction, languageLocaleCorrelator);
        writeOutInternationalResources(dataOutputter, controlProgram.getResourceDirector(), cleanFileName, interaction);
        // Only the first JSP-file resource is stored, under cleanFileName plus .jsp.
        writeOutSingleResource(ResourceTypeConstants.WEBCTRL_JSP_FILE, ".jsp", dataOutputter, controlProgram.getResourceDirector(), cleanFileName, interaction);

        return true;
    }

    /**
     * Writes one entry for each distinct locale among the internationalization resources. A
     * resource without a recognised locale suffix, and any later resource for a locale already
     * written, is skipped with a warning, so the first resource listed for a locale wins.
     */
    private void writeOutInternationalResources(DataOutputter dataOutputter, ResourceDirector resourceDirector, String cleanFileName, BaselineInteraction interaction) {
        List<Resource> resourceList = resourceDirector.getResourcesWithResourceType(ResourceTypeConstants.INTERNATIONALIZATION_FILE);
        Iterator<Resource> iterator = resourceList.iterator();
        List<Locale> localesWrittenOut = new ArrayList<Locale>();
        while (iterator.hasNext()) {
            Resource resource = iterator.next();
            Locale locale = LocaleSuffixHelper.getLocale(resource.getOriginalFileName());
            if (locale == null) {
                interaction.reportSerializationError(new ErrorHolder("Failed to write out internationalized resource for '" + resource.getOriginalFileName() + "'. Unsupported Locale.", ErrorLevel.WARNING));
                continue;
            }
            // The locale is added to the written list before the write is attempted, so a failed
            // write still blocks later resources for that locale.
            if (localesWrittenOut.contains(locale)) {
                interaction.reportSerializationError(new ErrorHolder("Duplicate internationalized resources for " + locale.getDisplayName(interaction.getLanguageInfo().getLocale()) + ". Not adding '" + resource.getOriginalFileName() + "'", ErrorLevel.WARNING));
                continue;
            }
            localesWrittenOut.add(locale);
            try {
                // The entry name joins the equipment name and Locale.toString; for example, ahu
                // with Locale fr_FR gives ahu_fr_FR.native.
                String name = cleanFileName + "_" + locale + ".native";
                dataOutputter.writeEntry(name, resource.getBuffer());
            }
            catch (Exception e) {
                e.printStackTrace();
                interaction.reportSerializationError(new ErrorHolder("Failed to write out internationalized resource for " + locale, ErrorLevel.WARNING));
            }
        }
    }

    /**
     * Writes at most one resource of the given type. A null or empty list writes nothing and
     * reports nothing.
     */
    private void writeOutSingleResource(ResourceType resourceType, String extension, DataOutputter dataOutputter, ResourceDirector resourceDirector, String cleanFileName, BaselineInteraction interaction) {
        List<Resource> resourceList = resourceDirector.getResourcesWithResourceType(resourceType);
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        Resource resource = resourceList.get(0);
        String name = cleanFileName + extension;
        try {
            dataOutputter.writeEntry(name, resource.getBuffer());
        }
        catch (Exception e) {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Failed to write out resource '" + resource.getOriginalFileName() + "'", ErrorLevel.WARNING));
        }
    }

    /**
     * Buffer variant of the compile. Unlike the file path, it skips the file-name check and the
     * start, completion and success callbacks, and it returns the zipped bytes, or null when
     * validation or the common step fails.
     */
    public byte[] serializeOut(ControlProgram controlProgram, String baseFileName, BaselineInteraction interaction, CompileVersion compileVersion, LanguageLocaleCorrelator languageLocaleCorrelator) {

        updateMultiblockReceptacles(controlProgram, interaction.getValueSetIdentifiersToCompile());
        if (!checkForCanBeCompiled(controlProgram, interaction)) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
        ZipStreamDataOutputter zipStreamDataOutputter = new ZipStreamDataOutputter(zipOutputStream);

        DataOutputterEx unsecureOutput = new UnsecureDataOutputter(zipStreamDataOutputter);

        // baseFileName goes straight into the entry names here; getEquipmentName is not applied on
        // this path.
        boolean success = serializeOutCommonInternal(unsecureOutput, compileVersion, controlProgram, baseFileName, interaction, languageLocaleCorrelator);

        // The zip stream must be closed before toByteArray so that the central directory is in the
        // buffer; closing the ByteArrayOutputStream afterwards leaves its contents unchanged.
        NativeSerializer.closeStream(zipOutputStream);
        NativeSerializer.closeStream(byteArrayOutputStream);

        if (success) {
            return byteArrayOutputStream.toByteArray();
        }

        return null;
    }


    public boolean canSerializeOut(ControlProgram controlProgram) {
        return true;
    }

    public boolean canSerializeIn(File fileToLoad) {
        return false;
    }

    /**
     * Applies FileSerializationService.removeFileExtension and appends .xml; for example,
     * ahu.logic becomes ahu.xml when the helper drops .logic.
     */
    protected String getSourceFileName(String cleanFileName) {
        return FileSerializationService.removeFileExtension(cleanFileName) + ".xml";
    }

    /**
     * Builds the compiled GCP document and, as side effects, writes the logic page and preview
     * image entries. The reference-name map is built over itemsToSerialize before any writer runs,
     * because the microblock, display-order, execution-order and preview writers all look up names
     * in it. Returns null when no microblock was counted or when the interaction holds fatal
     * errors at the end.
     */
    private Document writeOutControlProgramDOMInternal(DataOutputterEx dataOutputter, CompileVersion compileVersion, ControlProgram controlProgram, LogicList itemsToSerialize, String cleanFileName, String fileName, BaselineInteraction interaction) {

        List<ValueSetIdentifier> valueSetIdentifiersToWriteOut = interaction.getValueSetIdentifiersToCompile();
        ValueSetIdentifier defaultValueSetIdentifier = interaction.getDefaultValueSetIdentifier();
        // Pairs the value sets requested by the interaction with its default value set. The same
        // object drives the value-set directory, each microblock writer and the program block.
        CompiledValueSetInfo compiledValueSetInfo = new CompiledValueSetInfo(valueSetIdentifiersToWriteOut, defaultValueSetIdentifier);

        // The root is named from cleanFileName through createRootTag, and every later element
        // hangs under it.
        Element rootElement = createRootTag(cleanFileName);
        Document compiledDocument = new Document(rootElement);

        DetermineExecutionOrderService determineExecutionOrderService = new DetermineExecutionOrderService();
        // The execution order is computed once from the top-level logic block and reused for the
        // oSpace calculation, the execution-order REF list and the interaction.
        List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderList = determineExecutionOrderService.determineExecutionOrder(controlProgram.getLogicBlock(), interaction, controlProgram);
        OSpaceCalculator oSpaceCalculator = new OSpaceCalculator(executionOrderList);

        // Written while the root is still empty. It only sets an attribute, so its position among
        // the steps does not change the element layout.
        writeOutMinimumServerRevision(rootElement, controlProgram, compileVersion, interaction);

        //update the rnet menu order
        updateRnetMenuOrder(controlProgram);

        //=== LOGIC BLOCK
        Rectangle cpBounds = calculateLogicPageExtentsAndOriginOffset(itemsToSerialize);

        //=====Write out Value Set Definitions
        writeOutValueSetDefinitionInfo(compileVersion, rootElement, compiledValueSetInfo);

        //===== Write out microblocks
        Element blkElement = CompiledFormatConstants.addDirectoryElement(rootElement, "blocks", null);
        ReferenceNameMangler referenceNameMangler = new ReferenceNameMangler();
        referenceNameMangler.buildReferenceNamesMap(itemsToSerialize);
        // Tracks the multiblock nesting seen by the writers. writeOutMicroblocks steps into and
        // out of it around each recursion, so it is back at the top level after the call.
        MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());

        MicroblockCounter microblockCounter = new MicroblockCounter();

        // When the default value set is metric, the writers are told to display only default
        // values on microblocks.
        boolean displayOnlyDefaultValuesOnMicroblock = controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();

        // Filled by writeOutMicroblocks with every microblock, at any nesting depth, whose
        // definition flags ask for a preview image; it is consumed at the end by
        // writeOutMicroblockPreviewImages.
        List<Microblock> microblocksToPreview = new ArrayList<Microblock>();
        writeOutMicroblocks(compileVersion, blkElement, itemsToSerialize.getMicroblocks(), oSpaceCalculator, interaction, cpBounds.getLocation(),
                displayOnlyDefaultValuesOnMicroblock, controlProgram.getLogicBlock(), referenceNameMangler, multiblockHeritageStack, microblockCounter, compiledValueSetInfo, microblocksToPreview);

        // The program-level meta definition is built from the reference names before
        // protocolMappingCompiledSerializer.init runs, and is then handed to
        // writeOutMetaMicroblocks.
        MetaMicroblockSerializer.MetaDefinition cpMetaDefaults = protocolMappingCompiledSerializer.createControlProgramLevelMetaMicroblock(referenceNameMangler);

        //=== META MICROBLOCKS ===
        protocolMappingCompiledSerializer.init();
        writeOutMetaMicroblocks(controlProgram, blkElement, cpMetaDefaults, referenceNameMangler, itemsToSerialize, interaction);

        // The count includes multiblocks as well as written microblocks, so a program holding only
        // empty multiblocks still produces a document. Meta microblocks already added to the
        // blocks element are discarded along with the document.
        if (microblockCounter.quantity == 0) {
            return null; //no microblocks == no output.
        }

        //===== Write out Control program block
        writeOutControlProgramBlock(compileVersion, blkElement, controlProgram, cpBounds, compiledValueSetInfo);

        //===== Write out Display Order
        writeOutDisplayOrder(rootElement, controlProgram, referenceNameMangler);

        //===== Write out execution order
        writeOutExecutionOrder(rootElement, executionOrderList, referenceNameMangler);

        //===== Write out logic page image
        writeOutLogicPageInfo(dataOutputter, compileVersion, rootElement, controlProgram, fileName, cpBounds, interaction);

        //=====Write out equipment info (equipment classification, auto versioning and user versioning)
        writeOutEquipmentInfo(compileVersion, rootElement, controlProgram);

        //=====Write out microblock preview images
        writeOutMicroblockPreviewImages(dataOutputter, microblocksToPreview, referenceNameMangler, defaultValueSetIdentifier);

        // Hands the naming and oSpace results to the interaction before the fatal-error check, so
        // it receives them even when null is returned.
        interaction.setReferenceNameMangler(referenceNameMangler);
        interaction.setOSpaceCalculator(oSpaceCalculator);

        // Catches fatal errors reported by any step above, including a failed logic page image
        // whose entry attempt has already happened.
        if (interaction.hasFatalErrors()) {
            return null;
        }

        return compiledDocument;
    }

    /**
     * Does nothing unless the top-level logic block holds meta microblocks. When it does, the
     * defaults are written against the list returned by getMicroblocksAsFlatList for the given
     * logic list.
     */
    private void writeOutMetaMicroblocks(ControlProgram controlProgram, Element blkElement, MetaMicroblockSerializer.MetaDefinition cpMetaDefinition, ReferenceNameMangler referenceNameMangler, LogicList logicList, SerializeErrorInteraction serializeErrorInteraction) {
        List<Microblock> microblockList = logicList.getMicroblocksAsFlatList();
        if (PMTUtility.hasMetaMicroblocks(controlProgram.getLogicBlock())) {
            protocolMappingCompiledSerializer.writeOutPMTDefaults(controlProgram, blkElement, cpMetaDefinition, microblockList, referenceNameMangler, serializeErrorInteraction);
        }
    }

    /**
     * Adds a valuesets directory holding the default definition followed by one definition for
     * each entry of getValueSetReferenceNameInfo. Nothing is written for compile versions before
     * CompileVersion.FiveZero, or when the info reports no non-default value sets and locals.
     */
    private void writeOutValueSetDefinitionInfo(CompileVersion compileVersion, Element rootElement, CompiledValueSetInfo compiledValueSetInfo) {
        if (compileVersion.isBefore(CompileVersion.FiveZero)) {
            return;
        }

        if (!compiledValueSetInfo.hasNonDefaultValueSetsAndLocals()) {
            return;
        }

        Element valueSetRoot = NativeFormatConstants.addElement(rootElement, "DIR", "valuesets", null);
        // The default value set is written first, ahead of the others, so it always leads the
        // directory.
        writeOutSingleValueSetDefinition(valueSetRoot, compiledValueSetInfo.getDefaultValueSetReferenceNameInfo());
        for (ValueSetReferenceNameInfo valueSetReferenceNameInfo : compiledValueSetInfo.getValueSetReferenceNameInfo()) {
            writeOutSingleValueSetDefinition(valueSetRoot, valueSetReferenceNameInfo);
        }
    }

    /**
     * Each definition becomes a VALUESETDEF element named by its reference name, with the name,
     * description, locale string, metric flag and default flag as children. Locale.toString gives
     * strings such as en_US.
     */
    private void writeOutSingleValueSetDefinition(Element valueSetRoot, ValueSetReferenceNameInfo valueSetReferenceNameInfo) {
        Element element = NativeFormatConstants.addElement(valueSetRoot, "VALUESETDEF", valueSetReferenceNameInfo.getReferenceName(), null);

        NativeFormatConstants.addElement(element, "CHRSTR", "name", valueSetReferenceNameInfo.getValueSetIdentifier().getName());
        NativeFormatConstants.addElement(element, "CHRSTR", "desc", valueSetReferenceNameInfo.getValueSetIdentifier().getDescription());
        NativeFormatConstants.addElement(element, "CHRSTR", "locale", valueSetReferenceNameInfo.getValueSetIdentifier().getLanguageInfo().getLocale().toString());
        NativeFormatConstants.addElement(element, "BOOL", "metric", Boolean.toString(valueSetReferenceNameInfo.getValueSetIdentifier().isMetric()));
        NativeFormatConstants.addElement(element, "BOOL", "default", Boolean.toString(valueSetReferenceNameInfo.getValueSetIdentifier().isDefault()));
    }

    /**
     * Runs the postProcessDom hook, serialises the document and stores it through cipherEntry
     * under the compiled entries directory with a lower-cased name. Exceptions are reported to the
     * interaction as fatal errors instead of being thrown.
     */
    private boolean saveControlProgramDOM(Document compiledDocument, DataOutputterEx dataOutputter, String fileName, BaselineInteraction interaction) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            postProcessDom(compiledDocument, interaction);

            JDOMHelper.saveXML(compiledDocument, byteArrayOutputStream);

            // For example, an entries directory of d/ and a fileName of AHU give d/ahu.xml. The
            // directory string is concatenated as given, so it must carry its own trailing
            // separator.
            String nameWithPath = compiledSerializerInfo.getCompiledEntriesDirectory() + fileName.toLowerCase() + ".xml";
            dataOutputter.cipherEntry(nameWithPath, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        }
        catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }

        return true;
    }

    /**
     * Called from saveControlProgramDOM after writeOutEquipmentInfo has already stored the
     * auto_version signature, so anything a subclass adds here is not covered by that signature.
     */
    protected void postProcessDom(Document compiledDocument, BaselineInteraction interaction) {
        //subclasses can do JDOM processing to add new information
        //to the compiled document, based on information provided via the
        //BaselineInteraction object
    }

    /**
     * Returns the logic-page bounds padded by LogicPageExtentsAndOriginCalculator.getBounds. The
     * location becomes the origin passed to each microblock writer, and the size feeds the program
     * extents and the page image.
     */
    private Rectangle calculateLogicPageExtentsAndOriginOffset(LogicList itemsToSerialize) {
        LogicPageExtentsAndOriginCalculator logicPageExtentsAndOriginCalculator = new LogicPageExtentsAndOriginCalculator();
        // visit microblocks, wires, labels and figures
        itemsToSerialize.visitElements(15, logicPageExtentsAndOriginCalculator);
        return logicPageExtentsAndOriginCalculator.getBounds();
    }


    /**
     * Supplies the naming rules and switches used by this serializer. getRootElementReferenceName
     * may return null, which leaves the root without a reference-name attribute.
     */
    public static interface CompiledSerializerInfo {
        String getCompiledResourceDirectory();

        String getCompiledEntriesDirectory();

        String getRootElementReferenceName(String baseFileName);

        boolean isInEikonCompatibiltyMode();

        boolean shouldWriteOutLogicPageURL();

        String getEquipmentName(String cleanFileName);
    }

    /**
     * Visitor that grows one rectangle over the page bounds of every visited microblock, wire,
     * label and figure.
     */
    private class LogicPageExtentsAndOriginCalculator implements LogicListVisitor {
        private SmallestRectangle smallestRectangle = new SmallestRectangle();

        /**
         * Starts by accommodating the point (0,0), so the result takes in the origin even when all
         * content lies at positive coordinates.
         */
        public LogicPageExtentsAndOriginCalculator() {
            smallestRectangle.sizeToAccomodate(0, 0);
        }

        public void visitingMicroblock(Microblock microblock) {
            Rectangle mbRect = microblock.getLogicPageBounds();
            smallestRectangle.sizeToAccomodate(mbRect);
        }

        public void visitingWire(Wire wire) {
            smallestRectangle.sizeToAccomodate(wire.getLogicPageBounds());
        }

        public void visitingLabel(Label label) {
            smallestRectangle.sizeToAccomodate(label.getLogicPageBounds());
        }

        public void visitingFigure(Figure figure) {
            Rectangle rectangle = figure.getLogicPageBounds();
            smallestRectangle.sizeToAccomodate(rectangle);
        }

        public Rectangle getBounds() {
            Rectangle bounds = smallestRectangle.getRectangle();
            // Moves the top-left corner out by 8 and grows the width and height by the same 8, so
            // the right and bottom edges stay put. For example, content spanning 0..100 by 0..50
            // gives x=-8, y=-8, width 108 and height 58; writeOutLogicPageInfo later adds another
            // 8 to the image size.
            bounds.x -= 8;
            bounds.y -= 8;
            bounds.width += 8;
            bounds.height += 8;
            return bounds;
        }
    }


    /**
     * File-path interaction: adds the success callback and the illegal-name warning used by
     * serializeOutFileInternal.
     */
    public static interface CompiledFileSerializerInteraction extends BaselineInteraction {
        void compiledSuccessfully(File saveTo);

        void warnUserFileNameIsIllegal(String fileName, String reasonFileNameIsIllegal);
    }

    public static interface CompiledToAppropriateFileSerializerInteraction extends CompiledFileSerializerInteraction {

        FileSerializationService.SerializeOutUnknownInteraction getInteractionToSaveControlProgram(ControlProgram cp);

        Class[] getAllowedSourceSerializers();

        void sourceControlProgramSaved(File mainSaveFile);
    }

    /**
     * Interaction shared by both output paths. It chooses the value sets, decides whether
     * overridable compile errors may be ignored and whether the source is embedded, and receives
     * the reference-name mangler and oSpace calculator after a compile.
     */
    public static interface BaselineInteraction extends SerializeErrorInteraction {
        ValueSetIdentifier getDefaultValueSetIdentifier();

        List<ValueSetIdentifier> getValueSetIdentifiersToCompile();

        LanguageInfo getLanguageInfo(Locale locale);

        void cannotCompileErrorsExist(ErrorList errors);

        boolean overrideCompileErrors(EquipmentClassification equipmentClassification);

        void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler);

        void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator);

        boolean saveSource();
    }

    /**
     * Validates the whole program into a fresh list, and an empty list means it can compile.
     * Otherwise areErrorsCompilable decides, and on refusal the full list is handed to
     * cannotCompileErrorsExist.
     */
    protected boolean checkForCanBeCompiled(ControlProgram controlProgram, BaselineInteraction baselineInteraction) {
        boolean canBeCompiled = true;
        ErrorList errorList = new ErrorList();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, errorList);
        if (errorList.size() != 0) {
            canBeCompiled = areErrorsCompilable(errorList, baselineInteraction, controlProgram.getEquipmentClassification());
            if (!canBeCompiled) {
                baselineInteraction.cannotCompileErrorsExist(errorList);
            }
        }
        return canBeCompiled;
    }

    /**
     * A fatal error without the SpecialOverridableCompile classification blocks compilation
     * outright. Overridable errors block only when fatal, and then the interaction may override
     * them for the program's equipment classification.
     */
    private boolean areErrorsCompilable(ErrorList errorList, BaselineInteraction baselineInteraction, EquipmentClassification equipmentClassification) {
        boolean fatalErrorsExist = false;
        boolean compilableErrorExists = false;
        boolean compilableErrorsFatalErrorsExist = false;
        // The loop stops at the first fatal non-overridable error, since nothing after it can
        // change the answer.
        for (Iterator<ErrorHolder> iterator = errorList.iterator(); iterator.hasNext() && !fatalErrorsExist; ) {
            ErrorHolder errorHolder = iterator.next();
            if (errorHolder.getClassification() == ErrorClassification.SpecialOverridableCompile) {
                compilableErrorExists = true;
                compilableErrorsFatalErrorsExist = errorHolder.getErrorLevel() == ErrorLevel.FATAL;
            }
            else {
                fatalErrorsExist = (errorHolder.getErrorLevel() == ErrorLevel.FATAL);
            }
        }
        if (fatalErrorsExist) {
            return false;
        }
        if (compilableErrorExists && compilableErrorsFatalErrorsExist) {
            // With no interaction to ask, fatal overridable errors cannot be overridden, so this
            // branch yields false.
            if (baselineInteraction == null) {
                return !compilableErrorsFatalErrorsExist;
            }
            return baselineInteraction.overrideCompileErrors(equipmentClassification);
        }


        return true;
    }

    /**
     * Creates the GCP root with gcp-type BEQU. reference-name is set only when the info object
     * returns a non-null name for the file.
     */
    protected Element createRootTag(String cleanFileName) {
        Element rootElement = new Element("GCP");
        String referenceName = compiledSerializerInfo.getRootElementReferenceName(cleanFileName);
        if (referenceName != null) {
            rootElement.setAttribute("reference-name", referenceName);
        }
        rootElement.setAttribute("gcp-type", "BEQU");
        return rootElement;
    }

    /**
     * Records the lowest server revision that can run the output. It starts at 1, is raised to the
     * revision CJServerRevision gives for the microblocks' minimum builder version, and is raised
     * to 12 when more than one value set is compiled after FourZero. For example, microblocks
     * needing 9 plus two value sets give 12, while one value set gives 9.
     */
    private void writeOutMinimumServerRevision(Element element, ControlProgram controlProgram, CompileVersion compileVersion, BaselineInteraction baselineInteraction) {
        NativeSerializer.Statistics statistics = new NativeSerializer.Statistics();
        NativeSerializer.gatherStatistics(controlProgram.getLogicBlock().getLogicList(), statistics);
        int minServerRevision = 1; // can always run under a server of rev 1
        int microlbocksMinimunServerRevision = CJServerRevision.getServerVersion(statistics.getMinimumLogicBuilderVersionOfMicroblocks());
        minServerRevision = Math.max(minServerRevision, microlbocksMinimunServerRevision);
        if (shouldWriteOutExtraValueSetInfo(compileVersion, baselineInteraction.getValueSetIdentifiersToCompile())) {
            minServerRevision = Math.max(minServerRevision, 12); //value sets need server rev 12
        }
        element.setAttribute("min-server-revision", Integer.toString(minServerRevision));
    }

    /**
     * Writes microblocks depth-first into one blocks element, so multiblock contents sit flattened
     * beside top-level blocks. Each inner microblock is written with its own enclosing logic block
     * and with the heritage stack pointing at its multiblock.
     */
    private void writeOutMicroblocks(CompileVersion compileVersion, Element parentElement, List<Microblock> microblocks, OSpaceCalculator oSpaceCalculator, BaselineInteraction interaction, Point originOfControlProgram, boolean displayOnlyDefaultValuesOnMicroblock, LogicBlock logicBlockOfMicroblock, ReferenceNameMangler referenceNameMangler, MultiblockHeritageStack multiblockHeritageStack, MicroblockCounter microblockCounter, CompiledValueSetInfo compiledValueSetInfo, List<Microblock> microblocksToPreview) {
        for (Microblock microblock : microblocks) {
			if (microblock.getClass() == OclMicroblockInstance.class) {
				oclMicroblockReaderWriter.write(compileVersion, parentElement, microblock, interaction, oSpaceCalculator, originOfControlProgram, displayOnlyDefaultValuesOnMicroblock, logicBlockOfMicroblock, referenceNameMangler, multiblockHeritageStack, compiledValueSetInfo);
				microblockCounter.quantity++;
			}
			else if (microblock.isMultiblock()) {
				Multiblock multiblock = (Multiblock) microblock;
				// Stepping in before the recursion and out after it keeps the heritage stack
				// balanced for the next sibling.
				multiblockHeritageStack.stepIntoMultiblock(multiblock);
				writeOutMicroblocks(compileVersion, parentElement, multiblock.getLogicBlock().getLogicList().getMicroblocks(), oSpaceCalculator, interaction, originOfControlProgram, displayOnlyDefaultValuesOnMicroblock, ((Multiblock)microblock).getLogicBlock(), referenceNameMangler, multiblockHeritageStack, microblockCounter, compiledValueSetInfo, microblocksToPreview);
				multiblockHeritageStack.stepOutOfMultiblock();
				// A multiblock is counted, but no writer is called for the multiblock itself; only
				// its contents reach the blocks element.
				microblockCounter.quantity++;
			}
		if (microblock.getClass() == MicroblockInstance.class) {
                microblockReaderWriter.write(compileVersion, parentElement, microblock, interaction, oSpaceCalculator, originOfControlProgram, displayOnlyDefaultValuesOnMicroblock, logicBlockOfMicroblock, referenceNameMangler, multiblockHeritageStack, compiledValueSetInfo);
                microblockCounter.quantity++;
            }

            //if microblock should have a preview image, then add it
            if (microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().writeOutPreviewImage()) {
                microblocksToPreview.add(microblock);
            }
        }
    }

    /**
     * Mutable holder so that recursive writeOutMicroblocks calls add to one shared total, which
     * decides whether any document is produced.
     */
    private class MicroblockCounter {
        int quantity;
    }

    /**
     * Inserts the program BLK as the first child of the blocks element, ahead of the microblocks,
     * unless the program has no microblocks. The definition switches to CbProgram_v2 under the
     * same test that raises the server revision to 12.
     */
    private void writeOutControlProgramBlock(CompileVersion compileVersion, Element rootElement, ControlProgram controlProgram, Rectangle dimensions, CompiledValueSetInfo compiledValueSetInfo) {
        if (controlProgram.hasNoMicroblocks()) {
            return;
        }

        boolean writeOutValueSets = shouldWriteOutExtraValueSetInfo(compileVersion, compiledValueSetInfo.getValueSetIdentifiers());

        Element cpBlkElement = new Element("BLK");
        rootElement.addContent(0, cpBlkElement);
        cpBlkElement.setAttribute("reference-name", "program");
        cpBlkElement.setAttribute("gcp-text", "Common Program Properties");
        if (writeOutValueSets) {
            cpBlkElement.setAttribute("definition", "/defs/cbs/CbProgram_v2");
        }
        else {
            cpBlkElement.setAttribute("definition", "/defs/cbs/CbProgram");
        }

        Element extentsChrstrElement = new Element("CHRSTR");
        cpBlkElement.addContent(extentsChrstrElement);
        extentsChrstrElement.setAttribute("reference-name", "extents");
        // Extents are inclusive end coordinates, so padded bounds of width 108 and height 58 give
        // 0,0,107,57.
        String extents = "0,0," + (dimensions.width - 1) + "," + (dimensions.height - 1);
        extentsChrstrElement.setAttribute("value", extents);

        Element textElement = new Element("CHRSTR");
        cpBlkElement.addContent(textElement);
        textElement.setAttribute("reference-name", "text");
        textElement.setAttribute("gcp-text", "");

        if (writeOutValueSets) {
            writeOutControlProgramBlockValueSets(cpBlkElement, compiledValueSetInfo);
        }
    }

    /**
     * True only for more than one value set and a compile version after FourZero. The server
     * revision passes the interaction's list, and the program block passes the
     * CompiledValueSetInfo list.
     */
    private boolean shouldWriteOutExtraValueSetInfo(CompileVersion compileVersion, List<ValueSetIdentifier> valueSetIdentifiersToWriteOut) {
        return valueSetIdentifiersToWriteOut.size() > 1 && compileVersion.isAfter(CompileVersion.FourZero);
    }

    /**
     * Writes the default value set first, directly under the program block, then each non-default
     * one wrapped in its own VALUESET element.
     */
    private void writeOutControlProgramBlockValueSets(Element cpBlkElement, CompiledValueSetInfo compiledValueSetInfo) {
        writeOutSingleControlProgramBlockValueSetIdentifier(cpBlkElement, compiledValueSetInfo.getDefaultValueSetIdentifier(), compiledValueSetInfo, false);
        for (ValueSetIdentifier valueSetIdentifier : compiledValueSetInfo.getValueSetIdentifiers()) {
            if (!valueSetIdentifier.isDefault()) {
                writeOutSingleControlProgramBlockValueSetIdentifier(cpBlkElement, valueSetIdentifier, compiledValueSetInfo, true);
            }
        }
    }

    /**
     * Adds a defaults DIR holding a value_set string set to the value set's name. With
     * addValueSetTag, the DIR goes under a new VALUESET element named by the set's reference name;
     * otherwise it goes straight under the program block.
     */
    private void writeOutSingleControlProgramBlockValueSetIdentifier(Element cpBlkElement, ValueSetIdentifier valueSetIdentifier, CompiledValueSetInfo compiledValueSetInfo, boolean addValueSetTag) {
        ValueSetReferenceNameInfo valueSetReferenceNameInfo = compiledValueSetInfo.getValueSetReferenceNameInfo(valueSetIdentifier);
        String valueSetTagRef;
        Element addTo;
        valueSetTagRef = valueSetReferenceNameInfo.getReferenceName();
        addTo = cpBlkElement;
        if (addValueSetTag) {
            Element valueSetTag = new Element("VALUESET");
            cpBlkElement.addContent(valueSetTag);
            valueSetTag.setAttribute("reference-name", valueSetTagRef);
            addTo = valueSetTag;
        }

        Element directoryElement = new Element("DIR");
        addTo.addContent(directoryElement);
        directoryElement.setAttribute("reference-name", "defaults");
        Element element = new Element("CHRSTR");
        directoryElement.addContent(element);
        element.setAttribute("reference-name", "value_set");
        element.setAttribute("expression", "value_set");

        element.setAttribute("value", valueSetIdentifier.getName());
    }

    /**
     * The execution order starts with the program block, then the program-level meta block if the
     * protocol-mapping serializer has meta data. After that it lists, for each microblock in
     * computed order, the microblock's meta block, if any, immediately before the microblock
     * itself.
     */
    private void writeOutExecutionOrder(Element rootElement, List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderList, ReferenceNameMangler referenceNameMangler) {

        Element orderElement = CompiledFormatConstants.addDirectoryElement(rootElement, "execution", "Execution Order");
        addReferenceElement(orderElement, "program");


        // These lookups read the protocol-mapping serializer's current state, which the
        // meta-microblock step earlier in the compile works on.
        String controlProgramMetaReferenceName = protocolMappingCompiledSerializer.getControlProgramMetaReferenceName();
		if (protocolMappingCompiledSerializer.hasMetaData() && controlProgramMetaReferenceName != null) {
			addReferenceElement(orderElement, controlProgramMetaReferenceName);
		}


        List<Microblock> microblockList = convertMicroblockLinksToMicroblocks(executionOrderList);

        for (Microblock microblock : microblockList) {
            String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
			insertMetaMicroblockIntoExecutionOrderIfItExists(orderElement, microblock);
			addReferenceElement(orderElement, referenceName);
        }
    }

    private void insertMetaMicroblockIntoExecutionOrderIfItExists(Element orderElement, Microblock microblock) {
        String microblockMetaReferenceName = protocolMappingCompiledSerializer.getMetaMicroblockReferenceName(microblock);
        if (microblockMetaReferenceName != null) {
            addReferenceElement(orderElement, microblockMetaReferenceName);
        }
    }

    /**
     * Keeps the link order, so the execution REF list follows the computed order exactly.
     */
    private List<Microblock> convertMicroblockLinksToMicroblocks(List<DetermineExecutionOrderEditor.MicroblockLink> microblockLinkList) {
        List<Microblock> microblockList = new ArrayList<Microblock>();
        for (DetermineExecutionOrderEditor.MicroblockLink microblockLink : microblockLinkList) {
            microblockList.add(microblockLink.getMicroblock());
        }
        return microblockList;
    }

    /**
     * Display order lists the program block and then the top-level logic block's edit order,
     * skipping objects whose class is MultiblockInstance.
     */
    private void writeOutDisplayOrder(Element rootElement, ControlProgram controlProgram, ReferenceNameMangler referenceNameMangler) {
        Element orderElement = CompiledFormatConstants.addDirectoryElement(rootElement, "display", "Display Order");
        addReferenceElement(orderElement, "program");
        // microblocks directly under control program
        List<Microblock> editOrderMicroblocks = controlProgram.getLogicBlock().getEditOrder();
        for (Microblock microblock : editOrderMicroblocks) {
            if (microblock.getClass() != MultiblockInstance.class) {
                String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
                addReferenceElement(orderElement, referenceName);
            }
        }
    }

    /**
     * Adds one REF for each microblock, in list order, using the mangled names.
     */
    private void writeOutMicroblocksReferences(Element orderElement, List<Microblock> microblocks, ReferenceNameMangler referenceNameMangler) {
        for (Microblock microblock : microblocks) {
            String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
            addReferenceElement(orderElement, referenceName);
        }
    }

    /**
     * Each REF points two levels up from its order directory, to the GCP root, and then into
     * blocks by reference name; JDOMThing.getReferenceTargetObject resolves exactly this prefix.
     * For example, the name pid1 gives the target ~parent/~parent/blocks/pid1.
     */
    private Element addReferenceElement(Element orderElement, String referenceName) {
        Element referenceElement = new Element("REF");
        referenceElement.setAttribute("reference-name", referenceName);
        String target = "~parent/~parent/blocks/" + referenceName;
        referenceElement.setAttribute("target", target);
        orderElement.addContent(referenceElement);
        return referenceElement;
    }

    /**
     * Adds an ICON element named logicimage and stores a PNG of the page through cipherEntry. The
     * element is added before rendering, so if generateLogicPageImage returns null it stays in the
     * document with no width or height, and with a url only when the info asks for one.
     */
    private void writeOutLogicPageInfo(DataOutputterEx dataOutputter, CompileVersion compileVersion, Element rootElement, ControlProgram controlProgram, String fileName, Rectangle dimensions,
            SerializeErrorInteraction interaction) {

        if (!shouldWriteOutLogicPage(controlProgram, compileVersion)) {
            return;
        }

        Element logicImage = new Element("ICON");
        rootElement.addContent(logicImage);
        logicImage.setAttribute("reference-name", "logicimage");

        String name = FileSerializationService.removeFileExtension(fileName) + ".png";
        if (compiledSerializerInfo.shouldWriteOutLogicPageURL()) {
            String url = "/%system/programs/" + name;
            logicImage.setAttribute("url", url);
        }

        //Enlarge extents for the picture
        Dimension size = dimensions.getSize();
        // Grows the image 8 more in each direction than the padded bounds; bounds of 108 by 58 at
        // (-8,-8) are rendered as 116 by 66 from that origin.
        size.width += 8;
        size.height += 8;
        Point origin = dimensions.getLocation();

        // The page is rendered with the program's default value set, not with every compiled value
        // set.
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        BufferedImage image = generateImagesService.generateLogicPageImage(controlProgram.getLogicBlock().getLogicList(), valueSetIdentifier, origin, size);
        if (image == null) {
            return; // no image generated
        }

        // Width and height come from the rendered image rather than the requested size, and url is
        // set here whether or not shouldWriteOutLogicPageURL was true.
        logicImage.setAttribute("width", Integer.toString(image.getWidth()));
        logicImage.setAttribute("height", Integer.toString(image.getHeight()));
        logicImage.setAttribute("url", "/%system/programs/" + name);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", outputStream);
            String nameWithPath = compiledSerializerInfo.getCompiledEntriesDirectory() + name;
            // Stored under the compiled entries directory with the same name the url refers to,
            // for example ahu.png.
            dataOutputter.cipherEntry(nameWithPath, outputStream.toByteArray());
            outputStream.close();
        }
        catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }
    }

    /**
     * Serialises a document into a new byte stream; on failure it reports a fatal error and
     * returns null.
     */
    protected ByteArrayOutputStream sendDocumentToByteStream(Document compiledDocument, SerializeErrorInteraction interaction) {
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            JDOMHelper.saveXML(compiledDocument, byteArrayOutputStream);
            return byteArrayOutputStream;
        }
        catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }
        return null;
    }

    /**
     * When the program's format version has permissions enabled, the page is always written;
     * otherwise the program's suppressLogicPage setting decides.
     */
    private boolean shouldWriteOutLogicPage(ControlProgram controlProgram, CompileVersion compileVersion) {
        if (!controlProgram.getFormatVersion().arePermissionsEnabled()) {
            return !controlProgram.suppressLogicPage();
        }
        return true;
    }


    public List<FileFilterEx> getSaveFileFilters() {
        return saveFileFilters;
    }

    public List<FileFilterEx> getOpenFileFilters() {
        return openFileFilters;
    }

    /**
     * Forces the .equipment extension. The result may be null, which serializeOutToSpecificFile
     * treats as failure.
     */
    public File ensureFileHasCorrectExtensionAndCase(File file) {
        return FileSerializationService.ensureFileHasCorrectExtensionAndCase(file, ".equipment", true);
    }

    /**
     * Derives the archive path beside the program's file with the extension replaced; for example,
     * /p/ahu.logic gives /p/ahu.equipment. Returns null when the program has no file.
     */
    public static File getCurrentSerializeOutFile(ControlProgram controlProgram) {
        if (controlProgram.getFile() == null) {
            return null;
        }
        String name = controlProgram.getFile().getName();
        name = FileSerializationService.removeFileExtension(name);
        return new File(controlProgram.getFile().getParentFile(), name + ".equipment");
    }

    protected boolean isVersionCompatible(Element dirElement) {
        return true;
    }

    /**
     * Writes the equipment_info directory and signs the document. auto_version is added empty, the
     * Signature is computed over the whole root at that moment, and the result is stored in it.
     * Elements added afterwards (last-edited-by, is-generic, use_unitary_naming) and anything
     * postProcessDom adds lie outside the signature.
     */
    private void writeOutEquipmentInfo(CompileVersion compileVersion, Element rootElement, ControlProgram controlProgram) {
        Element equipmentInfo = CompiledFormatConstants.addDirectoryElement(rootElement, "equipment_info", null);


        EquipmentClassification equipmentClassification;

        // A missing classification stops the compile with a RuntimeException.
        // serializeOutFileInternal turns it into a fatal error, while on the serializeOut path it
        // propagates to the caller.
        equipmentClassification = controlProgram.getEquipmentClassification();
        //This check should never be true.
        if (equipmentClassification == null) {
            throw new RuntimeException("You must set the last compile type before you compile a control program!");
        }


        NativeFormatConstants.addElement(equipmentInfo, "CHRSTR", "driver_classifications", equipmentClassification.getDriverClassification());
        NativeFormatConstants.addElement(equipmentInfo, "ENUM", "equipment_classification", equipmentClassification.getValueAsString());
        NativeFormatConstants.addElement(equipmentInfo, "CHRSTR", "access_type", "execb"); //do not localize - b/c only use this as default.
        // The user version is the first three characters of the version property of the first
        // m$ver microblock, or an empty string.
        String userVersioning = getUserVersion(controlProgram.getLogicBlock().getLogicList(), controlProgram.getValueSetLord());
        NativeFormatConstants.addElement(equipmentInfo, "CHRSTR", "user_version", userVersioning);

        NativeFormatConstants.addElement(equipmentInfo, "INT", "auto_version", "");

        boolean defaultIsMetric = controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();
        NativeFormatConstants.addElement(equipmentInfo, "BOOL", "metric", Boolean.toString(defaultIsMetric));

        // tool_locked is written only for locked programs, and it is covered by the signature
        // because it comes before the calculation.
        if (controlProgram.isLockedFromUser()) {
            NativeFormatConstants.addElement(equipmentInfo, "BOOL", "tool_locked", "true");
        }

        //Calculate the AutoVersion
        int version = Signature.calculateSignature(new JDOMThing(rootElement));

        //Write out auto version
        Element autoVersion = JDomUtility.getChild(equipmentInfo, "INT", "reference-name", "auto_version");
        autoVersion.setAttribute("value", Integer.toString(version));

        //If the we are compiling for the correct version write out the last editor information
        if (!compileVersion.isBefore(CompileVersion.FourZero)) {
            // last-edited-by is written for FourZero and later; use_unitary_naming below needs
            // FiveZero or later.
            NativeFormatConstants.addElement(equipmentInfo, "CHRSTR", "last-edited-by", controlProgram.getLastEditedBy());
        }

        if (controlProgram.isGeneric()) {
            NativeFormatConstants.addElement(equipmentInfo, "BOOL", "is-generic", "true");
        }

        if (!compileVersion.isBefore(CompileVersion.FiveZero)) {
            NativeFormatConstants.addElement(equipmentInfo, "BOOL", "use_unitary_naming", Boolean.toString(controlProgram.useUnitaryNaming()));
        }
    }

    /**
     * Lets Signature walk the compiled JDOM tree. Children are located by their reference-name
     * attribute, REF targets are followed into the blocks directory, and the equipment
     * classification is read back from equipment_info.
     */
    public class JDOMThing implements Signature.SignatureInteraction<Element> {
        private Element gcpElement;

        public JDOMThing(Element gcpElement) {
            this.gcpElement = gcpElement;
        }

        public Element getgcpRoot() {
            return gcpElement;
        }

        /**
         * Returns the first direct child whose reference-name equals the sought name, or null;
         * children without the attribute never match.
         */
        public Element getChild(Element parentElement, String soughtReferenceName) {
            Element returnValue = null;
            Iterator iterator = parentElement.getChildren().iterator();
            while (iterator.hasNext() && returnValue == null) {
                returnValue = (Element) iterator.next();
                String referenceName = returnValue.getAttributeValue("reference-name");
                if (!soughtReferenceName.equals(referenceName)) {
                    returnValue = null;
                }
            }
            return returnValue;
        }

        public int getAttributeValueAsInteger(Element objectFromRootElement, String attributeName) {
            return JDomUtility.getAttributeAsInt(objectFromRootElement, "value", -1);
        }

        public String getAttributeValue(Element objectFromRootElement, String attributeName) {
            return objectFromRootElement.getAttributeValue(attributeName);
        }

        public List<Element> getChildren(Element parentElement) {
            return parentElement.getChildren();
        }

        /**
         * Reads back the classification written by writeOutEquipmentInfo and converts it to its
         * signature value; an unrecognised value throws.
         */
        public String getEquipmentClassificationID() {
            Element equipmentInfoDir = getChild(getgcpRoot(), "equipment_info");
            Element equipmentClassificationElement = getChild(equipmentInfoDir, "equipment_classification");
            String equipmentClassificationString = equipmentClassificationElement.getAttributeValue("value");
            EquipmentClassification equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassificationString);
            if (equipmentClassification == null) {
                throw new RuntimeException("Unknown equipment classification");
            }
            return equipmentClassification.getSignatureCalculationValue();
        }

        /**
         * Attempt to resolve reference elements to the elements they point to.  Returns null
         * if the reference could not be resolved.
         */
        public Element getReferenceTargetObject(Element referenceElement) {
            // A missing target attribute returns null, while a target in any form other than the
            // one addReferenceElement builds throws.
            String target = referenceElement.getAttributeValue("target");
            if (target == null) {
                return null;
            }
            if (!target.startsWith("~parent/~parent/blocks/")) {
                throw new RuntimeException("Target doesn't start with ~parent/~parent/blocks/. This code doesn't know how to handle that!");
            }
            target = target.substring("~parent/~parent/blocks/".length());
            Element blocksElement = getChild(gcpElement, "blocks");
            return getChild(blocksElement, target);
        }
    }

    /**
     * For example, a version property of 1.25 gives 1.2. A missing m$ver microblock or a missing
     * property gives an empty string.
     */
    private String getUserVersion(LogicList logicList, ValueSetIdentifierLord valueSetIdentifierLord) {
        Microblock versionMicroblock = findFirstMicroblock(logicList, "m$ver");
        if (versionMicroblock == null) {
            return "";
        }
        Path versionPath = PathFactory.createPropertyPath("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='version']");
        String versionString = versionMicroblock.getPropertyValue(versionPath, valueSetIdentifierLord.getDefaultValueSetIdentifier());
        if (versionString == null) {
            return "";
        }
        if (versionString.length() > 3) {
            return versionString.substring(0, 3);
        }
        return versionString;
    }

    /**
     * Scans the list from getMicroblocks in order and returns the first microblock whose
     * definition name matches, or null.
     */
    private Microblock findFirstMicroblock(LogicList logicList, String definitionName) {
        Microblock returnMicroblock = null;
        Iterator<Microblock> microblockIterator = logicList.getMicroblocks().iterator();
        while (microblockIterator.hasNext() && returnMicroblock == null) {
            returnMicroblock = microblockIterator.next();
            if (!returnMicroblock.getDefinitionName().equals(definitionName)) {
                returnMicroblock = null;
            }
        }
        return returnMicroblock;
    }

    /**
     * Embeds the program's native source when saveSource is true. The source is serialised by the
     * NativeSerializer from the buffer service, compressed into a logic-source entry, and followed
     * by info.xml giving the uncompressed size. An Exception here is printed and does not fail the
     * compile.
     */
    protected void writeOutSourceDotLogicFile(DataOutputter fileToSaveTo, ControlProgram controlProgram, BaselineInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {

        if (!interaction.saveSource()) {
            return;
        }
        try {
            BufferSerializationService bufferSerializationService = serviceDirector.getService(BufferSerializationService.class);
            NativeSerializer nativeSerializer = bufferSerializationService.getSerializerForClass(NativeSerializer.class);
            // The nested serialisation reports its errors to the outer interaction through
            // SourceSerializeOutInteraction.
            byte[] serializedOut = nativeSerializer.serializeOut(controlProgram.getTitle(), controlProgram, new SourceSerializeOutInteraction(controlProgram, interaction.getLanguageInfo(), interaction), languageLocaleCorrelator);
            if (serializedOut != null) {

                // The size is taken before compression because info.xml records the uncompressed
                // length.
                int szeUncompressedLogicSource = serializedOut.length;

                byte[] dataToWrite = SignedCompressedArchiveDataOutputter.compressByteArray(serializedOut);
                String name = "logic-source";
                fileToSaveTo.writeEntry(name, dataToWrite);

                writeOutSourceSizeInfo(fileToSaveTo, szeUncompressedLogicSource, interaction);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adapts a BaselineInteraction for the native serializer. Value sets, errors and the fatal
     * flag are forwarded, and the top-level block comes from the program. The start and completion
     * notifications are empty and do not reach the outer interaction.
     */
    private class SourceSerializeOutInteraction implements NativeSerializer.NativeOutSerializerInteraction {
        private ControlProgram controlProgram;
        private LanguageInfo languageInfo;
        private BaselineInteraction interaction;

        public SourceSerializeOutInteraction(ControlProgram controlProgram, LanguageInfo languageInfo, BaselineInteraction interaction) {
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
            this.interaction = interaction;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public List<ValueSetIdentifier> getValueSets() {
            return interaction.getValueSetIdentifiersToCompile();
        }

        public boolean shouldIncludePreviewImage() {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut() {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public ErrorHolder getErrorHolder(String errorKey) {
            return interaction.getErrorHolder(errorKey);
        }

        public boolean hasFatalErrors() {
            return interaction.hasFatalErrors();
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public void notifySerializationStarted(String string) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            interaction.reportSerializationError(errorHolder);
        }
    }

    /**
     * Writes info.xml with an info root holding one source-size element; for example, a 52000-byte
     * source gives value 52000. A save failure is reported as a fatal error.
     */
    private void writeOutSourceSizeInfo(DataOutputter fileToSaveTo, int size, SerializeErrorInteraction interaction) {
        Element rootElement = new Element("info");
        Document compiledDocument = new Document(rootElement);

        Element element = new Element("source-size");
        element.setAttribute("value", Integer.toString(size));
        rootElement.addContent(element);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            JDOMHelper.saveXML(compiledDocument, byteArrayOutputStream);
            fileToSaveTo.writeEntry("info.xml", byteArrayOutputStream.toByteArray());
        }
        catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }
    }


    public String getDescriptionFromFile(File file) {
        return null;
    }

    /**
     * Applies the static rules with hashtags disallowed, returning null for a legal name or a
     * localized reason otherwise.
     */
    public String getReasonFileNameIsIllegal(LanguageInfo languageInfo, String cleanFileName) {
        return isFileNameLegalStatic(languageInfo, cleanFileName, false);
    }

    public String correctIllegalFileName(String cleanFileName) {
        return correctIllegalFileNameStatic(cleanFileName);
    }

    /**
     * Returns null when the name is legal. Examples: ahu-1 passes; 1ahu and my ahu fail with
     * file-name-rules; ahu#2 passes only when allowHashtags is true; and a 41-character name
     * without its extension gets the length message with 40 filled in.
     */
    public static String isFileNameLegalStatic(LanguageInfo languageInfo, String fileName, boolean allowHashtags) {
        //Type                       Cannot begin with number            Can't have space          < 40 characters
        if (fileName.indexOf(' ') != -1) {
            //has space - stop
            return languageInfo.getText("file-name-rules");
        }
        if (fileName.length() == 0) {
            return languageInfo.getText("file-name-cannot-be-empty");
        }

        // The length and character checks look at the name without its extension, while the space
        // and leading-digit checks look at the full name.
        if (Utility.getFileNameMinusExtension(fileName).length() > 40) {
            String messageStr = languageInfo.getText("file-name-cannot-exceed-x-characters");
            return MessageFormat.format(messageStr, 40);
        }

        if (Character.isDigit(fileName.charAt(0))) {
            return languageInfo.getText("file-name-rules");
        }

        fileName = Utility.getFileNameMinusExtension(fileName);
        for (int index = 0; index < fileName.length(); index++) {
            char currentCharacter = fileName.charAt(index);
            if (!Character.isLetterOrDigit(currentCharacter) && currentCharacter != '-' && currentCharacter != '_') {
                if (!allowHashtags || currentCharacter != '#') {

                    return languageInfo.getText("file-name-rules");
                }
            }
        }
        return null;
    }

    /**
     * Replaces each character other than a letter, digit, hyphen or underscore with an underscore,
     * lower-cases the rest, then strips leading digits and underscores. For example, 3 Main.Pump
     * becomes 3_main_pump and then main_pump. An empty input, or one like 123 that strips to
     * nothing, gives null.
     */
    public static String correctIllegalFileNameStatic(String cleanFileName) {
        //replace illegal characters with underscores
        if (cleanFileName.length() == 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(cleanFileName.length());
        for (int index = 0; index < cleanFileName.length(); index++) {
            char currentCharacter = cleanFileName.charAt(index);
            if (!Character.isLetterOrDigit(currentCharacter) && currentCharacter != '-' && currentCharacter != '_') {

                char newCharacter = '_';
                stringBuilder.append(newCharacter);
            }
            else {
                stringBuilder.append(Character.toLowerCase(currentCharacter));
            }
        }


        //remove digits and underscores at beginning of file name
        char currentCharacter = stringBuilder.charAt(0);
        while ((Character.isDigit(currentCharacter) || currentCharacter == '_') && stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(0);
            if (stringBuilder.length() > 0) {
                currentCharacter = stringBuilder.charAt(0);
            }
        }
        // Reached with an empty builder when every character was a digit or underscore.
        if (stringBuilder.length() == 0) {
            return null;
        }
        return stringBuilder.toString();
    }

    private boolean checkFileNameValidityAndWarnUser(File fileToSaveTo, CompiledFileSerializerInteraction interaction) {
        String reason = getReasonFileNameIsIllegal(interaction.getLanguageInfo(), fileToSaveTo.getName());
        if (reason == null) {
            return true;
        }
        interaction.warnUserFileNameIsIllegal(fileToSaveTo.getName(), reason);
        return false;
    }


    /*"Inherit" Receptacles and update them
    * */

    protected void updateMultiblockReceptacles(ControlProgram controlProgram, List<ValueSetIdentifier> valueSetIdentifiersToSerialize) {
        // The dummy Modifiable discards every setModified call, so refreshing receptacles during a
        // compile records no modification through it.
        DummyModifiable dummyModifiable = new DummyModifiable();
        updateMultiblockReceptacles(controlProgram.getLogicBlock(), dummyModifiable, valueSetIdentifiersToSerialize);
    }

    /**
     * Depth-first: each multiblock of a logic block is refreshed once per value set against the
     * enclosing logic list, and then its own inner logic block is processed the same way.
     */
    private void updateMultiblockReceptacles(LogicBlock logicBlock, DummyModifiable dummyModifiable, List<ValueSetIdentifier> valueSetIdentifiersToSerialize) {
        MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks()) {
            for (ValueSetIdentifier valueSetIdentifier : valueSetIdentifiersToSerialize) {
                multiblockShapeService.refreshReceptacles(multiblock, logicBlock.getLogicList(), dummyModifiable, valueSetIdentifier);
            }
            updateMultiblockReceptacles(multiblock.getLogicBlock(), dummyModifiable, valueSetIdentifiersToSerialize);
        }
    }

    /**
     * Modifiable that reports type 0 and not modified, and discards changes.
     */
    public static class DummyModifiable implements Modifiable {
        public int getModifiedType() {
            return 0;
        }

        public boolean isModified() {
            return false;
        }

        public void setModified(boolean b, int modifiedType) {

        }
    }

    /**
     * Reads the classification back from a compiled document. NORMAL is returned when the
     * equipment_info directory or its ENUM is missing; otherwise the result is whatever
     * getEquipmentClassificationFromValue gives for the stored value.
     */
    public static EquipmentClassification getEquipmentClassification(Document document) {
        EquipmentClassification equipmentClassification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        Element equipmentInfoDir = JDomUtility.getChild(document.getRootElement(), "DIR", "reference-name", "equipment_info");
        if (equipmentInfoDir != null) {
            Element equipmentClassificationElement = JDomUtility.getChild(equipmentInfoDir, "ENUM", "reference-name", "equipment_classification");
            if (equipmentClassificationElement != null) {
                String equipmentClassificationText = equipmentClassificationElement.getAttributeValue("value");
                equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassificationText);
            }
        }
        return equipmentClassification;
    }

    /**
     * Does nothing for an empty list. Otherwise each microblock gets a preview element and its PNG
     * entry, and the collected elements are then written as preview-info/info.xml; failures are
     * printed and not reported to any interaction.
     */
    private void writeOutMicroblockPreviewImages(DataOutputterEx dataOutputter, List<Microblock> microblocksToPreview, ReferenceNameMangler referenceNameMangler, ValueSetIdentifier defaultValueSetIdentifier) {
        if (microblocksToPreview.isEmpty()) {
            return;
        }
        Element rootElement = new Element("root");
        for (Microblock microblock : microblocksToPreview) {
            writeOutMicroblockPreviewInfo(dataOutputter, rootElement, microblock, referenceNameMangler, defaultValueSetIdentifier);
        }
        try {
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            xmlOutputter.output(rootElement, byteArrayOutputStream);
            byteArrayOutputStream.close();

            String entryName = "preview-info/info.xml";
            dataOutputter.writeEntry(entryName, byteArrayOutputStream.toByteArray());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The preview element and its receptacle lists are recorded before rendering. The image uses
     * the default value set and the microblock-preview paint mode; for example, the reference name
     * pid1 gives preview-info/pid1.png.
     */
    private void writeOutMicroblockPreviewInfo(DataOutputterEx dataOutputter, Element parentElement, Microblock microblock, ReferenceNameMangler referenceNameMangler, ValueSetIdentifier defaultValueSetIdentifier) {
        Element previewElement = new Element("preview");
        parentElement.addContent(previewElement);
        String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
        previewElement.setAttribute("reference-name", referenceName);

        String imageEntryName = "preview-info/" + referenceName + ".png";
        previewElement.setAttribute("preview-image-entry", imageEntryName);

        writeOutReceptaclePreviewInfo(previewElement, microblock.getInputReceptacles(), "inputs");
        writeOutReceptaclePreviewInfo(previewElement, microblock.getOutputReceptacles(), "outputs");

        try {
            ImageCache imageCache = microblock.getMicroblockDefinition().createImageCache(microblock, defaultValueSetIdentifier, GlyphLordPlus.getInstance(), PaintWhat.PAINT_MICROBLOCK_PREVIEW);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(imageCache.getImage(), "png", byteArrayOutputStream);
            byteArrayOutputStream.close();
            dataOutputter.writeEntry(imageEntryName, byteArrayOutputStream.toByteArray());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one nib element per receptacle, with its x and y offset and short name, under an
     * element named inputs or outputs.
     */
    private void writeOutReceptaclePreviewInfo(Element parentElement, List<Receptacle> nibs, String name) {
        Element receptaclesRootElement = new Element(name);
        parentElement.addContent(receptaclesRootElement);

        for (Receptacle nib : nibs) {
            Element nibElement = new Element("nib");
            receptaclesRootElement.addContent(nibElement);
            nibElement.setAttribute("x-offset", Integer.toString(nib.getOffset().x));
            nibElement.setAttribute("y-offset", Integer.toString(nib.getOffset().y));
            nibElement.setAttribute("name", nib.getShortName());
        }
    }

    /**
     * Renumbers the RNET display-order properties of ordered microblocks before they are written,
     * so the compiled blocks carry the new values. The counter runs across all ordered microblocks
     * and each of their display-order paths: starting at 1, A with two paths gets 1 and 2, an
     * unordered B is skipped, and C with one path gets 3.
     */
    private void updateRnetMenuOrder(ControlProgram controlProgram) {
        //numbering starts at 1 unless the sensor should show the first value for 10 seconds

        ValueSetIdentifier defaultValueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();

        int rnetValueToSet = 0;
        if (!controlProgram.showFirstValueOnSensorFor10Seconds()) {
            rnetValueToSet = 1;
        }


        List<Microblock> rnetMenuOrder = controlProgram.getRnetMenuOrder();
        for (Microblock microblock : rnetMenuOrder) {
            if (RnetMenuOrderEditor.isOrdered(microblock, defaultValueSetIdentifier)) {
                List<PathWithDisplayName> rnetDisplayOrderPaths = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.RNET_DISPLAY_ORDER);
                for (PathWithDisplayName pathWithDisplayName : rnetDisplayOrderPaths) {
                    // Written with setNonUserEditablePropertyValue under the default value set,
                    // which changes the program in memory as well as the output.
                    microblock.setNonUserEditablePropertyValue(pathWithDisplayName, Integer.toString(rnetValueToSet), defaultValueSetIdentifier);
                    rnetValueToSet++;
                }
            }
        }
    }

}
