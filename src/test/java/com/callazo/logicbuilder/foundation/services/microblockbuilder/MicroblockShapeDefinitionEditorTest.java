/*
 * Both tests open m$integ through editDefinition with the same arguments as the definition editor
 * tests, and then work on the shape editor that the definition editor hands back. Each test builds
 * its own foundation through editIntegrator and reads only the first entry of the layout
 * information list.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder's shape editor behind the licence check, on the library's m$integ
 * definition with two input receptacles: a receptacle keeps the base color it was read with, and
 * one text color can be set for all receptacles.
 */
class MicroblockShapeDefinitionEditorTest
{
    @Test
    void receptacleKeepsTheBaseColorItWasReadWith() throws Exception
    {
        // The first layout's color is compared with the base color of that layout's first input
        // receptacle.
        MicroblockShapeDefinitionEditor.LayoutInformation layout = editIntegrator().getLayoutInformationList().get(0);
        assertEquals(layout.getColor(), layout.getInputReceptacleInformation().get(0).getBaseColor());
    }

    @Test
    void textColorIsSetForAllReceptacles() throws Exception
    {
        MicroblockShapeDefinitionEditor shape = editIntegrator();
        // A single call sets the text color; the loop then checks every input receptacle of the
        // first layout.
        shape.setTextColorForAllReceptacles(Color.red);
        for (MicroblockShapeDefinitionEditor.ReceptacleInformation input : shape.getLayoutInformationList().get(0).getInputReceptacleInformation())
            assertEquals(Color.red, input.getTextColor());
    }

    private static MicroblockShapeDefinitionEditor editIntegrator() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        // The definition editor is used only to reach its shape editor and is not kept.
        return MicroblockDefinitionEditorService.editDefinition(e -> { }, (MicroblockDefinition) librarian.getDefinition("m$integ"), librarian, true,
                new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier())
                .getMicroblockShapeDefinitionEditor();
    }
}
