/*
 * Reads an editor-definition element whose tab holds one known element and one unrecognised
 * element. It then writes the resulting pieces under a fresh DIR element and compares the XML
 * text. The expected output keeps the tab set, the tab's display-name key and the vertical spacer,
 * and leaves out the unknown element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The editor definition of a microblock definition read from XML and written back, as a
 * definition is saved again.
 */
class EditorDefinitionReaderWriterTest
{
    @Test
    void elementOfUnknownNameIsLeftOutAndTheRestIsWritten() throws Exception
    {
        Element definition = new SAXBuilder().build(new StringReader(
                "<DIR reference-name=\"editor-definition\"><tab-set><tab display-name-key=\"general\">"
                + "<vertical-spacer/><sparkle-line/></tab></tab-set></DIR>")).getRootElement();
        // The writer receives only this piece list, so anything the reader leaves out cannot
        // reappear in the output.
        List<EditorDefinitionPiece> pieces = EditorDefinitionReaderWriter.readEditorDefinitionPieces(definition, "m$test", new DisplayedFieldRuleReaderWriterLord());

        Element written = new Element("DIR");
        EditorDefinitionReaderWriter.writeEditorDefinitionPieces(pieces, written);

        // XMLOutputter's default format writes an empty element with a space before the slash,
        // which is why the spacer appears that way here.
        assertEquals("<DIR><DIR reference-name=\"editor-definition\"><tab-set><tab display-name-key=\"general\"><vertical-spacer /></tab></tab-set></DIR></DIR>",
                new XMLOutputter().outputString(written));
    }
}
