package com.callazo.logicbuilder.foundation.displayedfields;

/**
 * Marker interface.
 */
public interface DisplayedFieldEditorInterpreter {
}
