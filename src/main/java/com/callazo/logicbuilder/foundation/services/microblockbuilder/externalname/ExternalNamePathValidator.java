/*
 * Groups pieces by property path and reports any path whose pieces carry more than one distinct
 * external name. Those pieces are then removed from the caller's non-errored set. It follows the
 * same reset, addPiece, provideDetails cycle as the duplicate-name check.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;

import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

public class ExternalNamePathValidator {
  /**
   * Keys compare by Path equality and hash code; the map is supplied by the caller and emptied by
   * reset.
   */
  private HashMap<Path, Set<ExternalNamedPiece>> pathToSetOfPiecesMap;

  public ExternalNamePathValidator(HashMap<Path, Set<ExternalNamedPiece>> pathToSetOfPiecesMap) {
    this.pathToSetOfPiecesMap = pathToSetOfPiecesMap;
  }

  public void reset() {
    pathToSetOfPiecesMap.clear();
  }

  public void addPiece(ExternalNamedPiece piece) {
    Path propertyPath = piece.getPropertyPath();
    ListUtil.putMapValueInSet(pathToSetOfPiecesMap, propertyPath, piece);
  }

  public void provideDetails(DetailsInteraction detailsInteraction, Set<ExternalNamedPiece> nonErroredPieces) {
    for (Path path : pathToSetOfPiecesMap.keySet()) {
      Set<ExternalNamedPiece> pieces = pathToSetOfPiecesMap.get(path);
      validatePiecesHaveSameName(path, pieces, detailsInteraction, nonErroredPieces);
    }
  }

  private void validatePiecesHaveSameName(Path path, Set<ExternalNamedPiece> pieces,
                                          DetailsInteraction detailsInteraction,
                                          Set<ExternalNamedPiece> nonErroredPieces) {
    Set<String> uniqueNames = getUniqueNames(pieces);

    // Names are compared case-sensitively here, unlike the duplicate check, so "Total" and "total"
    // on one path are reported. A null name is also a distinct value: null plus "x" gives two
    // names.
    if(uniqueNames.size() > 1) {
      detailsInteraction.piecesHaveSamePropertyDifferentExternalNames(uniqueNames, pieces);
      nonErroredPieces.removeAll(pieces);
    }
  }

  private Set<String> getUniqueNames(Set<ExternalNamedPiece> pieces) {
    // Collectors.toSet builds a HashSet, which accepts a null name.
    return pieces.stream()
                 .map(ExternalNamedPiece::getExternalName)
                 .collect(Collectors.toSet());
  }

  public interface DetailsInteraction {
    void piecesHaveSamePropertyDifferentExternalNames(Set<String> uniqueNames, Set<ExternalNamedPiece> pieces);
  }
}
