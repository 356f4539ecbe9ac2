/*
 * Tests how the displayed-field editor of the m$integ definition places and rearranges layout
 * pieces. editIntegrator opens a fresh definition editor and returns its displayed-field editor,
 * and root takes the first top-level piece, the panel whose children each test inspects. The tests
 * cover a spacer and static text added with no selection, a new tab's parent, grouping when the
 * title prompt returns null, and splitting a row. Each prompt is a lambda that returns a fixed
 * string, or null to cancel.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder's property-page layout behind the licence check, on the library's m$integ
 * definition, whose rows sit directly in the root blank panel: pieces added with nothing selected,
 * grouping under a titled border whose title prompt is cancelled, splitting a row, and tabs.
 */
class MicroblockDefinitionDisplayedFieldEditorTest
{
    @Test
    void verticalSpacerWithNothingSelectedGoesIntoThePanel() throws Exception
    {
        MicroblockDefinitionDisplayedFieldEditor fields = editIntegrator();
        // Passing null means no piece is selected, so the spacer is looked for among the root
        // panel's own children.
        fields.createVerticalSpacer(null);
        assertTrue(root(fields).getChildPieces().stream().anyMatch(piece -> piece instanceof VerticalSpacerEditorPiece));
    }

    @Test
    void staticTextWithNothingSelectedGoesIntoTheFirstTab() throws Exception
    {
        MicroblockDefinitionDisplayedFieldEditor fields = editIntegrator();
        // Once a tab exists, every child of the panel must be tab contents, so the text added next
        // has to land inside a tab and not loose in the panel.
        fields.addNewTab((key, previous, resources) -> "tab");
        fields.createStaticText(null, (key, previous, resources) -> "text");
        for (EditorDefinitionPiece piece : root(fields).getChildPieces())
            assertEquals(TabContentsPiece.class, piece.getClass());
    }

    @Test
    void tabIsInNoTab() throws Exception
    {
        MicroblockDefinitionDisplayedFieldEditor fields = editIntegrator();
        // The piece returned by addNewTab is itself a tab with no enclosing tab contents, so the
        // parent lookup gives null.
        assertNull(fields.getTabContentsParent(fields.addNewTab((key, previous, resources) -> "tab")));
    }

    @Test
    void cancelledTitleLeavesThePiecesInPlace() throws Exception
    {
        MicroblockDefinitionDisplayedFieldEditor fields = editIntegrator();
        // The children are copied before grouping, so the comparison afterwards sees the old list
        // and not the same list after any change.
        List<EditorDefinitionPiece> before = new ArrayList<>(root(fields).getChildPieces());
        // A mutable list is passed as the selection, and the title prompt returns null, which must
        // cancel the grouping and leave the children equal to the copy.
        fields.groupIntoTitledBorder(new ArrayList<>(List.of(before.get(0))), (key, previous, resources) -> null);
        assertEquals(before, root(fields).getChildPieces());
    }

    @Test
    void rowInThePanelIsSplitIntoItsChildren() throws Exception
    {
        MicroblockDefinitionDisplayedFieldEditor fields = editIntegrator();
        // The panel's first child is cast to a row, which holds for m$integ because its rows sit
        // directly in the panel.
        RowPiece row = (RowPiece) root(fields).getChildPieces().get(0);
        EditorDefinitionPiece field = row.getChildPieces().get(0);
        // After the split, the row must be gone from the panel and its first child must sit
        // directly in the panel.
        fields.placeChildrenOnSeparateRows(row);
        assertFalse(root(fields).getChildPieces().contains(row));
        assertTrue(root(fields).getChildPieces().contains(field));
    }

    private static EditorDefinitionPiece root(MicroblockDefinitionDisplayedFieldEditor fields)
    {
        // The first top-level piece is the root panel that every test inspects.
        return fields.getEditorDefinitionPieces().get(0);
    }

    private static MicroblockDefinitionDisplayedFieldEditor editIntegrator() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        return MicroblockDefinitionEditorService.editDefinition(e -> { }, (MicroblockDefinition) librarian.getDefinition("m$integ"), librarian, true,
                new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier())
                .getMicroblockDefinitionDisplayedFieldEditor();
    }
}
