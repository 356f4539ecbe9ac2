/*
 * Feeds DXF code-value pairs to an Entity and compares the text it collects. The entity keeps
 * every pair up to the next 0 code, and a UI - Point Name text becomes the user point's type and
 * name.
 */
package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An MTEXT entity on a user point layer of a DXF schematic shows the user point's name.
 */
class EntityTest
{
    @Test
    void userPointTextKeepsTheRestOfTheEntity() throws Exception
    {
        PointList userPoints = new PointList();
        // The only user point, of type AI; its type and name are what the placeholder on the
        // USER_DEFINED1 layer turns into.
        userPoints.addPoint(new Point("Supply Temp", PointType.AI, false, false, true));

        String named = read("  0\nMTEXT\n  8\nUSER_DEFINED1\n 10\n4.0\n  1\nUI - Point Name\n 50\n0.0\n  0\nLINE\n", userPoints);
        // The 50 pair after the text is kept, while the LINE pair that starts the next entity is
        // left out.
        assertEquals("  0\nMTEXT\n  8\nUSER_DEFINED1\n 10\n4.0\n  1\n" + PointType.AI + " - Supply Temp\n 50\n0.0\n", named);

        String plain = read("  0\nMTEXT\n  8\nUSER_DEFINED1\n 10\n4.0\n  1\nSupply\n  0\nLINE\n", userPoints);
        assertEquals("  0\nMTEXT\n  8\nUSER_DEFINED1\n 10\n4.0\n  1\nSupply\n", plain, "text without the placeholder stays as it is");
    }

    private static String read(String dxf, PointList userPoints) throws Exception
    {
        BufferedReader reader = new BufferedReader(new StringReader(dxf));
        // The entity's first pair, code 0 and MTEXT, is read here and handed over in the builder;
        // Entity reads the remaining pairs from the reader.
        StringBuilder entity = new StringBuilder(reader.readLine()).append("\n").append(reader.readLine()).append("\n");
        return new Entity(entity, reader, userPoints).getStringBuilder().toString();
    }
}
