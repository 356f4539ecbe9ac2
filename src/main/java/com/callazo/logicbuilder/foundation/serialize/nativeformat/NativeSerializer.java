/*
 * Reads and writes control programs in a zip-based native format. The main entries are an info.xml
 * of version, statistics and metadata, written plain, and a source.xml of logic, written through
 * cipherEntry; optional preview and icon images, a permissions marker and version.txt sit beside
 * them. Reading runs a signature check, a version check with upgrade, then info, marker, source
 * fixers and resources, then a recursive rebuild of logic blocks, multiblocks, wires, orders and
 * fixers. Writing builds both documents, then writes marker, version text, source and info in that
 * order. File saves keep a backup, verify the result and restore the backup on failure.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.VersionText;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.MessageManager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.encryptpermissions.CipherUtility;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.green.toolscommon.revision.CJVRevisionSerializer;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.VersionInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.connection.LogicBlockConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.fixers.microblockfixer.FixRunner;
import com.callazo.logicbuilder.foundation.fixers.sourcefixer.SourceFixerRunner;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictedMicroblock;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.BufferResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.ImageResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.LabelReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.MicroblockDefaultsReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.ResourceDirectorReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.WireReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.upgrade.UpgradeService;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * a serializer for the native file format
 */
public class NativeSerializer implements FileSerializer, BufferSerializer {

    /**
     * Supplied by nativeSerializerInfo at construction. canSerializeIn also matches against these,
     * so deciding whether a file can be opened uses the save filters, not openFileFilters.
     */
    private List<FileFilterEx> saveFileFilters;
    /**
     * Built by initOpenFileFilters, which the constructor calls. It is protected so a subclass can
     * offer different open filters by overriding that method.
     */
    protected List<FileFilterEx> openFileFilters;

    /**
     * Source of the entry paths (info entry, source directory) used by reading, writing and the
     * static verifyFileValidity. Both directions must agree on these paths, or saved files will
     * fail verification or fail to open.
     */
    protected NativeSerializerInfo nativeSerializerInfo;

    /**
     * Services are looked up from this at the point of use: UpgradeService during version checks,
     * MultiblockShapeService when rebuilding connections, ChoiceService when reading custom
     * choices.
     */
    protected ServiceDirector serviceDirector;

    protected GlyphLord glyphLord;
    protected ControlProgramLord controlProgramLord;
    protected AddService addService;
    protected GraphicPropertyService graphicPropertyService;
    /**
     * The root librarian from the constructor. Here it only supplies the choice lord for
     * readCustomChoices; microblocks, wires and multiblock definitions are read through the
     * control program's own librarian.
     */
    private Librarian librarian;
    /**
     * Converts the revision history to and from the revision-history element of info.xml.
     */
    private CJVRevisionSerializer revisionSerializer;

    /**
     * One reader-writer of each kind is created in initializeReaderWriter and reused for every
     * file this serializer reads or writes.
     */
    protected MicroblockReaderWriter microblockReaderWriter;
    protected WireReaderWriter wireReaderWriter;
    protected LabelReaderWriter labelReaderWriter;
    protected FigureReaderWriter figureReaderWriter;
    protected MicroblockDefaultsReaderWriter microblockDefaultsReaderWriter;
    protected ResourceDirectorReaderWriter resourceDirectorReaderWriter;
    /**
     * Built last in the constructor from the root librarian's choice, displayed-field-rule and
     * image lords.
     */
    protected MicroblockDefinitionReader microblockDefinitionReader;
    protected Foundation.ApplicationContext applicationContext;

    /**
     * Adds nothing to its parent interface; the read path uses it as the native-specific
     * interaction type so callers can supply one through getNativeSerializerInteraction.
     */
    public interface NativeInSerializerInteraction extends XeikonSerializer.XeikonInSerializerInteraction {


    }

    // where the native format keeps its entries and which file filters it offers
    public interface NativeSerializerInfo {
        /**
         * Also returned by toString, so it is the text shown wherever this serializer is printed.
         */
        public String getName();

        public String getInfoXMLEntryPath();                 // the name within the zip file for the info.xml entry

        /**
         * Concatenated directly with "source.xml" and "preview.png" to form entry names and handed
         * to ResourceDirectorReaderWriter, so any separator must already be part of the returned
         * prefix.
         */
        public String getSourceDirectory();

        /**
         * Receives this serializer while it is still being constructed; at that moment
         * openFileFilters and the reader-writers are still null.
         */
        public List<FileFilterEx> getFileFilters(FileSerializer serializer, Foundation.ApplicationContext applicationContext);
    }

    /**
     * Options and data the write path asks for while building the info and source documents.
     */
    public interface NativeOutSerializerInteraction extends SerializeErrorInteraction {

        public LogicBlock getTopLevelLogicBlockToWriteOut();        // get the top level logic block to write out

        /**
         * The list written as the top level. It may be only part of the program's logic, which is
         * why the edit-order and menu-order writers keep only microblocks contained in this list.
         */
        public LogicList getTopLevelLogicListToWriteOut();        // get the top level logic list to write out

        public LanguageInfo getLanguageInfo();

        /**
         * These identifiers, not the value set lord's, are written to the value-sets directory and
         * handed to every object reader-writer on output.
         */
        public List<ValueSetIdentifier> getValueSets();

        /**
         * When true, a PNG preview entry is written and its offset is recorded in a
         * preview-image-offset element of info.xml.
         */
        public boolean shouldIncludePreviewImage();

        /**
         * When true, program-level meta microblocks are reduced to those referenced by meta
         * microblocks in the LON_ELEMENT context before they are written.
         */
        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks();
    }

    /**
     * Extra callbacks needed only when saving to a file on disk.
     */
    public interface NativeOutFileSerializerInteraction extends NativeOutSerializerInteraction {

        /**
         * Called when checkFileNameValidityAndWarnUser rejects the name; the save then stops
         * before any notification, backup or write.
         */
        public void warnUserFileNameIsIllegal(String fileName, String reason);

        /**
         * When true, the program's saved name, file, title and serializer class are updated before
         * writing begins, so they stay updated even if the write later fails.
         */
        public boolean shouldUpdateCurrentControlProgram();

        /**
         * Passed straight through as the last argument of the file-name legality check.
         */
        public boolean allowPoundSignsInFileName();
    }

    /**
     * Attached to ErrorHolders so callers can tell failure kinds apart. The shown code raises
     * NotPermitted, RequiredPermissionsMissing and ValueSetsNotSupported.
     */
    public enum ErrorType implements ErrorHolder.ErrorType {RequiredPermissionsMissing, NotPermitted, NotOwnerFile, ValueSetsNotSupported, VersionNotSupported}

    /**
     * Must be constructed after AddService and GraphicPropertyService are registered with the
     * service director, or it throws a RuntimeException. The check comes after the fields are
     * assigned but before the reader-writers and filters are built.
     */
    public NativeSerializer(NativeSerializerInfo nativeSerializerInfo, ServiceDirector serviceDirector, PatternLord patternLord,
                            Librarian rootLibrarian, LanguageFontRelations languageFontRelations, GlyphLord glyphLord,
                            ControlProgramLord controlProgramLord, Foundation.ApplicationContext applicationContext) {
        this.nativeSerializerInfo = nativeSerializerInfo;

        this.serviceDirector = serviceDirector;

        this.glyphLord = glyphLord;
        this.controlProgramLord = controlProgramLord;
        addService = serviceDirector.getService(AddService.class);
        graphicPropertyService = serviceDirector.getService(GraphicPropertyService.class);

        // Given the same source directory that prefixes source.xml, so resource entries are
        // addressed under the same prefix on read and write.
        resourceDirectorReaderWriter = new ResourceDirectorReaderWriter(nativeSerializerInfo.getSourceDirectory());

        // Uses the constructor parameter, because the applicationContext field is assigned only on
        // the next statement.
        saveFileFilters = nativeSerializerInfo.getFileFilters(this, applicationContext);

        this.applicationContext = applicationContext;

        this.librarian = rootLibrarian;

        if (addService == null || graphicPropertyService == null) {
            throw new RuntimeException("Native Serializer requires the AddService and GraphicPropertyService! They have not been instantiated yet! " +
                    "You need to move some things around.");
        }

        // Uses the serviceDirector parameter; the field holds the same reference.
        initializeReaderWriter(patternLord, serviceDirector, applicationContext);
        // Protected and called from the constructor, so an override runs before any field
        // initialisers of a subclass have executed.
        initOpenFileFilters();

        // Needs the root librarian's lords, so it must come after rootLibrarian has been checked
        // usable; a null librarian would throw here.
        microblockDefinitionReader = new MicroblockDefinitionReader(rootLibrarian.getChoiceLord(), rootLibrarian.getDisplayedFieldRuleReaderWriterLord(),
                rootLibrarian.getImageLord());
    }

    /**
     * All reader-writers except the defaults one receive the application context; the revision
     * serializer gets a fresh XmlAttributeHelper.
     */
    private void initializeReaderWriter(PatternLord patternLord, ServiceDirector serviceDirector, Foundation.ApplicationContext applicationContext) {
        microblockReaderWriter = new MicroblockReaderWriter(serviceDirector, applicationContext);
        wireReaderWriter = new WireReaderWriter(applicationContext);
        labelReaderWriter = new LabelReaderWriter(applicationContext);
        figureReaderWriter = new FigureReaderWriter(patternLord, applicationContext);
        microblockDefaultsReaderWriter = new MicroblockDefaultsReaderWriter();
        revisionSerializer = new CJVRevisionSerializer(new XmlAttributeHelper());
    }

    /**
     * A single filter under one localized description accepts all three extensions, so any of them
     * can be opened through this serializer.
     */
    protected void initOpenFileFilters() {
        openFileFilters = new ArrayList<FileFilterEx>();
        String filterResourceKey = "control-program-file-description";
        openFileFilters.add(SerializerFormat.getAppropriateFileFilter(this, filterResourceKey, ".equipment",
                ".logic", ".logicsource"));
    }

    @Override
    public String toString() {
        return nativeSerializerInfo.getName();
    }

    /**
     * The unknown interaction is asked for a native file interaction. If it has none, the method
     * returns false without writing or notifying anything.
     */
    @Override
    public boolean serializeOutUsingCorrectInteraction(FileAndFormat fileAndFormat, ControlProgram controlProgramToSave,
                                                       FileSerializationService.SerializeOutUnknownInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {

        NativeOutFileSerializerInteraction nativeOutSerializerInteraction = interaction.getNativeOutFileSerializerInteraction();

        return nativeOutSerializerInteraction != null && serializeOutToSpecificFile(fileAndFormat.file, controlProgramToSave, nativeOutSerializerInteraction, languageLocaleCorrelator, lastEditedBy);
    }

    /**
     * The interaction may be null here; serializeInSpecificFile then returns null immediately.
     */
    public ControlProgram serializeInUsingCorrectInteraction(File file, boolean addToControlProgramLord,
                                                             FileSerializationService.SerializeInUnknownInteraction unknownInteraction, LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        NativeInSerializerInteraction interaction = unknownInteraction.getNativeSerializerInteraction();

        return serializeInSpecificFile(file, addToControlProgramLord, interaction, languageLocaleCorrelator, serializationContext);
    }

    /**
     * Serialize a native file in. Returns null right away if the interaction is null.
     *
     * @param file                    the file to serialize in
     * @param addToControlProgramLord whether or not the serialized-in control program should be added to the active control programs of the control program lord
     * @param languageLocaleCorrelator a correlator for getting human language and locale information
     * @return the serialized-in control program, or null if unsuccessful.
     */
    public ControlProgram serializeInSpecificFile(File file, boolean addToControlProgramLord, NativeInSerializerInteraction interaction,
                                                  LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        ControlProgram controlProgram;

        if (interaction == null) {
            return null;
        }

        if (!file.exists()) {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("File_not_found") +
                    "\n" + file.getAbsolutePath(), (String) null, ErrorLevel.FATAL));
            return null;
        }

        interaction.notifySerializationStarted(file.getName());

