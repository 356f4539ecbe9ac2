/*
 * Round-trips a small microblock definition through the definition reader and writer, and checks
 * that the reader returns null when the minimum tool version is raised. The reader and the writer
 * share one choice lord and one image lord. Output is compared as pretty-printed text with sorted
 * attributes. A second write of the re-read definition must therefore give identical text, which
 * catches anything the read-write cycle loses or reorders.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.utility.xml.XMLOutputterSortedAttributes;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A microblock definition read from XML, written back with the definition writer and read again
 * is the same definition.
 */
class MicroblockDefinitionWriterTest
{
    /**
     * Holds a restriction attribute, version info (definition format 1, minimum tool version 0.0),
     * a type choice, two properties and a compiler static definition. The second test changes only
     * the minimum version.
     */
    private static final String DEFINITION =
            "<BLKD reference-name=\"m$scale\" display-name-key=\"scale.name\" default-reference-name=\"scale\" restriction=\"level-a\">"
            + "<DIR reference-name=\"logic-builder\">"
            + "<DIR reference-name=\"version-info\"><definition-format-version value=\"1\"/><minimum-logic-builder-version value=\"0.0\"/></DIR>"
            + "<CHSTR reference-name=\"type\" value=\"math\"/>"
            + "<DIR reference-name=\"properties\"><gain>2.5</gain><offset>0</offset></DIR>"
            + "<DIR reference-name=\"shape-definition\"/>"
            + "<DIR reference-name=\"compiler\"><static-definition value=\"out = in * gain + offset\"/></DIR>"
            + "</DIR></BLKD>";

    @Test
    void readWriteReadGivesSameDefinition() throws Exception
    {
        ChoiceLord choiceLord = new ChoiceLord();
        ImageLord imageLord = new ImageLord();
        MicroblockDefinitionReader reader = new MicroblockDefinitionReader(choiceLord, new DisplayedFieldRuleReaderWriterLord(), imageLord);
        MicroblockDefinitionWriter writer = new MicroblockDefinitionWriter(imageLord, choiceLord);

        Element source = new SAXBuilder().build(new StringReader(DEFINITION)).getRootElement();
        // A null result means the reader refused the definition, so it is checked before anything
        // else is read from it.
        MicroblockDefinitionInstance first = reader.read(source, null, imageLord, null, new HashMap<>());
        assertNotNull(first);
        // The restriction and the static definition are searched for in the text directly. A
        // writer that dropped them would drop them in both writes, and the final text comparison
        // would still pass.
        String written = xml(writer.write(first, true));
        assertTrue(written.contains("restriction=\"level-a\""), written);
        assertTrue(written.contains("out = in * gain + offset"), written);
        MicroblockDefinitionInstance second = reader.read(new SAXBuilder().build(new StringReader(written)).getRootElement(), null, imageLord, null, new HashMap<>());

        assertNotNull(second);
        assertEquals(first.getDefinitionName(), second.getDefinitionName());
        assertEquals("math", second.getMicroblockType());
        assertEquals("2.5", valueOf(second.getDeepCopyOfProperties(), "gain"));
        assertEquals(written, xml(writer.write(second, true)));
    }

    @Test
    void definitionNeedingNewerToolIsRefused() throws Exception
    {
        ChoiceLord choiceLord = new ChoiceLord();
        ImageLord imageLord = new ImageLord();
        MicroblockDefinitionReader reader = new MicroblockDefinitionReader(choiceLord, new DisplayedFieldRuleReaderWriterLord(), imageLord);
        // Only the minimum tool version changes, from 0.0 to 999.0, and the reader must refuse the
        // result.
        String tooNew = DEFINITION.replace("minimum-logic-builder-version value=\"0.0\"", "minimum-logic-builder-version value=\"999.0\"");

        assertNull(reader.read(new SAXBuilder().build(new StringReader(tooNew)).getRootElement(), null, imageLord, null, new HashMap<>()));
    }

    private static String valueOf(ImmutableProperty properties, String name)
    {
        // Looks only at the direct children of the property tree and matches names exactly; it
        // returns null when no child has that name.
        for (Object child : properties.getChildren())
        {
            if (name.equals(((ImmutableProperty) child).getName()))
                return ((ImmutableProperty) child).getValue();
        }
        return null;
    }

    private static String xml(Element root)
    {
        return new XMLOutputterSortedAttributes(Format.getPrettyFormat()).outputString(root);
    }
}
