/*
 * The test writes a discovery export by hand, feeds it through ImportService with an interaction
 * that answers the file prompt with that export, and reads the discovered objects back from the
 * editor. It then creates a program through the headless logic system and appends a binary value
 * block and a multi-state value block. Each object is checked against both blocks with
 * canSetAddress, and the address is set only from the multi-state value object. Errors from the
 * import and from setAddress go into one list, which must stay empty.
 */
package com.callazo.logicbuilder.foundation.setaddress.foundation;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.EditorInteractionAdapter;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.services.ImportService;
import com.callazo.thirdparty.foundation.symbols.MicroblockSymbol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The third-party BACnet address mapping: a discovery export's binary and multi-state objects are
 * imported as the dialog imports them, each finds its network-object block of
 * install/resources/logicbuilder/microblocks/basic.mbs as its default symbol, and the block in a
 * program takes the object's instance number; a block of another kind does not match.
 */
class SetAddressEditorTest
{
    @Test
    void binaryAndMultiStateObjectsMatchTheirBlocks(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        File export = dir.resolve("site.discovery").toFile();
        StringBuilder objects = new StringBuilder();
        // Keys are the object type numbers written into the export, each mapped to the block
        // definition expected as that type's default symbol.
        Map<Integer, String> blocks = Map.of(3, "m$mbbi", 4, "m$mbbo", 5, "m$mbbv", 13, "m$mbmsi", 14, "m$mbmso", 19, "m$mbmsv");
        // Each object's id is 100 plus its type, so the type 19 object gets id 119, the instance
        // number asserted at the end.
        for (int type : blocks.keySet())
            objects.append("<object id=\"").append(100 + type).append("\" name=\"point ").append(type).append("\" description=\"\" type=\"").append(type)
                    .append("\" discovery-date-time=\"2026.01.05 08:00:00\"/>");
        // All six objects sit in a single device.
        Files.writeString(export.toPath(), "<discovery><device-list><device id=\"1001\" name=\"ahu-ctl\" discovery-date-time=\"2026.01.05 08:00:00\">"
                + objects + "</device></device-list></discovery>");

        SetAddressEditor editor = new SetAddressEditor(logic.foundation);
        List<String> errors = new ArrayList<>();
        // The interaction answers the file prompt with the export and collects any reported error
        // instead of showing it.
        ImportService.importDiscoveredObjects(editor.getEditorDocument(), new ImportService.ImportInteraction()
        {
            public File promptForFileToOpen(FileType[] allowedFileTypes) { return export; }
            public void reportError(String message) { errors.add(message); }
        });
        List<DiscoveredObject> discovered = editor.getDiscoveredObjectEditor().getAllObjects();
        assertEquals(6, discovered.size());

        // runAction runs the lambda on the new program under the given label; appendMicroblock is
        // given the names without the m$ prefix.
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(program -> { program.getLogic().appendMicroblock("mbbv"); program.getLogic().appendMicroblock("mbmsv"); }, "add two values");
        // The new program is taken as the last entry of the lord's copy of open programs; its flat
        // list holds the two blocks in the order they were appended.
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        List<Microblock> microblocks = program.getLogicBlock().getLogicList().getMicroblocksAsFlatList();
        Microblock binaryValue = microblocks.get(0), multiStateValue = microblocks.get(1);

        for (DiscoveredObject object : discovered)
        {
            // getValue of the object type gives back the type number used as the map key.
            String block = blocks.get(object.getObjectType().getValue());
            assertEquals(block, ((MicroblockSymbol) editor.getDiscoveredObjectEditor().getSymbolLord().getDefaultSymbol(object.getObjectType())).getMicroblockDefinition().getDefinitionName());
            // Each block may take only the object of its own kind: the binary value block only the
            // type 5 object, the multi-state value block only the type 19 object. The block name
            // is the failure message.
            assertEquals(block.equals("m$mbbv"), editor.canSetAddress(binaryValue, object, true), block);
            assertEquals(block.equals("m$mbmsv"), editor.canSetAddress(multiStateValue, object, true), block);
            // Only the type 19 object is applied, so the multi-state value block's object_id
            // becomes 119.
            if (block.equals("m$mbmsv"))
                editor.setAddress(multiStateValue, program.getLogicBlock(), program, logic.foundation, object,
                        new DisplayedFieldEditorInfo(new EditorInteractionAdapter(), program, program, new BasicDesignTimeEnabled(true), null), errors::add);
        }
        assertEquals(List.of(), errors);
        assertEquals("119", multiStateValue.getPropertyValue(new PathInstance("object_id", "value"), program.getValueSetLord().getDefaultValueSetIdentifier()));
    }
}
