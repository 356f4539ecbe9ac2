/*
 * Declares what an object that hosts displayed fields must offer: its display name and value set
 * identifier, and UI building through a DisplayedFieldFactory interaction. It must also paint a
 * preview into a rectangle, manage property-change listeners, take change notifications in both
 * directions, and test conditional visibility.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * DisplayedFieldEditor (an editor is a class which may contain displayed fields)
 */
public interface DisplayedFieldEditor {
  public UserDisplayable getUserDisplayable();

  public String getDisplayName(LanguageInfo languageInfo);

  public ValueSetIdentifier getValueSetIdentifier();

  void buildEditorUI(DisplayedFieldFactory.Interaction interaction);

  Evaluator getEvaluator();

  void paintPreview(Graphics2D graphics, Rectangle rectangle);

  void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

  void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

  void removeAllPropertyChangeListeners();

  void notificationOfDisplayedFieldChange(Definitionable definitionable);

  void notificationFromDisplayedFieldOfChange();

  DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece editorDefinitionPiece);

  DisplayedFieldLinker getDisplayedFieldLinker();

  Definition getDefinition();

  /**
   * Receives the changed object, its path, the value set identifier and the new value as a string;
   * listeners are registered and dropped through the three listener methods above.
   */
  public interface PropertyChangeListener {
    void propertyChanged(Object object, Path path, ValueSetIdentifier valueSetIdentifier, String newValue);
  }

  /**
   * Takes a piece that exposes its ConditionallyShownInfo together with a caller-supplied
   * ConditionalPayload, and answers whether that piece should be shown.
   */
  boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload conditionalPayload);
}
