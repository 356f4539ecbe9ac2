package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Displayed Field Factory builds a list of Displayed Fields given a list of pieces which define those
 * fields.
 * <br><br>
 * In order to build the actual user interface component, one must first create an appropriate interface
 * between the factory and their code.  For example, create a class which implements the interface
 * DisplayedFieldFactory.Interaction.  Then, call build and pass your instance of the DisplayedFieldFactory.Interaction.
 * Your interface will be called appropriately as needed by the factory to carry out the construction tasks.
 *
 */
public class DisplayedFieldFactory
{

    /**
     * Static method to build a list of displayed fields and UI components from the given list of pieces using the given interaction.
     * This is a convenience method that passes the call on to the non-static method once the static method creates an
     * instance of this class.
     * @param editor The editor to which the bindings should be added.
     * @param displayedFields The list of pieces defining the displayed fields.
     * @param valueSetIdentifier The identifier of the value set to which the bindings should be added.
     * @param interaction The interaction to be employed when creating the UI component.
     * @return The list of displayed fields.
     */
    public static List <? extends DisplayedField> build(DisplayedFieldEditor editor, List <EditorDefinitionPiece> displayedFields, ValueSetIdentifier valueSetIdentifier, Interaction interaction, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled)
    {
        // The static form always passes a null equipment classification; callers that need one
        // must create an instance and call the seven-argument build.
        return new DisplayedFieldFactory().build(editor, displayedFields, valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled, null);
    }

    /**
     * Clients construct an instance of this class and call this method.  It, in turn, iterates over the list of pieces and calls the
     * appropriate methods as required to build the list of displayed fields and UI components.
     * Each of these methods that returns UI components pass the list of child fields and components that
     * are subordinate to the component.  That allows the client to construct the UI elements and assemble the
     * components as the client deems appropriate.
     * @param editorDefinitionPieces The definitions of the displayed fields.
     * @param interaction The interaction instance that builds various UI components to which the top-level components of the
     * collections of defined pieces should be added.
     */
    public List <? extends DisplayedField> build(DisplayedFieldEditor editor, List <EditorDefinitionPiece> editorDefinitionPieces, ValueSetIdentifier valueSetIdentifier, Interaction interaction, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
        List <DisplayedField> displayedFields = new ArrayList<DisplayedField>();

        // The list is filled as a side effect by each piece's buildUIObject, so its order follows
        // the depth-first order in which pieces create their fields.
        buildRecursively(editor, editorDefinitionPieces, valueSetIdentifier, interaction,  displayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);

        // An empty piece list yields an empty field list, and setRootUIObjects is still called
        // with an empty list.
        return displayedFields;
    }

    /**
     * Builds the elements for each of the editorDefinitionPieces
     * @param editor The editor to which the UI components should be added.
     * @param editorDefinitionPieces The list of editorDefinitionPieces.
     * @param valueSetIdentifier  The identifier of the value set to which the bindings should be added.
     * @param interaction The interaction to be executed when creating the UI component.
     * @param displayedFields The list of displayed fields to which new fields should be added.
     */
    private void buildRecursively(DisplayedFieldEditor editor, List<EditorDefinitionPiece> editorDefinitionPieces,
                                  ValueSetIdentifier valueSetIdentifier, Interaction interaction,
                                  List<DisplayedField> displayedFields, LockedFromUser lockedFromUser,
                                  DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
        // Only the top-level UI objects are collected here; children are gathered by
        // createChildUIObjects when a piece asks for them.
        List rootUIObjects = new ArrayList();
        Object uiObject = null;
        Iterator<EditorDefinitionPiece>iterator = editorDefinitionPieces.iterator();
        while(iterator.hasNext())
        {
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            uiObject = editorDefinitionPiece.buildUIObject(editor, valueSetIdentifier, interaction, displayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
            // A piece that returns null (for example one handled only through displayed fields, or
            // an adapter method that builds nothing) is left out of the root list rather than
            // added as a null entry.
            if(uiObject != null)
            {
                rootUIObjects.add(uiObject);
            }
        }

        // Called once, after every top-level piece has been built, so the client receives the
        // complete root list in piece order.
        interaction.setRootUIObjects(rootUIObjects);
    }

    /**
     * Builds each child of the given piece in order and returns the non-null results; pieces call
     * this to recurse, passing the same displayedFields list so fields from every depth end up in
     * one flat list.
     */
    public static List createChildUIObjects(DisplayedFieldEditor editor, EditorDefinitionPiece parentEditorDefinitionPiece, ValueSetIdentifier valueSetIdentifier, Interaction interaction, List<DisplayedField>  displayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
        List childObjects = new ArrayList();

        Iterator<EditorDefinitionPiece> iterator = parentEditorDefinitionPiece.getChildPieces().iterator();

        while(iterator.hasNext())
        {
            EditorDefinitionPiece childDefinitionPiece = iterator.next();

            // Each child may itself call back into this method for its own children, which is what
            // makes the build recursive.
            Object uiObject = childDefinitionPiece.buildUIObject(editor, valueSetIdentifier, interaction, displayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);

            // Null results are dropped, so the returned list can be shorter than getChildPieces();
            // an empty child list gives an empty, non-null list.
            if(uiObject != null)
            {
                childObjects.add(uiObject);
            }
        }

        return childObjects;
    }

    /**
     * The Interaction interface between the DisplayedFieldFactory and the client's code allows the client to define
     * the particular methods needed to construct proper UI components and such for each kind of Displayed Field
     * component.
     */
    public interface Interaction
    {
        /**
         * Receives the top-level UI objects once per build, after all create calls for that build
         * have been made.
         */
        void setRootUIObjects(List uiObjects);

        Object createRow(RowPiece rowPiece, List childObjects);

        DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece piece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier);

        Object createTabbedPaneSet(List childUIObjects, List <EditorDefinitionPiece>childTabEditorPieces);

        Object createSingleTabbedPane(TabContentsPiece tab, List tabUIChildObjects);

        Object createTitledBorder(TitledBorderEditorPiece  titledBorderEditorPiece, List childObjects);

        Object createImagePanel(DisplayedFieldEditor displayedFieldEditor, ImagePanelEditorPiece imagePanelEditorPiece, ValueSetIdentifier valueSetIdentifier, Interaction interaction, List<DisplayedField> displayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled);

        /**
         * The list parameter carries the name "piece" but is typed only as a raw List.
         */
        DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radioButtonPiece, GroupedDisplayedField groupedDisplayedField, List piece, boolean isRBBookRBUIBound);

        Object createBlankPanel(BlankPanelPiece blankPanelPiece, List childObjects);

        Object createVerticalSpacer(VerticalSpacerEditorPiece verticalSpacerEditorPiece);

        Object createCheckBoxSpacer(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece);

        Object createStaticText(StaticTextEditorPiece staticTextEditorPiece);
        
        Object createColumnSet(ColumnSetEditorPiece columneSetEditor, List childObjects);

        Object createColumn(ColumnPiece columnPiece, List cellUiObjects);

        Object createTable(TableEditorPiece tableEditor, List<TableEditorPiece.TableCellInfo> tableCells);
    }
}
