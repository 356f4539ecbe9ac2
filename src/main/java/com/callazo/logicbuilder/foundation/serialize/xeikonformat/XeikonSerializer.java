/*
 * Reads binary .eiw and .sym programs into ControlProgram objects, either from a file, from a byte
 * buffer, or from an .eiw entry in an equipment zip, and writes programs out through an XML DOM.
 * On reading, the Xeikon converter turns the binary into XML in memory, which is parsed with
 * external entities disabled; the FileInfo element is read first, then each child of Objects is
 * handed to a reader looked up by element name. All of those readers share one heritage stack and
 * one BacnetoidHandler, whose collected object IDs are applied once every object is in place. On
 * writing, the logic list is visited and each element is written by a writer looked up by class
 * under Objects, after a fixed LAYER element. Failures are reported through the interaction
 * objects or printed, and callers see null or false rather than an exception.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.xeikon.Xeikon;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MergingLibrarian;
import com.callazo.logicbuilder.foundation.MultiChannelLibrarian;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.fixers.microblockfixer.FixRunner;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.serialize.BufferResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.ResourceEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * FileSerializer and BufferSerializer implementation
 */
public class XeikonSerializer implements FileSerializer, BufferSerializer, EditorInteraction
{
    /**
     * Definition name that programContainsCcnDevice compares against each microblock's definition
     * name; a match can give the program the CARRIER_31INTEGRATOR classification.
     */
    private static final String CCN_DEVICE_DEFINITION_NAME = "m$ccndev";

    /**
     * The order matters here: the librarian field must be set before any read, because every read
     * wraps it in a new MergingLibrarian, and it is assigned only in this constructor.
     */
    public XeikonSerializer(ServiceDirector serviceDirector, PatternLord patternLord, Librarian librarian, ResourceLookup resourceLookup,
                            LanguageFontRelations languageFontRelations, GlyphLord glyphLord, ControlProgramLord controlProgramLord, Foundation.ApplicationContext applicationContext)
    {
        this.serviceDirector = serviceDirector;
        this.glyphLord = glyphLord;
        this.controlProgramLord = controlProgramLord;
        this.applicationContext = applicationContext;

        // Resolved once and passed to every reader on every read, so reads in the same serializer
        // share this AddService.
        addService = serviceDirector.getService(AddService.class);

        // only Snap uses the multichannel librarian.
        //
        if ("Snap".equals(applicationContext.getApplicationName())) {
            // For the one application name tested here, the given librarian is wrapped in a
            // MultiChannelLibrarian that has only ALC definitions loaded; it must then be a
            // LibrarianInstance, because initializeMultichannelLibrarian casts it.
            initializeMultichannelLibrarian(librarian);
        } else {

            // warning! realLibrarianThatYouShouldntBeUsing is only used for reading programs in.

            realLibrarianThatYouShouldntBeUsing = librarian;
        }

        fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        // The choice lord comes from the librarian passed in, not from the multichannel wrapper
        // that may have replaced it above.
        xeikonReaderWriterLord = new XeikonReaderWriterLord(patternLord, serviceDirector, librarian.getChoiceLord(), applicationContext);
        // This single filter accepts .eiw and .sym; canSerializeIn and getOpenFileFilters both use
        // this list, while the save filters stay empty.
        openFileFilters.add(new FileFilterEx(new SimpleInternationalizedText("file-filter-eikon-file-description"), this, ".eiw", ".sym"));
    }

    public String toString()
    {
        return "Xeikon Source";
    }

    /**
     * Read in a program from a file, performing any GUI functions with the specificInteraction object.
     *
     * @param file               The File to load in.
     * @param addToControlProgramLord  Whether the newly created program should be added to the Control Program database
     * @param unknownInteraction Use this with the unknown Interaction given.
     * @param languageLocaleCorrelator specifies the languages used by the file
     * @return ControlProgram object containing program, null if error.
     */
    public ControlProgram serializeInUsingCorrectInteraction(File file, boolean addToControlProgramLord,
        FileSerializationService.SerializeInUnknownInteraction unknownInteraction, LanguageLocaleCorrelator languageLocaleCorrelator,
        SerializationContext serializationContext)
    {
        // Only the Xeikon-specific interaction is used; if the unknown interaction yields null,
        // serializeInSpecificFile returns null without reading or notifying anything.
        XeikonInSerializerInteraction interaction = unknownInteraction.getXeikonSerializerInteraction();
        return serializeInSpecificFile(file, addToControlProgramLord, interaction, languageLocaleCorrelator);
    }

    /**
     * Empty EditorInteraction callback, so a repaint request sent to this object does nothing.
     */
    public void needsRepainting(DirtyRegion dirtyRegion)
    {
    }

    /**
     * Empty, like needsRepainting: an edit-stop notification sent to this object is ignored.
     */
    public void editingStopped(DirtyRegion dirtyRegion)
    {
    }

