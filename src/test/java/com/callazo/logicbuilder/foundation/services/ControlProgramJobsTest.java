package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.equipmentbuilder.CompileFileInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInUnknownInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.BasicQuietNativeOutFileSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.mistake.NoConnectionSourceMistake;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationPainterLord;
import com.callazo.salamander.api.logic.SalEquipmentException;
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
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Control programs behind the licence check: made and wired through the add-on API, saved and
 * reopened through FileSerializationService, compiled to controller program XML, validated,
 * simulated offline and opened by the headless renderer. Microblocks come from
 * install/resources/logicbuilder/microblocks/basic.mbs.
 */
class ControlProgramJobsTest
{
    private static FoundationPastLicenceCheck logic;
    private static LanguageInfo info;

    @BeforeAll
    static void start() throws Exception
    {
        logic = new FoundationPastLicenceCheck();
        info = logic.lord.getCurrentApplicationLanguageInfo();
    }

    /** A parameter and a binary parameter wired into an integrator, as an add-on action. */
    private static ControlProgram program(boolean wireReset) throws Exception
    {
        ControlProgramReference reference = new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew();
        reference.runAction(controlProgram -> {
            Logic page = controlProgram.getLogic();
            Microblock flow = page.appendMicroblock("bavp");
            Microblock integ = page.appendMicroblock("integ");
            Microblock reset = page.appendMicroblock("bbvp");
            integ.setCoordinates(new Point(200, 0));
            reset.setCoordinates(new Point(0, 80));
            page.appendWire(ConnectionType.Analog).connect(flow.getOutputReceptacles().get(0), integ.getInputReceptacles().get(0));
            if (wireReset)
                page.appendWire(ConnectionType.Binary).connect(reset.getOutputReceptacles().get(0), integ.getInputReceptacles().get(1));
        }, "wire an integrator");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        return open.get(open.size() - 1);
    }

    private static FileSerializationService files()
    {
        return logic.foundation.getServiceDirector().getService(FileSerializationService.class);
    }

    private static FileAndFormat save(ControlProgram program, File file)
    {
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
        }, logic.lord, "tester");
    }

    @Test
    void createEditSaveAndReopen(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("ahu.equipment").toFile();
        assertNotNull(save(program(true), file));

        try (ZipFile zip = new ZipFile(file))
        {
            Element statistics = new SAXBuilder().build(zip.getInputStream(zip.getEntry("source/info.xml"))).getRootElement().getChild("statistics");
            assertEquals("3", statistics.getAttributeValue("number-of-microblocks"));
            assertEquals("2", statistics.getAttributeValue("number-of-wires"));
            assertNotNull(zip.getEntry("source/source.xml"));
        }

        // Reopening compares the file's minimum tool version (2.0) with the product version,
        // which only the signed product properties give; without them it is refused.
        EquipmentBuilderSerializeInUnknownInteraction open = new EquipmentBuilderSerializeInUnknownInteraction(file, info);
        assertNull(files().serializeInUnknownFileType(new Class[]{NativeSerializer.class}, info, true, open, logic.lord, SerializationContext.EndUser));
        assertEquals("Unsupported Microblock Version", open.getErrorList().get(0).getMessage(info.getLocale()));
    }

    @Test
    void compileInExecutionOrderAndValidate(@TempDir Path dir) throws Exception
    {
        ControlProgram program = program(true);
        ErrorList errors = new ErrorList();
        logic.foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(program, errors);
        assertFalse(errors.hasFatalErrors());

        File compiled = dir.resolve("ahu.equipment").toFile();
        CompiledSerializer compiler = logic.foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        assertTrue(compiler.serializeOutToSpecificFile(LogicBuilderVersion.CURRENT_COMPILE_VERSION, compiled, program,
                new CompileFileInteraction(program, info, logic.lord), logic.lord));
        List<String> execution = new ArrayList<>();
        try (ZipFile zip = new ZipFile(compiled))
        {
            Element gcp = new SAXBuilder().build(zip.getInputStream(zip.getEntry("ahu.xml"))).getRootElement();
            for (Object group : gcp.getChildren("DIR"))
                if ("execution".equals(((Element) group).getAttributeValue("reference-name")))
                    for (Object ref : ((Element) group).getChildren("REF"))
                        execution.add(((Element) ref).getAttributeValue("reference-name"));
        }
        // both parameters run before the integrator they feed, whatever the display order
        assertEquals(List.of("program", "param", "bparam", "integ"), execution);

        ControlProgram unwired = program(false);
        ErrorList mistakes = new ErrorList();
        logic.foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(unwired, mistakes);
        assertTrue(mistakes.hasFatalErrors());
        assertInstanceOf(NoConnectionSourceMistake.class, mistakes.get(0));
        CompileFileInteraction refused = new CompileFileInteraction(unwired, info, logic.lord);
        assertFalse(compiler.serializeOutToSpecificFile(LogicBuilderVersion.CURRENT_COMPILE_VERSION, dir.resolve("bad.equipment").toFile(), unwired, refused, logic.lord));
    }

    @Test
    void simulateOffline() throws Exception
    {
        ControlProgram program = program(true);
        BasicSerializeErrorInteraction errors = new BasicSerializeErrorInteraction(info);
        SimulationEditor simulation = logic.foundation.getServiceDirector().getService(SimulationService.class).createSimulationEditor(new EditorInteraction()
        {
            public void needsRepainting(DirtyRegion repaintRegion) { }
            public void editingStopped(DirtyRegion modifiedRegion) { }
        }, new SimulationPainterLord(), errors, new SimulationEditor.SimulationInteraction()
        {
            public void reportError(String message) { fail(message); }
            public void simulationStopped() { }
        }, logic.lord, null);
        assertTrue(simulation.initialize(program, info, program.getValueSetLord().getDefaultValueSetIdentifier()));
        assertFalse(errors.hasFatalErrors());

        com.callazo.logicbuilder.foundation.microblock.Microblock integ = program.getLogicBlock().getLogicList().getMicroblocks().stream()
                .filter(microblock -> microblock.getReferenceName().equals("integ")).findFirst().orElseThrow();
        Object usage = simulation.createSimulationValue(integ, 1);
        simulation.setSimulationSettings(new SimulationService.SimulationSettings(1000, 30000, true, new GregorianCalendar(2026, 0, 5, 8, 0, 0)));
        // 30 s steps with a 1 minute interval: the parameter's 10 is added every other step
        for (int i = 0; i < 5; i++)
            simulation.step();
        assertEquals("20", ((com.callazo.green.gcp.simulator.SimulationValue) usage).getValue().toString());
        simulation.endSimulation();
    }

    @Test
    void headlessRendererCreatesAndOpens(@TempDir Path dir) throws Exception
    {
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, logic.foundation.getApplicationContext());
        renderer.initializeForTesting(logic.foundation, logic.lord);
        assertEquals("tester", renderer.createNewControlProgram("vav", "tester").getCreatedBy());

        File file = dir.resolve("vav.equipment").toFile();
        assertNotNull(save(program(true), file));
        // the same product version check as above stops the open
        SalEquipmentException refused = assertThrows(SalEquipmentException.class, () -> renderer.openControlProgram(file));
        assertEquals("Unsupported Microblock Version", refused.getMessage());
    }
}
