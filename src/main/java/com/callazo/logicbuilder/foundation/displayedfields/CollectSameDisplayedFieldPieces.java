package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the same user fields from various editor definition pieces
 * and collects them into a new editor definition piece. This can be used to select
 * common fields when multiple objects are selected.
 */
public class CollectSameDisplayedFieldPieces {

  /**
   * Obtains the list of same fields given two editor definition pieces.
   * @return a list of collected fields that are the same
   */
  public List extractSimilarDisplayedFields(List list1, List list2) {
    // Both inputs are deep-copied first so that the removals below never touch the caller's lists
    // or their pieces.
    list1 = makeCopy(list1);
    list2 = makeCopy(list2);

    // Trims list1 in place down to the pieces that also appear in list2, then tidies what is left.
    walkThings(list1, list2);

    postProcessCleanup(list1);

    return list1;
  }

  /**
   * Walks the two lists, weeding out what is not the same.
   */
  private void walkThings(List list1, List list2) {
    // A piece is kept only if an equal piece is in list2; then the same matching is applied to its
    // children against the children of that match.
    for (Iterator iterator = list1.iterator(); iterator.hasNext();) {
      EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();

      EditorDefinitionPiece equivalent = getEquivalent(editorDefinitionPiece, list2);
      if (equivalent == null) {
        // Removal goes through the iterator, since removing from the list directly while looping
        // would throw ConcurrentModificationException.
        iterator.remove();
      }
      else {
        walkThings(editorDefinitionPiece.getChildPieces(), equivalent.getChildPieces());
      }
    }
  }

  /**
   * Compares two editor definition pieces.
   * @return true if the pieces are equal
   */
  private boolean isEquivalent(EditorDefinitionPiece editorDefinitionPiece1, EditorDefinitionPiece editorDefinitionPiece2) {
    // Equivalence is plain equals(), so what counts as "the same" is decided by each piece class's
    // equals().
    return editorDefinitionPiece1.equals(editorDefinitionPiece2);
  }

  /**
   * Returns an 'equivalent' piece to the given editor definition piece. This uses 'isEquivalent' to test equality.
   * @return an equivalent piece from a list of editor definitions pieces or null, if none is found
   */
  private EditorDefinitionPiece getEquivalent(EditorDefinitionPiece editorDefinitionPiece, List list) {
    EditorDefinitionPiece equivalent = null;

    // The loop stops at the first match, so if duplicates exist the earliest one in the list is
    // returned.
    for (Iterator iterator = list.iterator(); iterator.hasNext() && equivalent == null;) {
      EditorDefinitionPiece editorDefinitionPiece1 = (EditorDefinitionPiece) iterator.next();
      if (isEquivalent(editorDefinitionPiece, editorDefinitionPiece1)) {
        equivalent = editorDefinitionPiece1;
      }
    }
    return equivalent;
  }

  /**
   * Makes a deep copy of the input list
   * @return a copy of the input list
   */
  private List makeCopy(List inputList) {
    List copiedList = new ArrayList();

    for (Iterator iterator = inputList.iterator(); iterator.hasNext();) {
      EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
      // copy(true) is the copy whose result is treated here as independent of the input, so later
      // removals do not reach the original children.
      EditorDefinitionPiece copy = editorDefinitionPiece.copy(true);
      copiedList.add(copy);
    }

    return copiedList;
  }

  /**
   * Cleans up the input list for "empty" tab content/blank panel pieces, also for vertical
   * spaces on the top and multiple vertical spaces listed in a row.
   */
  private void postProcessCleanup(List list) {
    boolean wasLastPieceASpace = false;
    boolean wasTheFirstPiece = true;
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
      // A tab or blank panel with no children is dropped, but the loop goes on, so the spacer
      // checks and the recursion below still run for it.
      if (editorDefinitionPiece instanceof TabContentsPiece ||
          editorDefinitionPiece instanceof BlankPanelPiece) {
        if (editorDefinitionPiece.getChildPieces().isEmpty()) {
          iterator.remove();
        }
      }

      if (editorDefinitionPiece instanceof VerticalSpacerEditorPiece) {
        // A spacer is dropped if it comes first in the list or directly after another spacer, so
        // runs of spacers collapse into one.
        if (wasLastPieceASpace || wasTheFirstPiece) {
          iterator.remove();
        }
        // This stays true even when the spacer was removed, so a third spacer in a row is dropped
        // as well.
        wasLastPieceASpace = true;
      }
      else {
        wasLastPieceASpace = false;
      }

      wasTheFirstPiece = false;

      // Children are cleaned up after their parent has been judged, so a panel whose children are
      // all removed here is not dropped in this pass.
      postProcessCleanup(editorDefinitionPiece.getChildPieces());
    }
  }

}
