/*
 * Callback for selection changes, with one overload for displayed fields and one for
 * editor-definition pieces, each receiving the UI component involved and whether it is now
 * selected.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;

public interface SelectionListener
{
    void selected(DisplayedField displayedField, DisplayedFieldUIComponent displayedFieldComponent, boolean isSelected);
    void selected(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent editorDefinitionComponent,
            boolean isSelected);
}