        // Created before reading so the read has a target; on any failure it is discarded by
        // setting it to null rather than being registered.
        controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, interaction.getLanguageInfo());

        DataInputter dataInputter = null;
        try {
            // Handed to the zip inputter, which reports missing or mismatching signatures into it;
            // performActualSerializationInFromFile then consults isOverallValid before any content
            // is read.
            NativeSignedZipStreamInputterInteraction signatureInteraction = new NativeSignedZipStreamInputterInteraction(interaction);
            dataInputter = getDataInputter(file, signatureInteraction);

            if (!performActualSerializationInFromFile(file, dataInputter, signatureInteraction, controlProgram, interaction,
                    languageLocaleCorrelator, serializationContext)) {
                controlProgram = null;
            } else {
                controlProgram.setFile(file);
                controlProgram.setTitle(file.getName());

                Class serializerClass = this.getClass();
                controlProgram.setLastFileSerializerClass(serializerClass);

                // Overrides the format version set inside serializeIn from info.xml and the
                // marker: encrypted entries in the zip decide the final value for file reads.
                if (dataInputter.hasEncryptedEntries()) {
                    controlProgram.setFormatVersion(FormatVersion.WithPermissions);
                } else {
                    controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
                }
                // Set after file and title because clearUserLockIfFileHasBeenRenamedInOS runs next
                // on the same program.
                controlProgram.setFileWhenOriginallyOpened(file);

                FileSerializationService.clearUserLockIfFileHasBeenRenamedInOS(controlProgram, applicationContext);

                // Only successful reads are registered with the lord, and registration happens
                // before the opened notification.
                if (addToControlProgramLord) {
                    controlProgramLord.addControlProgram(controlProgram);

                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = interaction.getLanguageInfo().getText("An_umbnknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
            controlProgram = null;
        } finally {
            if (dataInputter != null) {
                try {
                    dataInputter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Receives null when reading failed, so listeners can tell failure from success.
        interaction.notifySerializationComplete(controlProgram);
        return controlProgram;
    }

    /**
     * Protected so a subclass can change the gate. isOverallValid is false both when no signatures
     * were found and when any entry mismatched, so an unsigned archive is rejected as well.
     */
    protected boolean performActualSerializationInFromFile(File file, DataInputter dataInputter,
                                                           NativeSignedZipStreamInputterInteraction signatureInteraction,
                                                           ControlProgram controlProgram, NativeInSerializerInteraction interaction,
                                                           LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        if (!signatureInteraction.isOverallValid()) {
            // report error about illegal signature
            SignatureMismatchErrorHolder error = new SignatureMismatchErrorHolder();
            error.addInvalidEntry(file.getName());
            interaction.reportSerializationError(error);
            return false;
        }

        return serializeInFromNativeFile(file, dataInputter, controlProgram, interaction, languageLocaleCorrelator, serializationContext);
    }

    /**
     * Resources referenced by the program are looked up relative to the file's parent directory,
     * and the bare file name is passed on as the equipment file name used by the upgrade service.
     */
    protected boolean serializeInFromNativeFile(File file, DataInputter dataInputter,
                                                ControlProgram controlProgram, NativeInSerializerInteraction interaction,
                                                LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        FileResourceInputter resourceInputter = new FileResourceInputter(file.getParentFile());
        return serializeIn(dataInputter, controlProgram, interaction, resourceInputter, languageLocaleCorrelator, file.getName(), serializationContext);
    }

    /**
     * Serialize out the control program to a native file
     *
     * @param file the file to serialize out to
     * @param controlProgram the control program to serialize out
     * @param interaction the serialization interaction
     * @return true if and only if the serialize out succeeded
     */
    public boolean serializeOutToSpecificFile(File file, ControlProgram controlProgram,
                                              NativeOutFileSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {
        if (controlProgram == null) {
            return false;
        }

        if (!checkFileNameValidityAndWarnUser(file, interaction)) {
            return false;
        }

        interaction.notifySerializationStarted(file.getName());

        // The lord hears about the save before the backup is taken and before any byte is written.
        controlProgramLord.notifyAboutToSaveControlProgram(controlProgram);

        // May yield null (both later branches test for it); in that case a failed save leaves no
        // file at the destination.
        File backupFile = FileSerializationService.makeBackup(file);        // backup the current file

        boolean success;
        DataOutputterEx dataOutputter = null;
        try {
            // Chooses the encrypted or unencrypted outputter according to
            // FileSerializationService.isEncryptedFileFormat for this program.
            dataOutputter = getDataOutputter(file, controlProgram);

            if (interaction.shouldUpdateCurrentControlProgram()) {
                controlProgram.setLastSavedFileName(file.getName());
                controlProgram.setFile(file);
                controlProgram.setTitle(file.getName());
                controlProgram.setLastFileSerializerClass(this.getClass());
            }

            // For "pump.equipment" this gives "pump", which writeOutControlProgramContents
            // receives as the name.
            String name = Utility.getFileNameMinusExtension(file.getName());

            // Appended before writing so the new revision is part of the revision-history element
            // written to info.xml.
            controlProgram.addRevision(new Revision());

            success = writeOutControlProgramContents(name, dataOutputter, controlProgram, interaction.getTopLevelLogicListToWriteOut(),
                    nativeSerializerInfo, interaction, languageLocaleCorrelator, lastEditedBy);

        } catch (Throwable t) {
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
            success = false;
        }
        // Closed before verification because verifyFileValidity reopens the file from disk and
        // needs the zip to be finished.
        closeStream(dataOutputter);

        if (success) {
            // Only reached when writing succeeded; a verification failure is then handled like a
            // write failure, restoring the backup.
            success = verifyFileValidity(file, backupFile, interaction);
        }

        if (success) {
            // The modified flag is cleared only after the file on disk has been verified.
            controlProgram.clearModified();
            controlProgramLord.notifyControlProgamSaved(controlProgram);

            if (backupFile != null) {
                backupFile.delete();
            }
        } else {
            // Removes the partly written or unverified file; renaming the backup then restores the
            // previous contents under the original name.
            file.delete();
            if (backupFile != null) {
                backupFile.renameTo(file);
            }
        }
        // Fires for both outcomes, after the file system has been put into its final state.
        interaction.notifySerializationComplete(controlProgram);
        return success;
    }

    /**
     * Serialize out to a buffer
     *
     * @param name the name to serialize out the control program with. Note that this may be different from the control program's actual name.
     * @param controlProgram the control program to serialize out
     * @param interaction the serialization interaction
     * @return the bytes making up the serialized out file; if serialization fails, then null
     */
    public byte[] serializeOut(String name, ControlProgram controlProgram, NativeOutSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        boolean success;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
        ZipStreamDataOutputter outputter = new ZipStreamDataOutputter(zipOutputStream);
        UnsecureDataOutputter dataOutputter = new UnsecureDataOutputter(outputter);

        success = serializeOut(dataOutputter, name, controlProgram, interaction, languageLocaleCorrelator, controlProgram.getLastEditedBy());

        // The zip stream is closed first so the archive is complete before the bytes are taken;
        // the close calls swallow their own failures.
        closeStream(zipOutputStream);
        closeStream(dataOutputter);
        closeStream(byteArrayOutputStream);

        if (!success) {
            return null;
        }

        // Taken after closing, so the returned bytes include the finished zip directory.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Serialize out a control program to an open DataOutputter. The owner is responsible for closing the DataOutputter
     *
     * @param name the name to serialize out the control program with. Note that this may be different from the control program's actual name.
     * @param controlProgram the control program to write out
     * @param interaction the serialization interaction
     * @return true if successful
     */
    public boolean serializeOut(DataOutputterEx dataOutputter, String name, ControlProgram controlProgram,
                                NativeOutSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {
        boolean success = false;
        try {
            success = writeOutControlProgramContents(name, dataOutputter, controlProgram, interaction.getTopLevelLogicListToWriteOut(), nativeSerializerInfo,
                    interaction, languageLocaleCorrelator, lastEditedBy);
        } catch (Throwable t) {
            t.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
        }

        interaction.notifySerializationComplete(controlProgram);

        return success;
    }

    /**
     * Serialize in from a buffer that was serialized out from a control program
     *
     * @param byteBuffer the byte array that was retrieved from a buffer-serialized-out control program
     * @param title the title of the control program
     * @param addToControlProgramLord true if the control program loaded from this operation is to be added to the control program library
     * @param interaction the serialize in interaction
     * @return the control program serialized in
     */
    public ControlProgram serializeInFromBuffer(byte[] byteBuffer, String title, boolean addToControlProgramLord, NativeInSerializerInteraction interaction,
                                                LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        ControlProgram controlProgram;

        if (byteBuffer == null) {
            return null;
        }

        // Built before notifySerializationStarted, so a null interaction fails here with an
        // exception instead of being ignored.
        controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, interaction.getLanguageInfo());

        interaction.notifySerializationStarted(title);
        try {
            boolean result = serializeInFromBuffer(byteBuffer, title, controlProgram, interaction, languageLocaleCorrelator, serializationContext);

            if (result) {
                if (addToControlProgramLord) {
                    controlProgramLord.addControlProgram(controlProgram);
                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
                controlProgram.setTitle(title);
                // Cleared because reading can mark the program modified, for example through
                // optimizeWires and setModifiedFromVersion.
                controlProgram.clearModified();
                interaction.notifySerializationComplete(controlProgram);
                return controlProgram;
            }

        } catch (Exception e) {
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
        }

        interaction.notifySerializationComplete(controlProgram);

        return null;
    }

    /**
     * No signature check happens on this path: the bytes are read through a plain
     * ZipStreamDataInputter, and resources come from a BufferResourceInputter instead of the file
     * system.
     */
    protected boolean serializeInFromBuffer(byte[] byteBuffer, String title, ControlProgram controlProgram,
                                            NativeInSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator,
                                            SerializationContext serializationContext) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        ZipStreamDataInputter dataInputter = new ZipStreamDataInputter(zipInputStream);

        BufferResourceInputter resourceInputter = new BufferResourceInputter();

        boolean result = serializeIn(dataInputter, controlProgram, interaction, resourceInputter, languageLocaleCorrelator, title, serializationContext);

        // Streams are closed outermost wrapper first; each close swallows its own failure.
        closeStream(zipInputStream);
        closeStream(bufferedInputStream);
        closeStream(byteArrayInputStream);

        return result;
    }

    /**
     * Serialize in a control progaram from a DataInputter. The caller is responsible for closing the DataInputter.
     *
     * @param dataInputter the DataInputter to serialize in from
     * @param equipmentFileName the name of the file represented by the DataInputter
     * @param addToControlProgramLord true if the control program loaded from this operation is to be added to the control program library
     * @param interaction the serialize in interaction
     * @return the control program serialized in
     */
    public ControlProgram serializeInFromDataInputter(DataInputter dataInputter, String equipmentFileName,
                                                      boolean addToControlProgramLord, NativeInSerializerInteraction interaction,
                                                      LanguageLocaleCorrelator languageLocaleCorrelator,
                                                      SerializationContext serializationContext) {
        ControlProgram controlProgram;

        controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, interaction.getLanguageInfo());

        interaction.notifySerializationStarted(equipmentFileName);
        try {
            BufferResourceInputter resourceInputter = new BufferResourceInputter();

            boolean result = serializeIn(dataInputter, controlProgram, interaction, resourceInputter, languageLocaleCorrelator,
                    equipmentFileName, serializationContext);
            if (result) {
                if (addToControlProgramLord) {
                    controlProgramLord.addControlProgram(controlProgram);
                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
                controlProgram.setTitle(equipmentFileName);
                controlProgram.clearModified();
                interaction.notifySerializationComplete(controlProgram);
                return controlProgram;
            }
        } catch (Exception e) {
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
        }

        interaction.notifySerializationComplete(controlProgram);

        return null;
    }

    @Override
    public boolean serializesToZipBuffer() {
        return true;
    }

    @Override
    public boolean canSerializeOutToBuffer() {
        return true;
    }

    /**
     * Pipeline shared by every read path. Steps run in order: general info (which may swap in an
     * upgraded inputter), permissions marker, source root, source fixers, resources, logic, then
     * the open check. Any step that fails returns false before later steps run.
     */
    private boolean serializeIn(DataInputter dataInputter, ControlProgram controlProgram, NativeInSerializerInteraction interaction,
                                ResourceInputter resourceInputter, LanguageLocaleCorrelator languageLocaleCorrelator, String equipmentFileName,
                                SerializationContext serializationContext) {
        boolean result = false;
        try {

            Statistics statistics = new Statistics();
            // The inputter is replaced here, so every later step reads from the upgraded archive
            // when an upgrade took place.
            dataInputter = readInGeneralInfo(dataInputter, statistics, controlProgram, interaction, equipmentFileName);

            if (dataInputter == null)
                return false;

            Marker marker = readInMarker(dataInputter, interaction, serializationContext, controlProgram);
            if (marker == null) {
                return false;
            }

            // In the AllAccessTool context the editable-by-key state is left as it was; everywhere
            // else it follows whether the marker permits editing by key.
            if (!serializationContext.equals(SerializationContext.AllAccessTool)) {
                controlProgram.setEditableByKey(Manager.isPermittedByKey(PermissionsType.PermitEdit, marker));
            }

            controlProgram.setMarker(marker);
            if (marker.isAutoGenerated()) {
                controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
            } else {
                controlProgram.setFormatVersion(FormatVersion.WithPermissions);
            }

            Element rootElement = getSourceRootElement(dataInputter, interaction);
            if (rootElement != null) {
                // Fixers rewrite the raw XML in place before any reader sees it; the list of
                // fixers already applied is only read later, from the fixed tree.
                SourceFixerRunner sourceFixerRunner = SourceFixerRunner.create();
                sourceFixerRunner.fix(rootElement);

                // Resources are loaded into the program's resource director before the logic, so
                // figures read later through an ImageResourceInputter over that director can find
                // them.
                resourceDirectorReaderWriter.read(dataInputter, rootElement, controlProgram.getResourceDirector(), interaction);

                result = readInControlProgram(rootElement, controlProgram, interaction, resourceInputter, languageLocaleCorrelator);
            }

            // Runs after the whole program is read because it depends on the equipment
            // classification taken from info.xml and from the information directory of the source.
            if (!canOpenThisFile(controlProgram, interaction, serializationContext)) {
                return false;
            }

        } catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }

        return result;
    }

    /**
     * An SQ_PSM program needs a licence token first. The licence property is split on commas and
     * each piece is trimmed, so "abc, sqp_sm ,x" passes while "sqp_sm2" alone does not. The
     * application context then has the final say.
     */
    protected boolean canOpenThisFile(ControlProgram controlProgram, SerializeErrorInteraction interaction, SerializationContext serializationContext) {
        if (controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_SQ_PSM) {
            String licensing = CJProduct.getSecuredProperty(CJProduct.Product.LOGICBUILDER, EquipmentClassification.LICENSE_KEY);
            boolean hasSqpsmLicense = Arrays.stream(licensing.split(",")).anyMatch(s -> s.trim().equals("sqp_sm"));

            if (!hasSqpsmLicense) {
                interaction.reportSerializationError(new ErrorHolder("This control program requires a license to open SQ-PSM equipment classifications.", ErrorLevel.FATAL));
                return false;
            }
        }


        // A non-null ErrorHolder from the application context blocks opening and is reported
        // unchanged.
        ErrorHolder error = applicationContext.canOpenThisFile(controlProgram, serializationContext);

        if (error != null) {
            interaction.reportSerializationError(error);
            return false;
        }

        return true;
    }

    // builds XML without resolving external entities or external DTDs
    private static SAXBuilder createSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // Every XML parse in this class obtains its builder here, so all of them share these
        // settings.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Read in the "general info" in a native format, that exists in the "info.xml" entry
     * We read in a lot of information from the info.xml file here (some of it is redundant with some of the stuff
     * we read from the source.xml file, but at least we read it all in one place
     *
     * @param dataInputter      the DataInputter to read from
     * @param statistics        the statistics to record
     * @param controlProgram    the control program to put all of the information into
     * @param interaction       the serialization interaction
     * @param equipmentFileName the name of the equipment file being read in
     */
    private DataInputter readInGeneralInfo(DataInputter dataInputter, Statistics statistics, ControlProgram controlProgram,
                                           NativeInSerializerInteraction interaction, String equipmentFileName) {
        UpgradeInfo upgradeInfo = checkVersionAndPerformNecessaryUpgrades(dataInputter, controlProgram, interaction, equipmentFileName);

        // Version problems were already reported inside checkVersionAndPerformNecessaryUpgrades,
        // so nothing more is reported here.
        if (!upgradeInfo.isCompatible) {
            return null;
        }

        if (upgradeInfo.upgradedDataInputter != null) {
            dataInputter = upgradeInfo.upgradedDataInputter;
        }

        SAXBuilder builder = createSAXBuilder();
        try {
            EntryInputStreamInfo info = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());

            // Unlike readInVersionInfo, this lookup has no fallback to a top-level info.xml.
            if (info == null) {
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                        interaction.getLanguageInfo().getText("Cannot-determine-file-version"), ErrorLevel.FATAL));
                return null;
            }

            // Parsed directly from the entry stream; the info entry is written plain, without
            // cipherEntry, so no decryption step is needed.
            Document doc = builder.build(info.inputStream);

            Element rootElement = doc.getRootElement();

            // These counts are read only into the local Statistics object passed in, not into the
            // program.
            Element statisticsElement = rootElement.getChild("statistics");
            statistics.numberOfAnyMicroblocks = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-microblocks", statistics.numberOfAnyMicroblocks);
            statistics.numberOfWires = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-wires", statistics.numberOfWires);
            statistics.numberOfLabels = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-labels", statistics.numberOfLabels);
            statistics.numberOfFigures = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-figures", statistics.numberOfFigures);

            Element description = rootElement.getChild("description");
            if (description != null) {
                controlProgram.setDescription(description.getAttributeValue("value"));
            }

            // The locked state is set only when true, but wasLockedWhenOpened records the value
            // either way.
            Element lockedFromUserElement = rootElement.getChild("is-locked-from-user");
            if (lockedFromUserElement != null) {
                boolean isLocked = JDomUtility.getAttributeAsBoolean(lockedFromUserElement, "value", false);
                if (isLocked) {
                    controlProgram.setLockedFromUser(ControlProgram.LockedState.locked);
                }
                controlProgram.setWasLockedWhenOpened(isLocked);
            }

            // The flag and signature are stored together. The writer emits this element only when
            // rules are overridden and a signature exists.
            Element areZNRulesOverriddenElement = rootElement.getChild("are-zn-rules-overridden");
            if (areZNRulesOverriddenElement != null) {
                boolean areZNRulesOverridden = JDomUtility.getAttributeAsBoolean(areZNRulesOverriddenElement, "value", false);
                String overrideSignature = areZNRulesOverriddenElement.getAttributeValue("zn-lock-signature");
                controlProgram.setZNRulesOverriden(areZNRulesOverridden, overrideSignature);
            }

            Element createdByElement = rootElement.getChild("created-by");
            if (createdByElement != null) {
                controlProgram.setCreatedBy(createdByElement.getAttributeValue("value"));
            }

            Element lastEditedByElement = rootElement.getChild("last-edited-by");
            if (lastEditedByElement != null) {
                controlProgram.setLastEditedBy(lastEditedByElement.getAttributeValue("value"));
            }

            // Passed to the revision serializer even when the element is absent.
            Element revisionHistoryElement = rootElement.getChild("revision-history");
            controlProgram.setRevisionHistory(revisionSerializer.deserializeRevisionHistory(revisionHistoryElement));

            Element lastSavedFileNameElement = rootElement.getChild("last-saved-file-name");
            if (lastSavedFileNameElement != null) {
                controlProgram.setLastSavedFileName(lastSavedFileNameElement.getAttributeValue("value"));
            }

            // The image comes from the "icon/" entry written by writeOutAlternateIconImage; if it
            // cannot be loaded, no alternate icon is set.
            Element alternateIconElement = rootElement.getChild("alternate-icon");
            if (alternateIconElement != null) {
                String imageName = alternateIconElement.getAttributeValue("file-name");
                String displayName = alternateIconElement.getAttributeValue("display-name");
                BufferedImage alternateIconImage = readInAlternateIconImage(dataInputter, imageName, interaction);
                if (alternateIconImage != null) {
                    EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon = new EquipmentIconUtility.EquipmentIcon(alternateIconImage, imageName, displayName);
                    controlProgram.setAlternateEquipmentIcon(alternateEquipmentIcon);
                }
            }

            // Boolean.parseBoolean gives false for anything except "true" in any case, including a
            // missing attribute.
            Element isGenericElement = rootElement.getChild("is-generic");
            if (isGenericElement != null) {
                String value = isGenericElement.getAttributeValue("value");
                controlProgram.setGeneric(Boolean.parseBoolean(value));
            }

            Element useUnitaryNaming = rootElement.getChild("use_unitary_naming");
            if (useUnitaryNaming != null) {
                String value = useUnitaryNaming.getAttributeValue("value");
                controlProgram.setUseUnitaryNaming(Boolean.parseBoolean(value));
            }

            // Starts from WithoutPermissions and passes that as the fallback to getFromKey. The
            // element name must match writeOutGeneralInfoDOM exactly, spelling included.
            FormatVersion formatVersion = FormatVersion.WithoutPermissions;
            Element fileFormatVersionElement = rootElement.getChild("serialier-format-version");
            if (fileFormatVersionElement != null) {
                String formatKey = fileFormatVersionElement.getAttributeValue("value");
                formatVersion = FormatVersion.getFromKey(formatKey, formatVersion);
            }
            controlProgram.setFormatVersion(formatVersion);

            // Overwritten later by readInControlProgramInformation, which sets the classification
            // again from the source's compile-type attribute.
            Element equipmentClassificationElement = rootElement.getChild("equipment_classification");
            if (equipmentClassificationElement != null) {
                controlProgram.setEquipmentClassification(EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassificationElement.getAttributeValue("value")));
            }

            return dataInputter;

        } catch (Throwable t) {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                    interaction.getLanguageInfo().getText("Cannot-determine-file-version"), t, ErrorLevel.FATAL));
            return null;
        }
    }

    /**
     * Fills the program's own VersionInfo object in place and pairs it with the minimum version
     * the microblocks require. Returns null after reporting when the entry is missing, unparseable
     * or its version-info element is incomplete.
     */
    private VersionInfoEx readInVersionInfo(DataInputter dataInputter, ControlProgram controlProgram, NativeInSerializerInteraction interaction) {

        SAXBuilder builder = createSAXBuilder();
        try {
            EntryInputStreamInfo info = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());

            // The configured info path is tried first, then an "info.xml" entry at the top level
            // of the archive.
            if (info == null) {
                // fall back to an "info.xml" entry at the top level

                info = dataInputter.getInputStream("info.xml");
                if (info == null) {
                    interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                            interaction.getLanguageInfo().getText("Cannot-determine-file-version"), ErrorLevel.FATAL));
                    return null;
                }
            }

            Document doc = builder.build(info.inputStream);

            Element rootElement = doc.getRootElement();

            VersionInfo versionInfo = controlProgram.getVersionInfo();
            if (!readInVersionInformation(rootElement, versionInfo, interaction)) {
                return null;
            }

            Element minimumLogicBuilderVersionElement = rootElement.getChild("minimum-logic-builder-version");
            // A missing element yields the default of -99999.
            float minimumLogicBuilderVersionRequiredByMicroblocks = JDomUtility.getAttributeAsFloat(minimumLogicBuilderVersionElement, "value", -99999f);

            return new VersionInfoEx(versionInfo, minimumLogicBuilderVersionRequiredByMicroblocks);

        } catch (Exception e) {
            e.printStackTrace();

            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
            return null;
        }
    }

    /**
     * Carries the parsed version info together with the microblock minimum, so the version checks
     * need only one read of the entry.
     */
    private class VersionInfoEx {
        VersionInfo versionInfo;
        float minimumLogicBuilderVersionRequiredByMicroblocks;

        public VersionInfoEx(VersionInfo versionInfo, float minimumLogicBuilderVersionRequiredByMicroblocks) {
            this.versionInfo = versionInfo;
            this.minimumLogicBuilderVersionRequiredByMicroblocks = minimumLogicBuilderVersionRequiredByMicroblocks;
        }
    }

    /**
     * Defaults to compatible with no replacement inputter; checkVersionAndPerformNecessaryUpgrades
     * clears isCompatible on every rejection.
     */
    private class UpgradeInfo {
        boolean isCompatible = true;
        DataInputter upgradedDataInputter = null;
    }

    /**
     * When the version cannot be read or is not current, the upgrade service rewrites the archive
     * and the version is read again. The result must then be current, not prerelease, and not
     * require microblocks newer than this application; any failure is reported and marks the
     * result incompatible.
     */
    private UpgradeInfo checkVersionAndPerformNecessaryUpgrades(DataInputter dataInputter, ControlProgram controlProgram,
                                                                 final NativeInSerializerInteraction interaction,
                                                                 String equipmentFileName) {
        VersionInfoEx versionInfo = readInVersionInfo(dataInputter, controlProgram, interaction);
        UpgradeInfo upgradeInfo = new UpgradeInfo();

        // A null result has already been reported by readInVersionInfo, but an upgrade is still
        // attempted, since the upgraded archive may be readable.
        if (versionInfo == null || !isCurrentVersion(versionInfo.versionInfo.getFileFormatVersion())) {
            UpgradeService upgradeService = serviceDirector.getService(UpgradeService.class);

            upgradeInfo.upgradedDataInputter = upgradeService.upgrade(dataInputter, 7.0f,
                    new UpgradeService.UpgradeInteration() {
                        @Override
                        public void reportError(String error) {
                            interaction.reportSerializationError(new ErrorHolder(error, ErrorLevel.FATAL));
                        }
                    }, equipmentFileName);

            // A null inputter from the upgrade service means it could not upgrade; its own errors
            // arrive through reportError above.
            if (upgradeInfo.upgradedDataInputter == null) {
                String details = "This file is not compatible with this version of LogicBuilder.";
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"), details, ErrorLevel.FATAL));
                upgradeInfo.isCompatible = false;
                return upgradeInfo;
            }

            // Affects only the re-read below; the caller receives the upgraded inputter through
            // upgradeInfo.
            dataInputter = upgradeInfo.upgradedDataInputter;

            versionInfo = readInVersionInfo(dataInputter, controlProgram, interaction);
        }

        if (versionInfo == null || !isCurrentVersion(versionInfo.versionInfo.getFileFormatVersion())) {
            String details = "This file is not compatible with this version of LogicBuilder";
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"), details, ErrorLevel.FATAL));
            upgradeInfo.isCompatible = false;
            return upgradeInfo;
        }

        // readInVersionInformation treats a missing is-prerelease-version attribute as true, so
        // files lacking the flag are rejected here.
        if (versionInfo.versionInfo.isPrereleaseVersion()) {
            String details = "This file was made with a pre-released version of LogicBuilder and is not supported in released versions of LogicBuilder. We apologize for any inconvenience.";
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"), details, ErrorLevel.FATAL));
            upgradeInfo.isCompatible = false;
            return upgradeInfo;
        }

        // Unlike the checks above, this one does not return at once, but the incompatible flag
        // still stops the caller.
        if (versionInfo.minimumLogicBuilderVersionRequiredByMicroblocks > LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION) {
            interaction.reportSerializationError(new ErrorHolder("Unsupported Microblock Version", "This file uses microblocks that require a newer version of LogicBuilder.", ErrorLevel.FATAL));
            upgradeInfo.isCompatible = false;
        }

        return upgradeInfo;
    }

    /**
     * No program is refused by this serializer.
     */
    public boolean canSerializeOut(ControlProgram controlProgram) {
        return true;
    }

    /**
     * Order matters. Value sets come before any microblock because readers take the value set
     * lord. Definition maps come before logic blocks. Connections and wire optimization need every
     * nested block read. Orders and graphic properties need the microblocks present. Fixers run
     * last, on the finished program.
     */
    private boolean readInControlProgram(Element rootElement, ControlProgram controlProgram, NativeInSerializerInteraction interaction,
                                         ResourceInputter resourceInputter, LanguageLocaleCorrelator languageLocaleCorrelator) {
        if (rootElement == null)
            return false;

        // A wrong root reports a fatal error and skips all reading.
        if (!rootElement.getName().equals("SOURCE")) {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                    interaction.getLanguageInfo().getText("missing_correct_root"), ErrorLevel.FATAL));
        } else {
            readInControlProgramInformation(rootElement, controlProgram);
            readInValueSets(rootElement, controlProgram, interaction);

            // Filled with definition defaults keyed by string, then consulted by every microblock
            // read.
            HashMap<String, Element> defaultsHashMap = new HashMap<String, Element>();
            readInAllMicroblockDefinitions(rootElement, defaultsHashMap, interaction);

            // Consumed by readMultiblockLogicBlock as each definition's logic is read.
            HashMap<MultiblockDefinition, Element> multiblockDefinitions = readInAllMultiblockDefinitions(rootElement, controlProgram);
            // Starts at the program's top logic block; readMultiblockLogicBlock steps in and out
            // around each nested read.
            MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());

            // Collects wires that the wire reader flags for optimization, grouped by the logic
            // list they belong to; optimizeWires consumes it.
            WireReaderWriter.WireOptimizeTracker requiresPostSerializationOptimization = new WireReaderWriter.WireOptimizeTracker();

            // Passed to every microblock read at every nesting level; readInMenuOrder resolves ids
            // through it, so menu entries can point at microblocks inside multiblocks.
            HashMap<Long, Microblock> idToMicroblockMap = new HashMap<Long, Microblock>();
            readInLogicBlock(rootElement, controlProgram.getLogicBlock(), controlProgram, defaultsHashMap, interaction,
                    resourceInputter, heritage, multiblockDefinitions, languageLocaleCorrelator, controlProgram.getGraphicInfo(),
                    requiresPostSerializationOptimization, idToMicroblockMap);
            // Runs after every nested block is read, so each multiblock's receptacles are
            // refreshed from its complete contents before connections are rebuilt.
            updateMultiblockConnections(controlProgram.getLogicBlock(), controlProgram.getValueSetLord());
            optimizeWires(controlProgram, requiresPostSerializationOptimization);

            readInGraphicProperties(rootElement, controlProgram, interaction);
            readInOutGeneralProperties(rootElement, controlProgram);

            readInEditOrder(rootElement, controlProgram.getLogicBlock());
            readInMenuOrder(rootElement, controlProgram, idToMicroblockMap);
            readInExecutionOrder(rootElement, controlProgram, controlProgram.getLogicBlock());
            readCustomChoices(rootElement, interaction);

            readInAppliedFixers(rootElement, controlProgram);
            readInAppliedSourceFixers(rootElement, controlProgram);
            // Runs after the applied-fixer ids have been loaded into the program that the runner
            // receives.
            FixRunner fixRunner = FixRunner.create();
            fixRunner.fix(controlProgram);

            setModifiedFromVersion(controlProgram);
        }

        return true;
    }

    /**
     * Depth first: each multiblock in this list has its receptacles refreshed without connecting
     * and its inner block processed, before this list's connections are removed and remade. Inner
     * lists are therefore reconnected before the list that contains them.
     */
    private void updateMultiblockConnections(LogicBlock logicBlock, ValueSetIdentifierLord valueSetIdentifierLord) {
        MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);

        LogicList logicList = logicBlock.getLogicList();
        for (Multiblock multiblock : logicList.getMultiblocks()) {
            // update the receptacles so that we have that correct number set on the multiblock
            multiblockShapeService.refreshReceptaclesMakeNoConnections(multiblock, logicList, XeikonSerializer.dummyDisplayedFieldEditorInfo, valueSetIdentifierLord.getDefaultValueSetIdentifier());

            updateMultiblockConnections(multiblock.getLogicBlock(), valueSetIdentifierLord);
        }

        // Old connections are cleared first so the assistant below builds them all afresh from the
        // current receptacles.
        ConnectionAssistant.removeConnections(logicList);

        LogicBlockConnectionAssistant logicBlockConnectionAssistant = new LogicBlockConnectionAssistant(logicList, logicList);
        logicBlockConnectionAssistant.makeConnections();
    }

    /**
     * Read in all of the value sets -- in particular reading into the value set lord of the ControlProgram
     * the value sets that were read in from the file, and set the default value set accordingly
     *
     * @param rootElement the root element corresponding to the SOURCE
     * @param controlProgram the control program to read the value sets into
     * @param errorInteraction a SerializeErrorInteraction to notify error listeners if there are errors
     */
    private void readInValueSets(Element rootElement, ControlProgram controlProgram, SerializeErrorInteraction errorInteraction) {
        controlProgram.getValueSetLord().removeAllValueSets();

        Element valueSetDirectoryElement = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "value-sets");
        // The value-sets directory is used without a null check, so a source without it throws and
        // serializeIn reports the exception.
        List children = valueSetDirectoryElement.getChildren("value-set");
        if (children.size() > 1 && !Feature.ValueSets.isSupported()) {
            errorInteraction.reportSerializationError(new ErrorHolder(errorInteraction.getLanguageInfo().getText("Unsupported_Control_Program"),
                    errorInteraction.getLanguageInfo().getText("multiple_program_defaults_not_supported"),
                    ErrorLevel.FATAL, ErrorType.ValueSetsNotSupported));
            return;
        }

        for (Object child : children) {
            Element valueSetElement = (Element) child;
            String id = valueSetElement.getAttributeValue("value");
            String description = valueSetElement.getAttributeValue("description");
            boolean isDefault = JDomUtility.getAttributeAsBoolean(valueSetElement, "is-default", false);
            String localeID = valueSetElement.getAttributeValue("locale");
            // Reverses the Locale.toString form written by writeOutValueSetInformation.
            Locale locale = LanguageManager.createLocaleFromString(localeID);
            boolean isMetric = JDomUtility.getAttributeAsBoolean(valueSetElement, "metric", false);

            ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().createValueSet(id,
                    isDefault, XeikonSerializer.dummyDisplayedFieldEditorInfo, locale, isMetric);
            valueSetIdentifier.setDescription(description);
        }
    }

    /**
     * Read in all of the MicroblockDefinitions from the source file; store them using a hash map that
     * we've created to hold these definitions (so that future readers can read in the microblock instances)
     *
     * @param parentElement the root element containing the microblock definitions
     * @param defaultsHashMap the hash map to put the microcblock definition to, for later
     *                        reading in
     * @param interaction the interaction used to report read errors
     */
    private void readInAllMicroblockDefinitions(Element parentElement, final HashMap<String, Element> defaultsHashMap, NativeInSerializerInteraction interaction) {
        Element defaultsDirectory = JDomUtility.getChild(parentElement, "DIR", "reference-name",
                "defaults");

        if (defaultsDirectory == null) {
            return;
        }

        for (Object child : defaultsDirectory.getChildren("DIR")) {
            Element defaultsElement = (Element) child;
            microblockDefaultsReaderWriter.read(defaultsElement, defaultsHashMap, interaction);
        }
    }

    /**
     * Read in all of the MultiblockDefinitions contained in the SOURCE from the source file;
     * returns a hash map with the MultiblockDefinitions that were found
     *
     * @param parentElement the root element containing the multiblock definitions
     * @return the <code>HashMap</code> that was created
     */
    private HashMap<MultiblockDefinition, Element> readInAllMultiblockDefinitions(Element parentElement, ControlProgram controlProgram) {
        HashMap<MultiblockDefinition, Element> hashMap = new HashMap<MultiblockDefinition, Element>();

        Element multiblockDirectory = JDomUtility.getChild(parentElement, "DIR", "reference-name",
                "multiblocks");

        if (multiblockDirectory == null) {
            return hashMap;
        }

        // read in regular multiblock definitions
        List multiblockElements = multiblockDirectory.getChildren("multiblock-definition");
        if (!multiblockElements.isEmpty()) {
            readInMultiblocks(multiblockElements, false, hashMap, controlProgram);
        }

        // read in secure multiblock definitions
        List secureMultiblockElements = multiblockDirectory.getChildren("secure-multiblock-definition");
        if (!secureMultiblockElements.isEmpty()) {
            readInMultiblocks(secureMultiblockElements, true, hashMap, controlProgram);
        }

        return hashMap;
    }

    /**
     * The isSecure argument does not affect what this loop does.
     */
    private void readInMultiblocks(List multiblockElements, boolean isSecure, HashMap<MultiblockDefinition, Element> hashMap, ControlProgram controlProgram) {
        for (Object multiblockElement : multiblockElements) {
            Element multiblockDefinitionElement = (Element) multiblockElement;
            String referenceName = multiblockDefinitionElement.getAttributeValue("reference-name");
            String minimumVersion = multiblockDefinitionElement.getAttributeValue("minimum-logic-builder-version");
            // readMultiblockLogicBlock later looks elements up by the definition a read multiblock
            // returns, so it must compare equal, as a map key, to the one created here.
            MultiblockDefinition definition = controlProgram.getLibrarian().instantiateNewMultiblockDefinition(referenceName);
            // A missing minimum-logic-builder-version attribute makes parseFloat throw, which
            // aborts the whole read through serializeIn's catch.
            definition.setMinimumVersion(Float.parseFloat(minimumVersion));
            hashMap.put(definition, multiblockDefinitionElement);
        }
    }

    /**
     * Within one block the order is: microblocks, meta microblocks (which attach to microblocks by
     * reference name), wires, labels, figures, and groups last, since groups look up members that
     * must already exist.
     */
    private void readInLogicBlock(Element rootElement, LogicBlock logicBlock, ControlProgram controlProgram,
                                  HashMap<String, Element> defaultsHashMap, NativeInSerializerInteraction interaction,
                                  ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                                  HashMap<MultiblockDefinition, Element> multiblockDefinitions,
                                  LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                                  WireReaderWriter.WireOptimizeTracker requiresPostSerializationOptimization,
                                  HashMap<Long, Microblock> idToMicroblockMap) {

        readInMicroblocks(logicBlock, rootElement, controlProgram, controlProgram.getValueSetLord(), defaultsHashMap, interaction, heritage, multiblockDefinitions,
                resourceInputter, controlProgram.getResourceDirector(), languageLocaleCorrelator, graphicInfo, requiresPostSerializationOptimization, controlProgram, idToMicroblockMap);

        readInMetaMicroblocks(logicBlock, rootElement, controlProgram, controlProgram.getValueSetLord(), defaultsHashMap, interaction, heritage,
                controlProgram.getResourceDirector(), languageLocaleCorrelator, graphicInfo, controlProgram, idToMicroblockMap);

        readInWires(logicBlock, rootElement, controlProgram.getLibrarian(), controlProgram.getValueSetLord(), interaction, resourceInputter, heritage, controlProgram.getResourceDirector(),
                languageLocaleCorrelator, graphicInfo, requiresPostSerializationOptimization, controlProgram);
        // Labels use the caller's resource inputter; figures below use an ImageResourceInputter
        // over the program's resource director instead.
        readInObjects(labelReaderWriter, logicBlock, rootElement, controlProgram.getLibrarian(), "labels",
                "label", controlProgram.getValueSetLord(), interaction, resourceInputter, heritage,
                controlProgram.getResourceDirector(), languageLocaleCorrelator, graphicInfo, controlProgram);
        readInObjects(figureReaderWriter, logicBlock, rootElement, controlProgram.getLibrarian(), "figures",
                "figure", controlProgram.getValueSetLord(), interaction, new ImageResourceInputter(controlProgram.getResourceDirector()),
                heritage, controlProgram.getResourceDirector(), languageLocaleCorrelator, graphicInfo, controlProgram);

        readInGroups(rootElement, logicBlock.getLogicList());
    }

    /**
     * Each multiblock read from this directory immediately has its definition's logic read, before
     * the next sibling microblock, so nesting is handled depth first.
     */
    private void readInMicroblocks(LogicBlock parentLogicBlock, Element parentElement, ControlProgram controlProgram, ValueSetIdentifierLord valueSetIdentifierLord,
                                   HashMap<String, Element> defaultsHashMap, NativeInSerializerInteraction interaction,
                                   MultiblockHeritageStack heritage, HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions,
                                   ResourceInputter resourceInputter, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                                   GraphicPropertyService.GraphicInfo graphicInfo, WireReaderWriter.WireOptimizeTracker requiresPostSerializationOptimization,
                                   RnetMenuOrderContainer rnetMenuOrderContainer, HashMap<Long, Microblock> idToMicroblockMap) {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");

        if (directoryElement == null) {
            return;
        }

        for (Object child : directoryElement.getChildren("microblock")) {
            Element microblockElement = (Element) child;
            Microblock microblock = microblockReaderWriter.read(microblockElement, addService, controlProgram.getLibrarian(),
                    parentLogicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo, valueSetIdentifierLord, defaultsHashMap, interaction,
                    heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, rnetMenuOrderContainer, idToMicroblockMap, controlProgram);
            if (microblock != null && microblock.isMultiblock()) {
                readMultiblockLogicBlock((Multiblock) microblock, parentLogicBlock, controlProgram, resourceInputter, valueSetIdentifierLord, defaultsHashMap,
                        interaction, heritage, remainingMultiblockDefinitions, languageLocaleCorrelator, graphicInfo, requiresPostSerializationOptimization, idToMicroblockMap);
            }
        }

    }

    /**
     * The parent attribute names a microblock in the same logic block. A blank or missing parent
     * puts the meta microblock on the program; an unknown parent drops it; reads that are not meta
     * microblocks are ignored.
     */
    private void readInMetaMicroblocks(LogicBlock parentLogicBlock, Element parentElement, ControlProgram controlProgram,
                                       ValueSetIdentifierLord valueSetIdentifierLord, HashMap<String, Element> defaultsHashMap,
                                       NativeInSerializerInteraction interaction, MultiblockHeritageStack heritage, ResourceDirector resourceDirector,
                                       LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                                       RnetMenuOrderContainer rnetMenuOrderContainer, HashMap<Long, Microblock> idToMicroblockMap) {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "meta-microblocks");
        if (directoryElement == null) {
            return;
        }

        // Always the top logic block's list, even when this method is reading a nested block.
        ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();

        for (Object child : directoryElement.getChildren("microblock")) {
            Element microblockElement = (Element) child;
            String parent = microblockElement.getAttributeValue(NativeFormatConstants.PARENT);
            Microblock microblock = microblockReaderWriter.read(microblockElement, addService, controlProgram.getLibrarian(),
                    parentLogicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo, valueSetIdentifierLord, defaultsHashMap, interaction,
                    heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, rnetMenuOrderContainer, idToMicroblockMap, controlProgram);
            if (microblock != null && microblock.isMetaMicroblock()) {
                if (parent != null && !"".equals(parent.trim())) {
                    Microblock parentMicroblock = parentLogicBlock.getMicroblock(parent);
                    if (parentMicroblock != null) {
                        parentMicroblock.addMetaMicroblock((MetaMicroblockInstance) microblock);
                    }
                } else {
                    programMetaMicroblocks.add((MetaMicroblockInstance) microblock);
                }
            }
        }
    }

    /**
     * Each definition's logic is read at most once. The element is removed from the map after the
     * first instance claims it, so a second instance of the same definition finds nothing and
     * returns after stepping out again.
     */
    private void readMultiblockLogicBlock(Multiblock multiblock, LogicBlock logicBlockContainingMultiblock, ControlProgram controlProgram, ResourceInputter resourceInputter,
                                          ValueSetIdentifierLord valueSetIdentifierLord, HashMap<String, Element> defaultsHashMap, NativeInSerializerInteraction interaction,
                                          MultiblockHeritageStack heritage, HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions,
                                          LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                                          WireReaderWriter.WireOptimizeTracker requiresPostSerializationOptimization, HashMap<Long, Microblock> idToMicroblockMap) {

        heritage.stepIntoMultiblock(multiblock);
        MultiblockDefinition multiblockDefinition = (MultiblockDefinition) multiblock.getMicroblockDefinition();
        Element multiblockDefinitionElement = remainingMultiblockDefinitions.get(multiblockDefinition);

        // Every exit steps back out, keeping the heritage stack balanced.
        if (multiblockDefinitionElement == null) {
            heritage.stepOutOfMultiblock();
            return;
        }
        remainingMultiblockDefinitions.remove(multiblockDefinition);

        // Matches the logic-block child that writeOutSingleMultiblockDefinition creates.
        Element logicBlockElement = multiblockDefinitionElement.getChild("logic-block");

        // Recursive, with the same map, so definitions nested inside this one are also consumed
        // only once.
        readInLogicBlock(logicBlockElement, multiblockDefinition.getLogicBlock(), controlProgram, defaultsHashMap, interaction,
                resourceInputter, heritage, remainingMultiblockDefinitions, languageLocaleCorrelator, graphicInfo, requiresPostSerializationOptimization, idToMicroblockMap);
        heritage.stepOutOfMultiblock();
    }

    /**
     * Generic loop for directories whose objects go through a DOMReaderWriter; a missing directory
     * reads nothing.
     */
    private void readInObjects(DOMReaderWriter domReaderWriter, LogicBlock logicBlock, Element parentElement, Librarian librarian,
                               String dirReferenceName, String objectTag, ValueSetIdentifierLord valueSetIdentifierLord,
                               NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                               ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                               ControlProgram controlProgram) {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", dirReferenceName);

        if (directoryElement == null) {
            return;
        }

        for (Object o : directoryElement.getChildren(objectTag)) {
            Element objectElement = (Element) o;
            domReaderWriter.read(objectElement, serviceDirector, addService, librarian, logicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    valueSetIdentifierLord, interaction, resourceInputter, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, controlProgram);
        }
    }

    private void readInWires(LogicBlock logicBlock, Element parentElement, Librarian librarian, ValueSetIdentifierLord valueSetIdentifierLord,
                             NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                             ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                             WireReaderWriter.WireOptimizeTracker requiresPostSerializationOptimization,
                             ControlProgram controlProgram) {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "wires");

        if (directoryElement == null) {
            return;
        }

        // Reference names of wires already in the list before this directory is read; the wire
        // reader receives the set with each wire.
        Set<String> peerReferenceNames = logicBlock.getLogicList().getWires().stream()
                .map(Wire::getReferenceName)
                .collect(Collectors.toCollection(HashSet::new));

        for (Object o : directoryElement.getChildren("wire")) {
            Element objectElement = (Element) o;
            wireReaderWriter.read(objectElement, serviceDirector, addService, librarian, logicBlock,
                    XeikonSerializer.dummyDisplayedFieldEditorInfo, valueSetIdentifierLord, interaction, resourceInputter, heritage, resourceDirector,
                    languageLocaleCorrelator, graphicInfo, requiresPostSerializationOptimization, controlProgram, peerReferenceNames);
        }
    }

    /**
     * The fully-grouped flag defaults to false when the attribute is missing; each group element
     * becomes one Group.
     */
    private void readInGroups(Element parentElement, LogicList logicList) {

        Element groupRootElement = JDomUtility.getChild(parentElement, "DIR", "reference-name",
                "groups");

        if (groupRootElement == null) {
            return;
        }

        boolean isLogicFullyGrouped = JDomUtility.getAttributeAsBoolean(groupRootElement, "is-logic-grouped", false);

        logicList.getGroupings().setLogicFullyGrouped(isLogicFullyGrouped);

        @SuppressWarnings("unchecked")
        List<Element> groupElementList = groupRootElement.getChildren("group");

        for (Element groupElement : groupElementList) {
            readInGroup(groupElement, logicList);
        }
    }

    private void readInGroup(Element groupElement, LogicList logicList) {

        // Microblock members are stored by unique id and parsed as long, so a missing or
        // non-numeric id throws; the other kinds are looked up by reference name.
        List<Microblock> microblocks = readGroupMembers(groupElement, logicList, "microblock",
                (l, id) -> l.getMicroblock(Long.parseLong(id)));
        List<Wire> wires = readGroupMembers(groupElement, logicList, "wire", LogicList::getWire);
        List<Label> labels = readGroupMembers(groupElement, logicList, "label", LogicList::getLabel);
        List<Figure> figures = readGroupMembers(groupElement, logicList, "figure", LogicList::getFigure);

        Group group = new Group(microblocks, wires, labels, figures);

        logicList.getGroupings().addGroup(group);
    }

    /**
     * Members that cannot be found are printed and skipped, so the group is still created with the
     * members that remain.
     */
    private <T> List<T> readGroupMembers(Element groupElement, LogicList logicList, String tag, BiFunction<LogicList, String, T> finder) {
        List<T> items = new ArrayList<>();

        List<Element> itemElementList = groupElement.getChildren(tag);
        for (Element itemElement : itemElementList) {
            String id = itemElement.getAttributeValue("id");

            T item = finder.apply(logicList, id);
            if (item != null) {
                items.add(item);
            } else {
                System.out.println("Failed to locate group member '" + id + "' (" + tag + ")");
            }
        }

        return items;
    }

    public boolean canSerializeIn(File file) {
        // Matches the file name's extension against the save filters.
        return Utility.hasExtension(file.getName(), saveFileFilters);
    }

    public List<FileFilterEx> getSaveFileFilters() {
        return saveFileFilters;
    }

    public List<FileFilterEx> getOpenFileFilters() {
        return openFileFilters;
    }

    public File ensureFileHasCorrectExtensionAndCase(File file) {
        // Files without an accepted extension get ".equipment"; ".equipment" and ".logicsymbol"
        // are accepted as they are.
        return FileSerializationService.ensureFileHasCorrectExtension(file, ".equipment", new String[]{".equipment", ".logicsymbol"}, true);
    }

    /**
     * Order of entries: optional preview, source, marker, version text, then the info entry last.
     * The info DOM is built first because building it updates the program's version info and may
     * write the icon entry. Any failure returns false, leaving already written entries for the
     * caller to clean up.
     */
    protected boolean writeOutControlProgramContents(String name, DataOutputterEx dataOutputter,
                                                     ControlProgram controlProgram, LogicList itemsToSerialize, NativeSerializerInfo serializerInfo,
                                                     NativeOutSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {
        Point previewImageOffset = null;
        if (interaction.shouldIncludePreviewImage()) {
            previewImageOffset = writeOutPreviewImage(controlProgram.getValueSetLord(), dataOutputter, itemsToSerialize, interaction);
        }

        Document infoDocument = writeOutGeneralInfoDOM(dataOutputter, controlProgram, itemsToSerialize, lastEditedBy, previewImageOffset);

        // Null only when value sets cannot be written, in which case nothing further is written.
        Document sourceDocument = writeOutControlProgramDOM(dataOutputter, controlProgram, itemsToSerialize, interaction);

        if (sourceDocument == null) {
            return false;
        }

        if (!writeOutMarker(dataOutputter, controlProgram, interaction)) {
            return false;
        }

        if (!writeOutVersionText(dataOutputter, controlProgram, interaction)) {
            return false;
        }

        // Source goes through cipherEntry and info through writeEntry, matching readers that parse
        // info directly and pass source through readDocumentFromStream.
        if (writeDocumentToStream(dataOutputter, sourceDocument, serializerInfo.getSourceDirectory() + "source.xml",
                interaction, true)) {
            if (writeDocumentToStream(dataOutputter, infoDocument, serializerInfo.getInfoXMLEntryPath(), interaction, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Paints a copy of the items so the real list is untouched. The image matches the items'
     * bounding rectangle, or a 50 by 50 square at the origin when they have none. A failure is
     * only a warning; the offset is returned regardless.
     */
    protected Point writeOutPreviewImage(ValueSetIdentifierLord valueSetIdentifierLord, DataOutputterEx dataOutputter,
                                         LogicList itemsToSerialize, NativeOutSerializerInteraction interaction) {
        LogicListInstance copyOfLogicList = new LogicListInstance();
        itemsToSerialize.copyTo(copyOfLogicList);

        // Fill the entire area with black. Any area that is not inside the bounding box gets filled with black
        Rectangle rectangle = copyOfLogicList.calculateSmallestRectangle(false);
        if (rectangle == null) {
            rectangle = new Rectangle(0, 0, 50, 50);
        }

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion(rectangle);

        BufferedImage image = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.black);
        graphics.fill(rectangle);

        // Shifts drawing so the rectangle's corner lands at the image origin. For a rectangle at
        // (100, 40) sized 300 by 200, the image is 300 by 200, an item at (100, 40) is drawn at
        // (0, 0), and the point (100, 40) is returned.
        graphics.translate(-rectangle.x, -rectangle.y);
        copyOfLogicList.paint(graphics, 1.0f, dirtyRegion, valueSetIdentifierLord.getDefaultValueSetIdentifier());

        graphics.dispose();
        ByteArrayOutputStream outputStream;
        try {
            outputStream = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", outputStream);
            String entryName = nativeSerializerInfo.getSourceDirectory() + "preview.png";
            // Stored beside source.xml under the source directory and written through cipherEntry.
            dataOutputter.cipherEntry(entryName, outputStream.toByteArray());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            String message = interaction.getLanguageInfo().getText("failed-to-create-preview");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.WARNING));
        }
        return new Point(rectangle.x, rectangle.y);
    }

    /**
     * Serializes the document to bytes first, then stores it with cipherEntry or writeEntry as
     * chosen; any failure is reported as fatal and returns false.
     */
    protected boolean writeDocumentToStream(DataOutputterEx dataOutputter, Document sourceDocument, String entryName,
                                            NativeOutSerializerInteraction interaction, boolean cipher) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JDOMHelper.saveXML(sourceDocument, baos);
            if (cipher) {
                dataOutputter.cipherEntry(entryName, baos.toByteArray());
            } else {
                dataOutputter.writeEntry(entryName, baos.toByteArray());
            }
            baos.close();

            return true;
        } catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
        }
        return false;
    }

    /**
     * Written as the file-type attribute of the info root; subclasses can override it to mark
     * other file kinds.
     */
    protected String getFileType() {
        return "source";
    }

    /**
     * create general info to write in "info.xml" in the zip file
     *
     * @param dataOutputter the data outputter to use
     * @param controlProgram the control program
     * @param itemsToSerialize the items in the control program to serialize
     * @param previewImageOffset the offset of the preview image. null if none
     * @return the created general info document
     */
    protected Document writeOutGeneralInfoDOM(DataOutputterEx dataOutputter, ControlProgram controlProgram, LogicList itemsToSerialize, String lastEditedBy, Point previewImageOffset) {
        Element rootElement = new Element("info");

        rootElement.setAttribute("file-type", getFileType());

        // Must come before writing the version element so the file records the format version,
        // modification dates and prerelease flag of this save.
        updateVersionInfo(controlProgram);
        writeOutVersionInformation(rootElement, controlProgram.getVersionInfo());

        Statistics statistics = new Statistics();
        // Counts only the items being serialized, including those nested inside multiblocks, not
        // the whole program.
        gatherStatistics(itemsToSerialize, statistics);

        Element minimumLogicBuilderVersionElement = new Element("minimum-logic-builder-version");
        rootElement.addContent(minimumLogicBuilderVersionElement);
        float minimumLogicBuilderVersion = getMinimumLogicBuilderVersion(controlProgram, statistics);
        minimumLogicBuilderVersionElement.setAttribute("value", Float.toString(minimumLogicBuilderVersion));

        Element statisticsElement = new Element("statistics");
        rootElement.addContent(statisticsElement);
        statisticsElement.setAttribute("number-of-microblocks", Integer.toString(statistics.numberOfAnyMicroblocks));
        statisticsElement.setAttribute("number-of-wires", Integer.toString(statistics.numberOfWires));
        statisticsElement.setAttribute("number-of-labels", Integer.toString(statistics.numberOfLabels));
        statisticsElement.setAttribute("number-of-figures", Integer.toString(statistics.numberOfFigures));

        Element description = new Element("description");
        rootElement.addContent(description);
        description.setAttribute("value", controlProgram.getDescription());

        Element lockedFromUserElement = new Element("is-locked-from-user");
        rootElement.addContent(lockedFromUserElement);
        lockedFromUserElement.setAttribute("value", Boolean.toString(controlProgram.isLockedFromUser()));

        if (controlProgram.areZNRulesOverriden() && controlProgram.getZnRulesOverrideSignature() != null) {
            Element areZNRulesOverridenElement = new Element("are-zn-rules-overridden");
            rootElement.addContent(areZNRulesOverridenElement);
            areZNRulesOverridenElement.setAttribute("value", Boolean.toString(controlProgram.areZNRulesOverriden()));
            areZNRulesOverridenElement.setAttribute("zn-lock-signature", controlProgram.getZnRulesOverrideSignature());
        }


        Element createdByElement = new Element("created-by");
        rootElement.addContent(createdByElement);
        createdByElement.setAttribute("value", controlProgram.getCreatedBy());

        // Recorded when a licence display name exists; readInGeneralInfo does not read it back.
        String licensedAuthor = Manager.getLicenseDisplayName();
        if (licensedAuthor != null) {
            Element licensedAuthorElement = new Element("licensed-author-name");
            rootElement.addContent(licensedAuthorElement);
            licensedAuthorElement.setAttribute("value", licensedAuthor);
        }

        Element lastEditedByElement = new Element("last-edited-by");
        rootElement.addContent(lastEditedByElement);
        lastEditedByElement.setAttribute("value", lastEditedBy);

        rootElement.addContent(revisionSerializer.serializeRevisionHistory(controlProgram.getRevisionHistory()));

        Element useUnitaryNamingElement = new Element("use_unitary_naming");
        rootElement.addContent(useUnitaryNamingElement);
        useUnitaryNamingElement.setAttribute("value", Boolean.toString(controlProgram.useUnitaryNaming()));

        EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon = controlProgram.getAlternateEquipmentIcon();
        // The icon entry and its element are written together, so the file-name attribute always
        // names an entry that was attempted.
        if (alternateEquipmentIcon != null && Feature.CustomControlProgramIcon.isSupported()) {
            writeOutAlternateIconImage(dataOutputter, controlProgram);
            Element alternateIconElement = new Element("alternate-icon");
            rootElement.addContent(alternateIconElement);
            alternateIconElement.setAttribute("file-name", alternateEquipmentIcon.getImageName());
            alternateIconElement.setAttribute("display-name", alternateEquipmentIcon.getDisplayName());
        }

        if (controlProgram.getLastSavedFileName() != null) {
            Element lastSavedFileNameElement = new Element("last-saved-file-name");
            rootElement.addContent(lastSavedFileNameElement);
            lastSavedFileNameElement.setAttribute("value", controlProgram.getLastSavedFileName());
        }

        // Written only when true; on reading, absence leaves the program's default generic state.
        if (controlProgram.isGeneric()) {
            Element isGenericElement = new Element("is-generic");
            rootElement.addContent(isGenericElement);
            isGenericElement.setAttribute("value", Boolean.toString(controlProgram.isGeneric()));
        }

        if (previewImageOffset != null) {
            Element previewOffsetElement = new Element("preview-image-offset");
            rootElement.addContent(previewOffsetElement);
            previewOffsetElement.setAttribute("x", Integer.toString(previewImageOffset.x));
            previewOffsetElement.setAttribute("y", Integer.toString(previewImageOffset.y));
        }

        // A null format version omits the element, and the reader then falls back to
        // WithoutPermissions.
        if (controlProgram.getFormatVersion() != null) {
            Element fileFormatVersionElement = new Element("serialier-format-version");
            rootElement.addContent(fileFormatVersionElement);
            fileFormatVersionElement.setAttribute("value", controlProgram.getFormatVersion().getKey());
        }

        JDomUtility.addElement(rootElement, "equipment_classification", "value", controlProgram.getEquipmentClassification().getValueAsString());

        return new Document(rootElement);
    }

    /**
     * Starts from the highest microblock minimum. An SQ_PSM program raises it to at least 8.5: a
     * microblock maximum of 7.2 becomes 8.5, while 9.0 stays 9.0.
     */
    private float getMinimumLogicBuilderVersion(ControlProgram controlProgram, Statistics statistics) {
        float minimumVersion = statistics.minimumLogicBuilderVersionOfMicroblocks;

        if (controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_SQ_PSM) {
            minimumVersion = Math.max(minimumVersion, 8.5f);
        }

        return minimumVersion;
    }

    /**
     * Adds into the supplied Statistics rather than resetting it and returns the same object.
     * Multiblocks recurse into their own logic list with the same object, so nested contents are
     * counted too.
     */
    public static Statistics gatherStatistics(LogicList logicList, final Statistics statistics) {
        logicList.visitElements(15,
                new LogicListVisitor() {
                    @Override
                    public void visitingMicroblock(Microblock microblock) {
                        statistics.numberOfAnyMicroblocks++;

                        // Minimum versions only ever increase, so the result is the maximum over
                        // all visited microblocks, restricted forms and meta microblocks.
                        statistics.minimumLogicBuilderVersionOfMicroblocks = Math.max(statistics.minimumLogicBuilderVersionOfMicroblocks, microblock.getMinimumVersion());

                        // A microblock counts as a network input or a network output, never both,
                        // matched by its definition name ignoring case.
                        if (isNetworkInput(microblock)) {
                            statistics.numberOfNetworkInputs++;
                        } else if (isNetworkOutput(microblock)) {
                            statistics.numberOfNetworkOutputs++;
                        }

                        // A restricted microblock can demand a higher version than its plain
                        // minimum, so both are included in the maximum.
                        if (microblock instanceof RestrictedMicroblock &&
                                ((RestrictedMicroblock) microblock).isRestricted()) {
                            statistics.minimumLogicBuilderVersionOfMicroblocks = Math.max(statistics.minimumLogicBuilderVersionOfMicroblocks, ((RestrictedMicroblock) microblock).getMinimumVersionForRestrictedMicroblock());
                        }

                        if (isRealMicroblock(microblock)) {
                            statistics.numberOfRealMicroblocks++;
                        }

                        if (microblock.isMultiblock()) {
                            gatherStatistics(((Multiblock) microblock).getLogicBlock().getLogicList(), statistics);
                        }

                        // Meta microblocks affect only the version minimum, not any of the counts.
                        if (!microblock.getMetaMicroblocks().isEmpty()) {
                            for (MetaMicroblockInstance metaMicroblock : microblock.getMetaMicroblocks()) {
                                statistics.minimumLogicBuilderVersionOfMicroblocks = Math.max(statistics.minimumLogicBuilderVersionOfMicroblocks,
                                        metaMicroblock.getMinimumVersion());
                            }
                        }
                    }

                    // Excludes multiblocks and the four multiblock input and output definitions,
                    // matched ignoring case.
                    private boolean isRealMicroblock(Microblock microblock) {
                        if (microblock.isMultiblock()) {
                            return false;
                        }

                        String definition = microblock.getDefinitionName();
                        return !definition.equalsIgnoreCase("multiblock-analog-input")
                                && !definition.equalsIgnoreCase("multiblock-analog-output")
                                && !definition.equalsIgnoreCase("multiblock-binary-input")
                                && !definition.equalsIgnoreCase("multiblock-binary-output");
                    }

                    public boolean isNetworkInput(Microblock microblock) {
                        String definition = microblock.getDefinitionName();

                        return definition.equalsIgnoreCase("m$gaix1")
                                || definition.equalsIgnoreCase("m$gai2x1")
                                || definition.equalsIgnoreCase("m$gbix1")
                                || definition.equalsIgnoreCase("m$gbi2x1");
                    }

                    public boolean isNetworkOutput(Microblock microblock) {
                        String definition = microblock.getDefinitionName();

                        return definition.equalsIgnoreCase("m$anox1")
                                || definition.equalsIgnoreCase("m$ano2x1")
                                || definition.equalsIgnoreCase("m$bnox1")
                                || definition.equalsIgnoreCase("m$bno2x1");
                    }

                    @Override
                    public void visitingWire(Wire wire) {
                        statistics.numberOfWires++;
                    }

                    @Override
                    public void visitingLabel(Label label) {
                        statistics.numberOfLabels++;
                    }

                    @Override
                    public void visitingFigure(Figure figure) {
                        statistics.numberOfFigures++;
                    }
                }
        );

        return statistics;
    }

    /**
     * Counters start at zero and the version minimum at 2.0; since it only rises by maximum, a
     * written minimum is never below 2.0. Fields are package-private so readInGeneralInfo can fill
     * them directly.
     */
    public static class Statistics {
        int numberOfAnyMicroblocks = 0;         // how many microblocks of all types, including comments, etc.
        int numberOfRealMicroblocks = 0;         // microblocks that are neither multiblocks nor multiblock inputs/outputs
        int numberOfNetworkInputs = 0;
        int numberOfNetworkOutputs = 0;

        int numberOfLabels = 0;
        int numberOfWires = 0;
        int numberOfFigures = 0;

        float minimumLogicBuilderVersionOfMicroblocks = 2.0f;

        public float getMinimumLogicBuilderVersionOfMicroblocks() {
            return minimumLogicBuilderVersionOfMicroblocks;
        }

        public int getNumberOfFigures() {
            return numberOfFigures;
        }

        public int getNumberOfLabels() {
            return numberOfLabels;
        }

        public int getNumberOfAnyMicroblocks() {
            return numberOfAnyMicroblocks;
        }

        public int getNumberOfRealMicroblocks() {
            return numberOfRealMicroblocks;
        }

        public int getNumberOfWires() {
            return numberOfWires;
        }

        public int getNumberOfNetworkInputs() {
            return numberOfNetworkInputs;
        }

        public int getNumberOfNetworkOutputs() {
            return numberOfNetworkOutputs;
        }
    }

    /**
     * Returns null only when value sets cannot be written. Meta microblocks and multiblock
     * definitions are written before the top-level logic, and custom choices last, because the
     * microblock writes record the choices into the shared ExtraSerializationInfo.
     */
    protected Document writeOutControlProgramDOM(DataOutputterEx dataOutputter, ControlProgram controlProgram, LogicList itemsToSerialize, NativeOutSerializerInteraction interaction) {
        Element rootElement = new Element("SOURCE");

        Document document = new Document(rootElement);

        writeOutControlProgramInformation(rootElement, controlProgram);

        if (!writeOutValueSetInformation(rootElement, interaction)) {
            return null;
        }
        ExtraSerializationInfo extraSerializationInfo = new ExtraSerializationInfo();

        Element defaultsDirectory = NativeFormatConstants.addDirectoryElement(rootElement, "defaults");
        // Covers definitions used by the items, including inside multiblocks and meta microblocks,
        // plus those of program-level meta microblocks.
        writeOutAllMicroblockDefinitions(defaultsDirectory, itemsToSerialize.getMicroblocks(), interaction, controlProgram);

        writeOutMetaMicroblocks(rootElement, controlProgram, itemsToSerialize.getMicroblocksAsFlatList(), interaction, extraSerializationInfo);

        // Taken from the whole program's logic block, not only from the items being written.
        writeOutAllMultiblockDefinitions(rootElement, controlProgram, interaction, extraSerializationInfo);

        writeOutLogicList(rootElement, itemsToSerialize, interaction, extraSerializationInfo);

        writeOutGraphicProperties(rootElement, controlProgram);
        writeOutGeneralProperties(rootElement, controlProgram);

        // May write resource entries into the outputter as well as adding elements to the source
        // root.
        resourceDirectorReaderWriter.write(dataOutputter, rootElement, controlProgram.getResourceDirector(), interaction);

        writeOutEditOrder(rootElement, itemsToSerialize, controlProgram.getLogicBlock());
        writeOutMenuOrder(rootElement, itemsToSerialize, controlProgram);
        writeOutExecutionOrder(rootElement, controlProgram, interaction);
        // Writes nothing unless earlier writers recorded custom choices.
        writeOutCustomChoices(rootElement, extraSerializationInfo);

        writeOutAppliedFixers(rootElement, controlProgram);

        writeOutAppliedSourceFixers(rootElement, controlProgram);

        return document;
    }

    /**
     * Returns the file format version that is written for the given control program.
     *
     * @param controlProgram the control program
     */
    protected float getCurrentFileVersion(ControlProgram controlProgram) {
        return new FileVersion().getCurrentFileVersion(controlProgram);
    }

    /**
     * Used by the version checks to decide whether an upgrade is needed.
     */
    private boolean isCurrentVersion(float version) {
        return new FileVersion().isCurrentVersion(version);
    }

    /**
     * The suppress-logic-page attribute is written only when the format version is null or has
     * permissions disabled; when it is absent, readInControlProgramInformation leaves the
     * program's setting unchanged.
     */
    protected void writeOutControlProgramInformation(Element rootElement, ControlProgram controlProgram) {
        Element infoElement = NativeFormatConstants.addDirectoryElement(rootElement, "information");

        if (controlProgram.getFormatVersion() == null || !controlProgram.getFormatVersion().arePermissionsEnabled()) {
            infoElement.setAttribute("suppress-logic-page", Boolean.toString(controlProgram.suppressLogicPage()));
        }

        infoElement.setAttribute("compile-type", controlProgram.getEquipmentClassification().getSerializationKey());

        infoElement.setAttribute("highest-pgid", Integer.toString(controlProgram.getHighestPgid()));
    }

    /**
     * Stamps the current format version as both file and last-saved version, records the running
     * version, and clears the prerelease flag. Date fields change only for matching modification
     * bits: a modified type of 6 sets the structure (2) and property-page (4) dates but not the
     * property (1) date.
     */
    protected void updateVersionInfo(ControlProgram controlProgram) {
        VersionInfo versionInfo = controlProgram.getVersionInfo();

        float currentFileVersion = new FileVersion().getCurrentFileVersion(controlProgram);

        versionInfo.setFileFormatVersion(currentFileVersion);
        versionInfo.setLastSavedFileFormatVersion(currentFileVersion);
        versionInfo.setModifiedLogicBuilderVersion(LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION);

        Calendar currentTime = Calendar.getInstance();

        // The file-modified date changes only when the program is modified, so saving an unchanged
        // program keeps the old date.
        if (controlProgram.isModified()) {
            versionInfo.setFileModifiedDate(currentTime.getTime());
        }

        if ((controlProgram.getModifiedType() & 2) != 0)
            versionInfo.setStructureModifiedDate(currentTime.getTime());

        if ((controlProgram.getModifiedType() & 4) != 0)
            versionInfo.setPropertyPageModifiedDate(currentTime.getTime());

        if ((controlProgram.getModifiedType() & 1) != 0)
            versionInfo.setPropertyModifiedDate(currentTime.getTime());

        versionInfo.setIsPrereleaseVersion(false);
    }

    /**
     * Uses the same date pattern as readInVersionInformation; "S" writes the milliseconds field.
     */
    private void writeOutVersionInformation(Element parentElement, VersionInfo versionInfo) {
        Element versionElement = NativeFormatConstants.addDirectoryElement(parentElement, "version-info");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss S");

        versionElement.setAttribute("structure-modified-date", dateFormat.format(versionInfo.getStructureModifiedDate().getTime()));
        versionElement.setAttribute("property-modified-date", dateFormat.format(versionInfo.getPropertyModifiedDate().getTime()));
        versionElement.setAttribute("property-page-modified-date", dateFormat.format(versionInfo.getPropertyPageModifiedDate().getTime()));
        versionElement.setAttribute("file-creation-date", dateFormat.format(versionInfo.getFileCreationDate().getTime()));
        versionElement.setAttribute("file-modified-date", dateFormat.format(versionInfo.getFileModifiedDate().getTime()));
        versionElement.setAttribute("creation-logicbuilder-version", Float.toString(versionInfo.getCreationLogicBuilderVersion()));
        versionElement.setAttribute("modified-logicbuilder-version", Float.toString(versionInfo.getModifiedLogicBuilderVersion()));
        versionElement.setAttribute("file-format-version", Float.toString(versionInfo.getFileFormatVersion()));
        versionElement.setAttribute("last-saved-file-format-version", Float.toString(versionInfo.getLastSavedFileFormatVersion()));

        versionElement.setAttribute("is-prerelease-version", Boolean.toString(versionInfo.isPrereleaseVersion()));
    }

    /**
     * A missing information directory skips everything. Otherwise compile-type is applied even
     * when the attribute is absent, with the value passed as it stands, and highest-pgid must be
     * an integer or parseInt throws.
     */
    private void readInControlProgramInformation(Element rootElement, ControlProgram controlProgram) {
        Element infoElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "information");

        if (infoElement == null) {
            return;
        }

        String suppressLogicPageAttribute = infoElement.getAttributeValue("suppress-logic-page");
        if (suppressLogicPageAttribute != null) {
            controlProgram.suppressLogicPage(Boolean.parseBoolean(suppressLogicPageAttribute));
        }

        String highestPgid = infoElement.getAttributeValue("highest-pgid");
        if (highestPgid != null) {
            controlProgram.setHighestPgid(Integer.parseInt(highestPgid));
        }

        controlProgram.setEquipmentClassification(EquipmentClassification.getEquipmentClassificationFromSerializationKey(infoElement.getAttributeValue("compile-type"), true));
    }

    /**
     * Every date and the creation, modified and file-format versions are required. A missing
     * element or attribute throws inside the try, which is reported as an undeterminable version
     * and returns false. Only last-saved-file-format-version is optional.
     */
    private boolean readInVersionInformation(Element parentElement, VersionInfo versionInfo, NativeInSerializerInteraction interaction) {
        Element versionElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "version-info");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss S");

        try {
            Date date = dateFormat.parse(versionElement.getAttributeValue("structure-modified-date"));
            versionInfo.setStructureModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("property-modified-date"));
            versionInfo.setPropertyModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("property-page-modified-date"));
            versionInfo.setPropertyPageModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("file-creation-date"));
            versionInfo.setFileCreationDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("file-modified-date"));
            versionInfo.setFileModifiedDate(date);

            String text = versionElement.getAttributeValue("creation-logicbuilder-version");
            versionInfo.setCreationLogicBuilderVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("modified-logicbuilder-version");
            versionInfo.setModifiedLogicBuilderVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("file-format-version");
            versionInfo.setFileFormatVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("last-saved-file-format-version");
            if (text != null) {
                versionInfo.setLastSavedFileFormatVersion(Float.parseFloat(text));
            }

            // a missing attribute is treated as a prerelease version
            boolean isPrereleaseVersion = JDomUtility.getAttributeAsBoolean(versionElement, "is-prerelease-version", true);
            versionInfo.setIsPrereleaseVersion(isPrereleaseVersion);
        } catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"),
                    "Unable to determine version.", e, ErrorLevel.FATAL));
            return false;
        }
        return true;
    }

    /**
     * Collects each distinct definition once and writes one defaults entry per definition.
     */
    protected void writeOutAllMicroblockDefinitions(Element defaultsDirectory, List<Microblock> itemsToSerialize, NativeOutSerializerInteraction interaction, ControlProgram controlProgram) {
        List<MicroblockDefinition> allMicroblockDefinitions = new ArrayList<>();
        getAllUsedMicroblockDefinitions(itemsToSerialize, allMicroblockDefinitions, controlProgram);

        for (MicroblockDefinition definition : allMicroblockDefinitions) {
            microblockDefaultsReaderWriter.write(defaultsDirectory, definition, interaction);
        }
    }

    private void getAllUsedMicroblockDefinitions(List<Microblock> microblocks, List<MicroblockDefinition> allMicroblockDefinitions, ControlProgram controlProgram) {

        // Definitions from the microblock tree come first, then program-level meta microblock
        // definitions not yet listed.
        getAllUsedDefinitions(microblocks, allMicroblockDefinitions);

        getAllUsedProgramLevelMicroblockDefinitions(allMicroblockDefinitions, controlProgram);

    }

    private void getAllUsedProgramLevelMicroblockDefinitions(List<MicroblockDefinition> allMicroblockDefinitions,
                                                             ControlProgram controlProgram) {
        ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();

        List<MetaMicroblockInstance> metaMicroblockList = programMetaMicroblocks.getFlatList();
        addMetaMicroblocksToMicroblockDefinitionList(metaMicroblockList, allMicroblockDefinitions);
    }

    /**
     * Depth first over the given microblocks and every multiblock's inner list, adding each
     * definition only on first sight, so the list keeps first-use order without duplicates.
     */
    private void getAllUsedDefinitions(List<Microblock> microblocks, List<MicroblockDefinition> allMicroblockDefinitions) {
        for (Microblock microblock : microblocks) {
            MicroblockDefinition definition = microblock.getMicroblockDefinition();

            if (!allMicroblockDefinitions.contains(definition)) {
                allMicroblockDefinitions.add(definition);
            }

            if (microblock.isMultiblock()) {
                getAllUsedDefinitions(((Multiblock) microblock).getLogicBlock().getLogicList().getMicroblocks(), allMicroblockDefinitions);
            }

            addMetaMicroblocksToMicroblockDefinitionList(microblock.getMetaMicroblocks(), allMicroblockDefinitions);
        }
    }

    /**
     * Adds only definitions not already present.
     */
    private void addMetaMicroblocksToMicroblockDefinitionList(List<MetaMicroblockInstance> metaMicroblocks, List<MicroblockDefinition> allMicroblockDefinitions) {
        for (MetaMicroblockInstance metaMicroblock : metaMicroblocks) {
            MicroblockDefinition definition = metaMicroblock.getMicroblockDefinition();
            if (!allMicroblockDefinitions.contains(definition)) {
                allMicroblockDefinitions.add(definition);
            }
        }
    }

    /**
     * When the program has no multiblock definitions, no multiblocks directory is written, and the
     * reader then returns an empty definition map.
     */
    protected void writeOutAllMultiblockDefinitions(Element parentElement, ControlProgram controlProgram, NativeOutSerializerInteraction interaction,
                                                    ExtraSerializationInfo extraSerializationInfo) {

        List<MultiblockDefinition> allDefinitions = MultiblockDefinition.getAllMultiblockDefinitions(controlProgram.getLogicBlock());

        if (allDefinitions.isEmpty()) {
            return;
        }

        Element multiblockDirectory = NativeFormatConstants.addDirectoryElement(parentElement, "multiblocks");

        for (MultiblockDefinition multiblockDefinition : allDefinitions) {
            writeOutSingleMultiblockDefinition(multiblockDirectory, multiblockDefinition, interaction, extraSerializationInfo);
        }
    }


    /**
     * The element name, secure or regular, matches the two child lists
     * readInAllMultiblockDefinitions reads. The definition's logic goes through writeOutLogicList
     * into a logic-block child, the element readMultiblockLogicBlock reads back.
     */
    public void writeOutSingleMultiblockDefinition(Element parentElement, MultiblockDefinition multiblockDefinition,
                                                   NativeOutSerializerInteraction currentSerializeOutInteraction,
                                                   ExtraSerializationInfo extraSerializationInfo) {
        String multiblockElementName;

        if (multiblockDefinition.isSecure()) {
            multiblockElementName = "secure-multiblock-definition";
        } else {
            multiblockElementName = "multiblock-definition";
        }

        Element multiblockElement = new Element(multiblockElementName);

        parentElement.addContent(multiblockElement);

        multiblockElement.setAttribute("reference-name", multiblockDefinition.getDefinitionName());
        multiblockElement.setAttribute("minimum-logic-builder-version", Float.toString(multiblockDefinition.getMinimumVersion()));


        Element logicblockElement = new Element("logic-block");
        multiblockElement.addContent(logicblockElement);

        writeOutLogicList(logicblockElement, multiblockDefinition.getLogicBlock().getLogicList(), currentSerializeOutInteraction,
                extraSerializationInfo);

    }

    /**
     * Write out the ValueSetIdentifiers supplied by the interaction (not those of the ValueSetLord).
     *
     * @param rootElement the parent element to write the value set information to
     * @param interaction the interaction
     * @return true if the information was written out successfully
     */
    protected boolean writeOutValueSetInformation(Element rootElement, NativeOutSerializerInteraction interaction) {

        List<ValueSetIdentifier> valueSetIdentifiers = interaction.getValueSets();
        if (valueSetIdentifiers.size() > 1 && !Feature.ValueSets.isSupported()) {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Unsupported_Control_Program"),
                    interaction.getLanguageInfo().getText("multiple_program_defaults_not_supported"),
                    ErrorLevel.FATAL, ErrorType.ValueSetsNotSupported));
            return false;
        }
        Element directory = NativeFormatConstants.addDirectoryElement(rootElement, "value-sets");

        for (ValueSetIdentifier valueSetIdentifier : valueSetIdentifiers) {
            Element valueSetElement = new Element("value-set");
            directory.addContent(valueSetElement);

            valueSetElement.setAttribute("value", valueSetIdentifier.getName());
            valueSetElement.setAttribute("description", valueSetIdentifier.getDescription());
            valueSetElement.setAttribute("is-default", Boolean.toString(valueSetIdentifier.isDefault()));
            // Written with Locale.toString and rebuilt on read with
            // LanguageManager.createLocaleFromString.
            valueSetElement.setAttribute("locale", valueSetIdentifier.getLanguageInfo().getLocale().toString());
            valueSetElement.setAttribute("metric", Boolean.toString(valueSetIdentifier.isMetric()));
        }

        return true;
    }

    /**
     * Writes the microblocks, wires, labels, figures and groups directories under one parent and
     * returns the microblocks directory element. The directory names must match those the read
     * side looks up.
     */
    public Element writeOutLogicList(Element parentElement, LogicList logicList, NativeOutSerializerInteraction interaction,
                                     ExtraSerializationInfo extraSerializationInfo) {

        Element blocksElement = writeOutMicroblocks(parentElement, logicList.getMicroblocks(), microblockReaderWriter,
                "microblocks", interaction, extraSerializationInfo);

        // wires are written by the dedicated wire reader/writer
        writeOutWires(parentElement, logicList.getWires(), interaction);

        writeOutObjects(parentElement, logicList.getLabels(), labelReaderWriter, "labels", interaction);
        writeOutObjects(parentElement, logicList.getFigures(), figureReaderWriter, "figures", interaction);

        writeOutGroups(parentElement, logicList);

        return blocksElement;
    }

    /**
     * Writes every object, each receiving the interaction's value sets, into a new directory that
     * is created even when the list is empty.
     */
    private Element writeOutObjects(Element parentElement, List objects, DOMReaderWriter domReaderWriter, String dirReferenceName,
                                    NativeOutSerializerInteraction interaction) {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, dirReferenceName);

        for (Object object : objects) {
            domReaderWriter.write(directory, object, interaction, interaction.getValueSets());
        }

        return directory;
    }

    /**
     * Every wire goes to the wire reader-writer with the interaction's value sets; the directory
     * is created even when there are no wires.
     */
    private Element writeOutWires(Element parentElement, List objects, NativeOutSerializerInteraction interaction) {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, "wires");

        for (Object object : objects) {
            wireReaderWriter.write(directory, object, interaction, interaction.getValueSets());
        }

        return directory;
    }

    /**
     * Meta microblocks attached to microblocks are written first with a parent attribute;
     * program-level ones follow without it, which is how the reader tells the two apart.
     */
    private Element writeOutMetaMicroblocks(Element parentElement, ControlProgram controlProgram,
                                            List<Microblock> microblocks, NativeOutSerializerInteraction interaction,
                                            ExtraSerializationInfo extraSerializationInfo) {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, "meta-microblocks");

        List<MetaMicroblockInstance> linkedMetaMicroblocks = writeOutMetaMicroblocks(directory, microblocks, interaction, extraSerializationInfo);

        ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();
        List<MetaMicroblockInstance> metaMicroblockList = programMetaMicroblocks.getFlatList();

        if (interaction.shouldOnlyCopyReferencedControlProgramMetaMicroblocks()) {
            metaMicroblockList = cullUnreferencedMetaMicroblocks(controlProgram, linkedMetaMicroblocks, metaMicroblockList);
        }

        for (MetaMicroblockInstance metaMicroblockInstance : metaMicroblockList) {
            microblockReaderWriter.write(directory, metaMicroblockInstance, interaction, interaction.getValueSets(), extraSerializationInfo);
        }

        return directory;
    }

    /**
     * For each LON_ELEMENT meta microblock, reads the first snvt_identifier property path in the
     * default value set and parses it as a long. A program-level meta microblock is kept when its
     * unique id equals that number: a value "42" keeps the one whose unique id is 42. A
     * non-numeric value throws out of the write.
     */
    private List<MetaMicroblockInstance> cullUnreferencedMetaMicroblocks(ControlProgram controlProgram,
                                                                         List<MetaMicroblockInstance> linkedMetaMicroblocks,
                                                                         List<MetaMicroblockInstance> metaMicroblockList) {
        List<MetaMicroblockInstance> tempList = new ArrayList<>();

        for (MetaMicroblockInstance metaMicroblock : linkedMetaMicroblocks) {
            if (metaMicroblock.getMetaContextID() == MetaContextID.LON_ELEMENT) {
                ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();
                List<PathWithDisplayName> paths = comparableProperties.get("snvt_identifier");
                String elementSnvtId = metaMicroblock.getPropertyValue(paths.get(0), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
                Long snvtUUID = Long.parseLong(elementSnvtId);

                for (MetaMicroblockInstance microblockInstance : metaMicroblockList) {
                    if (microblockInstance.getUniqueID() == snvtUUID) {
                        ListUtil.addIfUnique(tempList, microblockInstance);
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * Each meta microblock is written once, under the first microblock found carrying it, so a
     * shared one records only that first parent. The LON_ELEMENT ones are returned for culling.
     */
    private List<MetaMicroblockInstance> writeOutMetaMicroblocks(Element parentElement, List<Microblock> microblocks,
                                                                 NativeOutSerializerInteraction interaction, ExtraSerializationInfo extraSerializationInfo) {
        List<MetaMicroblockInstance> linkedMetaMicroblocks = new ArrayList<>();
        List<MetaMicroblockInstance> writtenMetaMicroblocks = new ArrayList<>();

        for (Microblock microblock : microblocks) {

            List<MetaMicroblockInstance> metaMicroblocks = microblock.getMetaMicroblocks();

            for (MetaMicroblockInstance metaMicroblock : metaMicroblocks) {
                if (!writtenMetaMicroblocks.contains(metaMicroblock)) {
                    Element metaElement = microblockReaderWriter.write(parentElement, metaMicroblock, interaction, interaction.getValueSets(),
                            extraSerializationInfo);
                    metaElement.setAttribute(NativeFormatConstants.PARENT, microblock.getReferenceName());

                    if (metaMicroblock.getMetaContextID() == MetaContextID.LON_ELEMENT) {
                        linkedMetaMicroblocks.add(metaMicroblock);
                    }
                    writtenMetaMicroblocks.add(metaMicroblock);
                }
            }
        }

        return linkedMetaMicroblocks;
    }

    /**
     * Writes each microblock through the given reader-writer into a new directory and returns that
     * directory.
     */
    private Element writeOutMicroblocks(Element parentElement, List<Microblock> objects,
                                        MicroblockReaderWriter microblockReaderWriter, String dirReferenceName,
                                        NativeOutSerializerInteraction interaction, ExtraSerializationInfo extraSerializationInfo) {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, dirReferenceName);

        for (Microblock object : objects) {
            microblockReaderWriter.write(directory, object, interaction, interaction.getValueSets(), extraSerializationInfo);
        }

        return directory;
    }

    /**
     * Missing source.xml is reported as an invalid file; parse and decryption failures are
     * reported as fatal. Both cases return null, which makes serializeIn skip the program read.
     */
    private Element getSourceRootElement(DataInputter dataInputter, NativeInSerializerInteraction interaction) {
        SAXBuilder builder = createSAXBuilder();
        try {
            EntryInputStreamInfo info = dataInputter.getInputStream(nativeSerializerInfo.getSourceDirectory() + "source.xml");


            if (info == null) {
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                        interaction.getLanguageInfo().getText("no_source_file"), ErrorLevel.FATAL));
                return null;
            }
            Document doc = builder.build(readDocumentFromStream(info));

            return doc.getRootElement();

        } catch (Throwable t) {
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
            return null;
        }
    }

    // decrypts the entry if it is ciphered; otherwise rewinds and returns the plain stream
    private InputStream readDocumentFromStream(EntryInputStreamInfo info) throws Exception {
        try {
            // Marks one byte beyond the entry size so the mark stays valid even if the decryption
            // attempt reads the whole entry before failing.
            info.inputStream.mark(info.size + 1);
            return CipherUtility.decryptStream(info.inputStream, "SOURCE_CIPHER_KEY_PLACEHOLDER");
        } catch (Exception e) {
            // Decryption failed, so the stream is rewound to the mark and the entry is parsed as
            // plain XML.
            info.inputStream.reset();
            return info.inputStream;
        }
    }

    /**
     * Ignores null; an IOException on close is printed, not rethrown.
     */
    public static void closeStream(DataOutputter dataOutputter) {
        if (dataOutputter == null) {
            return;
        }

        try {
            dataOutputter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores null and swallows any Throwable, printing only its message.
     */
    public static void closeStream(OutputStream stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Same policy as the OutputStream variant: null ignored, failures printed.
     */
    public static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Same policy for zip files: null ignored, failures printed.
     */
    public static void close(ZipFile zipFile) {
        if (zipFile == null) {
            return;
        }

        try {
            zipFile.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Writes nothing when there are neither properties nor a comment; readInGraphicProperties then
     * leaves the program's comments unchanged.
     */
    protected void writeOutGraphicProperties(Element rootElement, ControlProgram controlProgram) {
        if (controlProgram.getGraphicInfo().getGraphicProperties().isEmpty() &&
                controlProgram.getGraphicInfo().getComments() == null) {
            return;
        }

        Element graphicPropertyDirectory = NativeFormatConstants.addDirectoryElement(rootElement, "graphic-properties");

        if (controlProgram.getGraphicInfo().getComments() != null) {
            graphicPropertyDirectory.setAttribute("comment", controlProgram.getGraphicInfo().getComments());
        }

        for (GraphicPropertyService.GraphicProperty graphicProperty : controlProgram.getGraphicInfo().getGraphicProperties()) {
            writeOutPropertyHolder(graphicPropertyDirectory, graphicProperty);
        }
    }

    /**
     * Properties whose heritage yields a non-empty multiblock path are skipped, so only properties
     * on top-level microblocks are written.
     */
    private void writeOutPropertyHolder(Element graphicPropertyDirectory, GraphicPropertyService.GraphicProperty graphicProperty) {
        String multiblockParentsPath = getMultiblockParentsPath(graphicProperty.getMultiblockHeritage());

        if (multiblockParentsPath.length() != 0) {
            // graphic properties inside multiblocks are not written
            return;
        }

        Element graphicPropertyElement = new Element("property");
        graphicPropertyDirectory.addContent(graphicPropertyElement);

        if (multiblockParentsPath.length() != 0) {
            graphicPropertyElement.setAttribute("multiblock-path", multiblockParentsPath);
        }

        graphicPropertyElement.setAttribute("microblock-reference-name", graphicProperty.getMicroblock().getReferenceName());
        graphicPropertyElement.setAttribute("id", Long.toString(graphicProperty.getMicroblock().getUniqueID()));

        if (graphicProperty.getPath() != null) {
            graphicPropertyElement.setAttribute("target-path", graphicProperty.getPath().getPath());
            graphicPropertyElement.setAttribute("target-attribute", graphicProperty.getPath().getAttribute());
        }

        // An overridden GQL expression wins; otherwise the expression comes from the microblock's
        // GQL property for the target path, if both exist.
        String gqlPath = graphicProperty.getOverridenGqlExpression();

        if (gqlPath != null) {
            graphicPropertyElement.setAttribute("gql-path", gqlPath);
        } else if (graphicProperty.getPath() != null) {
            GQLProperty gqlProperty = graphicProperty.getMicroblock().getGQLProperty(graphicProperty.getPath(), false);
            gqlPath = gqlProperty.getGqlExpression();
            if (gqlPath != null) {
                graphicPropertyElement.setAttribute("gql-path", gqlPath);
            }
        }

        if (graphicProperty.getType() != null) {
            graphicPropertyElement.setAttribute("type", graphicProperty.getType().toString());
        }

        if (graphicProperty.getViewBuilderControl() != null) {
            graphicPropertyElement.setAttribute("view-builder-control", graphicProperty.getViewBuilderControl());
        }

        if (graphicProperty.getComment() != null) {
            graphicPropertyElement.setAttribute("comment", graphicProperty.getComment());
        }
    }

    /**
     * Without the directory nothing changes. With it, the comment attribute replaces the program's
     * comments even when absent, and each property element is read.
     */
    private void readInGraphicProperties(Element rootElement, ControlProgram controlProgram, NativeInSerializerInteraction interaction) {
        Element graphicPropertyDirectory = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "graphic-properties");

        if (graphicPropertyDirectory == null) {
            return;
        }


        String comment = graphicPropertyDirectory.getAttributeValue("comment");
        controlProgram.getGraphicInfo().setComments(comment);

        @SuppressWarnings("unchecked")
        List<Element> children = (List<Element>) graphicPropertyDirectory.getChildren("property");

        for (Object child : children) {
            Element graphicPropertyElement = (Element) child;
            readPropertyHolder(graphicPropertyElement, controlProgram, interaction);
        }
    }

    /**
     * The id attribute is required; parseLong throws without it. The multiblock path resolves to
     * an empty list when absent. An unresolvable path is reported as fatal but reading continues
     * with the next property.
     */
    private void readPropertyHolder(Element graphicPropertyElement, ControlProgram controlProgram, NativeInSerializerInteraction interaction) {
        String path = graphicPropertyElement.getAttributeValue("target-path");
        String attribute = graphicPropertyElement.getAttributeValue("target-attribute");
        String type = graphicPropertyElement.getAttributeValue("type");
        String microblockReferenceName = graphicPropertyElement.getAttributeValue("microblock-reference-name");
        String multiblockParentsPath = graphicPropertyElement.getAttributeValue("multiblock-path");

        String idText = graphicPropertyElement.getAttributeValue("id");
        long id = Long.parseLong(idText);

        String control = graphicPropertyElement.getAttributeValue("view-builder-control");
        String comment = graphicPropertyElement.getAttributeValue("comment");

        PathInstance pathInstance = null;
        if (path != null) {
            pathInstance = new PathInstance(path, attribute);
        }

        List<Multiblock> multiblockParentList = getMultiblockList(multiblockParentsPath, controlProgram);

        if (multiblockParentList == null) {
            interaction.reportSerializationError(new ErrorHolder("Failed to read in graphic property for '" + microblockReferenceName + "' (" + path +
                    "). Could not locate parent multiblock (" + multiblockParentsPath + ")", (String) null, ErrorLevel.FATAL));
        } else {
            graphicPropertyService.addPropertyForGraphic(pathInstance, type, control, microblockReferenceName, id, controlProgram,
                    multiblockParentList, comment);
        }
    }

    /**
     * The directory is written even when empty. Keys come sorted, and keys whose value is null are
     * left out.
     */
    private void writeOutGeneralProperties(Element rootElement, ControlProgram controlProgram) {

        Element generalPropertiesRoot = new Element("DIR");
        generalPropertiesRoot.setAttribute("reference-name", "general-properties");
        rootElement.addContent(generalPropertiesRoot);

        List<String> keys = controlProgram.getSortedGeneralPropertyKeys();

        for (String key : keys) {
            String value = controlProgram.getGeneralProperty(key);
            if (value != null) {
                Element propertyElement = new Element("property");
                generalPropertiesRoot.addContent(propertyElement);
                propertyElement.setAttribute("key", key);
                propertyElement.setAttribute("value", value);
            }
        }
    }

    /**
     * Each property element is passed to putGeneralProperty with its key and value as read,
     * including null when an attribute is absent.
     */
    private void readInOutGeneralProperties(Element rootElement, ControlProgram controlProgram) {

        Element generalPropertiesRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "general-properties");

        if (generalPropertiesRoot == null) {
            return;
        }

        for (Object child : generalPropertiesRoot.getChildren("property")) {
            Element propertyElement = (Element) child;

            String key = propertyElement.getAttributeValue("key");
            String value = propertyElement.getAttributeValue("value");

            controlProgram.putGeneralProperty(key, value);
        }
    }

    /**
     * The directory is always written, with one fixer element per applied fixer id.
     */
    private void writeOutAppliedFixers(Element rootElement, ControlProgram controlProgram) {

        Element appliedFixersRoot = new Element("DIR");
        appliedFixersRoot.setAttribute("reference-name", "applied-fixers");
        rootElement.addContent(appliedFixersRoot);

        Iterable<String> fixers = controlProgram.getFixersApplied();

        for (String fixerId : fixers) {
            Element propertyElement = new Element("fixer");
            appliedFixersRoot.addContent(propertyElement);
            propertyElement.setAttribute("fixer_id", fixerId);
        }
    }

    /**
     * Same layout as applied-fixers, for the source fixers that already ran.
     */
    private void writeOutAppliedSourceFixers(Element rootElement, ControlProgram controlProgram) {

        Element appliedSourceFixersRoot = new Element("DIR");
        appliedSourceFixersRoot.setAttribute("reference-name", "applied-source-fixers");
        rootElement.addContent(appliedSourceFixersRoot);

        Iterable<String> fixers = controlProgram.getSourceFixersApplied();

        for (String fixerId : fixers) {
            Element propertyElement = new Element("fixer");
            appliedSourceFixersRoot.addContent(propertyElement);
            propertyElement.setAttribute("fixer_id", fixerId);
        }
    }

    /**
     * Ids are added to the program's existing collection, which is not cleared first.
     */
    private void readInAppliedFixers(Element rootElement, ControlProgram controlProgram) {

        Element appliedFixersRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "applied-fixers");

        if (appliedFixersRoot == null) {
            return;
        }

        for (Object child : appliedFixersRoot.getChildren("fixer")) {
            Element propertyElement = (Element) child;

            String fixerId = propertyElement.getAttributeValue("fixer_id");

            controlProgram.getFixersApplied().add(fixerId);
        }
    }

    /**
     * Like readInAppliedFixers, this adds to the existing collection.
     */
    private void readInAppliedSourceFixers(Element rootElement, ControlProgram controlProgram) {

        Element appliedSourceFixersRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "applied-source-fixers");

        if (appliedSourceFixersRoot == null) {
            return;
        }

        for (Object child : appliedSourceFixersRoot.getChildren("fixer")) {
            Element propertyElement = (Element) child;

            String fixerId = propertyElement.getAttributeValue("fixer_id");

            controlProgram.getSourceFixersApplied().add(fixerId);
        }
    }

    /**
     * The groups directory and its fully-grouped flag are written even when there are no groups,
     * so readInGroups always finds the flag in files written here.
     */
    private void writeOutGroups(Element parentElement, LogicList logicList) {

        Element groupRootElement = JDomUtility.addElement(parentElement, "DIR", "reference-name", "groups");
        Groupings groupings = logicList.getGroupings();

        JDomUtility.setAttributeAsBoolean(groupRootElement, "is-logic-grouped", groupings.isLogicFullyGrouped());

        if (groupings.size() == 0) {
            return;
        }

        for (Group group : groupings.getGroups()) {
            writeOutGroup(groupRootElement, group);
        }
    }

    /**
     * Microblocks are identified by unique id and the other kinds by reference name, matching the
     * lookups readInGroup uses.
     */
    private void writeOutGroup(Element groupRootElement, Group group) {

        Element groupElement = new Element("group");
        groupRootElement.addContent(groupElement);

        for (Microblock microblock : group.getMicroblocks()) {
            addGroupMember(groupElement, "microblock", Long.toString(microblock.getUniqueID()));
        }

        for (Wire wire : group.getWires()) {
            addGroupMember(groupElement, "wire", wire.getReferenceName());
        }

        for (Label label : group.getLabels()) {
            addGroupMember(groupElement, "label", label.getReferenceName());
        }

        for (Figure figure : group.getFigures()) {
            addGroupMember(groupElement, "figure", figure.getReferenceName());
        }
    }

    private void addGroupMember(Element parent, String name, String id) {
        Element member = new Element(name);
        parent.addContent(member);

        member.setAttribute("id", id);
    }

    /**
     * Keeps only microblocks contained in the items' microblock list, so a partial write records
     * the edit order of just those items.
     */
    protected void writeOutEditOrder(Element parentElement, LogicList itemsToSerialize, EditOrderContainer editOrderContainer) {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(parentElement, "edit-order");
        for (Microblock microblock : editOrderContainer.getEditOrder()) {
            if (itemsToSerialize.getMicroblocks().contains(microblock)) {
                Element orderElement = new Element("target");
                editOrderElement.addContent(orderElement);
                orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
            }
        }
    }

    /**
     * Ids that no longer resolve are dropped; the container's edit order is then replaced
     * wholesale with the resolved list.
     */
    private void readInEditOrder(Element parentElement, EditOrderContainer editOrderContainer) {

        List<Microblock> microblocks = new ArrayList<Microblock>();

        Element editOrderElement = JDomUtility.getChild(parentElement, "DIR", "reference-name",
                "edit-order");

        if (editOrderElement == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Element> children = (List<Element>) editOrderElement.getChildren("target");

        for (Object child : children) {
            Element element = (Element) child;

            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);

            Microblock microblock = editOrderContainer.getMicroblock(id);
            if (microblock != null) {
                microblocks.add(microblock);
            }
        }

        editOrderContainer.getEditOrder().clear();
        editOrderContainer.getEditOrder().addAll(microblocks);
    }

    /**
     * Keeps only microblocks in the items' list and stores the show-first-value flag as an
     * attribute of the directory.
     */
    protected void writeOutMenuOrder(Element parentElement, LogicList itemsToSerialize, RnetMenuOrderContainer rnetMenuOrderContainer) {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(parentElement, "rnet-menu-order");
        for (Microblock microblock : rnetMenuOrderContainer.getRnetMenuOrder()) {
            if (itemsToSerialize.getMicroblocks().contains(microblock)) {
                Element orderElement = new Element("target");
                editOrderElement.addContent(orderElement);
                orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
            }
        }

        editOrderElement.setAttribute("show-first-value-for-10-seconds",
                Boolean.toString(rnetMenuOrderContainer.showFirstValueOnSensorFor10Seconds()));
    }

    /**
     * The program's menu order is emptied first. Without a menu-order directory it is rebuilt from
     * every microblock at every level. Otherwise the flag defaults to true, and ids resolve
     * through idToMicroblockMap, which covers nested microblocks.
     */
    private void readInMenuOrder(Element parentElement, ControlProgram controlProgram, HashMap<Long, Microblock> idToMicroblockMap) {

        controlProgram.getRnetMenuOrder().clear();
        Element menuOrderElement = JDomUtility.getChild(parentElement, "DIR", "reference-name",
                "rnet-menu-order");

        if (menuOrderElement == null) {
            // upgrade menu order so that everything is listed that now should be:
            upgradeMenuOrder(controlProgram, controlProgram.getLogicBlock());
            return;
        }

        boolean showFirstValueFor10Seconds = JDomUtility.getAttributeAsBoolean(menuOrderElement,
                "show-first-value-for-10-seconds", true);
        controlProgram.setShowFirstValueOnSensorFor10Seconds(showFirstValueFor10Seconds);


        @SuppressWarnings("unchecked")
        List<Element> children = (List<Element>) menuOrderElement.getChildren("target");

        for (Object child : children) {
            Element element = (Element) child;

            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);

            Microblock microblock = idToMicroblockMap.get(id);
            if (microblock != null) {
                controlProgram.getRnetMenuOrder().add(microblock);
            }
        }
    }

    /**
     * Each block's microblocks are appended before descending into its multiblocks, so outer
     * entries precede inner ones.
     */
    private void upgradeMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, LogicBlock logicBlock) {

        rnetMenuOrderContainer.getRnetMenuOrder().addAll(logicBlock.getLogicList().getMicroblocks());

        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks()) {
            upgradeMenuOrder(rnetMenuOrderContainer, multiblock.getLogicBlock());
        }
    }

    /**
     * Writes the whole program's user-selected order, not filtered by the items being serialized.
     */
    protected void writeOutExecutionOrder(Element rootElement, ControlProgram controlProgram, NativeOutSerializerInteraction interaction) {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(rootElement, "execution-order");
        for (Object obj : controlProgram.getUserSelectedExecutionOrder()) {
            Microblock microblock = (Microblock) obj;
            Element orderElement = new Element("target");
            editOrderElement.addContent(orderElement);
            orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
        }
    }

    /**
     * Unresolved ids are dropped. An empty result leaves the program's existing execution order
     * unchanged instead of clearing it.
     */
    private void readInExecutionOrder(Element rootElement, ControlProgram controlProgram, EditOrderContainer editOrderContainer) {

        List<Microblock> microblocks = new ArrayList<Microblock>();

        Element executionOrderElement = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "execution-order");

        if (executionOrderElement == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Element> children = (List<Element>) executionOrderElement.getChildren("target");

        for (Object child : children) {
            Element element = (Element) child;

            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);

            Microblock microblock = editOrderContainer.getMicroblock(id);
            if (microblock != null) {
                microblocks.add(microblock);
            }
        }

        if (!microblocks.isEmpty()) {
            controlProgram.setUserSelectedExecutionOrder(microblocks);
        }
    }

    /**
     * Joins reference names with "/": multiblocks named A then B give "A/B". A null list gives "",
     * the top-level case.
     */
    private String getMultiblockParentsPath(List<Multiblock> multiblockList) {

        if (multiblockList == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (Iterator<Multiblock> iterator = multiblockList.iterator(); iterator.hasNext(); ) {
            Multiblock multiblock = iterator.next();

            buffer.append(multiblock.getReferenceName());
            if (iterator.hasNext()) {
                buffer.append("/");
            }
        }

        return buffer.toString();
    }

    /**
     * Walks the path from the top logic block: "A/B" finds A there and then B inside A. A null
     * path gives an empty list, meaning top level. An unknown name gives null; a name that is not
     * a multiblock throws ClassCastException.
     */
    private List<Multiblock> getMultiblockList(String multiblockPath, ControlProgram controlProgram) {
        List<Multiblock> multiblocks = new ArrayList<>();

        if (multiblockPath == null) {
            return multiblocks;
        }

        LogicBlock currentLogicBlock = controlProgram.getLogicBlock();

        StringTokenizer tokenizer = new StringTokenizer(multiblockPath, "/", false);
        while (tokenizer.hasMoreTokens()) {
            String referenceName = tokenizer.nextToken();
            Multiblock multiblock = (Multiblock) currentLogicBlock.getLogicList().getMicroblock(referenceName);
            if (multiblock == null) {
                return null;
            }
            multiblocks.add(multiblock);
            currentLogicBlock = multiblock.getLogicBlock();
        }

        return multiblocks;
    }

    /**
     * Reads only the description attribute of the info entry, returning null when the entry is
     * missing, when there is no description element, or on any error.
     */
    public String getDescriptionFromFile(File file) {
        String description = null;
        SAXBuilder builder = createSAXBuilder();
        try {

            DataInputter dataInputter = getDataInputter(file, new LogicBuilderInputterInteraction());

            EntryInputStreamInfo info = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());

            if (info != null) {
                Document doc = builder.build(info.inputStream);

                Element rootElement = doc.getRootElement();

                Element descriptionElement = rootElement.getChild("description");
                description = descriptionElement.getAttributeValue("value");
            }
            dataInputter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return description;
    }

    @Override
    public String getReasonFileNameIsIllegal(LanguageInfo languageInfo, String fileNameSansExtension) {
        // Checks a name without extension and never allows pound signs; returns the reason, or
        // null when legal.
        return (CompiledSerializer.isFileNameLegalStatic(languageInfo, fileNameSansExtension, false));
    }

    @Override
    public String correctIllegalFileName(String fileNameSansExtension) {
        return CompiledSerializer.correctIllegalFileNameStatic(fileNameSansExtension);
    }

    /**
     * Check whether or not the file name is legal. If not, warn the user why
     *
     * @param file    the file object
     * @param interaction an interaction object
     * @return true if the file is legal
     */
    private boolean checkFileNameValidityAndWarnUser(File file, final NativeOutFileSerializerInteraction interaction) {

        String reasonFileNameIsIllegal = CompiledSerializer.isFileNameLegalStatic(interaction.getLanguageInfo(),
                file.getName(), interaction.allowPoundSignsInFileName());

        if (reasonFileNameIsIllegal == null) {
            return true;
        }
        interaction.warnUserFileNameIsIllegal(file.getName(), reasonFileNameIsIllegal);
        return false;
    }

    /**
     * The image format is taken from the icon name's extension, and the entry is stored under
     * "icon/" plus that name, as readInAlternateIconImage expects. Failures are printed only,
     * while info.xml still references the icon.
     */
    private void writeOutAlternateIconImage(DataOutputter dataOutputter, ControlProgram controlProgram) {
        EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon = controlProgram.getAlternateEquipmentIcon();
        if (alternateEquipmentIcon == null || !Feature.CustomControlProgramIcon.isSupported()) {
            return;
        }

        String entryName = "icon/" + alternateEquipmentIcon.getImageName();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            String extension = Utility.getFileNameExtension(alternateEquipmentIcon.getImageName());
            ImageIO.write(alternateEquipmentIcon.getImage(), extension, byteArrayOutputStream);
            byte[] buffer = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputter.writeEntry(entryName, buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null name or missing entry returns null silently; only a decoding failure is reported, as
     * a warning.
     */
    private BufferedImage readInAlternateIconImage(DataInputter dataInputter, String imageName, NativeInSerializerInteraction interaction) {
        if (imageName == null) {
            return null;
        }

        String entryName = "icon/" + imageName;
        EntryInputStreamInfo inputStream = dataInputter.getInputStream(entryName);
        if (inputStream == null) {
            return null;
        }

        try {
            return ImageIO.read(inputStream.inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Failed to read in equipment icon", e, ErrorLevel.WARNING));
        }
        return null;
    }

    /**
     * A class that keeps track of any signature mismatches in zip files that are listed as supposed to have valid
     * signatures
     */
    protected class NativeSignedZipStreamInputterInteraction extends LogicBuilderInputterInteraction {

        /**
         * Set by noSignaturesFound when the archive has no signatures.
         */
        boolean signatureNotFound = false;
        /**
         * Set on the first mismatching entry and never cleared.
         */
        boolean invalidSignature = false;
        SerializeErrorInteraction interaction;

        public NativeSignedZipStreamInputterInteraction(SerializeErrorInteraction interaction) {
            this.interaction = interaction;
        }

        public boolean isInvalidSignature() {
            return invalidSignature;
        }

        public boolean isSignatureNotFound() {
            return signatureNotFound;
        }

        /**
         * Both flags must be clear; this is the test that performActualSerializationInFromFile
         * applies.
         */
        public boolean isOverallValid() {
            return !signatureNotFound && !invalidSignature;
        }

        @Override
        public void noSignaturesFound() {
            signatureNotFound = true;
        }

        @Override
        public void signatureMismatch(String entryName) {
            // The flag alone decides the result of isOverallValid.
            invalidSignature = true;
            SignatureMismatchErrorHolder error = (SignatureMismatchErrorHolder) interaction.getErrorHolder("native-signature-mismatch");

            if (error == null) {
                error = new SignatureMismatchErrorHolder();
            }

            error.addInvalidEntry(entryName);
        }
    }

    /**
     * Runs last in readInControlProgram and acts only when the last-saved and current file format
     * versions held by VersionInfo differ.
     */
    private void setModifiedFromVersion(ControlProgram controlProgram) {
        if (controlProgram.getVersionInfo().getLastSavedFileFormatVersion() != controlProgram.getVersionInfo().getFileFormatVersion()) {
            controlProgram.setModified(false, Modifiable.OTHER);
        }
    }

    /**
     * Checks to make sure that created file contains all required entries and entries are readable.
     *
     * @param file the destination save file
     * @param backupFile backup file copy of original file to restore from if needed
     * @param interaction the interaction
     * @return true if valid
     */
    protected boolean verifyFileValidity(File file, File backupFile, NativeOutFileSerializerInteraction interaction) {
        boolean result = verifyFileValidity(file, false, nativeSerializerInfo);
        if (result)
            return true;
        String errorMessage = "An unexpected error occured during save. You may want to try saving again or save to a different file/location.";
        if (backupFile != null) {
            errorMessage += " The last-saved version of your file is in still intact.";
        }
        interaction.reportSerializationError(new ErrorHolder(errorMessage, ErrorLevel.FATAL));
        return false;
    }

    /**
     * Checks to make sure that file contains all required entries and entries are readable.
     *
     * @param file the file
     * @return true if valid
     */
    public static boolean verifyFileValidity(File file, boolean checkIfCompiled, NativeSerializerInfo nativeSerializerInfo) {
        SignedZipStreamInputterInteraction zipInteraction = new LogicBuilderInputterInteraction();

        try (FileInputStream fileInputStream = new FileInputStream(file);
             DataInputter dataInputter = getDataInputter(file, zipInteraction)) {
            if (!zipInteraction.isValid()) {
                return false;
            }
            if (!verifyEntry(dataInputter, nativeSerializerInfo.getInfoXMLEntryPath())) {
                return false;
            }
            String sourceEntry = nativeSerializerInfo.getSourceDirectory() + "source.xml";
            if (!verifyEntry(dataInputter, sourceEntry)) {
                return false;
            }
            if (checkIfCompiled) {
                if (!verifyEntry(dataInputter, Utility.getFileNameMinusExtension(file.getName()) + ".xml")) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Attempts to read entry specified returning true if found
     * @param dataInputter data interface to inputStream
     * @param entryName entry name to lookup
     * @return true if entry is returned and if check is successful
     */
    private static boolean verifyEntry(DataInputter dataInputter, String entryName) {
        return dataInputter.getInputStream(entryName) != null;
    }

    /**
     * Wraps the file as file, buffer, zip and signed inputter. If the inputter's constructor
     * throws, the zip stream, and with it the file stream, is closed before rethrowing.
     */
    protected static DataInputter getDataInputter(File file, SignedZipStreamInputterInteraction interaction) throws Exception {
        FileInputStream inputStream = new FileInputStream(file);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

        try {
            return new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        } catch (Exception e) {
            closeStream(zipInputStream);
            throw e;
        }
    }

    /**
     * The choice depends on the program's format, as decided by
     * FileSerializationService.isEncryptedFileFormat.
     */
    protected DataOutputterEx getDataOutputter(File file, ControlProgram controlProgram) throws Exception {
        if (FileSerializationService.isEncryptedFileFormat(controlProgram)) {
            return getEncryptedDataOutputter(file);
        } else {
            return getUnencryptedDataOutputter(file);
        }
    }

    protected DataOutputterEx getEncryptedDataOutputter(File file) throws Exception {
        // Creates missing parent directories; the unencrypted variant does not, so there a missing
        // directory makes FileOutputStream throw.
        file.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        return new SecureSignedZipStreamDataOutputter(zipOutputStream);
    }

    /**
     * A signed zip outputter wrapped in UnsecureDataOutputter.
     */
    protected DataOutputterEx getUnencryptedDataOutputter(File file) throws Exception {
        FileOutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        SignedZipStreamDataOutputter outputter = new SignedZipStreamDataOutputter(zipOutputStream);

        return new UnsecureDataOutputter(outputter);
    }

    private Marker readInMarker(DataInputter dataInputter, SerializeErrorInteraction interaction, SerializationContext serializationContext, Source source) {
        try {
            Marker marker = Manager.getPermissionsMarkerFromDataInputter(dataInputter, ProcessIdentity.Equipment, source.getSourceType());

            if (marker == null) {
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("permissions.file-illegal-state.message"), ErrorLevel.FATAL));
                return null;
            }

            if (serializationContext.equals(SerializationContext.IsDiscovery) && Manager.isPermitted(PermissionsType.PermitUpload, marker)) {
                return marker;
            }

            if (!Manager.isPermitted(PermissionsType.PermitEdit, marker) && !serializationContext.equals(SerializationContext.AllAccessTool)) {
                String message = MessageManager.getPermissionDeniedMessage(marker, PermissionsType.PermitEdit, interaction.getLanguageInfo());
                interaction.reportSerializationError(new ErrorHolder(message, ErrorLevel.FATAL, ErrorType.NotPermitted));
                return null;
            }

            if (serializationContext.overrideRequiresPermissions() || !Feature.RequiresPermissions.isSupported() || !marker.isAutoGenerated()) {
                return marker;
            } else {
                interaction.reportSerializationError(new ErrorHolder("Cannot open this file. The version of this file is not supported by " + applicationContext.getApplicationName() + ".", ErrorLevel.FATAL, ErrorType.RequiredPermissionsMissing));
            }

        } catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder("Could not determine permissions.", e, ErrorLevel.FATAL));
        }

        return null;
    }

    /**
     * Writes a marker only for the encrypted format. It adds PermitSeeLogic to the program's own
     * marker, not a copy, before serializing it.
     */
    protected boolean writeOutMarker(DataOutputterEx dataOutputter, ControlProgram controlProgram, SerializeErrorInteraction interaction) {
        if (!FileSerializationService.isEncryptedFileFormat(controlProgram)) {
            return true;
        }

        try {
            Marker marker = controlProgram.getMarker();
            marker.addPermissionIfMissing(PermissionsType.PermitSeeLogic);
            Manager.serializeOut(marker, dataOutputter);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Could not determine permissions.", e, ErrorLevel.FATAL));
            return false;
        }
    }

    /**
     * When the program has no format version, it is inferred from the last serializer class: this
     * class or SymbolSerializer means WithPermissions, anything else WithoutPermissions. The
     * localized text is written plain as version.txt.
     */
    protected boolean writeOutVersionText(DataOutputterEx dataOutputter, final ControlProgram controlProgram, final SerializeErrorInteraction interaction) {
        VersionText.VersionInfo versionInfo = new VersionText.VersionInfo() {
            @Override
            public String getFileVersion() {
                FormatVersion formatVersion = controlProgram.getFormatVersion();
                if (formatVersion == null) {
                    Class serializerClass = controlProgram.getLastFileSerializerClass();
                    if (serializerClass == NativeSerializer.class || serializerClass == SymbolSerializer.class) {
                        formatVersion = FormatVersion.WithPermissions;
                    } else {
                        formatVersion = FormatVersion.WithoutPermissions;
                    }
                }
                return interaction.getLanguageInfo().getText(formatVersion.getKey());
            }
        };
        String versionText = VersionText.getVersionText(versionInfo);

        try {
            // getBytes without a charset uses the platform default encoding.
            dataOutputter.writeEntry("version.txt", versionText.getBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Could not write out version text.", e, ErrorLevel.FATAL));
            return false;
        }
    }

    /**
     * Optimizes the joints of every tracked wire. A list counts as changed when any wire loses
     * joints or should not be kept, for example 5 joints becoming 3. Only changed lists have their
     * wires' connections broken and remade, and any change marks the program structurally
     * modified.
     */
    private void optimizeWires(Modifiable modifiable, WireReaderWriter.WireOptimizeTracker wireOptimizerTracker) {
        boolean madeAnyChanges = false;

        for (LogicList logicList : wireOptimizerTracker.getLogicLists()) {
            boolean madeChangesToThisLogicList = false;
            List<Wire> wiresToOptimize = wireOptimizerTracker.getWiresForLogicList(logicList);

            for (Wire wire : wiresToOptimize) {
                int sizeBefore = wire.getJointCount();
                boolean shouldKeep = WireOptimizer.optimizeJoints(wire);

                int sizeAfter = wire.getJointCount();

                if (!shouldKeep || sizeAfter != sizeBefore) {
                    madeChangesToThisLogicList = true;
                    madeAnyChanges = true;
                }

            }

            if (madeChangesToThisLogicList) {
                // The changed wires are gathered into a temporary list so only their connections
                // are broken and remade within the real list.
                LogicListInstance sourceList = new LogicListInstance();
                sourceList.addWires(wiresToOptimize);
                ConnectionAssistant.breakAndRemakeConnections(sourceList, logicList);
            }
        }

        if (madeAnyChanges) {
            modifiable.setModified(true, Modifiable.STRUCTURAL_CHANGE);
        }
    }

    /**
     * Writes nothing when no custom choices were recorded while writing microblocks. Each key gets
     * an element holding its choices, with the resource key stored as display-name.
     */
    private void writeOutCustomChoices(Element rootElement, ExtraSerializationInfo extraSerializationInfo) {
        if (!extraSerializationInfo.hasCustomChoices()) {
            return;
        }

        Element customChoicesRootElement = new Element("DIR");
        customChoicesRootElement.setAttribute("reference-name", "customized-choices");
        rootElement.addContent(customChoicesRootElement);

        Map<String, List<Choice>> customChoices = extraSerializationInfo.getCustomChoices();
        for (String key : customChoices.keySet()) {
            Element keyElement = new Element("key");
            keyElement.setAttribute("value", key);
            customChoicesRootElement.addContent(keyElement);
            List<Choice> choices = customChoices.get(key);
            for (Choice choice : choices) {
                Element choiceElement = new Element("choice");
                keyElement.addContent(choiceElement);
                choiceElement.setAttribute("display-name", choice.getResourceKey());
                choiceElement.setAttribute("value", choice.getValue());
            }
        }
    }

    /**
     * Keys not already defined as user choices in the root librarian's choice lord are skipped,
     * and values already defined under a key are not added again. The editor is saved once at the
     * end, even when nothing was added.
     */
    private void readCustomChoices(Element rootElement, NativeInSerializerInteraction interaction) {
        Element customChoicesRootElement = JDomUtility.getChild(rootElement, "DIR", "reference-name",
                "customized-choices");

        if (customChoicesRootElement == null) {
            return;
        }

        ChoiceService choiceService = serviceDirector.getService(ChoiceService.class);
        ChoiceEditor choiceEditor = choiceService.createChoiceEditor(librarian.getChoiceLord());

        @SuppressWarnings("unchecked")
        List<Element> keyElements = (List<Element>) customChoicesRootElement.getChildren("key");

        for (Element keyElement : keyElements) {
            String key = keyElement.getAttributeValue("value");
            ChoiceEditor.UserChoice userChoice = choiceEditor.getUserDefinedChoice(key);
            if (userChoice == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Element> choiceElements = (List<Element>) keyElement.getChildren("choice");
            for (Element choiceElement : choiceElements) {
                String displayName = choiceElement.getAttributeValue("display-name");
                String value = choiceElement.getAttributeValue("value");
                if (choiceEditor.getUserDefinedChoice(userChoice, value) == null) {
                    choiceEditor.addChoiceFromUser(userChoice, interaction.getLanguageInfo(), new ReadInAddChoiceInteraction(displayName, value));
                }
            }
        }
        choiceEditor.save();
    }

    /**
     * Answers the choice editor's prompts without any user interface, supplying the value and
     * display name read from the file.
     */
    private class ReadInAddChoiceInteraction implements ChoiceEditor.AddChoiceInteraction {

        private boolean isAlreadyDefined;
        private String displayName;
        private String value;

        private ReadInAddChoiceInteraction(String displayName, String value) {
            this.displayName = displayName;
            this.value = value;
        }

        @Override
        public void promptForNewName(ChoiceEditor.ChoicePropertyEditor editor, String valueHeaderText) {
            // After the editor has shown an error, every later prompt is declined instead of
            // submitting the same values again.
            if (isAlreadyDefined) {
                editor.editingComplete(false);
                return;
            }
            editor.getKeyValueField().setValue(value);
            editor.getDisplayNameField().setValue(displayName);
            editor.editingComplete(true);
        }

        @Override
        public void displayErrorMessage(String message, ChoiceEditor.AddChoiceError addChoiceError) {
            // Any error, whatever its kind, sets the flag that makes the next prompt decline.
            isAlreadyDefined = true;
        }

    }
}
