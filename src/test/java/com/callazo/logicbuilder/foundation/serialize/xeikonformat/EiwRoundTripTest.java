/*
 * Builds one logic foundation past the licence check for the whole class and creates control
 * programs through the headless logic system. Each test takes the last program in the control
 * program lord's copy list as the one it just created. The foundation's Xeikon serializer saves
 * and reopens these programs, and an Interaction object collects the errors that feed the
 * assertion messages. The last two tests need no program: one counts the components of the colour
 * chooser tab, and one feeds the converter input that is not a binary logic file.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.xeikon.Xeikon;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.EikonColorPanel;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A logic program saved as .eiw and opened again: the blocks, their places, a block's property
 * value, the wire and a text with its background colour come back, as do a block's reference name
 * and a vertical text; the colour chooser's tab offers
 * the colours of the format; the converter reads the file-info header alone and refuses a file that is not in its format.
 */
class EiwRoundTripTest
{
    /**
     * Path of the interval property value; the first test sets it to 5 on the integ block before
     * saving and reads it back after opening.
     */
    private static final PathInstance INTERVAL = new PathInstance("interval", "value");
    /**
     * Built once in start and shared by every test, so all the programs the tests create live in
     * the same foundation.
     */
    private static FoundationPastLicenceCheck logic;
    private static LanguageInfo info;

    @BeforeAll
    static void start() throws Exception
    {
        // the logic tool's licence, which lets it save and open .eiw files
        LicensedState.begin("WC", "LB", "8.0");
        logic = new FoundationPastLicenceCheck();
        info = logic.lord.getCurrentApplicationLanguageInfo();
    }

    /**
     * Serves as the interaction for both save and open; the base class collects the errors, and
     * the eiw import warning hook does nothing here.
     */
    private static class Interaction extends BasicSerializeErrorInteraction
            implements XeikonSerializer.XeikonInSerializerInteraction, XeikonSerializer.XeikonOutSerializerInteraction
    {
        Interaction()
        {
            super(info);
        }

        public void showEiwImportWarning()
        {
        }
    }

    @Test
    void saveAndOpenAgain(@TempDir Path dir) throws Exception
    {
        ControlProgramReference reference = new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew();
        reference.runAction(controlProgram -> {
            Logic page = controlProgram.getLogic();
            // bavp keeps its default place and integ moves to (200, 40), so the later comparison
            // of places covers both a default place and a moved one.
            Microblock flow = page.appendMicroblock("bavp");
            Microblock integ = page.appendMicroblock("integ");
            integ.setCoordinates(new Point(200, 40));
            page.appendText().setText("Supply fan").setBackground(Color.YELLOW);
            page.appendWire(ConnectionType.Analog).connect(flow.getOutputReceptacles().get(0), integ.getInputReceptacles().get(0));
        }, "wire an integrator");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        // The foundation's own microblock class, written out in full because the addon Microblock
        // is imported; index 1 is integ, the second block appended.
        com.callazo.logicbuilder.foundation.microblock.Microblock integ = program.getLogicBlock().getLogicList().getMicroblocks().get(1);
        // Set under the default value set; the same path and value set are used to read the value
        // after opening.
        integ.setNonUserEditablePropertyValue(INTERVAL, "5", integ.getDefaultValueSetIdentifier());

        XeikonSerializer serializer = logic.foundation.getFormatLord().getSerializer(XeikonSerializer.class);
        File file = dir.resolve("ahu.eiw").toFile();
        Interaction saving = new Interaction();
        assertTrue(serializer.serializeOutToSpecificFile(file, program, saving), String.valueOf(saving.getErrors()));

        // A fresh interaction keeps the errors from opening apart from those from saving.
        Interaction opening = new Interaction();
        ControlProgram reopened = serializer.serializeInSpecificFile(file, false, opening, logic.lord);
        assertNotNull(reopened);
        assertFalse(opening.hasFatalErrors(), String.valueOf(opening.getErrors()));
        // Compares each block's definition name and place in order, so a lost, added, reordered or
        // moved block fails here.
        assertEquals(blocks(program), blocks(reopened), String.valueOf(opening.getErrors()));
        assertEquals(1, reopened.getLogicBlock().getLogicList().getWires().size());
        integ = reopened.getLogicBlock().getLogicList().getMicroblocks().get(1);
        assertEquals("5", integ.getPropertyValue(INTERVAL, integ.getDefaultValueSetIdentifier()));
        // The text is the first figure in both programs; its bounds must match the original's, and
        // its yellow background must come back opaque.
        TextFigure text = (TextFigure) reopened.getLogicBlock().getLogicList().getFigures().get(0);
        assertEquals("Supply fan", text.getText());
        assertEquals(((TextFigure) program.getLogicBlock().getLogicList().getFigures().get(0)).getBounds(), text.getBounds());
        assertEquals(Color.YELLOW, text.getBackground());
        assertFalse(text.isBackgroundTransparent());

        // the description is read from the file-info header alone
        assertEquals(fileInfo(file).getChildText("FileDescription"), serializer.getDescriptionFromFile(file));
    }

