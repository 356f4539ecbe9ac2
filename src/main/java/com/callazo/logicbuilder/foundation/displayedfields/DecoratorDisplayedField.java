/*
 * Implements DisplayedField as a field that edits nothing: it keeps only a string value and the
 * language info given to its constructor. It accepts any value without checking, reports no
 * choices, editor or piece, and ignores UI interaction and change notices.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * DecoratorDisplayedField - basically non-functional
 */
public class DecoratorDisplayedField implements DisplayedField {
  /**
   * Starts empty rather than null, so getValue returns a string even before any setValue call.
   */
  private String value = "";

  private LanguageInfo languageInfo;

  public DecoratorDisplayedField(LanguageInfo languageInfo) {
    this.languageInfo = languageInfo;
  }

  public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
  }

  /**
   * The editor type, hint and editor are all null here, so callers that build UI from them must
   * handle null for this field.
   */
  public EditorType getEditorType() {
    return null;
  }

  public Object getEditorHint() {
    return null;
  }

  public DisplayedFieldEditor getDisplayedFieldEditor() {
    return null;
  }

  public String getValue() {
    return value;
  }

  public DisplayedFieldError setValue(String value) {
    this.value = value;
    return null;
  }
  
  public boolean hasChoices() {
    return false;
  }
  
  public Choices getChoices() { 
    return null;
  }

  /**
   * Echoes the character unchanged, so typed input is never filtered or replaced.
   */
  public char validate(char c) {
    return c;
  }

  public DisplayedFieldError validate(String string, EditorType editorType) {
    return null;
  }

  public DisplayedFieldError validate() {
    return null;
  }

  public LanguageInfo getControlProgramLanguageInfo() {
    return languageInfo;
  }

  public boolean isDefaultValueSetValue() {
    return false;
  }

  public boolean isDefaultValueSetOverridden() {
    return false;
  }

  public void notificationOfDisplayedFieldChange() {

  }

  public DisplayedFieldPiece getDisplayedFieldPiece() {
    return null;
  }

  public boolean isValueSetOverridable() {
    return false;
  }

  public DisplayedFieldError validateFieldStandAlone() {
    return null;
  }


}
