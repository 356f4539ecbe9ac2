/*
 * Extends the read-only state with a text giving why a field cannot be marked read-only.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

public interface DefinitionReadOnlyState extends ReadOnlyState
{

   String getReasonCannotBeMarkedAsReadOnly();
}
