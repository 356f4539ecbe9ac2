/*
 * Turns validation callbacks into error markers on UI elements. Each callback finds the elements
 * whose piece is among the reported pieces and sets or clears their error message. The element
 * list is supplied at construction, or is empty by default. Equality, hash code and string form
 * are computed by reflection over that list field.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ErrorHighlighterValidationInteraction implements ExternalNameValidator.ValidationInteraction {
  /**
   * Elements are matched to pieces through the piece's equals method, via contains or equals.
   */
  private List<ExternalNameUI> uiElements;

  public ErrorHighlighterValidationInteraction(List<ExternalNameUI> uiElements) {
    this.uiElements = uiElements;
  }

  public ErrorHighlighterValidationInteraction() {
    // With the default empty list, every callback finds no element and changes nothing.
    this(new ArrayList<>());
  }

  @Override
  public void piecesHaveDuplicateExternalNames(String externalName, Set<ExternalNamedPiece> piecesWithSameName) {
    // Every element whose piece is in the set is marked, so two elements bound to the same piece
    // both get the message.
    uiElements.stream()
              .filter(element -> piecesWithSameName.contains(element.getExternalNamed()))
              .forEach(element -> element.setError("Has Duplicate External Name"));
  }

  @Override
  public void pieceIsMissingExternalName(ExternalNamedPiece pieceWithMissingName) {
    // Only the first matching element is marked here, unlike the set-based callbacks.
    Optional<ExternalNameUI> first = uiElements.stream()
                                               .filter(element -> pieceWithMissingName.equals(element.getExternalNamed()))
                                               .findFirst();

    if(first.isPresent()) {
      first.get().setError("Missing External Name");
    }
  }

  @Override
  public void piecesHaveSamePropertyDifferentExternalNames(Set<String> externalNames, Set<ExternalNamedPiece> piecesWithSameName) {
    // Example: names {"a", "b"} give "(a, b)"; the order follows the set's iteration order.
    String concatenatedNames = externalNames.stream().collect(Collectors.joining(", "));
    String errorMessage =  "This Property is called multiple external names (" + concatenatedNames + ") " +
                           "by multiple fields. All fields that point to the same property should have the same name.";

    uiElements.stream()
              .filter(element -> piecesWithSameName.contains(element.getExternalNamed()))
              .forEach(element -> element.setError(errorMessage));
  }

  @Override
  public void piecesHaveNoErrors(Set<ExternalNamedPiece> piecesWithNoErrors) {
    // Only elements whose piece survived every check are cleared; ExternalNameValidator sends this
    // call last.
    uiElements.stream()
              .filter(element -> piecesWithNoErrors.contains(element.getExternalNamed()))
              .forEach(ExternalNameUI::clearError);
  }

  @Override
  public boolean equals(Object that) {
    // Reflective comparison means two interactions are equal when their element lists are equal.
    return EqualsBuilder.reflectionEquals(this, that);
  }

  @Override public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
  }
}
