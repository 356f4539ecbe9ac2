package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the external-name fields of the property editor that are in error, using the current
 * validator results. reset forgets the fields until setUiElements gives new ones.
 */
public class ExternalNameErrorHighlighter {
  private List<ExternalNameUI> uiElements = new ArrayList<>();

  public void setUiElements(List<ExternalNameUI> uiElements) {
    // Copied, so later changes to the caller's list do not change which fields are marked.
    this.uiElements = uiElements == null ? new ArrayList<>() : new ArrayList<>(uiElements);
  }

  public void reset() {
    // Errors are cleared before the fields are forgotten; after that nothing could clear them.
    for (ExternalNameUI uiElement : uiElements)
      uiElement.clearError();
    uiElements = new ArrayList<>();
  }

  public void highlightErrors(ExternalNameValidator externalNameValidator) {
    if (externalNameValidator == null)
      return;
    externalNameValidator.provideValidationDetails(new ErrorHighlighterValidationInteraction(uiElements));
  }
}
