package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.services.ComparePropertiesService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds one editor layout from a template so that each definitionable gets its own column, side
 * by side, under each tab or root piece.
 */
public class MultipleEditorDefinitionPiecesMerger {

    public interface MergeEditorDefinitionPiecesInteraction {
        void associate(final EditorDefinitionPiece bobblizedEditorDefinitionPiece, final Definitionable definitionable);
    }

    @SuppressWarnings({"RedundantCast"})
    public List<EditorDefinitionPiece> merge(final List templateEditorDefinitionPieces, final List<Definitionable> definitionables, final ValueSetIdentifier valueSetIdentifier, final MergeEditorDefinitionPiecesInteraction mergeInteraction) {
        final List<EditorDefinitionPiece> results = new ArrayList<EditorDefinitionPiece>();

        // Go through the root layer
        for (Iterator iterator = templateEditorDefinitionPieces.iterator(); iterator.hasNext();) {
            final EditorDefinitionPiece rootPiece = (EditorDefinitionPiece) iterator.next();

            final EditorDefinitionPiece copyOfPiece = rootPiece.copy(false);
            results.add(copyOfPiece);

            // The exact class is compared, so subclasses of TabSetEditorPiece take the default
            // path.
            if (copyOfPiece.getClass() == TabSetEditorPiece.class) {
                // Special case 1: Tabs - copy every tab and fill it with a column per definitionable
                addTabs(copyOfPiece, rootPiece.getChildPieces(), definitionables, valueSetIdentifier, mergeInteraction);
            } else {
                // Default Case 2: Keep going
                placeChildrenIntoColumns(rootPiece, definitionables, copyOfPiece.getChildPieces(), valueSetIdentifier, mergeInteraction);
            }
        }

        // Cleanup runs only after every root piece is built, because deciding that a tab is empty
        // needs its columns filled.
        postProcessCleanup(results);

        return results;
    }

    private void addTabs(final EditorDefinitionPiece tabSetEditorPiece, final List<EditorDefinitionPiece> tabContentsEditorPieces, final List<Definitionable> definitionables, final ValueSetIdentifier valueSetIdentifier, final MergeEditorDefinitionPiecesInteraction mergeInteraction) {
        // Each template tab is copied without its children and then receives its own column set,
        // so tab order follows the template.
        for (final EditorDefinitionPiece tabContentsPiece : tabContentsEditorPieces) {

            // Get them all into tabs
            final EditorDefinitionPiece copyOfPiece = tabContentsPiece.copy(false);
            tabSetEditorPiece.getChildPieces().add(copyOfPiece);

            placeChildrenIntoColumns(tabContentsPiece, definitionables, copyOfPiece.getChildPieces(), valueSetIdentifier, mergeInteraction);
        }
    }

    private void placeChildrenIntoColumns(final EditorDefinitionPiece rootPiece, final List<Definitionable> definitionables, final List<EditorDefinitionPiece> destinationOfPieces, final ValueSetIdentifier valueSetIdentifier, final MergeEditorDefinitionPiecesInteraction mergeInteraction) {

        // We have five variables:
        //  Root Piece - This is the object that contains all the other stuff. It sits at the top of the hierarchy (like a tab)
        //  Definitionables - These are the guys that we have to make columns out of
        //  Destination - This is the place you should put your new stuff
        //  Template - This is the piece you are trying to replicate
        //  Source - This is the piece that you are copying pieces in order to duplicate the template

        // Here's the rough algorithm
        // 1.  We should probably generate a list of columns for a tab (well, just one today, but I think that's ok)
        // 2.  Put a column into its top level list

        // This object is the container that has all our columns.  It's the ones that holds a group of clones of the source.
        final ColumnSetEditorPiece columnSetEditorPiece = new ColumnSetEditorPiece(new ArrayList<EditorDefinitionPiece>());
        // Exactly one column set is added per root or tab, and isTabEmpty relies on that single
        // child.
        destinationOfPieces.add(columnSetEditorPiece);

        // 3.  For each of the Definitionables
        boolean isFirstColumn = true;
        // Only the first definitionable keeps display names on its rows, since later columns sit
        // beside it and repeating the labels would be redundant.
        for (final Definitionable definitionable : definitionables) {

            final List editorDefinitionPieces = definitionable.getDefinition().getEditorDefinitionPieces();

            // 4.  We have a source - We're going to create a new column for this guy
            // This list holds the contents for our column
            final List columnChildPieces = new ArrayList();

            // This is the actual object that holds the contents
            final ColumnPiece columnPiece = new ColumnPiece(columnChildPieces, true);
            columnSetEditorPiece.getChildPieces().add(columnPiece);

            // Now I Just keep adding the cloned elements from the template to my new column
            addTemplatePieces(definitionable, rootPiece, editorDefinitionPieces, columnChildPieces, isFirstColumn, mergeInteraction);

            // put in the header and the spacer (if we added anything)
            if (columnChildPieces.size() > 0)
                createColumnHeader(definitionable, columnChildPieces, valueSetIdentifier, mergeInteraction);

            isFirstColumn = false;
        }
    }

