/*
 * Supplies a do-nothing implementation of every DisplayedFieldFactory.Interaction method: each
 * create method returns null and setRootUIObjects ignores its list. A subclass can extend it and
 * override only the builders it needs, inheriting null for the rest. In the factory's own loops a
 * null UI object is not added to the root or child list, so a builder that is not overridden
 * leaves no entry there.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImagePanelEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Holds no state, so one instance can be passed to any number of build calls.
 */
public class DisplayedFieldFactoryInteractionAdapter implements DisplayedFieldFactory.Interaction
{

    /**
     * The childObjects list arrives already built and is dropped here, so a row yields no UI
     * object of its own.
     */
    public Object createRow(RowPiece rowPiece, List childObjects)
    {
        return null;
    }

    /**
     * Returning null leaves the caller with no DisplayedFieldUIInteraction for this field.
     */
    public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier)
    {
        return null;    
    }

    public Object createTabbedPaneSet(List childUIObjects, List<EditorDefinitionPiece> childTabEditorPieces)
    {
        return null;
    }

    public Object createSingleTabbedPane(TabContentsPiece tab, List tabUIChildObjects)
    {
        return null;
    }

    /**
     * Ignores the top-level objects the factory hands over at the end of build, so with this
     * adapter nothing receives them.
     */
    public void setRootUIObjects(List uiObjects)
    {
    }

    public Object createTitledBorder(TitledBorderEditorPiece  titledBorderEditorPiece, List childObjects)
    {
        return null;
    }

    /**
     * Like createDisplayedFieldComponent, this yields no UI interaction, and the group, list and
     * flag arguments are unused.
     */
    public DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radioButtonPiece, GroupedDisplayedField groupedDisplayedField, List piece, boolean isRBBookRBUIBound)
    {
        return null;
    }

    public Object createBlankPanel(BlankPanelPiece blankPanelPiece, List childObjects)
    {
        return null;
    }

    public Object createCheckBoxSpacer(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece)
    {
        return null;
    }

    public Object createStaticText(StaticTextEditorPiece staticTextEditorPiece)
    {
        return null;
    }

    public Object createVerticalSpacer(VerticalSpacerEditorPiece verticalSpacerEditorPiece)
    {
        return null;
    }

    public Object createColumnSet(ColumnSetEditorPiece columneSetEditor, List childObjects)
    {
        return null;
    }

    public Object createColumn(ColumnPiece columnPiece, List cellUiObjects)
    {
        return null;
    }

    public Object createTable(TableEditorPiece tableEditor, List<TableEditorPiece.TableCellInfo> tableCells)
    {
        return null;
    }

    /**
     * The extra editor, interaction and field-list arguments are ignored, so no nested content of
     * the image panel is built through this default.
     */
    public Object createImagePanel(DisplayedFieldEditor editor, ImagePanelEditorPiece imagePanelEditorPiece, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> displayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled)
    {
        return null;
    }
}
