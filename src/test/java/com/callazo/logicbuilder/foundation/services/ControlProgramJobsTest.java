/*
 * All tests share one Foundation, started once in start() the way the tool starts it. Each test
 * makes its own programs, mostly through program(), which runs one add-on action on a new headless
 * logic system and then takes the last program the foundation's control program lord lists. The
 * save() and reopen() helpers go through FileSerializationService, with interaction objects that
 * answer every prompt without a user. Validation, compiling, simulation and editing then use
 * services from the foundation's service director. Programs from earlier tests are never closed
 * and stay open on the shared foundation, so helpers take the newest program rather than a fixed
 * index.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.MultiChannelLibrarian;
import com.callazo.logicbuilder.foundation.MultiblockManagingLibrarian;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.equipmentbuilder.CompileFileInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInUnknownInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.rules.ModbusRegisterNumberValidator;
import com.callazo.logicbuilder.foundation.validation.rules.N2PointAddressValidator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.ControlProgramInfoEditor;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.BasicQuietNativeOutFileSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.mistake.NoConnectionSourceMistake;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationPainterLord;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Control programs behind the licence check (a logic tool licence of version 8.0): the logic
 * foundation started as the tool starts it, programs made and wired through the add-on API, saved
 * and reopened through FileSerializationService, validated, compiled to controller program XML (a
 * compile that cannot write its file is not reported as built),
 * given an equipment icon in its properties and saved compiled with it, simulated offline and opened and validated by the headless renderer; a multiblock added, moved and deleted with
 * the undo list the tool shows; a librarian per vendor channel, multiblock definitions merged
 * between programs, and the multiblock path to a microblock inside a multiblock (also for duplicate
 * Modbus and N2 addresses); a wire refused across a group is left as it was. Microblocks come from
 * install/resources/logicbuilder/microblocks/basic.mbs.
 */