    /**
     * Both pieces are inserted at index 0, so the second one lands first: the result is the title,
     * then the spacer, then the content. Swapping the two inserts would reverse that order.
     */
    private void createColumnHeader(final Definitionable definitionable, final List columnChildPieces, final ValueSetIdentifier valueSetIdentifier, final MergeEditorDefinitionPiecesInteraction mergeInteraction) {

        final VerticalSpacerEditorPiece verticalSpacerEditorPiece = new VerticalSpacerEditorPiece();
        mergeInteraction.associate(verticalSpacerEditorPiece, definitionable);
        columnChildPieces.add(0, verticalSpacerEditorPiece);

        final StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(definitionable.getShortDescription(valueSetIdentifier), false, false, null);
        mergeInteraction.associate(staticTextEditorPiece, definitionable);
        columnChildPieces.add(0, staticTextEditorPiece);
    }

    @SuppressWarnings({"RedundantCast"})
    private void addTemplatePieces(final Definitionable definitionable, final EditorDefinitionPiece templatePiece, final List sourceEditorDefinitionPieces, final List destinationChildPieces, final boolean keepDisplayNames, final MergeEditorDefinitionPiecesInteraction mergeInteraction) {
        for (Iterator iterator = templatePiece.getChildPieces().iterator(); iterator.hasNext();) {
            final EditorDefinitionPiece childPiece = (EditorDefinitionPiece) iterator.next();

            // A template child appears only when the definitionable's own pieces have an
            // equivalent; with no match, that child and its whole subtree are skipped for this
            // column.
            EditorDefinitionPiece equivalent = ComparePropertiesService.getEquivalent(childPiece, sourceEditorDefinitionPieces);
            if (equivalent != null) {
                final EditorDefinitionPiece copyOfEquivalent;

                // Display names are stripped only from rows, and only outside the first column.
                // Other piece types are copied whole.
                if (!keepDisplayNames && equivalent.getClass() == RowPiece.class) {
                    copyOfEquivalent = ((RowPiece) equivalent).copy(false, false);   // keepDepth, keepDisplayNames
                } else {
                    copyOfEquivalent = equivalent.copy(false);
                }

                destinationChildPieces.add(copyOfEquivalent);
                mergeInteraction.associate(copyOfEquivalent, definitionable);
                // The template child drives the recursion, but the results go under the copied
                // equivalent, so the nesting follows the template.
                addTemplatePieces(definitionable, childPiece, sourceEditorDefinitionPieces, copyOfEquivalent.getChildPieces(), keepDisplayNames, mergeInteraction);
            }
        }
    }

    private void postProcessCleanup(final List<EditorDefinitionPiece> editorDefinitionPieces) {
        if (editorDefinitionPieces.size() == 0)
            return;

        // The walk runs from last to first because cleanupPiece may remove the current element,
        // and going backward keeps the lower indexes valid.
        for (int index = editorDefinitionPieces.size() - 1; index >= 0; index--)
            cleanupPiece(index, editorDefinitionPieces);
    }

    private void cleanupPiece(final int index, final List<EditorDefinitionPiece> parentEditorDefinitionPieces) {
        final EditorDefinitionPiece piece = parentEditorDefinitionPieces.get(index);

        if (piece.getClass() == TabSetEditorPiece.class) {
            removeEmptyTabs(piece);

            // Drop the tab set once it has no tabs left
            if (piece.getChildPieces().isEmpty()) {
                // The tab set is removed here, but its children are still walked below, which is
                // harmless because it now has none.
                parentEditorDefinitionPieces.remove(piece);
            }
        }

        postProcessCleanup(piece.getChildPieces());
    }

    private void removeEmptyTabs(final EditorDefinitionPiece tabSetEditorPiece) {
        if (tabSetEditorPiece.getChildPieces().isEmpty())
            return;

        // Walking backward keeps the indexes valid as empty tabs are removed.
        for (int index = tabSetEditorPiece.getChildPieces().size() - 1; index >= 0; index--) {
            final EditorDefinitionPiece tabContentsPiece = tabSetEditorPiece.getChildPieces().get(index);
            if (isTabEmpty(tabContentsPiece.getChildPieces()))
                tabSetEditorPiece.getChildPieces().remove(tabContentsPiece);
        }
    }

    /**
     * A tab counts as empty when it has no children, or when its single column set holds only
     * columns that have no children. A tab with more than one child is reported and kept.
     */
    private boolean isTabEmpty(final List<EditorDefinitionPiece> pieces) {
        if (pieces.isEmpty())
            return true;

        if (pieces.size() != 1) {
            System.out.println("Expected a single column set and found much more. You've got a problem with your structure!");
            return false;
        }

        EditorDefinitionPiece columnSetPiece = pieces.get(0);
        for (Iterator columnSetIterator = columnSetPiece.getChildPieces().iterator(); columnSetIterator.hasNext();) {
            final EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) columnSetIterator.next();
            // A child that is not a column is only logged, and it still counts as non-empty if it
            // has children.
            if (editorDefinitionPiece.getClass() != ColumnPiece.class) {
                System.out.println("Problem! exepected a column piece and found " + editorDefinitionPiece + " (Inside: " + getClass() + ")");
            }

            if (!editorDefinitionPiece.getChildPieces().isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
