/*
 * Tests three things over a headless logic system: a logic add-on packed as an archive in the
 * add-ons directory is loaded when LogicBuilderExtensionLord starts, a program can be saved and
 * closed through the add-on API, and a check box shown reversed can be set both ways. Each test
 * builds its own FoundationPastLicenceCheck and passes its foundation and lord to
 * HeadlessLogicSystemFactory.create. Every change to a program goes through
 * ControlProgramReference.runAction, which runs the given lambda against the program. In the first
 * test the archive and settings must be on disk before the lord is initialized, because the
 * assertions run right after initialize returns.
 */
package com.callazo.logicbuilder.extension;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.LogicAddOn;
import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;
import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An unsigned logic add-on, enabled in the web server's add-on settings, is loaded by the
 * extension lord the headless renderer starts, and runs an action on a new control program.
 */
class LogicBuilderExtensionLordTest
{
    /** The add-on: makes a program holding one integrator. */
    public static class IntegratorAddOn implements LogicAddOn
    {
        /**
         * Runs once the add-on is loaded. It creates a new program and appends one "integ"
         * microblock in a single action. An ActionException goes to logError and is not thrown out
         * of initialize, so only the test's assertions on the open programs detect a failed
         * action.
         */
        public void initialize(@NotNull LogicSystem logicSystem)
        {
            try
            {
                // The second argument to runAction is the action's description;
                // ControlProgramJobsTest shows such descriptions coming back as undo list entries.
                logicSystem.getControlProgramManager().createNew().runAction(program -> { program.getLogic().appendMicroblock("integ"); }, "add an integrator");
            }
            catch (ActionException e)
            {
                logicSystem.logError(e);
            }
        }
    }

    @Test
    void addOnIsLoadedAndRunsAnAction(@TempDir Path base) throws Exception
    {
        // The add-on's program must be created on this same foundation, because the assertions
        // read the programs open on logic.foundation's control program lord.
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        // before the first use of ExtensionManager, which fixes its add-ons directory
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        // addOnsDir is read only after the init call above, so it points inside the temporary
        // directory.
        File addOnsDir = ExtensionManager.addOnsDir;
        addOnsDir.mkdirs();
        // The archive name before ".addon" is the name listed in webserver.enabledaddons below;
        // the test relies on the two matching.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(addOnsDir, "integrators.addon").toPath())))
        {
            // Class.getName gives the binary name of the nested class (outer name, "$", inner
            // name), which is the form a class loader takes.
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(("<extension><display-name>Integrators</display-name>"
                    + "<supported-applications><application>logicbuilder</application></supported-applications>"
                    + "<logic-addon-provider>" + IntegratorAddOn.class.getName() + "</logic-addon-provider></extension>")
                    .getBytes(StandardCharsets.UTF_8));
            // Only an empty classes directory is packed, so IntegratorAddOn is not in the archive
            // and has to come from the test's own class path.
            out.putNextEntry(new ZipEntry("logicbuilder/classes/"));
        }
        // The settings file sits under the program properties directory, which depends on the
        // CJProductDirectories.init call above.
        File settings = new File(CJProductDirectories.getProgramPropertiesDir(), "settings.properties");
        settings.getParentFile().mkdirs();
        // The first property enables the add-on by its archive name; the second allows unsigned
        // add-ons, because the archive written above carries no signature.
        Files.writeString(settings.toPath(), "webserver.enabledaddons=integrators\nwebserver.UnsignedAddon=allowunsignedaddon\n");

        // The lord gets a fresh headless system built on the same foundation the assertions read.
        LogicBuilderExtensionLord.initialize(new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord));
        try
        {
            List<ControlProgram> programs = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
            // The foundation is new in this test, so the add-on's action is the only source of an
            // open program.
            assertEquals(1, programs.size());
            // The definition name is the name passed to appendMicroblock with "m$" in front:
            // "integ" becomes "m$integ".
            assertEquals("m$integ", programs.get(0).getLogicBlock().getLogicList().getMicroblocks().get(0).getDefinitionName());
        }
        finally
        {
            // This runs in finally so loaded extensions are stopped even when an assertion fails;
            // the lord is reached through getInstance, which is shared beyond this test.
            LogicBuilderExtensionLord.getInstance().stopAllExtensions();
        }
    }

    /**
     * Two separate actions run on one reference: the first saves the program, the second closes
     * it. After the close, the foundation lists no open program.
     */
    @Test
    void headlessAddOnSavesAndClosesAProgram(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        LogicSystem logicSystem = new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord);
        File file = dir.resolve("saved.equipment").toFile();
        ControlProgramReference reference = logicSystem.getControlProgramManager().createNew();
        // The lambda wraps the IOException from save in ActionException, the checked exception the
        // action is written to throw.
        reference.runAction(program -> {
            program.getLogic().appendMicroblock("integ");
            try
            {
                program.save(file);
            }
            catch (IOException e)
            {
                throw new ActionException(e);
            }
        }, "save");
        // The only check on the saved content is that the file is not empty.
        assertTrue(file.length() > 0);
        reference.runAction(program -> { program.close(); }, "close");
        // This foundation opened only the one program, so closing it leaves the list empty.
        assertTrue(logic.foundation.getControlProgramLord().getCopyOfControlPrograms().isEmpty());
    }

    /** A check box shown reversed (as the "is-absent" and "is-readonly" ones are) takes false as well as true. */
    @Test
    void reversedCheckBoxTakesBothValuesThroughTheApi() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        LogicSystem logicSystem = new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord);
        // Here runAction returns the lambda's value: a list of the two values read back after each
        // set.
        List<String> stored = logicSystem.getControlProgramManager().createNew().runAction(program -> {
            Microblock value = program.getLogic().appendMicroblock("mbav");
            // The cast to MicroblockImpl reaches the underlying definition's editor pieces.
            // findPiece returns the first piece whose property path contains "network_visible".
            PropertyDisplayedFieldPiece visible = findPiece(((MicroblockImpl) value).getSource().getMicroblockDefinition().getEditorDefinitionPieces(), "network_visible");
            // The external name "hidden" is what the calls below use to set and read the property.
            visible.setExternalName("hidden");
            // This TRUE editor hint is what makes the piece count as a reversed check box in this
            // test.
            visible.setEditorHint(Boolean.TRUE);
            try
            {
                // Through a reversed box, setting "false" stores "true" and setting "true" stores
                // "false"; the assertion below checks both directions.
                value.setPropertyValue("hidden", "false");
                String afterFalse = value.getPropertyValue("hidden");
                value.setPropertyValue("hidden", "true");
                return List.of(afterFalse, value.getPropertyValue("hidden"));
            }
            catch (Exception e)
            {
                throw new ActionException(e);
            }
        }, "set a reversed property");
        assertEquals(List.of("true", "false"), stored);
    }

    /**
     * Depth-first search: each piece is tested, then its child pieces are searched before the next
     * sibling, so the first match in that order is returned. A piece matches when it is a
     * PropertyDisplayedFieldPiece whose property path text contains the given string. The result
     * is null when nothing matches.
     */
    private static PropertyDisplayedFieldPiece findPiece(List<EditorDefinitionPiece> pieces, String property)
    {
        for (EditorDefinitionPiece piece : pieces)
        {
            if (piece instanceof PropertyDisplayedFieldPiece && ((PropertyDisplayedFieldPiece) piece).getPropertyPath().toString().contains(property))
            {
                return (PropertyDisplayedFieldPiece) piece;
            }
            PropertyDisplayedFieldPiece found = findPiece(piece.getChildPieces(), property);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
