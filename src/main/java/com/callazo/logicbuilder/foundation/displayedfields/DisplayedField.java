/*
 * Declares the contract for a single editable value: its string value, validation on set and
 * stand-alone that reports a DisplayedFieldError, optional choices, the editor and piece it
 * belongs to, and its default-value-set state. A nested callback interface lets the field drive
 * its UI widget.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

public interface DisplayedField {
  static final char IGNORED_CHARACTER = '\0';

  void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction);

  EditorType getEditorType();

  Object getEditorHint();

  DisplayedFieldEditor getDisplayedFieldEditor();

  String getValue();

  DisplayedFieldError setValue(String value);
  
  boolean hasChoices();
  
  Choices getChoices(); 

  char validate(char c);

  DisplayedFieldError validate(String possibleValue, EditorType errorEditorType);

  DisplayedFieldError validate();
  
  DisplayedFieldError validateFieldStandAlone();

  LanguageInfo getControlProgramLanguageInfo();

  boolean isDefaultValueSetValue();

  boolean isDefaultValueSetOverridden();

  void notificationOfDisplayedFieldChange();

  DisplayedFieldPiece getDisplayedFieldPiece();

  boolean isValueSetOverridable();

  /**
   * Handed in through setDisplayedFieldUIInteraction; through it the field can refresh, focus,
   * lock or reach the underlying UI component.
   */
  public interface DisplayedFieldUIInteraction {
    void update();

    void setFocus();

    void setEditable(boolean editable);

    Object getActualUIObject();
  }

}