class ControlProgramJobsTest
{
    /**
     * These three fields are set only in start() and used by every helper, so every test depends
     * on start() having run first.
     */
    private static Foundation foundation;
    private static InternationalizationLord lord;
    private static LanguageInfo info;

    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        // The licence state is begun before the internationalization lord and the foundation are
        // created.
        LicensedState.begin("WC", "LB", "8.0");
        lord = new InternationalizationLord();
        lord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
        info = lord.getCurrentApplicationLanguageInfo();
        foundation = new Foundation(new LogicBuilderApplicationContext());
        List<String> errors = new ArrayList<>();
        // The observer is registered before initialize so that any startup error reported during
        // initialize is collected; the assertion then requires an empty list.
        foundation.addFoundationObserver(new Foundation.FoundationObserver()
        {
            public void reportStartupError(String errorMessage) { errors.add(errorMessage); }
            public void startupComplete() { }
            public void definitionsLoaded() { }
            public void shuttingDown() { }
            public void shutdownComplete() { }
        }, false);
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), info, false, null);
        assertEquals(List.of(), errors);
    }

    /**
     * A parameter and a binary parameter wired into an integrator, and a network analog value, as
     * an add-on action.
     */
    private static ControlProgram program(boolean wireReset) throws Exception
    {
        // Each call builds a new headless logic system on the shared foundation and creates a new
        // program on it.
        ControlProgramReference reference = new HeadlessLogicSystemFactory().create(foundation, lord).getControlProgramManager().createNew();
        reference.runAction(controlProgram -> {
            Logic page = controlProgram.getLogic();
            // The four blocks are appended in this order, and that order comes back after a save
            // and reopen as param, integ, bparam, av.
            Microblock flow = page.appendMicroblock("bavp");
            Microblock integ = page.appendMicroblock("integ");
            Microblock reset = page.appendMicroblock("bbvp");
            Microblock value = page.appendMicroblock("mbav");
            integ.setCoordinates(new Point(200, 0));
            reset.setCoordinates(new Point(0, 80));
            value.setCoordinates(new Point(0, 160));
            // An analog wire runs from the first output of the "bavp" block to the integrator's
            // first input.
            page.appendWire(ConnectionType.Analog).connect(flow.getOutputReceptacles().get(0), integ.getInputReceptacles().get(0));
            if (wireReset)
                page.appendWire(ConnectionType.Binary).connect(reset.getOutputReceptacles().get(0), integ.getInputReceptacles().get(1));
        }, "wire an integrator");
        // The program just created is taken as the last one in the list.
        List<ControlProgram> open = foundation.getControlProgramLord().getCopyOfControlPrograms();
        return open.get(open.size() - 1);
    }

    /**
     * Searches only the top-level logic list, not inside multiblocks, and returns the first block
     * with that reference name. orElseThrow with no arguments throws NoSuchElementException when
     * there is none.
     */
    private static com.callazo.logicbuilder.foundation.microblock.Microblock block(ControlProgram program, String referenceName)
    {
        return program.getLogicBlock().getLogicList().getMicroblocks().stream()
                .filter(microblock -> microblock.getReferenceName().equals(referenceName)).findFirst().orElseThrow();
    }

    private static FileSerializationService files()
    {
        return foundation.getServiceDirector().getService(FileSerializationService.class);
    }

    private static FileAndFormat save(ControlProgram program, File file)
    {
        // forceFilePrompt returns true, so promptForOutFile is asked and returns the target file
        // in native format. Overwrite is always chosen, and a pre-serialization error fails the
        // test. Callers treat a non-null result as a successful save.
        return files().serializeOutUnknownFileType(program, new Class[]{NativeSerializer.class}, new FileSerializationService.SerializeOutUnknownInteraction()
        {
            public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram) { return null; }
            public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> formats, File suggested) { return new FileAndFormat(file, NativeSerializer.class); }
            public OverwriteState shouldOverwrite(File f) { return OverwriteState.Overwrite; }
            public void warnUserFileIsReadOnly(File f) { }
            public boolean warnUserFileIsLockedAndMustBeRenamed(File f) { return false; }
            public boolean confirmUserWantsToTakeFileOwnership() { return false; }
            public void reportPreSerializationError(ErrorHolder errorHolder) { fail(errorHolder.getMessage(info.getLocale())); }
            public boolean forceFilePrompt() { return true; }
            public LanguageInfo getLanguageInfo() { return info; }
            public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction() { return null; }
            public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction() { return new BasicQuietNativeOutFileSerializerInteraction(info, program); }
            public boolean shouldAutoCorrectFileName() { return true; }
            public boolean warnUserFileNameIsIllegalWithAutoCorrect(String name, String reason) { return true; }
        }, lord, "tester");
    }

    private static ControlProgram reopen(File file)
    {
        // The interaction collects read errors in its own error list. The assertion's message
        // supplier formats the first error only if the list is not empty.
        EquipmentBuilderSerializeInUnknownInteraction open = new EquipmentBuilderSerializeInUnknownInteraction(file, info);
        ControlProgram reopened = files().serializeInUnknownFileType(new Class[]{NativeSerializer.class}, info, true, open, lord, SerializationContext.EndUser);
        assertTrue(open.getErrorList().isEmpty(), () -> open.getErrorList().get(0).getMessage(info.getLocale()));
        return reopened;
    }

    @Test
    void saveReopenAndValidate(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("ahu.equipment").toFile();
        assertNotNull(save(program(true), file));
        try (ZipFile zip = new ZipFile(file))
        {
            // The save is a zip file; its source/info.xml holds a statistics element counting the
            // program's blocks and wires.
            Element statistics = new SAXBuilder().build(zip.getInputStream(zip.getEntry("source/info.xml"))).getRootElement().getChild("statistics");
            // The counts match program(true): four appended microblocks and the two wires, analog
            // and binary.
            assertEquals("4", statistics.getAttributeValue("number-of-microblocks"));
            assertEquals("2", statistics.getAttributeValue("number-of-wires"));
        }

        ControlProgram reopened = reopen(file);
        assertEquals(List.of("param", "integ", "bparam", "av"), reopened.getLogicBlock().getLogicList().getMicroblocks().stream()
                .map(microblock -> microblock.getReferenceName()).toList());
        assertEquals(2, reopened.getLogicBlock().getLogicList().getWires().size());
        ErrorList errors = new ErrorList();
        foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(reopened, errors);
        // Only fatal errors fail this check, so non-fatal warnings may be present.
        assertFalse(errors.hasFatalErrors());

        // two blocks under one reference name
        block(reopened, "av").setReferenceName("integ");
        // After the rename, "av" and the integrator share "integ", and the first error reported is
        // the duplicate.
        ErrorList duplicate = new ErrorList();
        foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(reopened, duplicate);
        assertInstanceOf(ReferenceNameValidator.DuplicateReferenceNameError.class, duplicate.get(0));
        assertEquals("Duplicate reference name: integ", duplicate.get(0).getMessage(info.getLocale()));
    }

    @Test
    void compileInExecutionOrderAndValidate(@TempDir Path dir) throws Exception
    {
        ControlProgram program = program(true);
        File compiled = dir.resolve("ahu.equipment").toFile();
        CompiledSerializer compiler = foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        // The compile returns true when the file was built; CompileFileInteraction receives the
        // compile's reports for this program.
        assertTrue(compiler.serializeOutToSpecificFile(LogicBuilderVersion.CURRENT_COMPILE_VERSION, compiled, program,
                new CompileFileInteraction(program, info, lord), lord));
        List<String> execution = new ArrayList<>();
        try (ZipFile zip = new ZipFile(compiled))
        {
            // The controller program entry is named after the output file: "ahu.equipment" gives
            // "ahu.xml".
            Element gcp = new SAXBuilder().build(zip.getInputStream(zip.getEntry("ahu.xml"))).getRootElement();
            // Collects the reference-name of each REF under each DIR whose reference-name is
            // "execution", in document order, which is the execution order.
            for (Object group : gcp.getChildren("DIR"))
                if ("execution".equals(((Element) group).getAttributeValue("reference-name")))
                    for (Object ref : ((Element) group).getChildren("REF"))
                        execution.add(((Element) ref).getAttributeValue("reference-name"));
            // the blocks name their definitions where the server finds them (children of /defs/cbs)
            assertEquals(List.of("/defs/cbs/CbProgram", "/defs/cbs/m$bavpx1", "/defs/cbs/m$integ", "/defs/cbs/m$bbvpx1", "/defs/cbs/m$mbav"),
                    gcp.getChild("DIR").getChildren("BLK").stream().map(blk -> ((Element) blk).getAttributeValue("definition")).toList());
        }
        // both parameters run before the integrator they feed, whatever the display order
        assertEquals(List.of("program", "param", "bparam", "av", "integ"), execution);

        ControlProgram unwired = program(false);
        ErrorList mistakes = new ErrorList();
        foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(unwired, mistakes);
        // program(false) leaves the integrator's second input unwired, so validation reports a
        // fatal error, and the first error is that mistake.
        assertTrue(mistakes.hasFatalErrors());
        assertInstanceOf(NoConnectionSourceMistake.class, mistakes.get(0));
        assertEquals("An input of this microblock is not connected", mistakes.get(0).getMessage(info.getLocale()));
        CompileFileInteraction refused = new CompileFileInteraction(unwired, info, lord);
        // The compile of this program returns false, and nothing counts as built.
        assertFalse(compiler.serializeOutToSpecificFile(LogicBuilderVersion.CURRENT_COMPILE_VERSION, dir.resolve("bad.equipment").toFile(), unwired, refused, lord));
    }

    @Test
    void compileThatCannotWriteIsNotReportedAsBuilt(@TempDir Path dir) throws Exception
    {
        ControlProgram program = program(true);
        List<File> built = new ArrayList<>();
        // This subclass records every file that compiledSuccessfully reports, so the test can
        // check that none was reported.
        CompileFileInteraction interaction = new CompileFileInteraction(program, info, lord)
        {
            public void compiledSuccessfully(File file) { built.add(file); }
        };
        // The "missing" directory is never created, so the compiled file cannot be written.
        File unwritable = dir.resolve("missing").resolve("ahu.equipment").toFile();
        assertFalse(foundation.getFormatLord().getSerializer(CompiledSerializer.class).serializeOutToSpecificFile(
                LogicBuilderVersion.CURRENT_COMPILE_VERSION, unwritable, program, interaction, lord));
        // The compile returned false, and compiledSuccessfully was never called.
        assertEquals(List.of(), built);
    }

    @Test
    void equipmentIconChosenInThePropertiesIsCompiled(@TempDir Path dir) throws Exception
    {
        ControlProgram program = program(true);
        // The editor lists the icon choices in a fixed order; index 2 is "Air Handler".
        ControlProgramInfoEditor properties = new ControlProgramInfoEditor(program);
        List<String> offered = new ArrayList<>();
        for (ControlProgramInfoEditor.IconChoice choice : properties.getAlternateIconChoices())
            offered.add(choice.getText(info));
        assertEquals(List.of("None specified", "Generic", "Air Handler", "VAV Box", "Boiler", "Chiller"), offered);
        properties.setAlternateIconImage(properties.getAlternateIconChoices().get(2));
        // close(true) is what keeps the chosen icon on the program for the save below.
        properties.close(true);

        // saved compiled, the file holds the icon where the server reads it (GcpFile.getIconImageName)
        File compiled = dir.resolve("ahu.equipment").toFile();
        // The native compiled save puts the icon image under icon/, named after the output file,
        // next to the compiled ahu.xml.
        assertTrue(foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class).serializeOutToSpecificFile(compiled, program,
                new BasicQuietNativeOutFileSerializerInteraction(info, program), lord, "tester"));
        EquipmentBundle bundle = new EquipmentBundle(compiled);
        assertTrue(bundle.getEntryNames().containsAll(List.of("icon/ahu.gif", "ahu.xml")), bundle.getEntryNames().toString());
        // ImageIO.read returns null when no reader can decode the stream, so a non-null result
        // means the entry is a readable image.
        assertNotNull(ImageIO.read(bundle.getEntry("icon/ahu.gif").inputStream));
    }

    @Test
    void simulateOffline() throws Exception
    {
        ControlProgram program = program(true);
        BasicSerializeErrorInteraction errors = new BasicSerializeErrorInteraction(info);
        // The editor interaction ignores repaints, and any error the simulation reports fails the
        // test.
        SimulationEditor simulation = foundation.getServiceDirector().getService(SimulationService.class).createSimulationEditor(new EditorInteraction()
        {
            public void needsRepainting(DirtyRegion repaintRegion) { }
            public void editingStopped(DirtyRegion modifiedRegion) { }
        }, new SimulationPainterLord(), errors, new SimulationEditor.SimulationInteraction()
        {
            public void reportError(String message) { fail(message); }
            public void simulationStopped() { }
        }, lord, null);
        // initialize returns true for the program under its default value set, and the error
        // interaction must then hold no fatal errors.
        assertTrue(simulation.initialize(program, info, program.getValueSetLord().getDefaultValueSetIdentifier()));
        assertFalse(errors.hasFatalErrors());

        // The simulation value is created for the integrator before stepping, and the same object
        // is read after the steps.
        Object usage = simulation.createSimulationValue(block(program, "integ"), 1);
        simulation.setSimulationSettings(new SimulationService.SimulationSettings(1000, 30000, true, new GregorianCalendar(2026, 0, 5, 8, 0, 0)));
        // 30 s steps with a 1 minute interval: the parameter's 10 is added every other step
        for (int i = 0; i < 5; i++)
            simulation.step();
        // After five steps the expected total is 20, which is the parameter's 10 added twice.
        assertEquals("20", ((com.callazo.green.gcp.simulator.SimulationValue) usage).getValue().toString());
        simulation.endSimulation();
    }

    @Test
    void headlessRendererCreatesAndOpens(@TempDir Path dir) throws Exception
    {
        // initializeForTesting ties the renderer to the shared foundation and lord before any
        // program is created or opened.
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, foundation.getApplicationContext());
        renderer.initializeForTesting(foundation, lord);
        // The second argument to createNewControlProgram is recorded as the program's creator.
        assertEquals("tester", renderer.createNewControlProgram("vav", "tester").getCreatedBy());

        File file = dir.resolve("vav.equipment").toFile();
        assertNotNull(save(program(true), file));
        // The file is written by save() from program(true), so it opens with that program's four
        // microblocks.
        assertEquals(4, renderer.openControlProgram(file).getMicroblocks().size());
        // its validation passes the program through the trend historian of trending.xml
        assertTrue(renderer.validate(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL));
    }

    /**
     * Reads the undo descriptions in the order undoIterator gives them, in info's language. The
     * assertions below expect the oldest entry first.
     */
    private static List<String> undoList(ControlProgram program)
    {
        List<String> descriptions = new ArrayList<>();
        for (Iterator<Memento> undo = program.getUndoLord().undoIterator(); undo.hasNext(); )
            descriptions.add(undo.next().getDescription(info));
        return descriptions;
    }

    @Test
    void multiblockAddedMovedDeletedAndReopened(@TempDir Path dir) throws Exception
    {
        ControlProgram program = program(true);
        LogicBlock page = program.getLogicBlock();
        EditorInteraction repaint = new EditorInteraction()
        {
            public void needsRepainting(DirtyRegion repaintRegion) { }
            public void editingStopped(DirtyRegion modifiedRegion) { }
        };
        // Add New Multiblock: a new definition from multiblock-base.xml, placed by its add editor
        MultiblockDefinition definition = foundation.getServiceDirector().getService(CreateMultiblockService.class).addNewMultiblockDefinition(program, false);
        assertNotNull(definition);
        // The editor is bound to the program's top logic block and its undo lord, so the add is
        // recorded as one undo entry.
        AddMicroblockEditor add = (AddMicroblockEditor) definition.createAddEditor(foundation.getServiceDirector(), false, program.getUndoLord(), page, repaint,
                program, program.getValueSetLord().getDefaultValueSetIdentifier(), program.getResourceDirector(), program.getGraphicInfo(),
                foundation.getApplicationContext(), program, program);
        add.setWayPoint(new Point(400, 200));
        // The waypoint and the location are the same point, so the block is placed at (400, 200).
        com.callazo.logicbuilder.foundation.microblock.Microblock multiblock = add.addMicroblockAtLocation(new Point(400, 200));
        assertTrue(multiblock.isMultiblock());
        // The first entry is the description of the add-on action that program() ran; the add
        // follows it.
        assertEquals(List.of("wire an integrator", "Added Multiblock"), undoList(program));

        File file = dir.resolve("custom.equipment").toFile();
        assertNotNull(save(program, file));
        // The saved file reopens with a multiblock under the same reference name. The move and
        // delete below still act on the original program, not on the reopened one.
        ControlProgram reopened = reopen(file);
        assertTrue(block(reopened, multiblock.getReferenceName()).isMultiblock());

        // The selection is cleared so that the move takes only the multiblock.
        page.getSelectionLord().clear();
        page.getSelectionLord().addMicroblock(multiblock);
        ReroutingMoveEditor move = foundation.getServiceDirector().getService(MoveService.class).move(page.getLogicList(), program.getUndoLord(), page.getSelectionLord(), repaint, program);
        move.setStartingLocation(new Point(400, 200));
        // The block moves 80 to the right, from (400, 200) to (480, 200), and true means the move
        // was accepted.
        assertTrue(move.setFinalLocation(new Point(480, 200), true));
        foundation.getServiceDirector().getService(DeleteService.class).delete(program, page, multiblock, repaint);
        // Each of the four actions adds one entry, in the order it ran.
        assertEquals(List.of("wire an integrator", "Added Multiblock", "Moved Multiblock", "Deleted Multiblock"), undoList(program));
    }

    @Test
    void channelLibrarianGivesEveryChannelTheAssociations()
    {
        MultiChannelLibrarian librarian = new MultiChannelLibrarian(foundation.getGlyphLord(), foundation.getApplicationContext());
        // The definitions are loaded for two vendor channels.
        librarian.loadDefinitions(lord.getResourceLord(), info, List.of(VendorIdentifier.alc, VendorIdentifier.carrier));
        // The palette item of a parameter microblock, switched to its carrier channel copy
        MicroblockDefinitionPaletteItemDescriptor item = (MicroblockDefinitionPaletteItemDescriptor) librarian.getPaletteSectionDefinitions().stream()
                .flatMap(section -> section.getItems().stream()).filter(i -> i instanceof MicroblockDefinitionPaletteItemDescriptor
                        && ((MicroblockDefinitionPaletteItemDescriptor) i).getDefinition().getDefinitionName().equals("m$bavpx1")).findFirst().orElseThrow();
        // After switching the item to the second vendor channel, its definition must have property
        // associations.
        item.switchToChannel(VendorIdentifier.carrier);
        assertFalse(item.getDefinition().getPropertyAssociations().isEmpty());
    }

    @Test
    void channelWithoutDefinitionsKeepsTheCurrentOnes()
    {
        MultiChannelLibrarian librarian = new MultiChannelLibrarian(foundation.getGlyphLord(), foundation.getApplicationContext());
        // Only one channel's definitions are loaded, so the channel selected next has none.
        librarian.loadDefinitions(lord.getResourceLord(), info, List.of(VendorIdentifier.alc));
        librarian.selectDefinitionsForChannel(VendorIdentifier.carrier);
        // The definitions already in place are kept, so m$bavpx1 is still found.
        assertNotNull(librarian.getDefinition("m$bavpx1"));
    }

    @Test
    void mergedMultiblockDefinitionsKeepTheirNames()
    {
        MultiblockManagingLibrarian source = new MultiblockManagingLibrarian(foundation.getControlProgramLord().getRootLibrarian());
        MultiblockDefinition first = source.instantiateNewMultiblockDefinition(null);
        MultiblockDefinition second = source.instantiateNewMultiblockDefinition(null);
        MultiblockManagingLibrarian destination = new MultiblockManagingLibrarian(foundation.getControlProgramLord().getRootLibrarian());
        // The destination already holds a definition of its own before the merge.
        destination.instantiateNewMultiblockDefinition(null);
        source.mergeInto(destination);
        // After the merge, the destination returns the source's own objects under their original
        // names.
        assertSame(first, destination.getDefinition(first.getDefinitionName()));
        assertSame(second, destination.getDefinition(second.getDefinitionName()));
    }

    @Test
    void errorInsideAMultiblockPointsIntoIt() throws Exception
    {
        new HeadlessLogicSystemFactory().create(foundation, lord).getControlProgramManager().createNew().runAction(controlProgram -> {
            controlProgram.getLogic().appendMicroblock("bavp");
            // appendCustomMicroblock adds the multiblock that is read below as the first of
            // getMultiblocks.
            controlProgram.getLogic().appendCustomMicroblock();
        }, "a parameter and a multiblock");
        List<ControlProgram> open = foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        // The parameter moved into the multiblock
        LogicBlock inner = program.getLogicBlock().getLogicList().getMultiblocks().get(0).getLogicBlock();
        com.callazo.logicbuilder.foundation.microblock.Microblock parameter = program.getLogicBlock().getLogicList().getMicroblocks().get(0);
        // The block is removed from the top list and then added to the multiblock's inner list, so
        // it sits in only one list.
        program.getLogicBlock().getLogicList().removeMicroblock(parameter);
        inner.getLogicList().addMicroblock(parameter);
        // The heritage stack built for the moved parameter ends at the inner logic block.
        assertSame(inner, ErrorHolder.getMultiblockHeritageStack(parameter, program).getCurrentLogicBlock());
    }

    /**
     * Same pattern as program(), with the caller's action and the description "blocks".
     */
    private static ControlProgram newProgram(com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramAction action) throws Exception
    {
        new HeadlessLogicSystemFactory().create(foundation, lord).getControlProgramManager().createNew().runAction(action, "blocks");
        List<ControlProgram> open = foundation.getControlProgramLord().getCopyOfControlPrograms();
        return open.get(open.size() - 1);
    }

    @Test
    void wireRefusedAcrossAGroupIsLeftAsItWas() throws Exception
    {
        // a binary wire from (8, 8) to (48, 8), and an empty group moved onto its row at x 100 to 120
        ControlProgram program = newProgram(controlProgram -> controlProgram.getLogic().appendWire(ConnectionType.Binary));
        LogicBlock page = program.getLogicBlock();
        Group group = new Group(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // The group covers x 100 to 120 and y 3 to 13, so the row at y 8 passes through it.
        group.getBounds().setBounds(100, 3, 20, 10);
        page.getLogicList().getGroupings().addGroup(group);
        AddWireEditor add = (AddWireEditor) ((WireDefinition) program.getLibrarian().getDefinition("wire")).createAddEditor(foundation.getServiceDirector(), false,
                program.getUndoLord(), page, new EditorInteraction()
                {
                    public void needsRepainting(DirtyRegion repaintRegion) { }
                    public void editingStopped(DirtyRegion modifiedRegion) { }
                }, program, program.getValueSetLord().getDefaultValueSetIdentifier(), program.getResourceDirector(), program.getGraphicInfo(),
                foundation.getApplicationContext(), program, program);
        // The first joint, (200, 8), starts the new wire.
        add.addJoint(new Point(200, 8), true);
        // the straight way to the wire's end crosses the group: refused, and the new wire is as it was
        assertNull(add.addJoint(new Point(48, 8), true));
        // The refused joint leaves the new wire without an assigned type.
        assertFalse(add.debugHaveAssignedType());
        // The detour goes down to y 48 and across to x 48, both outside the group's y range of 3
        // to 13.
        add.addJoint(new Point(200, 48), true);
        add.addJoint(new Point(48, 48), true);
        // around the group the wire's end is still offered
        com.callazo.logicbuilder.foundation.links.Wire wire = add.addJoint(new Point(48, 8), true);
        assertNotNull(wire);
        // Only the accepted joints are kept, in the order they were added; the refused (48, 8)
        // from the first try is not among them.
        assertEquals(List.of(new Point(200, 8), new Point(200, 48), new Point(48, 48), new Point(48, 8)), wire.getCopyOfJoints());
    }

    @Test
    void duplicateProtocolAddressInsideAMultiblockPointsIntoIt() throws Exception
    {
        ControlProgram program = newProgram(controlProgram -> {
            controlProgram.getLogic().appendMicroblock("bavp");
            controlProgram.getLogic().appendMicroblock("bavp");
            controlProgram.getLogic().appendCustomMicroblock();
        });
        // the second parameter moved into the multiblock
        LogicList page = program.getLogicBlock().getLogicList();
        LogicBlock inner = page.getMultiblocks().get(0).getLogicBlock();
        // The second parameter, at index 1, is moved into the multiblock, so the duplicate pair
        // spans the top level and the inner block.
        com.callazo.logicbuilder.foundation.microblock.Microblock moved = page.getMicroblocks().get(1);
        page.removeMicroblock(moved);
        inner.getLogicList().addMicroblock(moved);
        // both parameters mapped, enabled, to Modbus register 5 and N2 address 5
        ValueSetIdentifier set = program.getValueSetLord().getDefaultValueSetIdentifier();
        for (com.callazo.logicbuilder.foundation.microblock.Microblock parameter : List.of(page.getMicroblocks().get(0), moved))
            for (MetaContextID context : List.of(MetaContextID.MODBUS, MetaContextID.N2))
            {
                // A meta microblock is created from the root librarian's definition named after
                // the context.
                MetaMicroblockInstance meta = (MetaMicroblockInstance) ((MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(context.getName())).createMicroblock(set);
                parameter.addMetaMicroblock(meta);
                ComparableProperties properties = ((MicroblockDefinition) meta.getDefinition()).getComparableProperties();
                // Each pair is set only if the meta definition has that property, and the first
                // property under the name is used. Both parameters get 5 for the register and the
                // address, so each protocol sees one duplicate.
                for (String[] value : new String[][]{{"register_number", "5"}, {"point_address", "5"}, {"enabled", "1"}, {"is_float", "0"}})
                    if (properties.get(value[0]) != null)
                        meta.setNonUserEditablePropertyValue(properties.get(value[0]).get(0), value[1], set);
            }
        for (ValidationRule rule : List.of(new ModbusRegisterNumberValidator(), new N2PointAddressValidator()))
        {
            ErrorList errors = new ErrorList();
            rule.validate(() -> false, program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, errors);
            // Each rule reports exactly one error. Its sources name the top logic block and then
            // the inner block, so the error points into the multiblock.
            assertEquals(1, errors.size());
            assertEquals(List.of(program.getLogicBlock(), inner), errors.get(0).TESTgetSourcesInLogicBlockList().stream().map(sources -> sources.logicBlock).toList());
        }
    }
}