    @Test
    void referenceNameAndVerticalTextComeBack(@TempDir Path dir) throws Exception
    {
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew().runAction(controlProgram -> {
            controlProgram.getLogic().appendMicroblock("integ");
            controlProgram.getLogic().appendText().setText("Fan");
        }, "name an integrator");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        program.getLogicBlock().getLogicList().getMicroblocks().get(0).setReferenceName("fan_runtime");
        ((TextFigure) program.getLogicBlock().getLogicList().getFigures().get(0)).setDirection(TextFigure.VERTICAL);

        XeikonSerializer serializer = logic.foundation.getFormatLord().getSerializer(XeikonSerializer.class);
        File file = dir.resolve("fan.eiw").toFile();
        assertTrue(serializer.serializeOutToSpecificFile(file, program, new Interaction()));
        Interaction opening = new Interaction();
        ControlProgram reopened = serializer.serializeInSpecificFile(file, false, opening, logic.lord);
        // The fragment matches both "unknown property" and "unknown properties", so a warning of
        // either kind fails the test even when the open succeeds.
        assertFalse(String.valueOf(opening.getErrors()).contains("unknown propert"), String.valueOf(opening.getErrors()));
        assertEquals("fan_runtime", reopened.getLogicBlock().getLogicList().getMicroblocks().get(0).getReferenceName());
        assertEquals(TextFigure.VERTICAL, ((TextFigure) reopened.getLogicBlock().getLogicList().getFigures().get(0)).getDirection());
    }

    @Test
    void colourChooserTabOffersTheColours()
    {
        JColorChooser chooser = new JColorChooser();
        EikonColorPanel tab = new EikonColorPanel(chooser, info);
        tab.installChooserPanel(chooser);
        // AbstractColorChooserPanel.installChooserPanel builds the panel's contents, so the
        // component count is only meaningful after this call.
        assertEquals(16, tab.getComponentCount());
    }

    @Test
    void notAnEiwFileIsRefused() throws Exception
    {
        Xeikon xeikon = new Xeikon();
        // Plain XML text must make convertBinaryToXML throw an IOException whose message begins
        // with the expected words.
        InputStream xml = new ByteArrayInputStream("<Xeikon/>".getBytes());
        IOException e = assertThrows(IOException.class, () -> xeikon.convertBinaryToXML(xml, new ByteArrayOutputStream()));
        assertTrue(e.getMessage().startsWith("not a binary logic file"), e.getMessage());
        // A short byte run made of the letters E, I, W, 1 and a zero byte must give null from
        // loadFileInfo rather than an exception.
        assertNull(xeikon.loadFileInfo(new ByteArrayInputStream(new byte[] {'E', 'I', 'W', '1', 0})));
    }

    /**
     * One entry per block in list order: the definition name, "@", then the location's x and y,
     * for example "integ@200,40".
     */
    private static List<String> blocks(ControlProgram program)
    {
        List<String> blocks = new ArrayList<>();
        for (com.callazo.logicbuilder.foundation.microblock.Microblock m : program.getLogicBlock().getLogicList().getMicroblocks())
            blocks.add(m.getDefinitionName() + "@" + m.getLocation().x + "," + m.getLocation().y);
        return blocks;
    }

    /**
     * Converts the whole saved file to XML and returns its FileInfo child, so the description read
     * from the header alone can be checked against the full conversion.
     */
    private static Element fileInfo(File file) throws Exception
    {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
            new Xeikon().convertBinaryToXML(in, xml);
        }
        return new SAXBuilder().build(new ByteArrayInputStream(xml.toByteArray())).getRootElement().getChild("FileInfo");
    }
}