    /**
     * Deserialize a file, putting up any GUI during the process if necessary through the XeikonSerializerInteraction object.
     *
     * @param file The file.
     * @param interaction  The XeikonSerializerInteraction.
     * @param languageLocaleCorrelator specifies the languages used by the file
     * @param addToControlProgramLord  Whether the new ControlProgram should be added to the Control Program Database
     * @return The ControlProgram.
     */
    public ControlProgram serializeInSpecificFile(File file, boolean addToControlProgramLord, XeikonInSerializerInteraction interaction,
        LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        // A null interaction returns before the start notification, so no program is created and
        // no listener is told anything.
        if (interaction == null)
            return null;

        interaction.notifySerializationStarted(file.getName());
        // controlProgram is null when the read failed; the classification, notification and fixer
        // steps below still run with that value.
        ControlProgram controlProgram = serializeInFileInternal(file, addToControlProgramLord, interaction, languageLocaleCorrelator);

        // The classification is set before completion is notified, so listeners already see the
        // final classification.
        setEquipmentClassificationForIvuIntegratorPrograms(controlProgram);

        interaction.notifySerializationComplete(controlProgram);

        // A new FixRunner is created for each load and applies its fixes after completion has been
        // notified.
        FixRunner fixRunner = FixRunner.create();
        fixRunner.fix(controlProgram);

        return controlProgram;
    }

    /**
     * Returns early when the OEM classification-13 flag is set. For the application named in the
     * constructor, every loaded program is marked CARRIER_31INTEGRATOR. Otherwise it is marked
     * that way only when it holds a CCN device microblock and the supported channels include the
     * carrier vendor name.
     */
    private void setEquipmentClassificationForIvuIntegratorPrograms(ControlProgram controlProgram)
    {
        // we won't do it if we're hacking the image to support the ivu integrator
        //
        if (CJProduct.isOemClassification13Hack()) {
            return;
        }

        // Snap program, then yes definitely.
        //
        if (applicationContext.getApplicationName().equals("Snap")) {
            CompileTypeService service = serviceDirector.getService(CompileTypeService.class);
            service.setEquipmentClassification(controlProgram,  EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR);
        } else if (programContainsCcnDevice(controlProgram) && CJProduct.getSupportedChannels().contains(VendorIdentifier.carrier.name())) {

            // The program contains a ccn device, and the channel is carrier, so set this to carrier31 integrator
            serviceDirector.getService(CompileTypeService.class).setEquipmentClassification(controlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR);
        }
    }

