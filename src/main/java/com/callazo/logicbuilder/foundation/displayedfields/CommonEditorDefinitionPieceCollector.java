package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.services.ComparePropertiesService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the 'most' common set of EditorDefinitionPieces.
 */
public class CommonEditorDefinitionPieceCollector {

  /**
   * Stays null until the first add, so getResultingEditorDefinitionPieces returns null before any
   * list has been added.
   */
  private List masterEditorDefinitionPieces;

  /**
   * gets the resulting list of EditorDefinitionPieces
   */
  public List getResultingEditorDefinitionPieces() {
    return masterEditorDefinitionPieces;
  }

  /**
   * Adds a list of EditorDefinitionPieces, pieces not common to the existing resulting list will be removed from
   * the resulting list.
   */
  public void add(List editorDefinitionPieces) {
    if (masterEditorDefinitionPieces == null) {
      // The first list added becomes the master, as a deep copy; every later list can only narrow
      // it.
      masterEditorDefinitionPieces = duplicateEditorDefinitionList(editorDefinitionPieces);
    } else {
      walkMasterPieces(masterEditorDefinitionPieces, editorDefinitionPieces);
    }
  }

  /**
   * Recursively walks the master set of editor definition pieces, removing pieces not found in the given pieces.
   */
  private void walkMasterPieces(List merge, List editorDefinitionPieces) {
    // Removal goes through the iterator so the list can shrink safely while it is being walked.
    for (Iterator iterator = merge.iterator(); iterator.hasNext();) {
      EditorDefinitionPiece masterEditorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
      if (!isTopLevelPiece(masterEditorDefinitionPiece)) {
        // Every master piece, at any depth, is matched against the full top-level list that was
        // passed in, not against the children of a matching piece.
        EditorDefinitionPiece equivalent = ComparePropertiesService.getEquivalent(masterEditorDefinitionPiece, editorDefinitionPieces);
        if (equivalent == null) {
          iterator.remove();
        } else {
          walkMasterPieces(masterEditorDefinitionPiece.getChildPieces(), editorDefinitionPieces);
        }
      } else {
        // A top-level panel is never removed itself; only its children are filtered.
        walkMasterPieces(masterEditorDefinitionPiece.getChildPieces(), editorDefinitionPieces);
      }
    }
  }

  /**
   * Checks if the given editor definition piece is a BlankPanelPiece.
   */
  private boolean isTopLevelPiece(EditorDefinitionPiece masterEditorDefinitionPiece) {
    // The check is for the exact class, so subclasses of BlankPanelPiece are matched like ordinary
    // pieces and can be removed.
    return masterEditorDefinitionPiece.getClass() == BlankPanelPiece.class;
  }

  /**
   * duplicates the given editor definition list by copying each piece.
   */
  public static List duplicateEditorDefinitionList(List editorDefinitionPieces) {
    List copyOfPieces = new ArrayList();
    for (Iterator iterator = editorDefinitionPieces.iterator(); iterator.hasNext();) {
      EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
      EditorDefinitionPiece copyOfEditorDefinitionPiece = editorDefinitionPiece.copy(true);
      copyOfPieces.add(copyOfEditorDefinitionPiece);
    }
    return copyOfPieces;
  }

}
