/*
 * Coordinates external-name validation. addPiece records each piece in a shared set and feeds it
 * to both sub-validators. provideValidationDetails reports through one interaction in a fixed
 * order: duplicate names, then one property with different names, then missing names, and finally
 * the pieces left as error-free. reset clears all three collections before a new round.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class ExternalNameValidator {
  /**
   * Every piece added since the last reset; adding an equal piece again has no effect.
   */
  private Set<ExternalNamedPiece> allPieces;
  private DuplicateExternalNameValidator duplicateExternalNameValidator;
  private ExternalNamePathValidator externalNamePathValidator;

  public ExternalNameValidator(Set<ExternalNamedPiece> allPieces,
                               DuplicateExternalNameValidator duplicateExternalNameValidator,
                               ExternalNamePathValidator externalNamePathValidator) {
    this.allPieces = allPieces;
    this.duplicateExternalNameValidator = duplicateExternalNameValidator;
    this.externalNamePathValidator = externalNamePathValidator;
  }

  public void reset() {
    allPieces.clear();
    duplicateExternalNameValidator.reset();
    externalNamePathValidator.reset();
  }

  public void addPiece(ExternalNamedPiece piece) {
    allPieces.add(piece);

    externalNamePathValidator.addPiece(piece);
    duplicateExternalNameValidator.addPiece(piece);
  }

  private boolean isEmpty(String externalName) {
    return externalName == null || externalName.trim().equals("");
  }

  public void provideValidationDetails(ValidationInteraction validationInteraction) {
    // Works on a copy so removals never change allPieces; LinkedHashSet keeps its iteration order.
    Set<ExternalNamedPiece> nonErroredPieces = new LinkedHashSet<>(allPieces);

    // A piece can be reported by more than one check; removing it again from the set does nothing.
    duplicateExternalNameValidator.provideDetails(validationInteraction, nonErroredPieces);
    externalNamePathValidator.provideDetails(validationInteraction, nonErroredPieces);

    provideDetailsForMissingNames(validationInteraction, nonErroredPieces);

    // Called last so it receives only pieces that no check flagged.
    validationInteraction.piecesHaveNoErrors(nonErroredPieces);
  }

  private void provideDetailsForMissingNames(ValidationInteraction validationInteraction,
                                             Set<ExternalNamedPiece> nonErroredPieces) {
    // Iterates all pieces, not just non-errored ones, so a piece already reported above can also
    // be reported as missing a name.
    for (ExternalNamedPiece piece : allPieces) {
      if(isInError(piece)) {
        validationInteraction.pieceIsMissingExternalName(piece);
        nonErroredPieces.remove(piece);
      }
    }
  }

  private boolean isInError(ExternalNamedPiece piece) {
    String externalName = piece.getExternalName();
    // Example: a name of "  " on any path except the secure flag is an error; on the secure flag
    // path it is accepted.
    if(isEmpty(externalName) && !isExpectedToBeEmpty(piece)) {
      return true;
    }

    return false;
  }

  private boolean isExpectedToBeEmpty(ExternalNamedPiece piece) {
    // A piece with no property path is never exempt.
    if(piece.getPropertyPath() == null)
      return false;

    String path = piece.getPropertyPath().getPath();

    // The logic-builder "secure" flag may have no external name
    return Objects.equals("DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']", path);
  }

  /**
   * Combines both sub-validators' callbacks, so one object can be passed to every check.
   */
  public interface ValidationInteraction
    extends DuplicateExternalNameValidator.DetailsInteraction,
    ExternalNamePathValidator.DetailsInteraction {
    void pieceIsMissingExternalName(ExternalNamedPiece pieceWithMissingName);
    void piecesHaveNoErrors(Set<ExternalNamedPiece> piecesWithNoErrors);
  }
}