    /**
     * A null program, or a flat list with no microblock whose definition name matches the
     * constant, gives false. The scan stops at the first match.
     */
    private boolean programContainsCcnDevice(ControlProgram controlProgram)
    {
        if (controlProgram != null) {
            for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
                if (CCN_DEVICE_DEFINITION_NAME.equals(microblock.getDefinitionName()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Serialize output the program in control program specified. This method will perform any GUI needed through the
     * <code>SerializeOutUnknownInteraction</code>.
     *
     * @param fileAndFormat        the file and format to which to serialize out. This should be an eiw file.
     * @param controlProgramToSave the <code>ControlProgram</code> of Logic data.
     * @param unknownInteraction   Use this with the unknown interaction given.
     * @param languageLocaleCorrelator specifies the languages used by the file
     * @return true if successful, false otherwise.
     */
    public boolean serializeOutUsingCorrectInteraction(FileAndFormat fileAndFormat, ControlProgram controlProgramToSave,
                                                       FileSerializationService.SerializeOutUnknownInteraction unknownInteraction, LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedByName)
    {
        // A null interaction gives false before any DOM is built or any file is touched.
        XeikonOutSerializerInteraction serializerOutInteraction = unknownInteraction.getXeikonOutSerializerInteraction();
        if (serializerOutInteraction == null) {
            return false;
        } else {
            // Only fileAndFormat.file is passed on; the binary is written at that file's canonical
            // path.
            return serializeOutToSpecificFile(fileAndFormat.file, controlProgramToSave, serializerOutInteraction);
        }
    }

    /**
     * Builds the XML from the program's top logic list, then has a new Xeikon object convert that
     * XML to binary at the file path. Any exception from building, path resolution or conversion
     * is reported as FATAL and gives false.
     */
    public boolean serializeOutToSpecificFile(File file, ControlProgram controlProgramToSave, XeikonOutSerializerInteraction interaction)
    {
        Xeikon xeikon = new Xeikon();
        try {
            // getCanonicalPath can throw IOException; the catch below turns that into a FATAL
            // report and a false result.
            ByteArrayInputStream inputStream = populateDOMFromLogicList(controlProgramToSave.getLogicBlock(), controlProgramToSave.getLogicBlock().getLogicList(), interaction);
            xeikon.convertXMLToBinary(inputStream, file.getCanonicalPath());
        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return false;
        }

        return true;
    }

    /**
     * The load runs in this order: create the program, select ALC definitions, warn for .eiw and
     * .sym, read through a MergingLibrarian, set the title and version data, add resources, set
     * the marker, and register the program if asked to. Any exception gives a FATAL report and
     * null.
     */
    private ControlProgram serializeInFileInternal(File eikonFile, boolean addToControlProgramLord, XeikonInSerializerInteraction interaction,
        LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        LanguageInfo languageInfo = interaction.getLanguageInfo();
        // The program's language comes from the interaction's LanguageInfo; the buffer path uses a
        // separate default LanguageInfo instead.
        ControlProgram controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, languageInfo);
        // The channel selection is state on the shared librarian, so it is set to ALC again before
        // every read rather than once in the constructor.
        if (realLibrarianThatYouShouldntBeUsing instanceof MultiChannelLibrarian) {
            ((MultiChannelLibrarian) realLibrarianThatYouShouldntBeUsing).selectDefinitionsForChannel(VendorIdentifier.alc);
        }

        // The check is on the extension, ignoring case, so the warning appears for .EIW or .Sym
        // too.
        if (isEikonEiwOrSym(eikonFile)) {
            interaction.showEiwImportWarning();
        }

        // Each read gets its own MergingLibrarian around the shared librarian, so definitions
        // merged during one read stay in that read's wrapper.
        MergingLibrarian mergingLibrarian = new MergingLibrarian(realLibrarianThatYouShouldntBeUsing);

        try {
            // Resources that the readers request are looked up relative to the folder holding the
            // program file.
            FileResourceInputter resourceInputter = new FileResourceInputter(eikonFile.getParentFile());
            FileInputStream inputStream = new FileInputStream(eikonFile);
            BufferedInputStream bufferedFile = new BufferedInputStream(inputStream);
            // The value set lord's default identifier is used here, while the buffer path uses the
            // first identifier in its list.
            boolean read = readControlProgram(addService, mergingLibrarian, bufferedFile, controlProgram, dummyDisplayedFieldEditorInfo,
                    controlProgram.getValueSetLord(), interaction, resourceInputter, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
            bufferedFile.close();
            inputStream.close();
            // readControlProgram has already reported the error, so this returns null without a
            // second report.
            if (!read) {
                return null;
            }

            // The title is the full file name with its extension, for example "AHU1.eiw", and
            // unlike the buffer path it is not sanitized.
            controlProgram.setTitle(eikonFile.getName());
            controlProgram.setLastFileSerializerClass(this.getClass());
            // The version depends on whether the permissions feature is supported; see
            // determineFormatVersion.
            controlProgram.setFormatVersion(determineFormatVersion());
            // The program's modified date is taken from the file's last-modified time in
            // milliseconds.
            Date date = new Date(eikonFile.lastModified());
            controlProgram.getVersionInfo().setFileModifiedDate(date);


            // Resources are added only after a successful read, so a failed load leaves no
            // resources attached.
            addEikonResources(controlProgram.getResourceDirector(), eikonFile, interaction);

            // Every successfully read program gets a marker created for the Equipment process
            // identity.
            controlProgram.setMarker(Manager.createMarker(ProcessIdentity.Equipment).getMarkerInstance(SourceType.ControlProgram));
            // Registration is optional, and the program is added to the lord before the opened
            // notification so listeners can find it there.
            if (addToControlProgramLord) {
                this.controlProgramLord.addControlProgram(controlProgram);
                this.controlProgramLord.notifyControlProgramOpened(controlProgram);
            }
        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return null;
        }

        return controlProgram;
    }

    /**
     * Called only from the constructor. The given librarian is wrapped, only ALC definitions are
     * loaded into the wrapper, and the wrapper replaces the librarian used for reading.
     */
    private void initializeMultichannelLibrarian(Librarian librarian)
    {
        MultiChannelLibrarian realLibrarian = new MultiChannelLibrarian((LibrarianInstance) librarian);
        // A new InternationalizationLord supplies both the resource lord and the current
        // application language for loading the definitions.
        InternationalizationLord resourceLord = new InternationalizationLord();
        // only the ALC definitions are loaded
        List<VendorIdentifier> supportedChannelsALC = new ArrayList<VendorIdentifier>();
        supportedChannelsALC.add(VendorIdentifier.alc);
        realLibrarian.loadDefinitions(resourceLord.getResourceLord(), resourceLord.getCurrentApplicationLanguageInfo(), supportedChannelsALC);

        this.realLibrarianThatYouShouldntBeUsing = realLibrarian;
    }


    /**
     * The original file is first stored as "original/<name>" with the ORIGINAL_EIKON type. Sibling
     * files are then added when their extension is .native or .jsp and their lower-cased base name
     * starts with the program's lower-cased base name. For AHU1.eiw the prefix is "ahu1":
     * AHU1.native and ahu1_page.jsp are added, ahu2.jsp is not, and AHU1.eiw itself is not added
     * again.
     */
    private void addEikonResources(ResourceDirector resourceDirector, File eikonFile, XeikonInSerializerInteraction interaction)
    {
        resourceDirector.addResource("original/" + eikonFile.getName(), eikonFile, true, ResourceTypeConstants.ORIGINAL_EIKON);
        String eikonFileMinusExtension = Utility.getFileNameMinusExtension(eikonFile.getName()).toLowerCase();

        File[] files = eikonFile.getParentFile().listFiles();
        for (File file : files) {
            // Directories and hidden files are skipped before the name test.
            if(file.isFile() && !file.isHidden()) {
                if(isAutomaticallyAddedResource(file.getName(), eikonFileMinusExtension)) {
                    ResourceType resourceType = ResourceEditor.getDefaultResourceType(file.getName());
                    // Matched siblings are added with false, unlike the original's true, and with
                    // the default type for their name.
                    resourceDirector.addResource(file, false, resourceType);
                }
            }
        }
    }

    /**
     * Produces pretty-printed XML text in memory rather than the binary format. Null means either
     * the DOM build failed (already reported) or output failed (reported here). Completion is
     * notified in both cases.
     */
    public byte[] serializeOut(String title, ControlProgram controlProgram, XeikonOutSerializerInteraction interaction)
    {
        interaction.notifySerializationStarted(title);
        byte[] buffer = null;
        // writeDOMFromLogicList reports its own failure and returns null, and the output step is
        // then skipped.
        Document document = writeDOMFromLogicList(controlProgram.getLogicBlock(), controlProgram.getLogicBlock().getLogicList(), interaction);
        if (document != null) {
            try {
                XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                xmlOutputter.output(document, byteOut);
                buffer = byteOut.toByteArray();
            } catch (Exception e) {
                String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
                ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
                interaction.reportSerializationError(errorHolder);
                buffer = null;
            }
        }

        interaction.notifySerializationComplete(controlProgram);
        return buffer;
    }

    /**
     * A null buffer returns null before any program is created or any notification is sent. Past
     * that check, completion is notified exactly once: on success just before returning, and
     * otherwise after the try block.
     */
    public ControlProgram serializeInFromBuffer(byte[] buffer, String title, boolean addToControlProgramLord,
        XeikonInSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo defaultLanguageInfo)
    {
        if (buffer == null) {
            return null;
        }

        // Unlike the file path, the program's language comes from defaultLanguageInfo and not from
        // the interaction.
        ControlProgram controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, defaultLanguageInfo);
        interaction.notifySerializationStarted(title);

        try {
            // This calls the private three-argument overload, which does the actual decoding and
            // sets the marker on success.
            boolean finishedSuccessfulSerializeIn = serializeInFromBuffer(buffer, controlProgram, interaction);
            if (finishedSuccessfulSerializeIn) {
                // Spaces and both slash characters become underscores, so "Main AHU/1" becomes
                // "Main_AHU_1".
                controlProgram.setTitle(createValidTitle(title));
                if (addToControlProgramLord) {
                    this.controlProgramLord.addControlProgram(controlProgram);
                    this.controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
                // The resource path uses the raw title, as in "original/Main AHU/1.eiw", while the
                // display name uses the sanitized title, as in "Main_AHU_1.eiw".
                controlProgram.getResourceDirector().addResource("original/" + title + ".eiw", buffer, controlProgram.getTitle() + ".eiw", true, ResourceTypeConstants.ORIGINAL_EIKON);
                // Cleared after the title, registration and resource add, so the freshly loaded
                // program is reported as unmodified.
                controlProgram.clearModified();
                controlProgram.setMarker(Manager.createMarker(ProcessIdentity.Equipment).getMarkerInstance(SourceType.ControlProgram));
                interaction.notifySerializationComplete(controlProgram);
                return controlProgram;
            }
        } catch (Exception e) {
            // Exceptions here include runtime failures from the overload; the error is reported as
            // FATAL and the code falls through to the failure notification.
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
        }

        interaction.notifySerializationComplete(controlProgram);
        return null;
    }

    /**
     * Returns readControlProgram's result. IOException from the stream is reported as FATAL and
     * gives false; other exceptions reach the caller.
     */
    private boolean serializeInFromBuffer(byte[] buffer, ControlProgram controlProgram, XeikonInSerializerInteraction interaction)
    {
        try {
            // Only ALC definitions are used when reading in.
            if (realLibrarianThatYouShouldntBeUsing instanceof MultiChannelLibrarian) {
                ((MultiChannelLibrarian) realLibrarianThatYouShouldntBeUsing).selectDefinitionsForChannel(VendorIdentifier.alc);
            }

            MergingLibrarian mergingLibrarian = new MergingLibrarian(realLibrarianThatYouShouldntBeUsing);

            // A buffer has no folder, so a BufferResourceInputter is used instead of a file-based
            // one.
            BufferResourceInputter resourceInputter = new BufferResourceInputter();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            // The first identifier in the value set lord's list serves as the default here.
            boolean read = readControlProgram(addService, mergingLibrarian, inputStream, controlProgram,
                    dummyDisplayedFieldEditorInfo, controlProgram.getValueSetLord(),
                    interaction, resourceInputter, controlProgram.getValueSetLord().getValueSetIdentifiers().get(0));
            inputStream.close();
            // The marker is set only on success; the public buffer method sets it again after
            // success.
            if(read) {
                controlProgram.setMarker(Manager.createMarker(ProcessIdentity.Equipment).getMarkerInstance(SourceType.ControlProgram));
            }

            return read;
        } catch (IOException e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return false;
        }
    }

    /**
     * Opens the zip, finds the .eiw, reads its bytes and decodes them into the caller's program.
     * Only after success does it set the type from "<name>.xml", store the original, add root
     * .native and .jsp entries and then apply the classification. False comes from an unreadable
     * zip (reported with its path), from a missing .eiw (not reported) or from a failed read.
     */
    public boolean serializeInEikonFileFromEquipmentFile(File equipmentFile, ControlProgram controlProgram, XeikonInSerializerInteraction interaction)
    {
        // Kept outside the try so that the close at the end can reach it on every path after a
        // successful open.
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(equipmentFile);
        } catch (IOException e) {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Cannot read the file '" + equipmentFile.getAbsolutePath() + "'", e, ErrorLevel.FATAL));
            return false;
        }

        boolean readEIWSuccessful = false;
        // See getEiwFromEquipment: an exact name match is tried first, then the first .eiw at the
        // root.
        ZipEntry eiwEntry = getEiwFromEquipment(zipFile, equipmentFile);
        if (eiwEntry != null) {
            byte[] buffer = getBytesFromEntryForSerializingIn(zipFile, eiwEntry, interaction);
            if (buffer != null) {
                readEIWSuccessful = serializeInFromBuffer(buffer, controlProgram, interaction);
            }

            // The resources are only brought in if the read was a success.
            //
            if (readEIWSuccessful) {

                // The entry name is lower-cased, so "Ahu1.eiw" gives "ahu1". The XML entry is then
                // looked up by that exact name ("ahu1.xml"), and the same value is the resource
                // prefix.
                String equipmentName = Utility.getFileNameMinusExtension(eiwEntry.getName()).toLowerCase();
                setControlProgramType(zipFile, equipmentName, controlProgram, interaction);

                // buffer is non-null here, because a successful read needs non-null bytes.
                controlProgram.getResourceDirector().addResource("original/" + eiwEntry.getName(), buffer, eiwEntry.getName(), true, ResourceTypeConstants.ORIGINAL_EIKON);

                addEquipmentResouces(zipFile, equipmentName, controlProgram, interaction);

                // This happens *after* the program type is read from the equipment.
                //
                setEquipmentClassificationForIvuIntegratorPrograms(controlProgram);
            }
        }
        // Reached on both success and failure after a successful open, so the zip is closed
        // whenever it was opened.
        NativeSerializer.close(zipFile);
        return readEIWSuccessful;
    }

    /**
     * True only when the file opens as a zip and getEiwFromEquipment finds an entry; any
     * IOException, for example from a non-zip file, gives false.
     */
    public boolean isEikonEquipment(File fileIn)
    {
        try {
            ZipFile zipFile = new ZipFile(fileIn);
            ZipEntry eiwEntry = getEiwFromEquipment(zipFile, fileIn);
            boolean containsEiw = eiwEntry != null;
            // The zip is closed before the result is returned.
            IOUtils.closeQuietly(zipFile);
            return containsEiw;
        } catch (IOException e) {
            // swallow exception, not equipment
            //
            return false;
        }
    }

    /**
     * First tries "<zip base name>.eiw", so "plant.zip" looks for "plant.eiw". If that is missing,
     * it returns the first root-level .eiw in enumeration order, or null when there is none.
     */
    private ZipEntry getEiwFromEquipment(ZipFile zipFile, File fileIn)
    {
        String equipZipFileMinusZipExtension = Utility.getFileNameMinusExtension(fileIn.getName());
        String eikonEntryName = equipZipFileMinusZipExtension + ".eiw";
        ZipEntry eiwEntry = zipFile.getEntry(eikonEntryName);
        if (eiwEntry != null)
            return eiwEntry;

        // okay just walk the zip file entries to find it.
        //
        Enumeration<? extends ZipEntry> entryEnumeration = zipFile.entries();
        while (entryEnumeration.hasMoreElements()) {
            ZipEntry entry = entryEnumeration.nextElement();
            if (isEiwAtRoot(entry))
                return entry;
        }

        return null;
    }

    private boolean isEiwAtRoot(ZipEntry entry)
    {
        // endsWith is case-sensitive, so an entry named "X.EIW" does not match.
        String name = entry.getName();
        // an entry at the root has no "/" in its name; it also has to end with .eiw
        //
        if (name.endsWith(".eiw") && !name.contains("/")) {
            return true;
        }
        return false;
    }

    /**
     * Reads "<equipmentName>.xml" from the zip and sets the classification found by
     * CompiledSerializer.getEquipmentClassification. With no such entry the classification is left
     * as it was, and parse failures are only printed.
     */
    private void setControlProgramType(ZipFile zipFile, String equipmentName, ControlProgram controlProgram, XeikonInSerializerInteraction interaction)
    {
        String equipmentXmlFileName = equipmentName + ".xml";
        ZipEntry zipEntry = zipFile.getEntry(equipmentXmlFileName);
        if (zipEntry == null)
            return;

        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            // External general and parameter entities are turned off so parsing never loads
            // outside content referenced by the document; the same is done when reading program
            // XML.
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = saxBuilder.build(zipFile.getInputStream(zipEntry));
            EquipmentClassification type = CompiledSerializer.getEquipmentClassification(doc);
            controlProgram.setEquipmentClassification(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every qualifying root entry is added with its bytes, using the entry name as both resource
     * name and display name and false as the flag, with the default type for that name.
     */
    private void addEquipmentResouces(ZipFile zipFile, String equipmentName, ControlProgram controlProgram, XeikonInSerializerInteraction interaction)
    {
        Enumeration<? extends ZipEntry> entryEnumeration = zipFile.entries();
        while (entryEnumeration.hasMoreElements()) {
            ZipEntry entry = entryEnumeration.nextElement();
            if (isAutomaticallyAddedResource(entry, equipmentName)) {
                String name = entry.getName();
                // When reading fails, the error has already been reported and bytes is null.
                byte[] bytes = getBytesFromEntryForSerializingIn(zipFile, entry, interaction);
                ResourceType resourceType = ResourceEditor.getDefaultResourceType(name);
                controlProgram.getResourceDirector().addResource(name, bytes, name, false, resourceType);
            }
        }
    }

    /**
     * Entries inside folders are rejected before the name test, so only root-level files qualify.
     */
    private boolean isAutomaticallyAddedResource(ZipEntry entry, String lowerCaseEquipmentName)
    {
        String name = entry.getName();
        // entries that are in a folder are not automatically-added resources.
        //
        return !name.contains("/") && isAutomaticallyAddedResource(name, lowerCaseEquipmentName);
    }

    /**
     * The extension and the base name are lower-cased before comparing, and the second argument
     * must already be lower-case, as both callers make it. For "ahu1": "AHU1-trend.JSP" qualifies,
     * "ahu10.native" also qualifies because it only needs the prefix, and "ahu1.xml" does not.
     */
    private boolean isAutomaticallyAddedResource(String name, String lowerCaseEquipmentName)
    {
        String extension = Utility.getFileNameExtensionWithDot(name).toLowerCase();
        name = Utility.getFileNameMinusExtension(name).toLowerCase();
        if (".native".equals(extension)) {
            return name.startsWith(lowerCaseEquipmentName);
        } else if (".jsp".equals(extension)) {
            return name.startsWith(lowerCaseEquipmentName);
        }

        return false;
    }

    /**
     * Reads the whole entry into memory, closing the stream in finally. An IOException is printed,
     * reported as FATAL through the given interaction, and gives null.
     */
    public static byte[] getBytesFromEntryForSerializingIn(ZipFile zipFile, ZipEntry entry, SerializeErrorInteraction interaction)
    {
        try {
            InputStream inp = zipFile.getInputStream(entry);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inp);
            try {
                return IOUtils.toByteArray(bufferedInputStream);
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return null;
        }
    }

    /**
     * Replaces only space, '/' and '\' with '_' and leaves the length unchanged, so "a b\c"
     * becomes "a_b_c".
     */
    private String createValidTitle(String title)
    {
        StringBuffer stringBuffer = new StringBuffer(title);
        for (int i = 0; i < stringBuffer.length(); i++) {
            char c = stringBuffer.charAt(i);
            if (c == ' ' || c == '/' || c == '\\')
                stringBuffer.setCharAt(i, '_');
        }
        return stringBuffer.toString();
    }

    /**
     * Reports that output is not a zip buffer.
     */
    public boolean serializesToZipBuffer()
    {
        return false;
    }

    /**
     * Reports no buffer output, even though serializeOut can produce XML bytes.
     */
    public boolean canSerializeOutToBuffer()
    {
        return false;
    }

    /**
     * Returns false because this serializer does not serializeOut.
     */
    public boolean canSerializeOut(ControlProgram controlProgram)
    {
        // Always false, whatever program is passed.
        return false;
    }

    /**
     * Return true if you can serialize in retrieved from the specified file.
     *
     * @param file The file.
     * @return true if you can serialize in retrieved from the specified file.
     */
    public boolean canSerializeIn(File file)
    {
        // The decision is made only on the file name's extension matched against the .eiw/.sym
        // filter; the content is not opened.
        return Utility.hasExtension(file.getName(), openFileFilters);
    }

    /**
     * Returns a List of FileFilter instances, one for each type of file the serializer can serialize.
     *
     * @return A list containing FileFilter objects
     */
    public List<FileFilterEx> getSaveFileFilters()
    {
        // Collections.emptyList is immutable, so callers cannot add save filters to it.
        return Collections.emptyList();
    }

    public List<FileFilterEx> getOpenFileFilters()
    {
        // Returns the internal list itself, so changes made by a caller affect canSerializeIn.
        return openFileFilters;
    }

    public File ensureFileHasCorrectExtensionAndCase(File file)
    {
        // Delegates with ".eiw" as the required extension.
        return FileSerializationService.ensureFileHasCorrectExtensionAndCase(file, ".eiw", true);
    }

    /**
     * Calls readBeginning on the shared lord before any reader is used. The whole binary is then
     * converted to XML in memory and parsed. Only conversion failures give false; parse and object
     * failures are reported inside populateLogicListFromStream, and this method still returns
     * true.
     */
    private boolean readControlProgram(AddService addService, Librarian librarian, InputStream inputStream,
        ControlProgram controlProgram, Modifiable modifiable, ValueSetIdentifierLord valueSetIdentifierLord,
        XeikonInSerializerInteraction interaction, ResourceInputter resourceInputter,
        ValueSetIdentifier valueSetIdentifier)
    {
        xeikonReaderWriterLord.readBeginning();

        Xeikon xeikon = new Xeikon();
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            xeikon.convertBinaryToXML(inputStream, byteOutputStream);

            ByteArrayInputStream inp = new ByteArrayInputStream(byteOutputStream.toByteArray());
            populateLogicListFromStream(addService, librarian, inp, controlProgram, modifiable, interaction, resourceInputter, valueSetIdentifier);

        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            // Unlike the other reports, this one also passes the exception's message as a separate
            // detail.
            ErrorHolder errorHolder = new ErrorHolder(msg, e.getMessage(),e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return false;
        }

        return true;
    }

    /**
     * FileInfo is read first, then each child of Objects in document order. Elements with no
     * registered reader are skipped, a failing element is reported as WARNING and reading goes on,
     * and any other failure is reported as FATAL.
     */
    private void populateLogicListFromStream(AddService addService, Librarian librarian, InputStream inputStream,
        ControlProgram controlProgram, Modifiable modifiable,
        XeikonInSerializerInteraction interaction, ResourceInputter resourceInputter,
        ValueSetIdentifier valueSetIdentifier)
    {
        SAXBuilder builder = new SAXBuilder();
        try {
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // One handler is shared by every reader for this document and collects object IDs as
            // they are read.
            BacnetoidHandler bacnetoidHandler = new BacnetoidHandler();
            Document doc = builder.build(inputStream);
            Element elemFileInfo = doc.getRootElement().getChild("FileInfo");
            XeikonDOMReaderWriter readWriter = xeikonReaderWriterLord.getReader("FileInfo");
            // The stack starts at the program's top logic block and is shared by all readers of
            // the document.
            MultiblockHeritageStack heritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
            readWriter.read(elemFileInfo, serviceDirector, addService, librarian, controlProgram, dummyDisplayedFieldEditorInfo, this, modifiable,
                    interaction, resourceInputter, heritageStack, bacnetoidHandler, valueSetIdentifier);

            // If the document has no Objects element, e is null, the loop throws, and the outer
            // catch reports a FATAL error.
            Element e = doc.getRootElement().getChild("Objects");
            for (Object o : e.getChildren()) {
                Element elemID = (Element) o;
                readWriter = xeikonReaderWriterLord.getReader(elemID.getName());
                if (readWriter != null) {
                    try {
                        readWriter.read(elemID, serviceDirector, addService, librarian, controlProgram, dummyDisplayedFieldEditorInfo,
                                this, modifiable, interaction, resourceInputter, heritageStack,
                                bacnetoidHandler, valueSetIdentifier);
                    } catch (Exception ex) {
                        String msg = interaction.getLanguageInfo().getText("Failed_to_read_in_an_object");
                        ErrorHolder errorHolder = new ErrorHolder(msg, ex, ErrorLevel.WARNING);
                        interaction.reportSerializationError(errorHolder);
                    }
                }
            }

            // Object IDs are applied only after every object element has been read, and only when
            // at least one was collected.
            if (bacnetoidHandler.hasObjectIDs()) {
                applyObjectIDs(bacnetoidHandler, controlProgram.getLogicBlock().getLogicList(),
                        valueSetIdentifier.getLanguageInfo());
            }
        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
        }
    }

    /**
     * Applies the collected ID to each microblock from getMicroblocks of the top logic list, using
     * the value set's LanguageInfo.
     */
    private void applyObjectIDs(BacnetoidHandler bacnetoidHandler, LogicList logicList,
                                LanguageInfo controlProgramLanguageInfo) {
        List<Microblock> microblocks = logicList.getMicroblocks();
        for (Microblock microblock : microblocks) {
            bacnetoidHandler.applyObjectID(microblock, dummyDisplayedFieldEditorInfo, serviceDirector,
                    controlProgramLanguageInfo);
        }
    }

    /**
     * Builds a root "Xeikon" element, lets FileInfoWriter add its content, then creates Objects
     * holding a LAYER element followed by one element per visited item in visit order. A null
     * writer or any other exception is reported as FATAL and gives null.
     */
    private Document writeDOMFromLogicList(final LogicBlock parentLogicBlock,
        LogicList logicListOfThingsToWriteOut, final XeikonOutSerializerInteraction interaction)
    {
        try {
            final Element root = new Element("Xeikon");
            FileInfoWriter.write(root);
            final Element objects = new Element("Objects");
            root.addContent(objects);
            final Element layer = new Element("LAYER");
            writeLayerInfo(layer);
            objects.addContent(layer);

            // One stack, rooted at the parent block, is shared by every write in this pass.
            final MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(parentLogicBlock);

            logicListOfThingsToWriteOut.visitElements(15, new LogicListVisitor()
            {
                @Override
                public void visitingMicroblock(Microblock microblock)
                {
                    XeikonDOMReaderWriter readWriter;
                    // Microblocks, wires and labels use writers registered under their fixed
                    // class.
                    readWriter = xeikonReaderWriterLord.getWriter(Microblock.class);
                    readWriter.write(objects, microblock, parentLogicBlock, interaction, multiblockHeritageStack);
                }

                @Override
                public void visitingWire(Wire wire)
                {
                    XeikonDOMReaderWriter readWriter;
                    readWriter = xeikonReaderWriterLord.getWriter(Wire.class);
                    readWriter.write(objects, wire, parentLogicBlock, interaction, multiblockHeritageStack);
                }

                @Override
                public void visitingLabel(Label label)
                {
                    XeikonDOMReaderWriter readWriter;
                    readWriter = xeikonReaderWriterLord.getWriter(Label.class);
                    readWriter.write(objects, label, parentLogicBlock, interaction, multiblockHeritageStack);
                }

                @Override
                public void visitingFigure(Figure figure)
                {
                    XeikonDOMReaderWriter readWriter;
                    // Figures are looked up by their runtime class, so each figure subclass needs
                    // its own registered writer.
                    readWriter = xeikonReaderWriterLord.getWriter(figure.getClass());
                    readWriter.write(objects, figure, parentLogicBlock, interaction, multiblockHeritageStack);
                }
            });
            return new Document(root);
        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
            return null;
        }
    }

    /**
     * Pretty-prints the DOM and wraps the bytes in a stream for the binary conversion. It returns
     * null after a DOM failure (already reported) or an output failure (reported here).
     */
    private ByteArrayInputStream populateDOMFromLogicList(LogicBlock parentLogicBlock,
        LogicList logicListToWriteOut, XeikonOutSerializerInteraction interaction)
    {
        Document document = writeDOMFromLogicList(parentLogicBlock, logicListToWriteOut, interaction);
        if (document == null) {
            return null;
        }

        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        try {
            xmlOut.output(document, byteOutStream);
            return new ByteArrayInputStream(byteOutStream.toByteArray());
        } catch (Exception e) {
            String msg = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            ErrorHolder errorHolder = new ErrorHolder(msg, e, ErrorLevel.FATAL);
            interaction.reportSerializationError(errorHolder);
        }

        return null;
    }

    /**
     * Every write produces the same single layer: id "0", flags "1792" and a name of one space.
     */
    private void writeLayerInfo(Element layer)
    {
        Element layerId = new Element("LayerId");
        layerId.setText("0");
        Element layerFlags = new Element("LayerFlags");
        layerFlags.setText("1792");
        Element layerName = new Element("LayerName");
        layerName.setText(" ");
        layer.addContent(layerId);
        layer.addContent(layerFlags);
        layer.addContent(layerName);
    }

    /**
     * Loads only the FileInfo part and returns its FileDescription text. A missing file, a missing
     * element or any other failure is printed and gives null.
     */
    public String getDescriptionFromFile(File eiwFile)
    {
        String description = null;
        try{
            FileInputStream fileInputStream = new FileInputStream(eiwFile);
            BufferedInputStream bufInputStream = new BufferedInputStream(fileInputStream);

            Xeikon xeikon = new Xeikon();
            Document doc = xeikon.loadFileInfo(bufInputStream);
            Element elemFileInfo = doc.getRootElement().getChild("FileInfo");
            Element e = elemFileInfo.getChild("FileDescription");
            description = e.getText();
            bufInputStream.close();
            fileInputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return description;
    }

    /**
     * Code for checking files names goes here. From FileSerializer Interface.
     *
     * @param languageInfo the language used for the explanation
     * @param fileNameSansExtension The name to verify.
     * @return If illegal, an explanation why, else null or empty string.
     */
    public String getReasonFileNameIsIllegal(LanguageInfo languageInfo, final String fileNameSansExtension)
    {
        // Null means no file name is ever rejected.
        return null;
    }

    /**
     * If file name contains illegal characters, fix them here. From FileSerializer Interface.
     *
     * @param fileNameSansExtension The name to fix.
     * @return If name had illegal characters, the corrected name, else null.
     */
    public String correctIllegalFileName(final String fileNameSansExtension)
    {
        // Null means no file name is ever changed.
        return null;
    }

    public static boolean isEikonEiwOrSym(File fileIn)
    {
        // Compared ignoring case, so "PLANT.SYM" counts.
        String extensionWithDot = Utility.getFileNameExtensionWithDot(fileIn.getName());
        return ".eiw".equalsIgnoreCase(extensionWithDot) ||
                ".sym".equalsIgnoreCase(extensionWithDot);
    }

    /**
     * Chooses WithPermissions when the RequiresPermissions feature is supported, and
     * WithoutPermissions otherwise.
     */
    private FormatVersion determineFormatVersion()
    {
        if (Feature.RequiresPermissions.isSupported()) {
            return FormatVersion.WithPermissions;
        }

        return FormatVersion.WithoutPermissions;
    }

    /**
     * XeikonSerializer basic interface.
     */
    public interface XeikonInSerializerInteraction extends SerializeErrorInteraction
    {
        /**
         * Called only on the file path, before reading a .eiw or .sym file; the buffer and
         * equipment paths never call it.
         */
        void showEiwImportWarning();
    }

    /**
     * Adds nothing beyond the error reporting it inherits.
     */
    public interface XeikonOutSerializerInteraction extends SerializeErrorInteraction
    {
    }


    /**
     * Filled with one filter in the constructor and returned as is by getOpenFileFilters.
     */
    private List<FileFilterEx> openFileFilters = new ArrayList<FileFilterEx>();
    private ServiceDirector serviceDirector;
    private GlyphLord glyphLord;
    private ControlProgramLord controlProgramLord;
    private Foundation.ApplicationContext applicationContext;
    private AddService addService;
    // warning! you probably shouldn't use this; it is only used for reading programs in.
    private Librarian realLibrarianThatYouShouldntBeUsing;
    /**
     * One lord per serializer, used for every read and write, with readBeginning called at the
     * start of each read.
     */
    private XeikonReaderWriterLord xeikonReaderWriterLord;
    private FileSerializationService fileSerializationService;

    /**
     * One static placeholder shared by every reader call and by applyObjectID. It has a no-op
     * editor interaction, a dummy Modifiable, a lock that is never set, design time enabled with
     * true, and null as its last argument.
     */
    public static final DisplayedFieldEditorInfo dummyDisplayedFieldEditorInfo = new DisplayedFieldEditorInfo(
            new EditorInteraction()
            {
                public void needsRepainting(DirtyRegion dirtyRegion)
                {
                }

                public void editingStopped(DirtyRegion dirtyRegion)
                {
                }
            },
            new CompiledSerializer.DummyModifiable(),
            new LockedFromUser()
            {
                public boolean isLockedFromUser()
                {
                    // Always false, so nothing read through this placeholder is locked from the
                    // user.
                    return false;
                }
            },
            new BasicDesignTimeEnabled(true),
            null);

 }
