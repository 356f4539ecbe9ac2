/*
 * Round-trips a VariableColorAssociationPart through its serializer into a bare association
 * element in the CJV namespace. It then checks the mask region, raster tolerance and enabled flag
 * that come back. The hit test builds three square regions, each with a navigation outline and a
 * fully set mask, adds them to an ImageAssociationOverlord and asks which association a point
 * falls in.
 */
package com.callazo.green.builder.foundation.association;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPartSerializer;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The colour map of an image association (its variable-colour mask) is written into the view's
 * association element and read back pixel for pixel; a part stored without a mask reads back
 * disabled. A click inside a colour region drawn within another picks the inner one.
 */
class ColorMapMaskSerializationTest
{
    /**
     * JUnit makes a new test object for each method, so each test gets a fresh serializer; the
     * same serializer both writes and reads.
     */
    private final VariableColorAssociationPartSerializer serializer = new VariableColorAssociationPartSerializer(new AssociationPartFactory());

    @Test
    void maskRoundTrip()
    {
        // As the asserts read it back, this Mask has x offset 3, y offset 2, width 5 and height 4,
        // so it covers x 3..7 and y 2..5.
        Mask mask = new Mask(3, 2, 5, 4);
        mask.set(3, 2, true);            // first pixel, so the runs start with an empty run
        mask.set(5, 3, true);
        mask.set(6, 3, true);
        // (7, 5) is the bottom-right pixel: 3 + 5 - 1 across and 2 + 4 - 1 down.
        mask.set(7, 5, true);            // last pixel
        Element association = new Element("association", CJVSerializer.XMLNS);

        // Tolerance 12 and enabled true go in, and both are checked on the way back.
        serializer.serializeOutToPrimaryAssociation(association, null, new AssociationPartFactory().createVariableColorPart(12, mask, true), null);
        VariableColorAssociationPart read = serializer.serializeInFromAssociationElement(association, null, Locale.US);

        assertTrue(read.isEnabled());
        assertEquals(12, read.getRasterTolerance());
        Mask back = read.getMask();
        assertEquals(3, back.getXOffset());
        assertEquals(2, back.getYOffset());
        assertEquals(5, back.getMaskOnlyWidth());
        assertEquals(4, back.getMaskOnlyHeight());
        // Compares a 10 by 8 area, larger than the mask, so pixels outside the region must also
        // read back the same as before.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 10; x++)
                assertEquals(mask.get(x, y), back.get(x, y), "pixel " + x + "," + y);
    }

    @Test
    void partWithoutMaskReadsDisabled()
    {
        Element association = new Element("association", CJVSerializer.XMLNS);
        // The part is written as enabled, yet with a null mask it reads back disabled.
        serializer.serializeOutToPrimaryAssociation(association, null, new AssociationPartFactory().createVariableColorPart(4, null, true), null);

        VariableColorAssociationPart read = serializer.serializeInFromAssociationElement(association, null, Locale.US);
        assertFalse(read.isEnabled());
        assertNull(read.getMask());
    }

    private static ImageAssociation region(String name, int x, int y, int size)
    {
        // The corners run top-left, top-right, bottom-right, bottom-left, so the outline is the
        // same square the mask fills.
        List<Point> joints = List.of(new Point(x, y), new Point(x + size, y), new Point(x + size, y + size), new Point(x, y + size));
        Mask area = new Mask(x, y, size, size);
        for (int i = x; i < x + size; i++)
            for (int j = y; j < y + size; j++)
                area.set(i, j, true);
        AssociationPartFactory factory = new AssociationPartFactory();
        List<AssociationPart> parts = new ArrayList<>(List.of(factory.createNavigationRegionPart(joints, 2, true), factory.createVariableColorPart(4, area, true)));
        // The node's name is the region name prefixed with #, and it is placed one pixel inside
        // the top-left corner.
        return new ImageAssociationWithNode(name, "#" + name, new Point(x + 1, y + 1), 0, parts);
    }

    @Test
    void clickInsideANestedRegionPicksTheInnerRegion()
    {
        // The overlord is built with no collaborators; only a modification observable and an image
        // map are supplied before the associations are added.
        ImageAssociationOverlord overlord = new ImageAssociationOverlord(null, null, null);
        overlord.setModifiedObservable(new ImageAssociationModificationObservable());
        overlord.setImageMap(new ImageMap(null, "floor"));
        ImageAssociation hall = region("hall", 0, 0, 100);
        ImageAssociation stairs = region("stairs", 200, 0, 40);
        // office spans 10..30, inside hall's 0..100; stairs, at 200..240, overlaps neither of
        // them.
        ImageAssociation office = region("office", 10, 10, 20);
        overlord.addAssociation(hall);
        overlord.addAssociation(stairs);
        overlord.addAssociation(office);

        // (20, 20) lies in both hall and office, and office, the inner region, must be picked even
        // though hall was added first.
        assertEquals(office, overlord.getAssociationFromUsersPerspectiveAt(new Point(20, 20), false));
        // (60, 60) is past office's edge at 30, so only hall contains it.
        assertEquals(hall, overlord.getAssociationFromUsersPerspectiveAt(new Point(60, 60), false));
    }
}
