package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.pmt.BACnetTableSerializer;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.pmt.editors.AbstractProtocolEditor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.EditorInteractionAdapter;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.logicbuilder.userinterface.pmt.table.BACnetTableModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The BACnet points of a program (an analog value of install/resources/logicbuilder/microblocks/basic.mbs)
 * are built into the protocol mapping tool's BACnet table as its BACnet view does, exported to CSV
 * and imported again with a changed object id. The window itself needs a display; only its rows,
 * table model and CSV serializer are driven here.
 */
class BACnetPointsCsvTest
{
    @Test
    void exportAndImportPointsCsv(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        LanguageInfo info = logic.lord.getCurrentApplicationLanguageInfo();
        // The analog value is added through runAction on a new program. That program is taken as
        // the last of the open programs.
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(program -> { program.getLogic().appendMicroblock("mbav"); }, "add an analog value");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        LogicList logicList = program.getLogicBlock().getLogicList();

        // the BACnet view only lends the rows its field editor factory method
        AbstractProtocolEditor protocolEditor = new AbstractProtocolEditor() { };
        // Only createDisplayFieldEditor is forwarded to the protocol editor, and every other call
        // on the view answers null. A method of the view with a primitive return would throw a
        // NullPointerException when called.
        ViewEditor view = (ViewEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ViewEditor.class},
                (proxy, method, args) -> method.getName().equals("createDisplayFieldEditor") ? method.invoke(protocolEditor, args) : null);
        BACnetEditorPopulator populator = new BACnetEditorPopulator(logic.foundation, program.getValueSetLord().getDefaultValueSetIdentifier(),
                new DisplayedFieldEditorInfo(new EditorInteractionAdapter(), program, program, new BasicDesignTimeEnabled(true), null),
                program, new PMTUndoLord(info), info, new SwingDisplayedFieldUIComponentFactory(logic.foundation.getChoicesFilterLord(), null, field -> { }));
        // Column keys are given in the order of the Column enum, so a cell's index equals its
        // column's ordinal.
        BACnetTableModel table = new BACnetTableModel(populator.populateBACnetView(view, PMTUtility.getMappableMicroblocks(logicList, logicList.getMicroblocksAsFlatList())),
                Arrays.stream(BACnetDisplayedFieldUIEditor.Column.values()).map(BACnetDisplayedFieldUIEditor.Column::key).toArray(String[]::new), info, true,
                new int[]{BACnetDisplayedFieldUIEditor.Column.OBJECT_NAME.ordinal(), BACnetDisplayedFieldUIEditor.Column.BACNET_PROPERTY.ordinal()});

        File csv = dir.resolve("points.csv").toFile();
        assertTrue(new BACnetTableSerializer(program, info).write(csv, table));
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line and one row for the single analog value.
        assertEquals(2, lines.size());
        // object name, type, instance and property, then the program the row belongs to
        assertTrue(lines.get(1).endsWith(",av_Analog Value,AV,1,Present Value," + program.getTitle()), lines.get(1));

        // replace changes every ",1," in the row. The instance is the only such field as long as
        // the program title holds no ",1,".
        Files.write(csv.toPath(), List.of(lines.get(0), lines.get(1).replace(",1,", ",42,")));
        BACnetTableSerializer serializer = new BACnetTableSerializer(program, info);
        serializer.read(csv, table);
        assertEquals(1, serializer.getNumberOfImportedRows());
        // The imported id is read back from the object_id value of the first microblock, in the
        // default value set.
        assertEquals("42", logicList.getMicroblocksAsFlatList().get(0).getPropertyValue(new PathInstance("object_id", "value"), program.getValueSetLord().getDefaultValueSetIdentifier()));

        // a second sheet with the columns in another order and a column of its own, which the
        // table does not know: it is left out, and no column of the first sheet's layout is reused
        Files.write(csv.toPath(), List.of("Object Name,Object Type,Object ID,BACnet Property,Comment,Control Program",
                "av_Analog Value,AV,43,Present Value,check wiring," + program.getTitle()));
        // The second sheet's header names its columns, so the cells must be matched by name and
        // not by position. Comment has no column in the table.
        serializer = new BACnetTableSerializer(program, info);
        serializer.read(csv, table);
        assertEquals(1, serializer.getNumberOfImportedRows());
        assertEquals("43", logicList.getMicroblocksAsFlatList().get(0).getPropertyValue(new PathInstance("object_id", "value"), program.getValueSetLord().getDefaultValueSetIdentifier()));
    }
}
