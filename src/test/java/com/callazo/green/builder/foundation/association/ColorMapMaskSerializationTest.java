package com.callazo.green.builder.foundation.association;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPartSerializer;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.util.Locale;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The colour map of an image association (its variable-colour mask) is written into the view's
 * association element and read back pixel for pixel; a part stored without a mask reads back
 * disabled.
 */
class ColorMapMaskSerializationTest
{
    private final VariableColorAssociationPartSerializer serializer = new VariableColorAssociationPartSerializer(new AssociationPartFactory());

    @Test
    void maskRoundTrip()
    {
        Mask mask = new Mask(3, 2, 5, 4);
        mask.set(3, 2, true);            // first pixel, so the runs start with an empty run
        mask.set(5, 3, true);
        mask.set(6, 3, true);
        mask.set(7, 5, true);            // last pixel
        Element association = new Element("association", CJVSerializer.XMLNS);

        serializer.serializeOutToPrimaryAssociation(association, null, new AssociationPartFactory().createVariableColorPart(12, mask, true), null);
        VariableColorAssociationPart read = serializer.serializeInFromAssociationElement(association, null, Locale.US);

        assertTrue(read.isEnabled());
        assertEquals(12, read.getRasterTolerance());
        Mask back = read.getMask();
        assertEquals(3, back.getXOffset());
        assertEquals(2, back.getYOffset());
        assertEquals(5, back.getMaskOnlyWidth());
        assertEquals(4, back.getMaskOnlyHeight());
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 10; x++)
                assertEquals(mask.get(x, y), back.get(x, y), "pixel " + x + "," + y);
    }

    @Test
    void partWithoutMaskReadsDisabled()
    {
        Element association = new Element("association", CJVSerializer.XMLNS);
        serializer.serializeOutToPrimaryAssociation(association, null, new AssociationPartFactory().createVariableColorPart(4, null, true), null);

        VariableColorAssociationPart read = serializer.serializeInFromAssociationElement(association, null, Locale.US);
        assertFalse(read.isEnabled());
        assertNull(read.getMask());
    }
}
