/*
 * Contract for adding an item built from a Definition, which yields its UIEditorInterpreter, and
 * for editing an existing Definitionable, which returns nothing.
 */
package com.callazo.logicbuilder.userinterface.common.interfaces;

import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;

public interface DefinitionableAdderAndEditor
{
    public UIEditorInterpreter addFromDefinition(Definition definition);

    public void editFromDefinitionable(Definitionable definitionable);
}
