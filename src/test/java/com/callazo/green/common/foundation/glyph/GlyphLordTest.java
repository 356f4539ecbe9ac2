/*
 * Checks how GlyphLord chooses among vector glyph sets that share a name but have different native
 * sizes. readSet builds a jdom glyphset element with a single glyph A and turns it into a GlyphSet
 * through VectorGlyphReader. The test registers sizes 6 and 12 and asks for size 10. It then
 * checks that the set with the closest native size comes back with its metrics scaled to the
 * requested size.
 */
package com.callazo.green.common.foundation.glyph;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlyphLordTest {
    /**
     * size also serves as the ascent, with a descent of 1. advance is the width of A at the native
     * size.
     */
    private static GlyphSet readSet(int size, double advance) {
        Element root = new Element("glyphset").setAttribute("name", "wafer").setAttribute("style", "plain")
                .setAttribute("size", Integer.toString(size)).setAttribute("ascent", Integer.toString(size)).setAttribute("descent", "1");
        Element glyph = new Element("glyph").setAttribute("char", "A").setAttribute("advance", Double.toString(advance));
        // The outline is one closed line from (0,0) to (2,-4).
        glyph.addContent(new Element("moveto").setAttribute("x", "0").setAttribute("y", "0"));
        glyph.addContent(new Element("lineto").setAttribute("x", "2").setAttribute("y", "-4"));
        glyph.addContent(new Element("close"));
        root.addContent(glyph);
        return VectorGlyphReader.readGlyphSet(root);
    }

    @Test
    void vectorSetIsTakenFromTheClosestNativeSizeAndScaled() {
        GlyphLord lord = new GlyphLord();
        lord.addGlyphSet(readSet(6, 4));
        lord.addGlyphSet(readSet(12, 8));

        assertEquals(List.of(6, 12), lord.getRestrictedSizes("wafer"));
        // 10 is 2 away from 12 and 4 away from 6, so the size-12 set is chosen.
        GlyphSet set = lord.getGlyphSet("wafer", Font.PLAIN, 10);
        assertTrue(set.isVector());
        assertEquals(12, set.getNativeSize());
        // A null transform means identity, with neither antialiasing nor fractional metrics. Each
        // A advances 8 × 10/12 ≈ 6.67, two make ≈ 13.33, and the width is reported as 14.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        // 8 units at size 12 drawn at size 10: "AA" and an unknown character "?" that is left out.
        assertEquals(14, set.getDimension("AA?", frc).width);
        // The baseline is the ascent of 12 scaled by 10/12, which gives 10.
        assertEquals(10, set.getBaseline("A", frc));
    }
}
