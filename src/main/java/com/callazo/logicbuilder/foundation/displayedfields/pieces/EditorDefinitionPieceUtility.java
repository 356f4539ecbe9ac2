/*
 * Static helpers for piece trees: one copies a list of pieces, and one checks whether each child
 * of one piece has an equivalent among another piece's children, using each piece's own
 * isEquivalent.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditorDefinitionPieceUtility
  {
  public static List<EditorDefinitionPiece> copyEditorDefinitionPiece(List<EditorDefinitionPiece> editorDefinitionPieces, boolean deepCopy)
    {
    List<EditorDefinitionPiece> results = new ArrayList<EditorDefinitionPiece>();
    // Pieces are copied only when deepCopy is true, each with copy(true) so the whole subtree is
    // duplicated. With deepCopy false, the new list is returned empty.
    if (deepCopy)
      {
      for (EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces)
        {
        EditorDefinitionPiece copyOfEditorDefinitionPiece = editorDefinitionPiece.copy(true);
        results.add(copyOfEditorDefinitionPiece);
        }
      }
    return results;
    }

  public static boolean areEquivalentChildrenPresent(EditorDefinitionPiece editorDefinitionPiece1, EditorDefinitionPiece editorDefinitionPiece2, boolean forHelp)
    {
    // Two childless pieces count as a match. If only the first piece is childless, the loop below
    // never runs and the result is still true.
    if (editorDefinitionPiece1.getChildPieces().size() == 0 && editorDefinitionPiece2.getChildPieces().size() == 0)
      return true;
    boolean matchesFound = true;
    // The check runs in one direction only and stops at the first child with no match. One match
    // may serve several children, so children [Column, Column] checked against [Column] gives
    // true.
    for (Iterator iterator = editorDefinitionPiece1.getChildPieces().iterator(); iterator.hasNext() && matchesFound;)
      {
      EditorDefinitionPiece childEditorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
      EditorDefinitionPiece matchingEditorDefinitionPiece = getEquivalentEditorDefinitionPiece(childEditorDefinitionPiece, editorDefinitionPiece2.getChildPieces(), forHelp);
      if (matchingEditorDefinitionPiece == null)
        matchesFound = false;
      }
    return matchesFound;
    }

  public static EditorDefinitionPiece getEquivalentEditorDefinitionPiece(EditorDefinitionPiece soughtEditorDefinitionPiece, List<EditorDefinitionPiece> editorDefinitionPieceList, boolean forHelp)
    {
    EditorDefinitionPiece foundEditorDefinitionPiece = null;
    // Returns the first element whose isEquivalent accepts the sought piece, or null when the list
    // is empty or nothing matches. The loop stops as soon as a match is held.
    for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieceList.iterator(); iterator.hasNext() && foundEditorDefinitionPiece == null;)
      {
      foundEditorDefinitionPiece = iterator.next();
      if (!foundEditorDefinitionPiece.isEquivalent(soughtEditorDefinitionPiece, forHelp))
        foundEditorDefinitionPiece = null;
      }
    return foundEditorDefinitionPiece;
    }
  }
