/*
 * Collects pieces under their lower-cased external name, skipping null or blank names, and later
 * reports each name whose pieces point at more than one property path. addPiece fills the map
 * between reset calls. provideDetails walks each name group, calls back the interaction for each
 * duplicate group, and strips those pieces from the caller's non-errored set. Several pieces that
 * share a name and also share one path are not flagged.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class DuplicateExternalNameValidator {
  /**
   * Map is supplied by the caller and cleared by reset; keys are lower-cased, so "Total" and
   * "total" land in one group.
   */
  private HashMap<String, Set<ExternalNamedPiece>> nameToSetOfPiecesMap;

  public DuplicateExternalNameValidator(HashMap<String, Set<ExternalNamedPiece>> nameToSetOfPiecesMap) {
    this.nameToSetOfPiecesMap = nameToSetOfPiecesMap;
  }

  public void reset() {
    nameToSetOfPiecesMap.clear();
  }

  public void addPiece(ExternalNamedPiece piece) {
    String externalName = piece.getExternalName();

    // Null or blank names never enter a group; ExternalNameValidator reports missing names
    // separately.
    if(!isEmpty(externalName))
      ListUtil.putMapValueInSet(nameToSetOfPiecesMap, externalName.toLowerCase(), piece);
  }

  private boolean isEmpty(String externalName) {
    return externalName == null || externalName.trim().equals("");
  }

  public void provideDetails(DetailsInteraction detailsInteraction, Set<ExternalNamedPiece> nonErroredPieces) {
    for (String externalName : nameToSetOfPiecesMap.keySet()) {
      Set<ExternalNamedPiece> piecesWithSameName = nameToSetOfPiecesMap.get(externalName);
      // Only groups reported as duplicates lose their pieces from the non-errored set.
      if(provideDetailsForDuplicates(externalName, piecesWithSameName, detailsInteraction))
        nonErroredPieces.removeAll(piecesWithSameName);
    }
  }

  private boolean provideDetailsForDuplicates(String externalName, Set<ExternalNamedPiece> piecesWithSameName,
                                              DetailsInteraction detailsInteraction) {
    // A lone piece cannot clash with anything.
    if(piecesWithSameName.size() == 1)
      return false;

    // Example: two pieces both named "id" and both pointing at the same path form one path group,
    // so they count as two fields for one property, not as duplicates.
    if(areAllPiecesForTheSameProperty(piecesWithSameName)) {
      return false;
    }

    detailsInteraction.piecesHaveDuplicateExternalNames(externalName, piecesWithSameName);
    return true;
  }

  private boolean areAllPiecesForTheSameProperty(Set<ExternalNamedPiece> pieces) {
    // Grouping uses HashMap, so it relies on Path equality and hash code; a null path is allowed
    // as a key and forms its own group.
    HashMap<Path, Set<ExternalNamedPiece>> groupedByPathMap = new HashMap<>();
    for (ExternalNamedPiece piece : pieces) {
      Set<ExternalNamedPiece> piecesByPath = getPiecesSetWithSameNamePath(groupedByPathMap, piece.getPropertyPath());
      piecesByPath.add(piece);
    }

    // Exactly one group means every piece in the set has an equal path.
    return groupedByPathMap.size() == 1;
  }

  /**
   * Returns the set for this path, creating and storing an empty insertion-ordered set on first
   * sight.
   */
  private Set<ExternalNamedPiece> getPiecesSetWithSameNamePath(HashMap<Path, Set<ExternalNamedPiece>> groupedByPathMap,
                                                               Path path) {
    Set<ExternalNamedPiece> piecesWithSameName = groupedByPathMap.get(path);

    if(piecesWithSameName == null) {
      piecesWithSameName = new LinkedHashSet<>();
      groupedByPathMap.put(path, piecesWithSameName);
    }

    return piecesWithSameName;
  }

  public interface DetailsInteraction {
    void piecesHaveDuplicateExternalNames(String externalName, Set<ExternalNamedPiece> piecesWithSameName);
  }
}
