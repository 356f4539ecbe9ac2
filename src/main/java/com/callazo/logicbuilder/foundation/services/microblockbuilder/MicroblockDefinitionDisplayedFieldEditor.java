/*
 * Edits, at design time, the tree of editor definition pieces that lays out a microblock
 * definition's property page: tabs, panels, rows, titled borders, static text, spacers and
 * property fields. setDefinition takes a deep working copy of the definition's root pieces. Most
 * user actions (add, remove, group, move, rename, change editor type or hint, set help IDs) then
 * change that tree in place, mark the owning MicroblockDefinitionEditor modified and notify it.
 * Pieces hold no link to their parent, so each lookup searches down from the root, and a
 * ParentDefinition with a null piece means the root list. Prompts go through small Interaction
 * interfaces supplied by the caller, and validation rebuilds the displayed fields through a
 * validating interaction so the external name validator sees every piece.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.NamedPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ReferenceNameEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableCellEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.AlarmDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.ObjectIDDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.TrendDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameSuggestion;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameUsageBuilder;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameValidator;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class MicroblockDefinitionDisplayedFieldEditor implements MicroblockDisplayedFieldEditor, LockedFromUser, DesignTimeEnabled{
    /**
     * Owning editor. Nearly every edit ends by calling its setIsModified and
     * notifyMicroblockDefinitionChanged, and it also supplies XPaths, the resource editor, the
     * librarian and display-name lookups.
     */
    private MicroblockDefinitionEditor microblockDefinitionEditor;
    /**
     * Not set by the constructor; it arrives through setDefinition. getDisplayName,
     * getPropertyInfo, getPropertyValue and addPropertyDisplayedField dereference it, so
     * setDefinition must run before any of them.
     */
    private MicroblockDefinition definition;
    private Microblock sampleMicroblockInstance;
    /**
     * Working copy of the top-level pieces, edited in place. Most methods look only at element 0,
     * expecting a TabSetEditorPiece (tabbed layout) or a BlankPanelPiece (single panel).
     */
    private List<EditorDefinitionPiece> rootEditorDefinitionPieces;
    private ConditionalExpressionEvaluator evaluator;
    /**
     * In non-advanced mode, only some piece classes may be removed, and editor types and hints
     * can't be changed.
     */
    private boolean isAdvancedMode;
    /**
     * Full list of known help IDs. validateHelpID treats a non-blank ID that is missing from this
     * list as fatal.
     */
    private List<String> allHelpIDs;
    private DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();
    private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<>();
    /**
     * Help IDs currently set on pieces. It is a list, so an ID used by two pieces appears twice,
     * and List.remove in setHelpIDInternal drops one occurrence per call.
     */
    private List<String> usedHelpIds = new ArrayList<>();
    private ValueSetIdentifier defaultValueSetIdentifier;
    /**
     * Set by walkPiecesForInformation once any ConditionallyShownPiece is reported as not shown by
     * isShown.
     */
    private boolean hasHiddenPieces;
    private ExternalNameValidator externalNameValidator;
    private DisplayedFieldFactory displayedFieldFactory;



    public MicroblockDefinitionDisplayedFieldEditor(MicroblockDefinitionEditor microblockDefinitionEditor,
                                                    Microblock sampleMicroblockInstance,
                                                    ConditionalExpressionEvaluator evaluator,
                                                    boolean isAdvancedMode,
                                                    List<String> allHelpIDs,
                                                    ValueSetIdentifier defaultValueSetIdentifier,
                                                    ExternalNameValidator externalNameValidator,
                                                    DisplayedFieldFactory displayedFieldFactory) {
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.sampleMicroblockInstance = sampleMicroblockInstance;
        this.evaluator = evaluator;
        this.isAdvancedMode = isAdvancedMode;

        this.allHelpIDs = allHelpIDs;
        this.externalNameValidator = externalNameValidator;
        this.displayedFieldFactory = displayedFieldFactory;


        // The root list is still empty at this point, so the walk and the help check below find
        // nothing. usedHelpIds and hasHiddenPieces reflect the real pieces only after
        // updateHasHiddenPieces runs the walk again.
        rootEditorDefinitionPieces = new ArrayList<>();
        walkPiecesForInformation();
        validateHelpIDs();
    }

    public MicroblockDefinitionEditor getMicroblockDefinitionEditor() {
        return microblockDefinitionEditor;
    }

    public ExternalNameValidator getExternalNameValidator() {
        return externalNameValidator;
    }

    /**
     * Shallow copy: callers may reorder or drop entries without touching the tree, but the pieces
     * themselves are shared with it.
     */
    List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return new ArrayList<>(rootEditorDefinitionPieces);
    }

    /**
     * Builds the live editor UI straight from the working root pieces with no parent piece,
     * passing this object in each of the editor roles the factory takes.
     */
    @Override
    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
        DisplayedFieldFactory.build(this, rootEditorDefinitionPieces, null, interaction, this, this);
    }

    @Override
    public Evaluator getEvaluator() {
        return evaluator;
    }

    /**
     * languageInfo is ignored; the raw definition name is returned whatever the language.
     */
    @Override
    public String getDisplayName(LanguageInfo languageInfo) {
        return definition.getDefinitionName();
    }

    @Override
    public String getReferenceName() {
        return sampleMicroblockInstance.getReferenceName();
    }

    /**
     * Returns null ("no error") without storing anything, so a name typed into the preview never
     * changes the definition. setPropertyValueFromUser below does the same.
     */
    @Override
    public DisplayedFieldError setReferenceName(String newReferenceName) {
        return null;
    }

    @Override
    public DisplayedFieldError setPropertyValueFromUser(DisplayedField displayedField, PropertyInfo propertyInfo,
                                                        Path pathToProperty, String newValue, int changeType) {
        return null;
    }

    /**
     * Always the default value set given to the constructor.
     */
    @Override
    public ValueSetIdentifier getValueSetIdentifier() {
        return defaultValueSetIdentifier;
    }

    public interface RemoveTabInteraction {
        void reportThatATabCannotBeRemovedIfNotEmpty();
    }

    /**
     * Prompts for a tab name and returns null on cancel, before anything has changed. With one
     * root piece, a BlankPanelPiece is turned into a tab set: root [Panel(a,b)] becomes
     * [TabSet(Tab(name,[a,b]))], so existing content moves into the new first tab. An existing
     * TabSetEditorPiece simply gets the tab appended.
     */
    public TabContentsPiece addNewTab(RenameInteraction renameInteraction) {
        String displayNameKey = renameInteraction.promptForNewDisplayNameKey("Enter a Tab Name", null, microblockDefinitionEditor.getResourceEditor());
        if(displayNameKey == null)
        {
            return null;
        }
        List<EditorDefinitionPiece> newTabChildren = new ArrayList<>();
        TabContentsPiece newTabContentsPiece = new TabContentsPiece(displayNameKey, newTabChildren, false);
        // With zero or several root pieces, no single root is inspected and the new tab is
        // appended at root level.
        if(rootEditorDefinitionPieces.size() != 1)
        {
            rootEditorDefinitionPieces.add(newTabContentsPiece);
        }
        else
        {
            EditorDefinitionPiece firstPiece = rootEditorDefinitionPieces.get(0);
            // If it's a blank pane piece, convert it to a tab pane piece:
            if(firstPiece.getClass() == BlankPanelPiece.class)
            {
                rootEditorDefinitionPieces.remove(0);
                // The panel's children are moved into the new tab's list before the tab set is
                // built around that single tab.
                newTabChildren.addAll(firstPiece.getChildPieces());
                TabSetEditorPiece tabSetEditorPiece = new TabSetEditorPiece(newTabContentsPiece);
                rootEditorDefinitionPieces.add(tabSetEditorPiece);
            }
            else if(firstPiece.getClass() != TabSetEditorPiece.class)
            {
                // If it's not a blank pane or the tab pane item, then we don't
                // know what to do.  In fact, this would be an error.
                throw new RuntimeException("Unknown root piece type: " + firstPiece);
            }
            else
            {
                // Appends to the tab set's live child list, so the new tab becomes the last tab.
                firstPiece.getChildPieces().add(newTabContentsPiece);
            }
        }
        // Every edit ends with this pair: flag the definition as modified, then notify with
        // PROPERTY_EDITOR_CHANGE so views rebuild from the changed tree.
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
        return newTabContentsPiece;
    }

    public interface EditPropertyExternalNameInteraction {
        String promptForNewName(String oldName);

        void reportNoPropertySelected();
    }

    //A public method for triggering a change external name dialog
    public void changePropertyExternalName(EditorDefinitionPiece editorPiece, EditPropertyExternalNameInteraction editPropertyExternalNameInteraction){
        //Stop if the piece has no external name to edit
        if(canEditExternalName(editorPiece, editPropertyExternalNameInteraction)) return;
        // The cast relies on every ExternalNamedPiece that reaches here also being a
        // PropertyDisplayedFieldPieceInterface.
        PropertyDisplayedFieldPieceInterface piece = (PropertyDisplayedFieldPieceInterface) editorPiece;
        //Prompt for a changed external name; null if cancelled or unchanged
        String newName = promptForNewExternalName(piece, editPropertyExternalNameInteraction);
        if(newName != null) {
            //If there is something to save, set the external name and validate the information
            saveNewExternalName(piece, newName);
        }
    }

    //Returns true (after reporting it) when the piece has no external name to edit
    private boolean canEditExternalName(EditorDefinitionPiece editorPiece, EditPropertyExternalNameInteraction editPropertyExternalNameInteraction) {
        // instanceof is false for null, so an empty selection is also reported as "no property
        // selected".
        if (!(editorPiece instanceof ExternalNamedPiece)) {
            editPropertyExternalNameInteraction.reportNoPropertySelected();
            return true;
        }
        return false;
    }

    //Prompt through the interaction for the new external name
    private String promptForNewExternalName(PropertyDisplayedFieldPieceInterface piece, EditPropertyExternalNameInteraction editPropertyExternalNameInteraction) {
        String externalName = piece.getExternalName();
        String newName = editPropertyExternalNameInteraction.promptForNewName(externalName);
        // Cancel (null) and an unchanged name both yield null, so nothing is saved. The comparison
        // happens before trimming, so "abc " against "abc" counts as a change and is then trimmed
        // to "abc" when saved.
        if (newName == null || Objects.equals(newName, externalName)) return null;

        return newName;
    }

    //In the event an external name edit with only empty spaces is attempted to save, normalize it to null, no name
    private String normalizeExternalName(String externalName) {
        // The argument is never null here, because promptForNewExternalName has already turned a
        // null answer into "skip". Example: "  " trims to "" and becomes null, which clears the
        // name.
        externalName = externalName.trim();
        if(externalName.isEmpty()) {
            externalName = null;
        }

        return externalName;
    }

    //Finish property external name update with a save and validate
    private void saveNewExternalName(PropertyDisplayedFieldPieceInterface piece, String newName) {
        //Ignore empty spaces, just normalize to null
        newName = normalizeExternalName(newName);
        // The name is set before validation, so the validator run next sees the new value.
        piece.setExternalName(newName);
        //Re-check the external names of the whole definition
        validateExternalNames();
        //Mark the editor as modified
        microblockDefinitionEditor.setIsModified();
        //Fire notification so listeners can refresh with the external name update
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Receives the current type and the alphabetically sorted list of all types, and returns the
     * chosen type or null to cancel.
     */
    public interface EditorTypeInteraction {
        EditorType getEditorType(EditorType currentEditorType, List<EditorType> editorTypes);
    }

    public interface EditHintInteraction {
        void reportNotAllPiecesHaveTheSameEditorType();

        String promptForNewHint(EditorType editorType, String hint);

        void reportNotAValidEditorHint(String editorHint);

        void reportNoPiecesSelectedThatSupportHints();
    }

    /**
     * Lets grouping and renaming choose which class of piece wraps the children.
     * groupUnderNewParent treats a null result as cancel.
     */
    private interface NewPieceFactory{
        EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List<EditorDefinitionPiece> newChildrenPieces);
    }

    /**
     * Result of findParentOf. A null editorDefinitionPiece means the piece is in the root list,
     * while a null ParentDefinition (rather than this object) means the piece was not found in the
     * tree at all.
     */
    private class ParentDefinition{
        EditorDefinitionPiece editorDefinitionPiece;
        public ParentDefinition(){// root level
        }
        public ParentDefinition(EditorDefinitionPiece editorDefinitionPiece){
            this.editorDefinitionPiece = editorDefinitionPiece;
        }

    }

    /**
     * Acts only when the first root piece is a tab set. Removing the last tab swaps the whole tab
     * set for a BlankPanelPiece that keeps that tab's children, so content survives and only the
     * tab name is lost. Any other tab must be empty before it can go. When the root isn't a tab
     * set, nothing is removed, but the modified flag and notification still fire.
     */
    public void removeTab(TabContentsPiece tabContentsPiece, RemoveTabInteraction interaction){
        if(rootEditorDefinitionPieces.isEmpty())
        {
            return;
        }
        EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);
        if(firstEditorDefinitionPiece.getClass() == TabSetEditorPiece.class){

            // Handle if only one tab left.
            if(firstEditorDefinitionPiece.getChildPieces().size() == 1){
                BlankPanelPiece blankPanelPiece = new BlankPanelPiece(  tabContentsPiece.getChildPieces()  );
                // The panel is added before the tab set is removed, so the root list never becomes
                // empty in between; the panel ends up after any other root pieces.
                rootEditorDefinitionPieces.add(blankPanelPiece);
                rootEditorDefinitionPieces.remove(firstEditorDefinitionPiece);
            }
            else{

                // A non-empty tab is refused here rather than having its contents moved elsewhere.
                if(!tabContentsPiece.getChildPieces().isEmpty()){
                    interaction.reportThatATabCannotBeRemovedIfNotEmpty();
                    return;
                }
                else
                {
                    //no children pieces
                    //OK to delete
                    firstEditorDefinitionPiece.getChildPieces().remove(tabContentsPiece);
                }
            }
        }
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);

    }


    private void addInternal(EditorDefinitionPiece editorDefinitionPieceToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece afterEditorDefinitionPiece){
        List<EditorDefinitionPiece> listOfEditorDefinitionPiecesToAdd = new ArrayList<>();
        listOfEditorDefinitionPiecesToAdd.add(editorDefinitionPieceToAdd);
        addInternal(listOfEditorDefinitionPiecesToAdd, parentEditorDefinitionPiece, afterEditorDefinitionPiece);
    }

    private void addInternal(EditorDefinitionPiece editorDefinitionPieceToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, int indexToAdd){
        List<EditorDefinitionPiece> listOfEditorDefinitionPiecesToAdd = new ArrayList<>();
        listOfEditorDefinitionPiecesToAdd.add(editorDefinitionPieceToAdd);
        addInternalUltimate(listOfEditorDefinitionPiecesToAdd, parentEditorDefinitionPiece, indexToAdd);
    }

    /**
     * Turns "after this piece" into a child index for addInternalUltimate. Example with children
     * [a,b,c]: after b gives 1; null gives size 3, which means append; a piece that isn't a direct
     * child gives -1, which puts the new pieces at the front.
     */
    private void addInternal(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece afterEditorDefinitionPiece){
        int indexToAdd;
        if(afterEditorDefinitionPiece != null){
            // To put after the given piece
            indexToAdd = parentEditorDefinitionPiece.getChildPieces().indexOf(afterEditorDefinitionPiece);
        }
        else{
            // To put at the end
            indexToAdd = parentEditorDefinitionPiece.getChildPieces().size();
        }
        addInternalUltimate(editorDefinitionPiecesToAdd,  parentEditorDefinitionPiece,  indexToAdd) ;
    }

    /**
     * indexToAdd means "after the child at this index": -1 means before the first child, and
     * anything above the last index or below -1 means append. Example: inserting x,y with index 0
     * into [a,b] gives [a,x,b] and then [a,x,y,b], because the index is bumped after each insert
     * to keep the order.
     */
    private void addInternalUltimate(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, int indexToAdd){
        if(indexToAdd < -1  ||  indexToAdd > (parentEditorDefinitionPiece.getChildPieces().size()-1)){
            indexToAdd = parentEditorDefinitionPiece.getChildPieces().size();
        }
        else{
            // Now add one to the index, to put it after the given piece
            indexToAdd++;
        }

        for(EditorDefinitionPiece editorDefinitionPieceToAdd : editorDefinitionPiecesToAdd){

            parentEditorDefinitionPiece.getChildPieces().add(indexToAdd, editorDefinitionPieceToAdd);
            indexToAdd ++; // Add each subsequent one at an increasing index
        }
    }

    /**
     * Keeps the children of pieces about to be removed by moving them into newParent right after
     * the anchor. Every batch uses the same anchor, so later batches land in front of earlier
     * ones: anchor p with p:[a] and q:[b] gives [p,b,a]. For root-level pieces newParent is null,
     * and their children are dropped along with them.
     */
    private void moveAllChildrenToNewParent(List<EditorDefinitionPiece> editorDefinitionPiecesWhosChildrenWereGonnaMove, EditorDefinitionPiece newParent, EditorDefinitionPiece afterEditorDefinitionPiece) {

        if(newParent == null){
            return;
        }

        for(EditorDefinitionPiece childToMove: editorDefinitionPiecesWhosChildrenWereGonnaMove) {
            List<EditorDefinitionPiece> childPiecesToMove = new ArrayList<>(childToMove.getChildPieces());
            // The source list is cleared before inserting, so each child lives in only one place
            // in the tree.
            childToMove.getChildPieces().clear();
            addInternal(childPiecesToMove, newParent, afterEditorDefinitionPiece);
        }
    }

    /**
     * Children of the removed pieces are promoted rather than deleted. All of them go under the
     * parent of the first selected piece, next to it, before any removal happens, so they take its
     * place. Outside advanced mode, a filtered copy is used so the caller's list is untouched.
     */
    public void remove(List<EditorDefinitionPiece> editorDefinitionPieces){
        if(editorDefinitionPieces.isEmpty()){
            return;
        }

        if(!isAdvancedMode){
            // Weed out pieces that can't be removed
            editorDefinitionPieces = new ArrayList(editorDefinitionPieces); // clone the list - don't use original
            weedOutAdvancedPiecesToRemove(editorDefinitionPieces);
        }

        EditorDefinitionPiece newParent = null;

        EditorDefinitionPiece firstPiece = editorDefinitionPieces.get(0);
        ParentDefinition parent = findParentOf(firstPiece);

        if(parent != null){
            newParent = parent.editorDefinitionPiece;
        }

        // Must come before removeInternal: the first piece is used as the insertion anchor and has
        // to still be in its parent.
        moveAllChildrenToNewParent(editorDefinitionPieces, newParent, firstPiece);

        removeInternal(editorDefinitionPieces);
        // Removal can change the order of property fields, so the editor re-checks its edit order
        // before flagging the change.
        microblockDefinitionEditor.validateEditOrder();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Removes entries through the iterator, so the copy can be filtered while it is being walked.
     */
    private void weedOutAdvancedPiecesToRemove(List editorDefinitionPieces) {
        for(Iterator iterator = editorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
            if(!canBeRemovedInNonAdvancedMode(editorDefinitionPiece)){
                // Just remove this one:
                iterator.remove();
            }
        }
    }

    /**
     * Enabled when at least one selected piece is removable, and the loop stops at the first one.
     * An empty selection gives true in advanced mode and false otherwise.
     */
    public boolean isRemoveAvailable(List<EditorDefinitionPiece> selectedEditorDefinitionPieces){
        if(isAdvancedMode){
            return true;
        }
        else{
            boolean isEnabled = false;
            for(Iterator<EditorDefinitionPiece> iterator = selectedEditorDefinitionPieces.iterator(); iterator.hasNext() && !isEnabled;){
                EditorDefinitionPiece editorDefinitionPiece = iterator.next();
                isEnabled = canBeRemovedInNonAdvancedMode(editorDefinitionPiece);
            }
            return isEnabled;
        }
    }

    /**
     * Uses exact class tests, so subclasses of the listed types don't qualify. Classes not listed,
     * such as DisplayedFieldPiece, PropertyDisplayedFieldPiece, BlankPanelPiece and
     * TabSetEditorPiece, can't be removed outside advanced mode.
     */
    private boolean canBeRemovedInNonAdvancedMode(EditorDefinitionPiece editorDefinitionPiece) {
        if(editorDefinitionPiece.getClass() == DisplayedFieldPiece.class){
            return false;
        }
        else{
            return     editorDefinitionPiece.getClass() == TitledBorderEditorPiece.class
                    || editorDefinitionPiece.getClass() == RowPiece.class
                    || editorDefinitionPiece.getClass() == StaticTextEditorPiece.class
                    || editorDefinitionPiece.getClass() == TabContentsPiece.class
                    || editorDefinitionPiece.getClass() == VerticalSpacerEditorPiece.class
                    || editorDefinitionPiece.getClass() == CheckBoxSpacerEditorPiece.class;
        }
    }

    /**
     * Each piece's parent is looked up again at its own turn, because an earlier removal may
     * already have collapsed a row or border above it.
     */
    private void removeInternal(List<EditorDefinitionPiece> editorDefinitionPieces){
        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            removeFromParent(editorDefinitionPiece);
        }
    }

    /**
     * Returns false when the piece is not in the tree. A root-level piece is simply dropped from
     * the root list. A row or titled border left empty is removed in turn, and this can cascade:
     * removing the only field of the only row inside a border removes the field, the row and the
     * border.
     */
    private boolean removeFromParent(EditorDefinitionPiece editorDefinitionPieceToRemove){

        // First, find the parent:
        ParentDefinition parent = findParentOf(editorDefinitionPieceToRemove);
        if(parent == null){
            return false;
        }
        else{
            // Have a parent.
            EditorDefinitionPiece parentOfDeletedEditorDefinitionPiece;

            if(parent.editorDefinitionPiece == null){
                // Special case.  It's a root item.  Just remove it from the root
                rootEditorDefinitionPieces.remove(editorDefinitionPieceToRemove);
                return true;
            }
            else{

                parentOfDeletedEditorDefinitionPiece = parent.editorDefinitionPiece;

                // Now remove this piece:
                parentOfDeletedEditorDefinitionPiece.getChildPieces().remove(editorDefinitionPieceToRemove);

                if(     parentOfDeletedEditorDefinitionPiece.getClass().equals(RowPiece.class)                  ||
                        parentOfDeletedEditorDefinitionPiece.getClass().equals(TitledBorderEditorPiece.class)  ){
                    // When we remove the last item from a row or title border,we want to get rid of the row/border too:

                    if(parentOfDeletedEditorDefinitionPiece.getChildPieces().size() == 0){

                        removeFromParent(parentOfDeletedEditorDefinitionPiece);
                    }
                }

                return true;
            }
        }
    }

    /**
     * Picks the parent the same way as createNewPieceInternal, then inserts a row labelled
     * "reference-name" holding an empty ReferenceNameEditorPiece after the selected piece. When
     * the selection is itself the tab or panel, it is not a child of itself, so indexOf gives -1
     * and the row goes first. With no selection the anchor is null and the row is appended.
     */
    public void addReferenceName(EditorDefinitionPiece selectedEditorPiece) {
        EditorDefinitionPiece newParent;

        if(selectedEditorPiece == null)
        {
            newParent = getAddParent();
        }
        else if(selectedEditorPiece.getClass() == TabContentsPiece.class
                || selectedEditorPiece.getClass() == BlankPanelPiece.class
        )
        {
            // Special case:  Parent is the tab contents pane or the panel.
            newParent = selectedEditorPiece;
        }
        else{
            ParentDefinition parentOf = findParentOf(selectedEditorPiece);
            newParent = parentOf.editorDefinitionPiece;
        }

        // A root-level selection yields a ParentDefinition with a null piece, so nothing is added.
        if(newParent == null){
            return;
        }

        EditorDefinitionPiece editorDefinitionPiece = new RowPiece("reference-name", new ReferenceNameEditorPiece(""));

        addInternal(editorDefinitionPiece, newParent, selectedEditorPiece);

        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * The text is placed first with the placeholder key "Text" and then renamed. Cancelling the
     * rename prompt leaves the placeholder.
     */
    public void createStaticText(EditorDefinitionPiece selectedEditorPiece, RenameInteraction renameInteraction) {

        StaticTextEditorPiece staticText = new StaticTextEditorPiece("Text", true, false, null);
        createNewPieceInternal(selectedEditorPiece, staticText);
        renameNonTabContentsPiece(staticText, renameInteraction);

    }

    /**
     * Inside a row (or with a row selected), the spacer is placed after that row in the row's
     * parent, not inside the row, so it takes a line of its own.
     */
    public void createVerticalSpacer(EditorDefinitionPiece selectedEditorPiece) {
        RowPiece rowParent = selectedEditorPiece == null ? null : findRowParentOf(selectedEditorPiece, true);
        if(rowParent == null){
            createNewPieceInternal(selectedEditorPiece, new VerticalSpacerEditorPiece());
        }
        else{
            createNewPieceInternal(rowParent, new VerticalSpacerEditorPiece());
        }
    }


    /**
     * Chooses the parent: with no selection the default add parent; a selected tab or blank panel
     * becomes the parent itself; otherwise the selected piece's parent. The new piece then goes
     * right after the selection.
     */
    private void createNewPieceInternal(EditorDefinitionPiece selectedEditorPiece, EditorDefinitionPiece pieceToAdd){

        EditorDefinitionPiece newParent;

        if(selectedEditorPiece == null)
        {
            newParent = getAddParent();
        }
        else if(selectedEditorPiece.getClass() == TabContentsPiece.class
                || selectedEditorPiece.getClass() == BlankPanelPiece.class
        )
        {
            // Special case:  Parent is the tab contents pane or the panel.
            newParent = selectedEditorPiece;
        }
        else{
            ParentDefinition parentOf = findParentOf(selectedEditorPiece);
            newParent = parentOf.editorDefinitionPiece;
        }

        if(newParent == null){
            return;
        }

        addInternal(pieceToAdd, newParent, selectedEditorPiece);

        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }


    /**
     * Resolves the default container for new pieces, starting from the first root piece. A tab set
     * narrows to its first tab, and an empty tab set gives null. A root of any other container
     * class is returned as is, and a non-container root gives null, because the climb ends at root
     * level.
     */
    private EditorDefinitionPiece getAddParent(){

        if(rootEditorDefinitionPieces.size() == 0){
            return null;
        }
        else{
            EditorDefinitionPiece rootAddParent = getAddParent(rootEditorDefinitionPieces.get(0));
            if(rootAddParent != null && rootAddParent.getClass() == TabSetEditorPiece.class){
                return getAppropriateParentForAdd(rootAddParent);
            }
            return rootAddParent;
        }
    }


    /**
     * Returns the piece itself or its nearest ancestor that is a tab, tab set, blank panel or
     * titled border. Example: a field in a row in a titled border in a tab gives the border. A
     * null argument gives the first root piece. If the climb reaches root level without a match,
     * the parent piece is null, the loop ends and the result is null.
     */
    private EditorDefinitionPiece getAddParent(EditorDefinitionPiece editorDefinitionPiece){
        EditorDefinitionPiece foundEditorDefinitionPiece = null;

        if(editorDefinitionPiece == null){
            if(rootEditorDefinitionPieces.isEmpty()){
                return null;
            }
            return rootEditorDefinitionPieces.get(0);
        }

        boolean keepSearching = true;
        while(keepSearching && editorDefinitionPiece != null)
        {
            if(     editorDefinitionPiece.getClass().equals(TabContentsPiece.class)
                    ||  editorDefinitionPiece.getClass().equals(TabSetEditorPiece.class)
                    ||  editorDefinitionPiece.getClass().equals(BlankPanelPiece.class)
                    ||  editorDefinitionPiece.getClass().equals(TitledBorderEditorPiece.class)
            )
            {
                //This is an exception to the "don't add to" hierarchy:
                foundEditorDefinitionPiece =  editorDefinitionPiece;
                keepSearching = false;
            }
            else
            {
                ParentDefinition parentDefinition = findParentOf(editorDefinitionPiece);
                if(parentDefinition != null){
                    editorDefinitionPiece = parentDefinition.editorDefinitionPiece;
                }
                else{
                    keepSearching = false;
                }
            }
        }
        return foundEditorDefinitionPiece;
    }
    /**
     * Returns the nearest RowPiece, starting with the piece itself, or null when no row is found
     * by the time the climb reaches root level.
     */
    private RowPiece getRowPiece(EditorDefinitionPiece editorDefinitionPiece){
        RowPiece foundRowPiece = null;

        boolean keepSearching = true;
        while(keepSearching && editorDefinitionPiece != null)
        {
            if(editorDefinitionPiece.getClass().equals(RowPiece.class ))
            {
                foundRowPiece = (RowPiece) editorDefinitionPiece;
                keepSearching = false;
            }
            ParentDefinition parentDefinition = findParentOf(editorDefinitionPiece);
            if(parentDefinition != null){
                editorDefinitionPiece = parentDefinition.editorDefinitionPiece;
            }
            else{
                keepSearching = false;
            }
        }
        return foundRowPiece;
    }

    /**
     * Wraps the single property in a list so both overloads share one path.
     */
    public void addPropertyDisplayedField(ImmutableProperty selectedProperty, EditorDefinitionPiece selectedEditorPiece, SelectAttributeInteraction selectAttributeInteraction, RenameInteraction renameInteraction, TabContentsPiece selectedTabContentsPiece) {
        List<ImmutableProperty> properties = new ArrayList<>();
        properties.add(selectedProperty);
        addPropertyDisplayedField(properties, selectedEditorPiece, selectAttributeInteraction, renameInteraction, selectedTabContentsPiece);

    }

    /**
     * Builds one field per property. For each one it asks for an attribute (default "value") and
     * builds a PropertyDisplayedFieldPiece with the preferred editor type, hint and internal name.
     * The piece is wrapped in a labelled RowPiece when a resource display name exists. Cancelling
     * any attribute prompt abandons the whole batch before anything is inserted. The pieces then
     * go into the selection's container or, failing that, into a root piece.
     */
    public void addPropertyDisplayedField(List<ImmutableProperty> selectedProperties, EditorDefinitionPiece selectedEditorPiece, SelectAttributeInteraction selectAttributeInteraction, RenameInteraction renameInteraction, TabContentsPiece selectedTabContentsPiece) {

        if(selectedEditorPiece == null){
            selectedEditorPiece = getAddParent();
        }

        List<EditorDefinitionPiece> editorDefinitionPiecesToAdd = new ArrayList<>();

        for(Iterator<ImmutableProperty> iterator = selectedProperties.iterator(); iterator.hasNext();){
            ImmutableProperty selectedProperty = iterator.next();
            String xpath = microblockDefinitionEditor.getXPath(selectedProperty);
            String attribute = microblockDefinitionEditor.promptForAttribute(selectAttributeInteraction, "value", selectedProperty);
            if(attribute == null){
                // Must have cancelled the prompt for attribute:
                return;
            }

            PathInstance pathInstance = new PathInstance(xpath, attribute);

            // A property the definition doesn't recognise is logged and skipped, and the rest of
            // the batch goes on.
            PropertyInfo propertyInfo = definition.getPropertyInfo(pathInstance, true);

            if(propertyInfo != null){
                EditorType preferredEditorType = determinePreferredEditorType(pathInstance, propertyInfo);
                Object preferredEditorHint = determinePreferredEditorHint(preferredEditorType, pathInstance);
                String internalName =                     determinePreferredInternalName(pathInstance);
                boolean isReadOnlyMarkable = microblockDefinitionEditor.shouldBeReadOnlyMarkableByDefault(pathInstance);
                PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = new PropertyDisplayedFieldPiece(pathInstance, preferredEditorType, preferredEditorHint, null, false, true, isReadOnlyMarkable, null, null, null, internalName);

                String displayNameKey = getSuggestedPropertyDisplayNameKey(selectedProperty, attribute);
                if(displayNameKey != null)
                {
                    RowPiece rowPiece = new RowPiece(displayNameKey, propertyDisplayedFieldPiece);
                    editorDefinitionPiecesToAdd.add(rowPiece);
                }
                else{
                    editorDefinitionPiecesToAdd.add(propertyDisplayedFieldPiece);
                }
            }
            else{
                System.out.println("Failed to get property from definition: " +  attribute);
            }
        }
        // Nothing to insert: no change and no notification.
        if(editorDefinitionPiecesToAdd.isEmpty()){
            return;
        }

        // If the selected piece is not a direct child of this container, addInternal gets -1 from
        // indexOf and the new pieces go to the container's front.
        EditorDefinitionPiece addParent = getAddParent(selectedEditorPiece);

        if(addParent != null){

            // A selected tab set stands for its first tab.
            if(selectedEditorPiece.getClass() == TabSetEditorPiece.class)
            {
                selectedEditorPiece = selectedEditorPiece.getChildPieces().get(0);
            }

            // With a tab selected, the new pieces are appended after its last child, or added to
            // an empty tab with a null anchor, which also appends.
            if(selectedEditorPiece.getClass() == TabContentsPiece.class){
                addParent = selectedEditorPiece;
                if(!addParent.getChildPieces().isEmpty()){
                    selectedEditorPiece = addParent.getChildPieces().get(addParent.getChildPieces().size() -1);
                }
                else{
                    selectedEditorPiece = null;
                }

            }
            addInternal(editorDefinitionPiecesToAdd, addParent, selectedEditorPiece);
        }
        else{
            // No container was found, for example for an empty root list, so a root piece (or the
            // chosen tab) receives the pieces.
            addPropertiesToAppropriateRootPiece(editorDefinitionPiecesToAdd, selectedTabContentsPiece);
        }

        microblockDefinitionEditor.validateEditOrder();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * A fresh suggestion object with empty maps is built for each property, so nothing is carried
     * from one suggestion to the next.
     */
    private String determinePreferredInternalName(PathInstance propertyPath) {
        ExternalNameSuggestion suggestion = new ExternalNameSuggestion(new ExternalNameUsageBuilder(microblockDefinitionEditor.getLibrarian(), new HashMap<>()), new HashMap<>());
        return suggestion.getSuggestedExternalName(propertyPath);
    }

    /**
     * Checked in order: the "object-instance-number" attribute wins regardless of the property's
     * info, then the three compiled-format size paths become BOOL, and only otherwise is the
     * property's own editor type used.
     */
    private EditorType determinePreferredEditorType(Path path, PropertyInfo propertyInfo) {

        if("object-instance-number".equals(path.getAttribute())){
            return EditorType.OBJID;
        }
        else if(  CompiledFormatConstants.SMALL_PATH.equals(path)
            ||CompiledFormatConstants.MEDIUM_PATH.equals(path)
            || CompiledFormatConstants.LARGE_PATH.equals(path)){
                return EditorType.BOOL;
        }
        else{
            return propertyInfo.getEditorType();
        }
    }

    /**
     * Keyed on the last node's reference name, which takes precedence over the editor type. ENUM
     * otherwise gets whatever hint the type produces from a null string, and all other types get
     * no hint.
     */
    private Object determinePreferredEditorHint(EditorType editorType, Path path) {
        String referenceName = PathInstance.getLastNodeReferenceName(path);
        if("property-page-text".equals(referenceName)){
            return EditorType.ChrstrHints.PropertyPageText;
        }
        else if("alarm_text".equals(referenceName) || "return_text".equals(referenceName)){
            return EditorType.ChrstrHints.AlarmText;
        }
        else if(editorType == EditorType.ENUM){
            return editorType.convertHintStringToObject(null);
        }

        return null;
    }

    /**
     * For the "value" attribute, the label comes from the property's reference-name attribute; for
     * any other attribute, from the attribute name. Only a resource-key association yields a key.
     * Otherwise null is returned and the caller adds the field without a labelled row.
     */
    private String getSuggestedPropertyDisplayNameKey(ImmutableProperty property, String attribute){

        String souceName = null;

        if(attribute.equals("value")){
            souceName = property.getAttribute("reference-name");
        }
        else{
            souceName = attribute;
        }

        ResourceAssociation association = microblockDefinitionEditor.getDisplayNameInfo(souceName);

        if(association != null){
            if(association.isResourceKey()){
                return association.getReferenceName();
            }
        }
        return null;
    }




    /**
     * Within this class, only getAddParent() calls this, always with a tab set, which resolves to
     * its first tab or null. The other branches return a blank panel or tab as is, or for anything
     * else the parent of its enclosing row.
     */
    private EditorDefinitionPiece getAppropriateParentForAdd(EditorDefinitionPiece startingEditorPiece){

        if(startingEditorPiece.getClass() == BlankPanelPiece.class || startingEditorPiece.getClass() == TabContentsPiece.class){
            return startingEditorPiece;

        }
        else if(startingEditorPiece.getClass() == TabSetEditorPiece.class)
        {
            if(!startingEditorPiece.getChildPieces().isEmpty())
            {
                return startingEditorPiece.getChildPieces().get(0);
            }
            return null;
        }
        else{

            RowPiece selectedRowPiece = getRowPiece(startingEditorPiece);
            if(selectedRowPiece != null){
                ParentDefinition parentOfRow = findParentOf(selectedRowPiece);
                if(parentOfRow != null){
                    return parentOfRow.editorDefinitionPiece;
                }
            }
            ParentDefinition parentOfSelected = findParentOf(selectedRowPiece);
            if(parentOfSelected != null){
                return parentOfSelected.editorDefinitionPiece;
            }
            return null;
        }
    }



    /**
     * Advanced mode only. Only the first selected piece counts, and only if it is exactly a
     * PropertyDisplayedFieldPiece.
     */
    public void changePropertyDisplayedFieldEditorType(List<EditorDefinitionPiece> selectedEditorPieceList, EditorTypeInteraction editorTypeInteraction) {
        if(rootEditorDefinitionPieces.isEmpty())
        {
            return;
        }
        if(!isAdvancedMode){
            return;
        }

        EditorDefinitionPiece selectedEditorPiece = selectedEditorPieceList.get(0);

        if(selectedEditorPiece.getClass() == PropertyDisplayedFieldPiece.class){
            PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) selectedEditorPiece;

            List<EditorType> editorTypes =  EditorType.getAllEditorTypes();
            // Sorted case-insensitively by display text, so the chooser lists types
            // alphabetically.
            Collections.sort(editorTypes, new Comparator(){
                public int compare(Object o1, Object o2){
                    EditorType editorType1 = (EditorType) o1;
                    EditorType editorType2 = (EditorType) o2;

                    return editorType1.getText().compareToIgnoreCase(editorType2.getText());

                }
            });
            EditorType newEditorType = editorTypeInteraction.getEditorType(propertyDisplayedFieldPiece.getEditorType(), editorTypes);

            if(newEditorType == null){
                return;
            }
            // Choosing the current type is treated like cancel: no change and no notification.
            if(newEditorType ==  propertyDisplayedFieldPiece.getEditorType()){
                return;
            }

            propertyDisplayedFieldPiece.setEditorType(newEditorType);

            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);


        }
    }

    /**
     * The first property field supplies the current hint, shown as text. The answer is converted
     * back once, and that single hint object is set on every PropertyDisplayedFieldPiece in the
     * selection; other pieces are ignored. Example: two ENUM fields selected with hint text edited
     * get the same parsed hint object.
     */
    public void changePropertyDisplayedFieldEditorHint(List<EditorDefinitionPiece> editorPieces, EditHintInteraction interaction) {
        if(!canEditHint(editorPieces, interaction))
        {
            return;
        }
        // We can assume that all are the same type and support hints
        // Take the first one now.
        PropertyDisplayedFieldPiece firstPropertyDisplayedFieldPiece = getFirstPropertyDisplayedFieldPiece(editorPieces);

        String editorHint = firstPropertyDisplayedFieldPiece.getEditorType().convertHintObjectToString(firstPropertyDisplayedFieldPiece.getEditorHint());
        editorHint = interaction.promptForNewHint(firstPropertyDisplayedFieldPiece.getEditorType(), editorHint);

        if(editorHint == null){
            return;
        }
        Object editorHintObject = null;

        // Parsing happens before any piece is touched, so invalid text is reported and leaves
        // every piece as it was.
        try{
            editorHintObject = firstPropertyDisplayedFieldPiece.getEditorType().convertHintStringToObject(editorHint);
        }
        catch(Exception e){
            e.printStackTrace();
            interaction.reportNotAValidEditorHint(editorHint);
            return;
        }

        for(Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece instanceof PropertyDisplayedFieldPiece){
                ((PropertyDisplayedFieldPiece) editorDefinitionPiece).setEditorHint(editorHintObject);
            }
        }
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Checks, in order: empty tree or non-advanced mode (silent refusal); no property field
     * selected; editor types differ; type has no hints. The last three are each reported through
     * the interaction.
     */
    private boolean canEditHint(List<EditorDefinitionPiece> editorPieces, EditHintInteraction interaction) {
        if(rootEditorDefinitionPieces.isEmpty())
        {
            return false;
        }
        if(!isAdvancedMode){
            return false;
        }
        PropertyDisplayedFieldPiece firstPropertyDisplayedFieldPiece = getFirstPropertyDisplayedFieldPiece(editorPieces);

        if(firstPropertyDisplayedFieldPiece == null)
        {
            interaction.reportNoPiecesSelectedThatSupportHints();
            return false;
        }

        if(!doAllHaveSameEditorType(editorPieces, firstPropertyDisplayedFieldPiece.getEditorType())){
            interaction.reportNotAllPiecesHaveTheSameEditorType();
            return false;
        }

        if(!firstPropertyDisplayedFieldPiece.getEditorType().supportsHints()){
            interaction.reportNoPiecesSelectedThatSupportHints();
            return false;
        }
        return true;
    }

    /**
     * Only PropertyDisplayedFieldPiece entries are compared, by identity of editor type; other
     * selected pieces neither match nor break the check.
     */
    private boolean doAllHaveSameEditorType(List<EditorDefinitionPiece> editorPieces, EditorType matchingEditorType){
        for(Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece instanceof PropertyDisplayedFieldPiece){
                EditorType thisEditorType = ((PropertyDisplayedFieldPiece) editorDefinitionPiece).getEditorType();
                if(matchingEditorType != thisEditorType){
                    return false;
                }
            }
        }
        return true;
    }

    private PropertyDisplayedFieldPiece getFirstPropertyDisplayedFieldPiece(List<EditorDefinitionPiece> editorPieces) {
        for(Iterator<EditorDefinitionPiece> iterator=editorPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece instanceof PropertyDisplayedFieldPiece){
                return (PropertyDisplayedFieldPiece) editorDefinitionPiece;
            }
        }
        return null;
    }

    /**
     * Fallback placement. An empty root becomes a single BlankPanelPiece holding the new pieces.
     * Otherwise they are appended to the chosen tab, or to the first tab of a root tab set, or to
     * a root blank panel. Any other root class only logs, and the pieces are not added.
     */
    private void addPropertiesToAppropriateRootPiece(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, TabContentsPiece selectedTabContentsPiece) {

        if(rootEditorDefinitionPieces.size() == 0){
            BlankPanelPiece blankPanelPiece = new BlankPanelPiece(editorDefinitionPiecesToAdd);
            rootEditorDefinitionPieces.add(blankPanelPiece);
        }
        else if(selectedTabContentsPiece ==  null){
            EditorDefinitionPiece firstPiece = rootEditorDefinitionPieces.get(0);
            if(firstPiece instanceof TabSetEditorPiece){
                // Assumes the root tab set has at least one tab.
                EditorDefinitionPiece tabContentsPiece = firstPiece.getChildPieces().get(0);
                tabContentsPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
            }
            else if(firstPiece instanceof BlankPanelPiece){
                firstPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
            }
            else{
                System.out.println("Unknown root type!");
            }
        }
        else {
            selectedTabContentsPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
        }
    }

    /**
     * Needs two or more pieces. The factory dissolves any selected rows first, because a row may
     * not hold rows: [Row("Speed",[f1]), f2] becomes Row(key,[Text("Speed"), f1, f2]), where key
     * is the label of the row that held the first piece, if any.
     */
    public void groupOntoSingleRow(List<EditorDefinitionPiece> selectedEditorPieces) {

        if(selectedEditorPieces.size() == 1){
            return; // no sense adding them to a new row if only one
        }

        groupUnderNewParent(selectedEditorPieces, new NewPieceFactory() {
            @Override
            public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List<EditorDefinitionPiece> newChildrenPieces) {

                MicroblockDefinitionDisplayedFieldEditor.this.removeRowsAndConvertHeadersToText(newChildrenPieces);
                return new RowPiece(suggestedDisplayNameKey, newChildrenPieces);
            }
        });
    }

    /**
     * Replaces each row with its label (as static text, if the label isn't blank) followed by its
     * children. The list is rewritten in place because the caller builds the new row from this
     * same list object.
     */
    private void removeRowsAndConvertHeadersToText(List<EditorDefinitionPiece> editorDefinitionPieces) {
        List<EditorDefinitionPiece> results = new ArrayList<>();
        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece.getClass() == RowPiece.class){
                RowPiece rowPiece = (RowPiece) editorDefinitionPiece;
                if(rowPiece.getDisplayNameKey() != null && !rowPiece.getDisplayNameKey().trim().equals("")){
                    StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(rowPiece.getDisplayNameKey(), true, false, null);
                    results.add(staticTextEditorPiece);
                }
                results.addAll( rowPiece.getChildPieces() );
            }
            else{
                results.add(editorDefinitionPiece);
            }
        }

        editorDefinitionPieces.clear();
        editorDefinitionPieces.addAll(results);
    }

    /**
     * Selections are lifted to row level first, so whole rows move into the border. Cancelling the
     * title prompt makes the factory return null, which aborts the grouping with the tree
     * unchanged.
     */
    public void groupIntoTitledBorder(List<EditorDefinitionPiece> selectedEditorPieces, final RenameInteraction renameInteraction) {
        List<EditorDefinitionPiece> rowLevelPieces = getRowLevelPieces(selectedEditorPieces);
        groupUnderNewParent(rowLevelPieces, new NewPieceFactory() {

            @Override
            public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List<EditorDefinitionPiece> newChildrenPieces) {
                String newString = renameInteraction.promptForNewDisplayNameKey("Enter a title", suggestedDisplayNameKey, microblockDefinitionEditor.getResourceEditor());

                if(newString == null){
                    return null;
                }
                return new TitledBorderEditorPiece(newString, newChildrenPieces);
            }
        });
    }

    /**
     * Replaces the selected siblings with one new parent at the first one's position. Example:
     * parent P [a,b,c,d], selection [b,c]: b's index is 1; b and c are removed, leaving [a,d]; the
     * index drops to 0; N goes after index 0, giving [a,N,d]. If the first piece sits in a row,
     * the row's label is offered as the new name, the row becomes the anchor and the work moves
     * one level up.
     */
    private void groupUnderNewParent(List<EditorDefinitionPiece> selectedEditorPieces, NewPieceFactory newPieceFactory) {

        if(selectedEditorPieces.size() <  1){
            return;
        }

        // Remove any in this list who have an ancestor in this list:
        removePiecesWithAncestorsInList(selectedEditorPieces);

        // Only the first piece's parent is used; all the selected pieces are assumed to share it.
        EditorDefinitionPiece firstPiece = selectedEditorPieces.get(0);
        EditorDefinitionPiece indexedPiece = firstPiece;
        ParentDefinition parent = findParentOf(firstPiece);
        if(parent == null || parent.editorDefinitionPiece == null){

            // Can't remove a piece that has no parent.
            return;
        }
        else{

            String displayNameKey = null;
            // If the parent is a row, then we're going to move up a level
            if(parent.editorDefinitionPiece.getClass() == RowPiece.class){

                displayNameKey = ((RowPiece) parent.editorDefinitionPiece).getDisplayNameKey();
                indexedPiece = parent.editorDefinitionPiece;
                parent = findParentOf(parent.editorDefinitionPiece);
            }

            int parentIndex = 0;
            // The position of P under its grandparent (or in the root list) is recorded now,
            // because removal may collapse P if it is a row or border left empty.
            ParentDefinition grandParent = findParentOf(parent.editorDefinitionPiece);
            if(grandParent.editorDefinitionPiece != null){
                parentIndex = grandParent.editorDefinitionPiece.getChildPieces().indexOf(parent.editorDefinitionPiece);
            }
            else
            {
                parentIndex = rootEditorDefinitionPieces.indexOf(parent.editorDefinitionPiece);
            }

            int index = parent.editorDefinitionPiece.getChildPieces().indexOf(indexedPiece);

            // The factory gets a copy of the selection, so when removeRowsAndConvertHeadersToText
            // flattens that copy, removeInternal still walks the original pieces. It runs before
            // any removal, so a null (cancel) leaves the tree unchanged.
            EditorDefinitionPiece newParentPiece = newPieceFactory.createNewPiece(displayNameKey, new ArrayList<>(selectedEditorPieces));
            if(newParentPiece == null){
                return;
            }

            removeInternal(selectedEditorPieces);

            // Converts the anchor's old position into addInternalUltimate's "after index" form; an
            // anchor that was first gives -1, meaning the front.
            index --; // Decrement the index after removing them.

            // Make sure the parent is still part of the grand parent:
            if(grandParent.editorDefinitionPiece != null){
                // If removal collapsed the emptied parent out of the tree, it is put back at its
                // old index so the new piece has somewhere to go.
                if(! grandParent.editorDefinitionPiece.getChildPieces().contains(parent.editorDefinitionPiece)){
                    grandParent.editorDefinitionPiece.getChildPieces().add(parentIndex, parent.editorDefinitionPiece);
                }
            }
            else{
                if(!rootEditorDefinitionPieces.contains(parent.editorDefinitionPiece)){
                    rootEditorDefinitionPieces.add(parentIndex, parent.editorDefinitionPiece);
                }
            }

            addInternal(newParentPiece, parent.editorDefinitionPiece, index);

            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
        }
    }

    /**
     * Drops any piece whose ancestor is also selected, so a container and its own descendant
     * aren't both regrouped. Example: [Border(B,[x]), x] becomes [Border]. Each piece is checked
     * against every other, so the cost grows with the square of the selection size.
     */
    private void removePiecesWithAncestorsInList(List<EditorDefinitionPiece> editorPieces) {
        List<EditorDefinitionPiece> copyOfEditorPieces = new ArrayList<>(editorPieces);
        for(Iterator<EditorDefinitionPiece> originalIterator = editorPieces.iterator(); originalIterator.hasNext();){
            EditorDefinitionPiece originalEditorDefinitionPiece = originalIterator.next();

            boolean hasAncestor = false;

            for(Iterator<EditorDefinitionPiece> copyIterator = copyOfEditorPieces.iterator(); copyIterator.hasNext() && !hasAncestor;){
                EditorDefinitionPiece copyOfEditorDefinitionPiece = copyIterator.next();
                if(copyOfEditorDefinitionPiece != originalEditorDefinitionPiece){
                    hasAncestor = isAncestorOf(originalEditorDefinitionPiece, copyOfEditorDefinitionPiece);
                }
            }
            if(hasAncestor){
                originalIterator.remove();
            }
        }
    }

    /**
     * Only exact PropertyDisplayedFieldPiece and RadioButtonPiece entries yield a path; other
     * pieces are skipped, so the result may be shorter than the selection.
     */
    public List<Path> getPropertyPaths(List<EditorDefinitionPiece> selectedEditorPieces) {
        List<Path> paths = new ArrayList<>();
        for(EditorDefinitionPiece selectedEditorPiece : selectedEditorPieces)
        {
            if(selectedEditorPiece.getClass() == PropertyDisplayedFieldPiece.class)
            {
                PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) selectedEditorPiece;
                Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
                paths.add(propertyPath);
            }
            else if (selectedEditorPiece.getClass() == RadioButtonPiece.class)
            {
                RadioButtonPiece propertyDisplayedFieldPiece = (RadioButtonPiece) selectedEditorPiece;
                Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
                paths.add(propertyPath);
            }
        }
        return paths;
    }

    /**
     * Labels for reference-name and property fields live on their row. An unwrapped field first
     * gets a new unlabelled row around it, and that row is then renamed. Rows, titled borders and
     * static text are rebuilt with the new name through renameNamedPiece. Any other piece passes
     * the rename up to its parent, and the climb stops at root level when the recursive call
     * receives null.
     */
    public void renameNonTabContentsPiece(EditorDefinitionPiece selectedEditorPiece, RenameInteraction renameInteraction) {

        if(selectedEditorPiece == null)
        {
            // Don't know what the piece was.  Nothing to do.
            return;
        }
        if(selectedEditorPiece instanceof ReferenceNameEditorPiece
                || selectedEditorPiece instanceof PropertyDisplayedFieldPiece
        )
        {
            ParentDefinition parent = findParentOf(selectedEditorPiece);
            if(parent != null)
            {
                if(parent.editorDefinitionPiece instanceof RowPiece)
                {
                    renameNonTabContentsPiece(parent.editorDefinitionPiece, renameInteraction);
                }
                else
                {
                    // Create a new row piece.
                    RowPiece newRowPiece = new RowPiece(null, selectedEditorPiece);

                    // The new row is inserted after the field while the field is still in the
                    // parent list, so indexOf finds it; the field is removed only afterwards and
                    // remains only inside the new row.
                    addInternal(newRowPiece, parent.editorDefinitionPiece, selectedEditorPiece);
                    parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);
                    renameNonTabContentsPiece(newRowPiece, renameInteraction);
                }
                return;
            }
            else{
                System.out.println("Null parent! Not sure what to do.");
                return;
            }
        }
        else if(selectedEditorPiece instanceof RowPiece){

            renameNamedPiece((NamedPiece)selectedEditorPiece, renameInteraction, new NewPieceFactory() {
                @Override
                public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces) {
                    return new RowPiece(suggestedDisplayNameKey, newChildrenPieces);
                }
            });
        }

        else if(selectedEditorPiece instanceof TitledBorderEditorPiece){

            renameNamedPiece((NamedPiece)selectedEditorPiece, renameInteraction, new NewPieceFactory() {
                @Override
                public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces) {
                    return new TitledBorderEditorPiece(suggestedDisplayNameKey, newChildrenPieces);
                }
            });
        }
        else if(selectedEditorPiece.getClass() == StaticTextEditorPiece.class){
            renameNamedPiece((NamedPiece)selectedEditorPiece, renameInteraction, new NewPieceFactory() {
                @Override
                public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces) {
                    // The rebuilt text keeps the old bold flag and colour, but is always marked as
                    // a resource key.
                    return new StaticTextEditorPiece(suggestedDisplayNameKey, true, ((StaticTextEditorPiece)selectedEditorPiece).isBold(), ((StaticTextEditorPiece)selectedEditorPiece).getColor());
                }
            });
        }

        else{

            ParentDefinition parentOf = findParentOf(selectedEditorPiece);
            if(parentOf != null){
                renameNonTabContentsPiece(parentOf.editorDefinitionPiece, renameInteraction);
            }

        }
    }

    /**
     * Targets the nearest row, or the piece itself if it is a row. Prompts with the row's current
     * label; null cancels. A piece outside any row is wrapped in a new labelled row, unless the
     * answer is empty. An existing row is replaced by a new RowPiece built on the same child list,
     * so the children stay where they are.
     */
    public void renameRowPieceOrChildOfRowPiece(EditorDefinitionPiece selectedEditorPiece, RenameInteraction renameInteraction) {

        String displayNameKey = null;
        String newDisplayNameKey = null;

        RowPiece oldRowPiece = findRowParentOf(selectedEditorPiece, true);

        if(oldRowPiece != null){
            displayNameKey = oldRowPiece.getDisplayNameKey();
        }
        newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename Row", displayNameKey, microblockDefinitionEditor.getResourceEditor());

        if(newDisplayNameKey == null){
            return;
        }

        if(oldRowPiece == null){

            // An empty label for an unwrapped piece means no row is needed, so nothing changes.
            if("".equals(newDisplayNameKey)){
                return;
            }

            ParentDefinition parent = findParentOf(selectedEditorPiece);
            if(parent == null){
                System.out.println("Can only rename row-level items this way!");
                return;
            }

            RowPiece newRowPiece = new RowPiece(newDisplayNameKey, selectedEditorPiece);
            addInternal(newRowPiece, parent.editorDefinitionPiece, selectedEditorPiece);
            parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);
        }
        else{

            ParentDefinition parent = findParentOf(oldRowPiece);
            RowPiece newRowPiece = new RowPiece(newDisplayNameKey, oldRowPiece.getChildPieces());
            addInternal(newRowPiece, parent.editorDefinitionPiece, oldRowPiece);
            parent.editorDefinitionPiece.getChildPieces().remove(oldRowPiece);
        }
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }


    /**
     * An empty answer clears the label (null) and null cancels. The factory builds the replacement
     * around the same child list, which is inserted after the old piece before the old piece is
     * removed, so it takes the same slot.
     */
    public void renameNamedPiece(NamedPiece selectedEditorPiece, RenameInteraction renameInteraction, NewPieceFactory newPieceFactory) {
        String displayNameKey = selectedEditorPiece.getDisplayNameKey();
        String newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename", displayNameKey, microblockDefinitionEditor.getResourceEditor());

        if(newDisplayNameKey == null){
            return;
        }

        if(newDisplayNameKey.equals("")){
            newDisplayNameKey = null;
        }

            ParentDefinition parent = findParentOf(selectedEditorPiece);

            EditorDefinitionPiece newPiece = newPieceFactory.createNewPiece(newDisplayNameKey, selectedEditorPiece.getChildPieces());
            addInternal(newPiece, parent.editorDefinitionPiece, selectedEditorPiece);
            parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);
            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Only tabs held inside a tab set are handled; a root-level tab or one not in the tree is
     * ignored. Unlike renameNamedPiece, an empty answer is kept as the tab's key instead of
     * becoming null.
     */
    public void renameTabContentsPiece(TabContentsPiece tabContentsPiece, RenameInteraction renameInteraction) {

        if(tabContentsPiece == null){
            return;
        }
        ParentDefinition parentOf = findParentOf(tabContentsPiece);
        if(parentOf != null && parentOf.editorDefinitionPiece != null){

            String displayNameKey = tabContentsPiece.getDisplayNameKey();
            String newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename Tab", displayNameKey, microblockDefinitionEditor.getResourceEditor());

            if(newDisplayNameKey == null){
                return;
            }
            TabContentsPiece newTabContentsPiece = new TabContentsPiece(newDisplayNameKey, tabContentsPiece.getChildPieces(), false);
            int indexToAdd= parentOf.editorDefinitionPiece.getChildPieces().indexOf(tabContentsPiece);
            // Inserted at the old tab's own index, which pushes the old tab one place right;
            // removing it then leaves the new tab in the same position.
            parentOf.editorDefinitionPiece.getChildPieces().add(indexToAdd, newTabContentsPiece);
            parentOf.editorDefinitionPiece.getChildPieces().remove(tabContentsPiece);
            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);

        }

    }

    /**
     * Membership is tested with List.contains, i.e. equals. The search starts from the root every
     * time, so loops that call this once per level cost about the tree size times the depth.
     */
    private ParentDefinition findParentOf(EditorDefinitionPiece soughtEditorDefinitionPiece){
        if(soughtEditorDefinitionPiece == null){
            return null;
        }
        if(rootEditorDefinitionPieces.contains(soughtEditorDefinitionPiece)){
            return new ParentDefinition();
        }
        else{
            EditorDefinitionPiece parentOfEditorDefinitionPiece = null;

            for(Iterator<EditorDefinitionPiece> iterator= rootEditorDefinitionPieces.iterator(); iterator.hasNext() && parentOfEditorDefinitionPiece == null;){
                EditorDefinitionPiece editorDefinitionPiece = iterator.next();
                parentOfEditorDefinitionPiece = findParentInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
            }
            if(parentOfEditorDefinitionPiece == null){
                return null;
            }
            else{
                return new ParentDefinition(parentOfEditorDefinitionPiece);
            }
        }
    }

    /**
     * Checks direct children before descending, and returns the first match in depth-first order.
     */
    private EditorDefinitionPiece findParentInternal(EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece soughtEditorDefinitionPiece){
        if(parentEditorDefinitionPiece.getChildPieces().contains(soughtEditorDefinitionPiece)){
            return parentEditorDefinitionPiece;
        }
        else{
            EditorDefinitionPiece foundDefinitionPiece = null;
            for(Iterator<EditorDefinitionPiece> iterator= parentEditorDefinitionPiece.getChildPieces().iterator(); iterator.hasNext() && foundDefinitionPiece == null;){
                EditorDefinitionPiece editorDefinitionPiece = iterator.next();
                foundDefinitionPiece = findParentInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
            }
            return foundDefinitionPiece;
        }
    }

    /**
     * True when the second piece holds the first at any depth. A root-level piece has no ancestor
     * piece, so for it the answer is true only when the supposed ancestor is null, standing for
     * the root itself.
     */
    private boolean isAncestorOf(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionPiece supposedAncestorPiece){
        if(editorDefinitionPiece == null){
            return false;
        }
        if(rootEditorDefinitionPieces.contains(editorDefinitionPiece)){
            // Only true if the other one is root, too.
            return supposedAncestorPiece == null;
        }
        else{
            if(supposedAncestorPiece.getChildPieces().contains(editorDefinitionPiece)){
                return true;
            }

            boolean isAncestor = false;
            for(Iterator<EditorDefinitionPiece> iterator= supposedAncestorPiece.getChildPieces().iterator(); iterator.hasNext() && !isAncestor;){
                EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();
                isAncestor = isAncestorInternal(otherEditorDefinitionPiece, editorDefinitionPiece);
            }
            return isAncestor;
        }
    }
    private boolean isAncestorInternal(EditorDefinitionPiece currentSearchingParentEditorDefinitionPiece, EditorDefinitionPiece soughtEditorDefinitionPiece){
        if(currentSearchingParentEditorDefinitionPiece.getChildPieces().contains(soughtEditorDefinitionPiece)){
            return true;
        }
        else{
            boolean isParent = false;

            for(Iterator<EditorDefinitionPiece> iterator= currentSearchingParentEditorDefinitionPiece.getChildPieces().iterator(); iterator.hasNext() && !isParent;){
                EditorDefinitionPiece editorDefinitionPiece = iterator.next();
                isParent = isAncestorInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
            }
            return isParent;
        }
    }

    public void moveTabBefore(TabContentsPiece tabContentsPiece) {
        moveTabInternal(tabContentsPiece, true);
    }

    public void moveTabAfter(TabContentsPiece tabContentsPiece) {
        moveTabInternal(tabContentsPiece, false);
    }

    /**
     * Moves a tab one step within its tab set's child list; tabs at root level are ignored.
     */
    private void moveTabInternal(TabContentsPiece tabContentsPiece, boolean moveBefore) {
        ParentDefinition parentOf = findParentOf(tabContentsPiece);
        if(parentOf != null && parentOf.editorDefinitionPiece != null){

            List<EditorDefinitionPiece> originalEditorDefinitionPieces = new ArrayList<>();
            originalEditorDefinitionPieces.add(tabContentsPiece);

            moveInternal(originalEditorDefinitionPieces, moveBefore, parentOf.editorDefinitionPiece.getChildPieces());
        }
    }

    /**
     * If every selected piece lies in a table cell, the table moves those cells. Otherwise the
     * selection is lifted to row level and moved up one step, but only when all those pieces share
     * one parent piece. Root-level pieces never move, because their parent piece is null.
     */
    public void moveRowLevelPiecesBefore(List<EditorDefinitionPiece> originalEditorDefinitionPieces) {

        if(moveTablePiecesBefore(originalEditorDefinitionPieces, true)){
            return;
        }
        List<EditorDefinitionPiece> editorDefinitionPieces = getRowLevelPieces(originalEditorDefinitionPieces);

        EditorDefinitionPiece parent = getSingleParentIfAllHaveSameParent(editorDefinitionPieces);
        if(parent == null){
            return;
        }
        moveInternal(editorDefinitionPieces, true, parent.getChildPieces());
    }

    /**
     * moveBefore picks the direction; moveRowLevelPiecesAfter passes false. Returns true when the
     * table handled the move, telling the caller to stop.
     */
    private boolean moveTablePiecesBefore(List<EditorDefinitionPiece> originalEditorDefinitionPieces, boolean moveBefore){
        if(originalEditorDefinitionPieces.isEmpty()){
            return false;
        }

        List<TableCellEditorPiece> selectedTableCells = getSelectedTableCells(originalEditorDefinitionPieces);
        if(selectedTableCells == null){
            return false;
        }

        TableCellEditorPiece firstTableCellEditorPiece = selectedTableCells.get(0);
        ParentDefinition tableParent = findParentOf(firstTableCellEditorPiece);
        if(tableParent == null){
            return false;
        }

        // The first cell's parent is taken to be its table, and that table moves all the selected
        // cells.
        TableEditorPiece table = (TableEditorPiece) tableParent.editorDefinitionPiece;

        table.moveCells(selectedTableCells, moveBefore);
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
        return true;
    }

    /**
     * All or nothing: if any selected piece has no table-cell ancestor, null is returned and the
     * move falls back to rows.
     */
    private List<TableCellEditorPiece> getSelectedTableCells(List<EditorDefinitionPiece> originalEditorDefinitionPieces) {
        List<TableCellEditorPiece> tableCells = new ArrayList<>();

        for(Iterator<EditorDefinitionPiece> iterator= originalEditorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            TableCellEditorPiece tableCellAncestor = getTableCellAncestorOf(editorDefinitionPiece);
            if(tableCellAncestor == null){
                return null;
            }
            tableCells.add(tableCellAncestor);
        }

        if(tableCells.isEmpty()){
            return null;
        }
        return tableCells;
    }

    /**
     * Returns the piece itself if it is exactly a TableCellEditorPiece, or the nearest such
     * ancestor. The climb ends at root level, where the parent piece is null.
     */
    private TableCellEditorPiece getTableCellAncestorOf(EditorDefinitionPiece supposedAncestorPiece){
        if(rootEditorDefinitionPieces.contains(supposedAncestorPiece)){
            return null;
        }
        if(supposedAncestorPiece.getClass() == TableCellEditorPiece.class){
            return (TableCellEditorPiece) supposedAncestorPiece;
        }
        else{
            for(ParentDefinition parentOf = findParentOf(supposedAncestorPiece);parentOf != null && parentOf.editorDefinitionPiece != null; parentOf = findParentOf(parentOf.editorDefinitionPiece)){
                if(parentOf.editorDefinitionPiece.getClass() == TableCellEditorPiece.class){
                    return (TableCellEditorPiece) parentOf.editorDefinitionPiece;
                }
            }
            return null;
        }
    }
    public void moveRowLevelPiecesAfter(List<EditorDefinitionPiece> originalEditorDefinitionPieces) {

        if(moveTablePiecesBefore(originalEditorDefinitionPieces, false)){
            return;
        }

        List<EditorDefinitionPiece> editorDefinitionPieces = getRowLevelPieces(originalEditorDefinitionPieces);
        EditorDefinitionPiece parent = getSingleParentIfAllHaveSameParent(editorDefinitionPieces);
        if(parent == null){
            return;
        }
        moveInternal(editorDefinitionPieces, false, parent.getChildPieces() );
    }

    /**
     * Reorders a copy through ReorderableList, then writes the result back into the live list with
     * clear and addAll, so the parent keeps the same list object. Modified and notify fire even
     * when the pieces were already at the edge.
     */
    private void moveInternal(List<EditorDefinitionPiece> editorDefinitionPieces, boolean moveBefore, List<EditorDefinitionPiece> moveWithinList){
        ReorderableList<EditorDefinitionPiece> list = new ReorderableList(new ArrayList(moveWithinList));

        if(moveBefore){
            list.moveUp(editorDefinitionPieces);
        }
        else{
            list.moveDown(editorDefinitionPieces);
        }

        moveWithinList.clear();
        moveWithinList.addAll(list);
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }


    /**
     * Parent pieces are compared by identity. An empty list gives null, and so does any mix of
     * parents.
     */
    private EditorDefinitionPiece getSingleParentIfAllHaveSameParent(List<EditorDefinitionPiece> pieces){
        if(pieces.isEmpty()){
            return null;
        }
        Iterator<EditorDefinitionPiece> iterator= pieces.iterator();
        EditorDefinitionPiece editorDefinitionPiece = iterator.next();

        ParentDefinition parent = findParentOf(editorDefinitionPiece);

        boolean hasSameParent = true;

        while(iterator.hasNext() && hasSameParent){
            EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();
            ParentDefinition otherParent = findParentOf(otherEditorDefinitionPiece);
            hasSameParent = (otherParent.editorDefinitionPiece == parent.editorDefinitionPiece);
        }
        if(!hasSameParent){
            return null;
        }
        return parent.editorDefinitionPiece;
    }

    /**
     * Swaps each piece for its enclosing row (not the piece itself, even if it is a row), drops
     * duplicates and keeps first-seen order. Example: [f1 in R, f2 in R, T] gives [R, T].
     */
    private List<EditorDefinitionPiece> getRowLevelPieces(List<EditorDefinitionPiece> listOfEditorDefinitionPieces) {
        List<EditorDefinitionPiece> rowLevelPieces = new ArrayList<>();
        for(EditorDefinitionPiece editorDefinitionPiece: listOfEditorDefinitionPieces){
            RowPiece rowParent = findRowParentOf(editorDefinitionPiece, false);
            if(rowParent == null){
                if(!rowLevelPieces.contains(editorDefinitionPiece)){
                    rowLevelPieces.add(editorDefinitionPiece);
                }
            }
            else{
                if(!rowLevelPieces.contains(rowParent)){
                    rowLevelPieces.add(rowParent);
                }
            }

        }
        return rowLevelPieces;
    }

    /**
     * With the flag set, a row passed in is returned as is; otherwise the climb starts at its
     * parent. The climb stops at the first RowPiece or at root level.
     */
    private RowPiece findRowParentOf(EditorDefinitionPiece editorDefinitionPiece, boolean returnSpecifiedPieceIfItsARow){

        if(returnSpecifiedPieceIfItsARow){
            if(editorDefinitionPiece.getClass() == RowPiece.class){
                return (RowPiece) editorDefinitionPiece;
            }
        }

        RowPiece foundRowPiece = null;
        ParentDefinition parent = findParentOf(editorDefinitionPiece);

        while(parent != null && parent.editorDefinitionPiece != null && foundRowPiece == null){
            editorDefinitionPiece = parent.editorDefinitionPiece;
            if(parent.editorDefinitionPiece.getClass() == RowPiece.class){
                foundRowPiece = (RowPiece) parent.editorDefinitionPiece;
            }
            else{
                parent = findParentOf(editorDefinitionPiece);
            }
        }
        return foundRowPiece;
    }

    /**
     * Needs at least two tabs. The source tab is taken from the first selected piece. When only
     * one other tab exists it becomes the destination without a prompt. The selection is lifted to
     * row level, removed (which may collapse emptied borders in the old tab) and appended to the
     * end of the destination.
     */
    public void moveToTabbedPane(List<EditorDefinitionPiece> editorDefinitionPieces, MoveToTabbedPaneInteraction moveToTabbedPaneInteraction) {

        if(editorDefinitionPieces.size() == 0){
            // Nothing to do here
            return;
        }
        List<EditorDefinitionPiece> tabbedContentsPieces = getAllTabbedContentsPieces();
        if(tabbedContentsPieces.size() < 2){
            // need at least two to move - since the original pane will also be visible
            return;
        }

        TabContentsPiece oldTabContentsPiece = getTabContentsParent(editorDefinitionPieces.get(0));
        if(oldTabContentsPiece == null){
            return;
        }

        // Removing the source from the candidate list means the remaining size tells whether a
        // prompt is needed.
        tabbedContentsPieces.remove(oldTabContentsPiece);

        TabContentsPiece newContentsPiece;

        if(tabbedContentsPieces.size() == 1){
            newContentsPiece = (TabContentsPiece) tabbedContentsPieces.get(0);
        }
        else{
            newContentsPiece = moveToTabbedPaneInteraction.selectDestinationTabContentsPiece(oldTabContentsPiece, tabbedContentsPieces);
        }

        if(newContentsPiece == null || oldTabContentsPiece == newContentsPiece){
            return;
        }

        List<EditorDefinitionPiece> rowLevelPieces = getRowLevelPieces(editorDefinitionPieces);

        removeInternal(rowLevelPieces);
        addInternal(rowLevelPieces, newContentsPiece, null);
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
        return;
    }

    public interface MoveToTabbedPaneInteraction {
        TabContentsPiece selectDestinationTabContentsPiece(TabContentsPiece oldTabContentsPiece, List tabbedContentsPieces);
    }

    public TabContentsPiece getTabContentsParent(EditorDefinitionPiece editorDefinitionPiece){
        // The loop ends when a root piece is reached, whose parent definition holds no piece.
        for(ParentDefinition parent = findParentOf(editorDefinitionPiece); parent != null && parent.editorDefinitionPiece != null; parent = findParentOf(parent.editorDefinitionPiece)){
            // Returns the nearest tab strictly above the piece. Passing a tab itself gives null,
            // because its parent is the tab set and the climb then stops at root level.
            if(parent.editorDefinitionPiece.getClass() == TabContentsPiece.class){
                return (TabContentsPiece) parent.editorDefinitionPiece;
            }
        }
        return null;
    }

    /**
     * Null unless the first root piece is a tab set with at least one tab.
     */
    public TabContentsPiece getFirstRootTabPiece(){
        if(rootEditorDefinitionPieces.isEmpty()){
            return null;
        }
        EditorDefinitionPiece editorDefinitionPiece = rootEditorDefinitionPieces.get(0);
        if(editorDefinitionPiece.getClass() == TabSetEditorPiece.class){
            if(editorDefinitionPiece.getChildPieces().isEmpty()){
                return null;
            }
            return(TabContentsPiece) editorDefinitionPiece.getChildPieces().get(0);
        }
        return null;
    }

    /**
     * An out-of-range index, or a root that isn't a tab set, gives null rather than an exception.
     */
    public TabContentsPiece getRootTabContentsPiece(int selectedIndex) {
        if(rootEditorDefinitionPieces.isEmpty()){
            return null;
        }
        EditorDefinitionPiece editorDefinitionPiece = rootEditorDefinitionPieces.get(0);
        if(editorDefinitionPiece.getClass() == TabSetEditorPiece.class){
            if(selectedIndex >= editorDefinitionPiece.getChildPieces().size()
                    || selectedIndex < 0){
                return null;
            }
            return (TabContentsPiece) editorDefinitionPiece.getChildPieces().get(selectedIndex);
        }
        else{
            return null;
        }
    }

    /**
     * -1 covers both "no root tab set" and "tab not found".
     */
    public int getIndexOfRootTabContentsPiece(TabContentsPiece tabContentsPiece){
        if(rootEditorDefinitionPieces.isEmpty()){
            return -1;
        }
        EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);

        if(firstEditorDefinitionPiece.getClass() != TabSetEditorPiece.class){
            return -1;
        }
        return firstEditorDefinitionPiece.getChildPieces().indexOf(tabContentsPiece);
    }

    /**
     * Returns a new list, so callers such as moveToTabbedPane can remove entries without touching
     * the tab set.
     */
    private List<EditorDefinitionPiece> getAllTabbedContentsPieces() {
        List<EditorDefinitionPiece> tabbedGroupsPanes = new ArrayList<>();
        if(!rootEditorDefinitionPieces.isEmpty()){
            EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);
            if(firstEditorDefinitionPiece.getClass() == TabSetEditorPiece.class){
                tabbedGroupsPanes.addAll(firstEditorDefinitionPiece.getChildPieces());
            }
        }
        return tabbedGroupsPanes;
    }

    /**
     * Dissolves the row holding the piece: its children become direct children of the row's parent
     * at the row's position, with a non-blank label becoming leading static text. Example: parent
     * [a, R("L",[x,y]), b] gives [a, Text(L), x, y, b].
     */
    public void placeChildrenOnSeparateRows(EditorDefinitionPiece focusedEditorDefinitionPiece) {

        RowPiece rowPiece = findRowParentOf(focusedEditorDefinitionPiece, true);

        if(rowPiece == null){
            return;
        }
        List<EditorDefinitionPiece> piecesToPlaceOnSeparateRows = new ArrayList<>(rowPiece.getChildPieces());

        ParentDefinition parentOfRow = findParentOf(rowPiece);
        // Positions are captured before removal, because removing the children empties the row,
        // which removeFromParent then removes from the parent, and an emptied border can cascade
        // further.
        int indexOfRow = parentOfRow.editorDefinitionPiece.getChildPieces().indexOf(rowPiece);

        ParentDefinition grandParent = findParentOf(parentOfRow.editorDefinitionPiece);
        List<EditorDefinitionPiece> grandParentList = grandParent.editorDefinitionPiece != null ? grandParent.editorDefinitionPiece.getChildPieces() : rootEditorDefinitionPieces;
        int parentIndex = grandParentList.indexOf(parentOfRow.editorDefinitionPiece);

        for(Iterator<EditorDefinitionPiece> iterator = piecesToPlaceOnSeparateRows.iterator(); iterator.hasNext();){
            EditorDefinitionPiece definitionPiece = iterator.next();
            removeFromParent(definitionPiece);
        }
        // Usually a no-op by now, because removing the row's last child already removed the row;
        // it still covers a row that started with no children.
        removeFromParent(rowPiece);


        // Converts the row's old index to "after index" form: 1 becomes 0, so the pieces start
        // where the row was.
        indexOfRow--;

        if(rowPiece.getDisplayNameKey() != null && !rowPiece.getDisplayNameKey().trim().equals("")){
            StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(rowPiece.getDisplayNameKey(), true, false, null);
            piecesToPlaceOnSeparateRows.add(0, staticTextEditorPiece);
        }


        addInternalUltimate(piecesToPlaceOnSeparateRows, parentOfRow.editorDefinitionPiece, indexOfRow);

        // Restores the parent under its grandparent in case the cascade removed it as an empty
        // border or row.
        if(! grandParentList.contains(parentOfRow.editorDefinitionPiece)){
            grandParentList.add(parentIndex, parentOfRow.editorDefinitionPiece);
        }


        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    @Override
    public com.callazo.logicbuilder.foundation.interfaces.PropertyInfo getPropertyInfo(Path propertyPath) {
        return definition.getPropertyInfo(propertyPath, false);
    }

    /**
     * Routed through the four-argument overload with changeType 1, which stores nothing and
     * returns null.
     */
    @Override
    public DisplayedFieldError setPropertyValue(Path pathToProperty, String propertyValue) {
        return setPropertyValue(getPropertyInfo(pathToProperty),pathToProperty,propertyValue, 1);
    }

    @Override
    public DisplayedFieldError setPropertyValue(PropertyInfo propertyInfo, Path pathToProperty, String value, int changeType) {

        return null;
    }

    /**
     * The preview reads the definition's default values, so fields show defaults rather than
     * instance values.
     */
    @Override
    public String getPropertyValue(Path path) {
        return definition.getDefaultValue(path);
    }

    @Override
    public UserDisplayable getUserDisplayable() {
        return null;
    }

    @Override
    public Definition getDefinition() {
        return definition;
    }

    /**
     * Each root piece is copied with copy(true), so edits don't change the pieces held by the
     * definition itself. An empty definition gets one empty BlankPanelPiece, so later code can
     * assume a root piece. Nested rows are then flattened, which flags the editor as modified when
     * anything changed.
     */
    void setDefinition(MicroblockDefinition definition) {
        this.definition = definition;

        // Get the list of editor pieces
        rootEditorDefinitionPieces.clear();

        // Copy them so we don't overwrite the source here.
        for(Iterator<EditorDefinitionPiece> iterator = definition.getEditorDefinitionPieces().iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            rootEditorDefinitionPieces.add(editorDefinitionPiece.copy(true));
        }

        if(rootEditorDefinitionPieces.isEmpty()){
            rootEditorDefinitionPieces.add(new BlankPanelPiece(new ArrayList()));
        }
        cleanupNestedRows();
    }

    public interface ConditionalExpressionInteraction {
        ConditionallyShownInfo editConditionalExpression(ConditionallyShownInfo conditionallyShownInfo);
    }

    /**
     * The pieces gathered are the selected pieces that are conditionally shown, or their nearest
     * conditional ancestors, without duplicates. The first one's condition is edited, and the
     * single returned info object is set on all of them. The evaluator is refreshed so previews
     * use the new condition.
     */
    public void editConditionalExpression(List<EditorDefinitionPiece> editorDefinitionPieces, ConditionalExpressionInteraction conditionalExpressionInteraction) {
        List<ConditionallyShownPiece> conditionallyDisplayedFields =  getConditionallyShownPieces(editorDefinitionPieces);
        if(conditionallyDisplayedFields.size() == 0){
            return;
        }
        ConditionallyShownPiece firstConditionallyShownPiece = conditionallyDisplayedFields.get(0);

        ConditionallyShownInfo newConditionallyShownInfo = conditionalExpressionInteraction
                .editConditionalExpression(firstConditionallyShownPiece.getConditionallyShownInfo());

        if(newConditionallyShownInfo == null){
            // No changes were made
            return;
        }

        for(ConditionallyShownPiece conditionallyShownPiece : conditionallyDisplayedFields){
            conditionallyShownPiece.setConditionallyShownInfo(newConditionallyShownInfo);
        }
        evaluator.refresh();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Gathers every conditionally shown piece in the tree, children before parents.
     */
    public List<ConditionallyShownPiece> getConditionallyShownPieces(){
        List<ConditionallyShownPiece> conditionallyShownPieces = new ArrayList<>();
        fillInConditionallyShownPieces(rootEditorDefinitionPieces, conditionallyShownPieces);
        return conditionallyShownPieces;
    }

    private void fillInConditionallyShownPieces(List<EditorDefinitionPiece> sourceList, List<ConditionallyShownPiece> destinationList) {

        for(EditorDefinitionPiece editorDefinitionPiece : sourceList){
            // First, handle children:
            fillInConditionallyShownPieces(editorDefinitionPiece.getChildPieces(), destinationList);

            //Now, handle this one.
            ConditionallyShownPiece conditionallyShownPiece = getConditionallyShownPiece(editorDefinitionPiece);
            // Pieces inside a conditional container resolve to that container, so duplicates are
            // skipped.
            if(conditionallyShownPiece != null){
                if(!destinationList.contains(conditionallyShownPiece)){
                    destinationList.add(conditionallyShownPiece);
                }
            }
        }
    }

    private List<ConditionallyShownPiece> getConditionallyShownPieces(List<EditorDefinitionPiece> editorDefinitionPieces) {
        List<ConditionallyShownPiece> propertyDisplayedFields = new ArrayList<>();

        for(EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces){
            ConditionallyShownPiece conditionallyShownPiece = getConditionallyShownPiece(editorDefinitionPiece);
            if(conditionallyShownPiece != null){
                if(!propertyDisplayedFields.contains(conditionallyShownPiece)){
                    propertyDisplayedFields.add(conditionallyShownPiece);
                }
            }
        }

        return propertyDisplayedFields;
    }

    /**
     * Returns the piece itself or its nearest conditional ancestor. At root level the
     * ParentDefinition holds null, the next findParentOf(null) returns null and the loop ends.
     */
    private ConditionallyShownPiece getConditionallyShownPiece(EditorDefinitionPiece editorDefinitionPiece) {
        if(editorDefinitionPiece instanceof ConditionallyShownPiece){
            return (ConditionallyShownPiece) editorDefinitionPiece;
        }
        else{
            for(ParentDefinition parent = findParentOf(editorDefinitionPiece); parent != null; parent = findParentOf(parent.editorDefinitionPiece)){
                if(parent.editorDefinitionPiece instanceof ConditionallyShownPiece){
                    return (ConditionallyShownPiece) parent.editorDefinitionPiece;
                }
            }
        }
        return null;
    }

    /**
     * Reports every piece as shown, so the design-time preview lays out all pieces whatever their
     * conditions.
     */
    @Override
    public boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload payload) {
        return true;
    }

    /**
     * The bounds are not used; the sample instance paints itself.
     */
    @Override
    public void paintPreview(Graphics2D graphics, Rectangle bounds) {
        sampleMicroblockInstance.paint(graphics, 1, null,null);
    }

    @Override
    public void notificationOfDisplayedFieldChange(Definitionable changedObject) {

    }

    @Override
    public void notificationFromDisplayedFieldOfChange() {

    }

    /**
     * validateExternalNames must run first: it resets the validator and refills it by building
     * every piece, and only then can getInternalNameErrorLevel read the details. The result is the
     * more severe of the build's own level and the name level.
     */
    ErrorLevel validateEditorDefinition() {
        ValidationDisplayedFieldFactoryInteraction validationDisplayedFieldFactoryInteraction = validateExternalNames();
        ErrorLevel internalNameErrorLevel = getInternalNameErrorLevel();
        ErrorLevel errorLevel = ErrorLevel.getMostSevereErrorLevel(internalNameErrorLevel, validationDisplayedFieldFactoryInteraction.getErrorLevel());
        return errorLevel;
    }

    //Build the editor pieces with a validating interaction so the external name validator sees every piece.
    @NotNull
    private ValidationDisplayedFieldFactoryInteraction validateExternalNames() {
        //First reset to get the initial validation information gathering ready
        externalNameValidator.reset();
        // The interaction collects the error level while the factory builds each piece and reports
        // names to the validator.
        ValidationDisplayedFieldFactoryInteraction validationDisplayedFieldFactoryInteraction = new ValidationDisplayedFieldFactoryInteraction(microblockDefinitionEditor, externalNameValidator);
        displayedFieldFactory.build(this, rootEditorDefinitionPieces, null,
                validationDisplayedFieldFactoryInteraction,
                this,
                //Pass this reference as displayedField editor and
                this,
                null);
        return validationDisplayedFieldFactoryInteraction;
    }

    /**
     * Any external name error gives FATAL and none gives NONE; there is no level in between.
     */
    private ErrorLevel getInternalNameErrorLevel() {
        ErrorLevel errorLevel = ErrorLevel.NONE;
        ExternalNameValidationInteraction validationInteraction = new ExternalNameValidationInteraction();
        //collect the validation details
        externalNameValidator.provideValidationDetails(validationInteraction);
        if (validationInteraction.hasErrors()) {
            //set the error level if any external name errors exist
            errorLevel = ErrorLevel.FATAL;
        }

        return errorLevel;
    }

    /**
     * Reads the validator as it is now without rebuilding, so it reflects the latest
     * validateExternalNames run.
     */
    public String getExternalNameErrorsIfAny() {
        ExternalNameValidationInteraction validationInteraction = new ExternalNameValidationInteraction();
        externalNameValidator.provideValidationDetails(validationInteraction);
        if (validationInteraction.hasErrors()) return validationInteraction.getErrorMessage();

        return null;
    }

    // DisplayedFieldEditor interface:

    @Override
    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece editorDefinitionPiece) {
        return this;
    }

    @Override
    public DisplayedFieldLinker getDisplayedFieldLinker() {
        return displayedFieldLinker;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.add(propertyChangeListener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.remove(propertyChangeListener);
    }

    @Override
    public void removeAllPropertyChangeListeners() {
        propertyChangeListeners.clear();
    }


    /**
     * No built fields are tracked here, so this lookup gives null; hasPropertyDisplayedField
     * searches the piece tree instead.
     */
    @Override
    public PropertyDisplayedField getPropertyDisplayedField(Path path) {
        return null;
    }

    public boolean hasPropertyDisplayedField(Path path){

        return hasPropertyDisplayedFieldRecursive(path, rootEditorDefinitionPieces);
    }

    /**
     * Depth-first search that matches any PropertyDisplayedFieldPiece (or subclass) whose path
     * equals the given one, and stops scanning siblings once a match is found.
     */
    private static boolean hasPropertyDisplayedFieldRecursive(Path path, List<EditorDefinitionPiece> editorDefinitionPieces) {
        boolean hasDisplayedField = false;
        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext() && !hasDisplayedField;){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece instanceof PropertyDisplayedFieldPiece){
                PropertyDisplayedFieldPiece propertyPiece = (PropertyDisplayedFieldPiece) editorDefinitionPiece;
                if(propertyPiece.getPropertyPath().equals(path)){
                    hasDisplayedField = true;
                }
            }
            if(hasPropertyDisplayedFieldRecursive(path, editorDefinitionPiece.getChildPieces())){
                hasDisplayedField = true;
            }
        }
        return hasDisplayedField;
    }

    /**
     * editedObject is not forwarded; each listener receives null in its place.
     */
    public void notifyPropertyChangeListeners(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value) {
        // Notify any property listeners.
        for(PropertyChangeListener propertyChangeListener : propertyChangeListeners){
            propertyChangeListener.propertyChanged(null, path, valueSetIdentifier, value);
        }
    }

    public String getHelpID(EditorDefinitionPiece editorDefinitionPiece) {
        if(!(editorDefinitionPiece instanceof Helpable)){
            return null;
        }
        String oldHelpID = ((Helpable) editorDefinitionPiece).getHelpID();
        return oldHelpID;
    }


    public interface HelpIDInteraction {
        String getHelpID(String helpID);

    }
    /**
     * resetIfNotNull is asked before another definition's different, non-empty help ID is
     * overwritten; false skips that definition.
     */
    public interface SetAllHelpIDInteraction extends HelpIDInteraction {

        boolean resetIfNotNull(MicroblockDefinition microblockDefinition, Helpable helpable, String oldHelpID, String newHelpID);

        boolean hasCanceled();

        void reportProgress(MicroblockDefinition microblockDefinition, int percentage);

        void reportError(String errorMessage);
    }


    /**
     * A missing ID is shown to the prompt as "". An unchanged answer or null returns false, with
     * no modification.
     */
    public boolean setHelpID(EditorDefinitionPiece editorDefinitionPiece, HelpIDInteraction interaction) {
        if(!(editorDefinitionPiece instanceof Helpable)){
            return false;
        }
        Helpable helpable = (Helpable) editorDefinitionPiece;

        String oldHelpID = helpable.getHelpID();

        if(oldHelpID == null){
            oldHelpID = "";
        }

        String newHelpID = interaction.getHelpID(oldHelpID);

        return setHelpIDInternal(helpable, oldHelpID, newHelpID, true);

    }

    /**
     * null means cancel. An empty answer clears the ID and is recorded as null. usedHelpIds drops
     * the old ID and gains the new one before the piece changes, and the editor is notified with
     * the help-change code rather than the layout-change code.
     */
    private boolean setHelpIDInternal(Helpable helpable, String oldHelpID, String newHelpID, boolean requireChange) {
        if(newHelpID == null){
            return false;
        }
        // With requireChange false, the same ID is applied again anyway, so bulk operations still
        // mark and notify.
        if(requireChange && newHelpID.equals(oldHelpID)){
            // no need to update:
            return false;
        }

        if(newHelpID.equals("")){
            newHelpID = null;
        }

        // remove the old one:
        usedHelpIds.remove(oldHelpID);

        // Add the new one:
        if(newHelpID != null){
            usedHelpIds.add(newHelpID);
        }

        helpable.setHelpID(newHelpID);

        microblockDefinitionEditor.validateEditorHelp();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_CHANGE);

        return true;
    }

    /**
     * Returns the worst level found anywhere in the tree.
     */
    ErrorLevel validateHelpIDs() {
        return validateChildHelpIDs(rootEditorDefinitionPieces);
    }

    private ErrorLevel validateChildHelpIDs(List<EditorDefinitionPiece> pieces) {
        ErrorLevel mainErrorLevel = ErrorLevel.NONE;
        for(Iterator<EditorDefinitionPiece> iterator = pieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            ErrorLevel errorLevel = validateHelpID(editorDefinitionPiece);
            ErrorLevel childrenErrorLevel = validateChildHelpIDs(editorDefinitionPiece.getChildPieces());
            mainErrorLevel = ErrorLevel.getMostSevereErrorLevel(mainErrorLevel, errorLevel);
            mainErrorLevel = ErrorLevel.getMostSevereErrorLevel(mainErrorLevel, childrenErrorLevel);
        }
        return mainErrorLevel;
    }

    /**
     * Non-helpable pieces give NONE and a blank or missing ID gives WARNING. Otherwise the ID must
     * exactly match an entry in allHelpIDs or the result is FATAL; trimming is only used for the
     * blank test, so " abc" fails where "abc" passes.
     */
    public ErrorLevel validateHelpID(EditorDefinitionPiece editorDefinitionPiece){

        if(!(editorDefinitionPiece instanceof Helpable)){
            return ErrorLevel.NONE;
        }

        String helpID = ((Helpable) editorDefinitionPiece).getHelpID();
        if(helpID == null || helpID.trim().equals("")){
            return ErrorLevel.WARNING;
        }
        else{
            if(allHelpIDs.contains(helpID)){
                return ErrorLevel.NONE;
            }
            else{
                return ErrorLevel.FATAL;
            }
        }
    }

    /**
     * Both results are reset first, so a fresh walk doesn't add to stale data.
     */
    private void walkPiecesForInformation() {
        usedHelpIds.clear();
        hasHiddenPieces = false;
        walkPiecesForInformation(rootEditorDefinitionPieces);
    }

    /**
     * Collects every non-null help ID (an empty string counts). The visibility check stops once
     * one hidden piece is found, but the walk continues for help IDs.
     */
    private void walkPiecesForInformation(List<EditorDefinitionPiece> pieces) {
        for(Iterator<EditorDefinitionPiece> iterator = pieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece instanceof Helpable){
                String helpID = ((Helpable) editorDefinitionPiece).getHelpID();
                if(helpID != null){
                    usedHelpIds.add(helpID);
                }
            }

            if(!hasHiddenPieces && editorDefinitionPiece instanceof ConditionallyShownPiece){

                ((ConditionallyShownPiece) editorDefinitionPiece).getConditionallyShownInfo();
                if(!isShown((ConditionallyShownPiece) editorDefinitionPiece, new ConditionalPayload(evaluator, defaultValueSetIdentifier))){
                    hasHiddenPieces = true;
                }
            }
            walkPiecesForInformation(editorDefinitionPiece.getChildPieces());
        }
    }

    public boolean isHelpIDUsed(String helpID){
        return usedHelpIds.contains(helpID);
    }

    /**
     * Sets the ID here first, where requireChange false means an unchanged ID still spreads. Then
     * every other definition is visited, and its equivalent piece gets the same ID and is saved.
     * Cancelling the prompt here stops everything before any other definition is visited.
     */
    public void setHelpIDForAllMicroblocks(EditorDefinitionPiece editorDefinitionPiece, final  SetAllHelpIDInteraction interaction) {
        if(!(editorDefinitionPiece instanceof Helpable)){
            return;
        }


        Helpable helpable = (Helpable) editorDefinitionPiece;

        String oldHelpID = helpable.getHelpID();

        if(oldHelpID == null){
            oldHelpID = "";
        }
        final String newHelpID = interaction.getHelpID(oldHelpID);
        if(!setHelpIDInternal(helpable, oldHelpID, newHelpID, false)){
            return;
        }

        // The visitor needs an edit interaction, but no editor is brought forward during the bulk
        // update.
        MicroblockDefinitionEditorService.EditDefinitionInteraction doNothingEditorInteraction = new MicroblockDefinitionEditorService.EditDefinitionInteraction() {
            @Override
            public void makeEditorCurrent(MicroblockDefinitionEditor editor) {

            }
        };
        MicroblockDefinitionEditorService.visitAllMicroblockDefinitions(doNothingEditorInteraction, microblockDefinitionEditor.getLibrarian(), microblockDefinitionEditor.getValidationOptions(),isAdvancedMode, microblockDefinitionEditor.getFrameParentHTMLViewer(), new MicroblockDefinitionEditorService.MicroblockDefinitionsVisitor() {
            @Override
            public boolean hasCanceled() {
                return interaction.hasCanceled();
            }

            @Override
            public void reportProgress(MicroblockDefinition microblockDefinition, int i) {
                interaction.reportProgress(microblockDefinition, i);
            }

            @Override
            public boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition) {
                // Skips this definition by identity, since it was updated above.
                return microblockDefinition != definition;
            }

            @Override
            public void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor editor) {

                EditorDefinitionPiece equivalentEditorDefinitionPiece = editor.getMicroblockDefinitionDisplayedFieldEditor().getEquivalentEditorDefinitionPiece(editorDefinitionPiece, true);
                if(equivalentEditorDefinitionPiece != null){
                    // Found a match!
                    // Save it
                    if(equivalentEditorDefinitionPiece instanceof Helpable){
                        setHelpID(editor, (Helpable) equivalentEditorDefinitionPiece, microblockDefinition, interaction, newHelpID);
                    }
                    else{
                        System.out.println("Found equivalent but its not Helpable and the sought one is. That's odd.");
                    }
                }
            }

            @Override
            public void reportError(String errorMessage) {
                interaction.reportError(errorMessage);
            }
        }, allHelpIDs, defaultValueSetIdentifier);
    }

    /**
     * A differing, non-empty ID in the other definition needs the user's consent; a refusal skips
     * that definition only. Its editor is then flagged and saved with an interaction that always
     * agrees.
     */
    private void setHelpID(MicroblockDefinitionEditor editor, Helpable  helpableEditorDefinitionPiece, MicroblockDefinition microblockDefinition, SetAllHelpIDInteraction interaction, String newHelpID) {

        if(helpableEditorDefinitionPiece.getHelpID() != null &&
                !helpableEditorDefinitionPiece.getHelpID().equals("") &&
                !helpableEditorDefinitionPiece.getHelpID().equals(newHelpID)){


            if(!interaction.resetIfNotNull(microblockDefinition, helpableEditorDefinitionPiece,
                    helpableEditorDefinitionPiece.getHelpID(), newHelpID)){
                return;
            }
        }
        helpableEditorDefinitionPiece.setHelpID(newHelpID);
        editor.setIsModified();
        editor.save(new MicroblockDefinitionEditor.SaveInteraction() {
            @Override
            public boolean saveDefinition(MicroblockDefinition microblockDefinition) {
                return true;
            }
        });

    }

    /**
     * Searches this editor's own tree, so another editor's piece can be matched here.
     */
    private EditorDefinitionPiece getEquivalentEditorDefinitionPiece(EditorDefinitionPiece editorDefinitionPiece, boolean forHelp) {
        return getEquivalentEditorDefinitionPiece(editorDefinitionPiece, rootEditorDefinitionPieces, forHelp);
    }

    /**
     * Depth-first: each piece is tested before its children. When a subtree has no match, the
     * recursive call returns null, the loop condition holds and the search goes on with the next
     * sibling.
     */
    private EditorDefinitionPiece getEquivalentEditorDefinitionPiece(EditorDefinitionPiece soughtEditorDefinitionPiece, List<EditorDefinitionPiece> editorDefinitionPiecesToSearch, boolean forHelp){

        EditorDefinitionPiece equivalentEditorDefinitionPiece = null;

        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPiecesToSearch.iterator(); iterator.hasNext() && equivalentEditorDefinitionPiece == null;){
            equivalentEditorDefinitionPiece = iterator.next();
            if(!equivalentEditorDefinitionPiece.isEquivalent(soughtEditorDefinitionPiece, forHelp)){
                equivalentEditorDefinitionPiece = getEquivalentEditorDefinitionPiece(soughtEditorDefinitionPiece, equivalentEditorDefinitionPiece.getChildPieces(), forHelp);
            }
        }
        return equivalentEditorDefinitionPiece;
    }

    /**
     * Returns false for a null source or when no ID changed; only actual changes flag the editor
     * as modified.
     */
    public boolean copyHelpIDsFrom(MicroblockDefinition sourceMicroblockDefinition) {
        if(sourceMicroblockDefinition == null){
            return false;
        }
        if(!copyHelpIDsFrom(sourceMicroblockDefinition, sourceMicroblockDefinition.getEditorDefinitionPieces())){
            return false;
        }

        microblockDefinitionEditor.setIsModified();
        return true;
    }

    /**
     * Each Helpable source piece gives its ID to our equivalent piece. A null source ID is treated
     * as cancel by setHelpIDInternal, so it never clears ours. Each change also validates and
     * notifies separately.
     */
    private boolean copyHelpIDsFrom(MicroblockDefinition sourceMicroblockDefinition, List<EditorDefinitionPiece> editorDefinitionPieces) {
        boolean changesMade = false;
        for(Iterator<EditorDefinitionPiece> iterator=editorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();

            if(copyHelpIDsFrom(sourceMicroblockDefinition, otherEditorDefinitionPiece.getChildPieces())){
                changesMade = true;
            }

            if(otherEditorDefinitionPiece instanceof Helpable){

                EditorDefinitionPiece ourEquivalentEditorDefinitionPiece = getEquivalentEditorDefinitionPiece(otherEditorDefinitionPiece, rootEditorDefinitionPieces, true);

                if(ourEquivalentEditorDefinitionPiece != null){
                    if(ourEquivalentEditorDefinitionPiece instanceof Helpable){
                        Helpable helpable = (Helpable) ourEquivalentEditorDefinitionPiece;
                        if(setHelpIDInternal(helpable, helpable.getHelpID(), ((Helpable) otherEditorDefinitionPiece).getHelpID(), false)){
                            changesMade = true;
                        }

                    }
                }
            }
        }
        return changesMade;
    }
    /**
     * Never locked; the design-time editor is always editable.
     */
    @Override
    public boolean isLockedFromUser() {
        return false;
    }

    @Override
    public boolean isDesignTime() {
        return true;
    }

    @Override
    public void validate(PropertyDisplayedField propertyDisplayedField) {

    }

    /**
     * The first static text decides the new value, and all the others take it: [bold, plain]
     * becomes [plain, plain], not swapped. Each text piece is replaced by a new one, and each
     * replacement notifies separately.
     */
    public void toggleBoldText(List<EditorDefinitionPiece> selectedEditorPieces) {
        if(selectedEditorPieces.isEmpty()){
            return;
        }
        StaticTextEditorPiece firstStaticTextEditorPiece = getFirstStaticTextEditorPiece(selectedEditorPieces);
        if(firstStaticTextEditorPiece == null){
            return;
        }
        boolean newBoldValue = !firstStaticTextEditorPiece.isBold();

        for(Iterator<EditorDefinitionPiece> iterator= selectedEditorPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece.getClass() == StaticTextEditorPiece.class){
                StaticTextEditorPiece oldStaticTextEditorPiece = (StaticTextEditorPiece) editorDefinitionPiece;
                StaticTextEditorPiece newStaticTextEditorPiece = new StaticTextEditorPiece(oldStaticTextEditorPiece.getDisplayNameKey(), oldStaticTextEditorPiece.isResourceKey(), newBoldValue, oldStaticTextEditorPiece.getColor());
                replace(oldStaticTextEditorPiece, newStaticTextEditorPiece);
            }
        }
    }

    private StaticTextEditorPiece getFirstStaticTextEditorPiece(List<EditorDefinitionPiece> editorPieces) {
        if(editorPieces.isEmpty()){
            return null;
        }

        for(Iterator<EditorDefinitionPiece> iterator= editorPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            if(editorDefinitionPiece.getClass() == StaticTextEditorPiece.class){
                return (StaticTextEditorPiece) editorDefinitionPiece;
            }
        }
        return null;
    }

    /**
     * Works at root level too, using the root list. The new piece is inserted at the old one's
     * index and the old piece is then removed, so the slot is kept. The old piece's children are
     * appended to whatever the new piece already holds.
     */
    private boolean replace(EditorDefinitionPiece oldEditorDefinitionPiece, EditorDefinitionPiece newEditorDefinitionPiece){
        ParentDefinition parentOf = findParentOf(oldEditorDefinitionPiece);
        if(parentOf == null){
            return false;
        }
        List<EditorDefinitionPiece> newParentList;
        if(parentOf.editorDefinitionPiece == null){
            newParentList = rootEditorDefinitionPieces;
        }
        else{
            newParentList = parentOf.editorDefinitionPiece.getChildPieces();
        }
        int index = newParentList.indexOf(oldEditorDefinitionPiece);

        newParentList.add(index, newEditorDefinitionPiece);
        newParentList.remove(oldEditorDefinitionPiece);

        newEditorDefinitionPiece.getChildPieces().addAll(oldEditorDefinitionPiece.getChildPieces());

        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);

        return true;
    }

    /**
     * Switches a row between a label and leading text. Row("Delay",[f]) becomes
     * Row(null,[Text("Delay"), f]), and back again. The reverse needs the first child to be
     * exactly a static text, or nothing happens. Root-level and empty rows are ignored. The row is
     * rebuilt around the same child list and swapped in at its own slot.
     */
    public void toggleRowSentence(EditorDefinitionPiece editorDefinitionPieceOnRow) {
        RowPiece row = findRowParentOf(editorDefinitionPieceOnRow, true);
        if(row == null || row.getChildPieces().isEmpty()){
            return;
        }
        ParentDefinition parent = findParentOf(row);
        if(parent == null || parent.editorDefinitionPiece == null){
            return;
        }
        String newRowDisplayNameKey;
        if(row.getDisplayNameKey() != null && !row.getDisplayNameKey().trim().equals("")){
            // Move the row's label into the row as leading text
            String displayNameKey = row.getDisplayNameKey();
            StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(displayNameKey, true, false, null);
            row.getChildPieces().add(0, staticTextEditorPiece);
            newRowDisplayNameKey = null;
        }
        else{
            // Turn the leading text back into the row's label
            EditorDefinitionPiece firstChild = row.getChildPieces().get(0);
            if(firstChild.getClass() != StaticTextEditorPiece.class){
                return;
            }
            newRowDisplayNameKey = ((StaticTextEditorPiece) firstChild).getDisplayNameKey();
            row.getChildPieces().remove(firstChild);
        }
        RowPiece newRowPiece = new RowPiece(newRowDisplayNameKey, row.getChildPieces());
        addInternal(newRowPiece, parent.editorDefinitionPiece, row);
        parent.editorDefinitionPiece.getChildPieces().remove(row);
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * Turns a titled border or static text into a bold header. The text copy keeps its key and
     * resource flag but loses its colour. Text that isn't already in a row gets an unlabelled row
     * around it; text at root level is replaced without one. Other classes are ignored.
     */
    public void createHeader(EditorDefinitionPiece editorPiece) {
        if(editorPiece.getClass() == TitledBorderEditorPiece.class){
            convertTitledBorderEditorPieceToHeader((TitledBorderEditorPiece) editorPiece);
            return;
        }
        if(editorPiece.getClass() != StaticTextEditorPiece.class){
            return;
        }

        boolean shouldAddRowParent = false;
        ParentDefinition parentOfText = findParentOf(editorPiece);
        if(parentOfText != null && parentOfText.editorDefinitionPiece != null){
            shouldAddRowParent = parentOfText.editorDefinitionPiece.getClass() != RowPiece.class;
        }

        StaticTextEditorPiece selectedTextPiece = (StaticTextEditorPiece) editorPiece;
        StaticTextEditorPiece newTextPiece = new StaticTextEditorPiece(selectedTextPiece.getDisplayNameKey(), selectedTextPiece.isResourceKey(), true, null);

        EditorDefinitionPiece newEditorDefinitionPiece;
        if(shouldAddRowParent){
            newEditorDefinitionPiece = new RowPiece(null, newTextPiece);
        }
        else{
            newEditorDefinitionPiece = newTextPiece;
        }
        replace(editorPiece, newEditorDefinitionPiece);
    }

    /**
     * Example: parent [a, B(T,[x]), c]. The border's index 1 becomes 0, and the header row goes
     * after index 0, giving [a, H, B, c]. B gains a spacer, giving [x, spacer]. remove then
     * promotes x and the spacer after B and drops B, giving [a, H, x, spacer, c].
     */
    private void convertTitledBorderEditorPieceToHeader(TitledBorderEditorPiece titledBorderEditorPiece) {
        StaticTextEditorPiece newTextPiece = new StaticTextEditorPiece(titledBorderEditorPiece.getDisplayNameKey(), true, true, null);
        RowPiece newRowPiece = new RowPiece(null, newTextPiece);

        ParentDefinition parent = findParentOf(titledBorderEditorPiece);
        if(parent == null){
            return;
        }
        int index = -1;
        if(parent.editorDefinitionPiece != null){
            index = parent.editorDefinitionPiece.getChildPieces().indexOf(titledBorderEditorPiece);
        }
        else{
            rootEditorDefinitionPieces.indexOf(titledBorderEditorPiece);
        }
        if(index == -1){
            return;
        }
        // Converts to "after index" form so the header lands in the border's slot, just before it.
        index--;

        // Keep the spacing the border gave once its children are moved up
        titledBorderEditorPiece.getChildPieces().add(new VerticalSpacerEditorPiece());
        addInternal(newRowPiece, parent.editorDefinitionPiece, index);

        List<EditorDefinitionPiece> titledBorderList = new ArrayList<>();
        titledBorderList.add(titledBorderEditorPiece);
        remove(titledBorderList);
    }


    public boolean hasHiddenPieces() {
        return hasHiddenPieces;
    }

    /**
     * Reruns the whole walk, which also rebuilds usedHelpIds, not just the hidden flag.
     */
    void updateHasHiddenPieces() {
        walkPiecesForInformation();
    }

    /**
     * Read-only state is neither kept nor applied in this design-time editor; the setter below
     * does nothing.
     */
    @Override
    public boolean hasReadOnlyProperty(Path propertyPath) {
        return false;
    }

    @Override
    public void setReadOnlyProperty(Path propertyPath, boolean isReadOnly) {

    }

    @Override
    public DisplayedFieldError validateGlobalReferenceName() {
        return null;
    }

    @Override
    public DisplayedFieldError validateGlobalProperty(Path propertyPath) {
        return null;
    }

    /**
     * Labels a property for a selection list: toString gives the expression from getGQLExpression
     * when it is non-empty, or else the property's "value" path.
     */
    public static class CommonPropertyInfo {
        public Property property;
        public Path path;
        public String gql;
        private String toString;

        public CommonPropertyInfo(MicroblockDefinitionEditor editor, Property property) {
            this.property = property;
            gql = editor.getGQLExpression(property, "value");
            String xPath = editor.getXPath(property);
            path = new PathInstance(xPath, "value");

            if(gql != null && !gql.equals("")){
                toString = gql;
            }
            else{
                toString = this.path.toString();
            }

        }

        public String toString(){
            return toString;
        }
    }
    public interface CommonFieldsInteraction {

        CommonDisplayedFieldsToAdd selectACommonDisplayedFieldsToAdd(List<CommonDisplayedFieldsToAdd> choices);

        CommonPropertyInfo selectACommonProperty(String describingString, List<CommonPropertyInfo> commonProperties);

        void reportError(String errorMessage);
    }

    /**
     * Offers three fixed kinds of common fields; the chosen kind adds its own pieces to the given
     * tab or panel through this editor.
     */
    public void addCommonFields(EditorDefinitionPiece tabOrPanelPiece, CommonFieldsInteraction commonFieldsInteraction) {
        List<CommonDisplayedFieldsToAdd> choices = new ArrayList<>();
        choices.add(new AlarmDisplayedFieldsToAdd());
        choices.add(new ObjectIDDisplayedFieldsToAdd());
        choices.add(new TrendDisplayedFieldsToAdd());

        CommonDisplayedFieldsToAdd commonDisplayedFieldsToAdd = commonFieldsInteraction.selectACommonDisplayedFieldsToAdd(choices);

        if(commonDisplayedFieldsToAdd == null){
            return;
        }


        commonDisplayedFieldsToAdd.add(tabOrPanelPiece, microblockDefinitionEditor, this, commonFieldsInteraction);


    }

    /**
     * No properties gives null; exactly one is used without prompting; more than one are wrapped
     * for the chooser, where cancel gives null.
     */
    public Property getStartingPropertyForCommonFields(String describingString, List<Property> properties, CommonFieldsInteraction commonFieldsInteraction)
    {
        if(properties.isEmpty()){
            return null;
        }
        else if(properties.size() == 1){
            return properties.get(0);
        }
        else{

            List<CommonPropertyInfo> commonProperties = new ArrayList<>();
            for(Iterator<Property> iterator = properties.iterator(); iterator.hasNext();){
                Property property = iterator.next();
                commonProperties.add(new MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo(microblockDefinitionEditor, property));
            }
            CommonPropertyInfo commonPropertyInfo = commonFieldsInteraction.selectACommonProperty(describingString, commonProperties);
            if(commonPropertyInfo == null){
                return null;
            }

            return commonPropertyInfo.property;

        }
    }

    /**
     * Appends at the end of the parent's children without re-checking edit order.
     */
    public void addEditorDisplayedFields(EditorDefinitionPiece parentPiece, List<EditorDefinitionPiece> childPieces){
        parentPiece.getChildPieces().addAll(childPieces);
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
    }

    /**
     * FixPathEditor edits a mutable holder. The path is read back right after beginEdit returns,
     * so the edit must be finished by then. An unchanged path leaves everything alone.
     */
    public void correctPath(UnknownPropertyDisplayedField displayedField, FixPathEditor.Interaction interaction) {

        Pathable pathable = new CorrectablePathable(displayedField.getPropertyPath());

        FixPathEditor fixPathEditor = new FixPathEditor(pathable, microblockDefinitionEditor, interaction);

        fixPathEditor.beginEdit();

        // Now, see if the path is different:
        if(pathable.getPath().equals(displayedField.getPropertyPath())){
            // Nothing changed.
            return;
        }

        // Update the path field:
        displayedField.correctPropertyPath(pathable.getPath());

        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);

    }

    @Override
    public void setSerializing(boolean serializing) {

    }

    /**
     * Mutable path holder that FixPathEditor reads and rewrites.
     */
    private class CorrectablePathable implements Pathable{

        Path path;

        public CorrectablePathable(Path path) {
            super();

            this.path = path;
        }

        @Override
        public Path getPath() {
            return path;
        }

        @Override
        public void setPath(Path path) {
            this.path = path;
        }
    }

    /**
     * Found by identity of the field's piece. Only property pieces change, and they are flagged as
     * modified without a change notification.
     */
    public void enableMarkingReadOnlySupport(DisplayedField displayedField, boolean enable) {
        EditorDefinitionPiece piece = getEditorDefinitionPiece(displayedField);
        if(piece != null && piece instanceof PropertyDisplayedFieldPieceInterface){
            PropertyDisplayedFieldPieceInterface propertyDisplayedFieldPiece = (PropertyDisplayedFieldPieceInterface) piece;
            propertyDisplayedFieldPiece.TOOLS_ONLY_setReadOnlyMarkable(enable);

            microblockDefinitionEditor.setIsModified();
        }
    }

    public EditorDefinitionPiece getEditorDefinitionPiece(DisplayedField displayedField) {
        return getEditorDefinitionPiece(rootEditorDefinitionPieces, displayedField);
    }

    /**
     * Depth-first identity match of the field's piece against the tree.
     */
    private EditorDefinitionPiece getEditorDefinitionPiece(List<EditorDefinitionPiece> editorDefinitionPieces, DisplayedField displayedField) {
        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();){

            EditorDefinitionPiece childEditorDefinitionPiece = iterator.next();

            if(displayedField.getDisplayedFieldPiece() == childEditorDefinitionPiece){
                return childEditorDefinitionPiece;
            }
            EditorDefinitionPiece matchingPiece = getEditorDefinitionPiece(childEditorDefinitionPiece.getChildPieces(), displayedField);
            if(matchingPiece != null){
                return matchingPiece;
            }
        }
        return null;
    }

    /**
     * Notifies only when a nested row was actually flattened.
     */
    public void cleanupNestedRows(){
        if(cleanupNestedRows(rootEditorDefinitionPieces)){
            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
        }
    }

    private boolean cleanupNestedRows(List<EditorDefinitionPiece> editorDefinitionPieces) {
        boolean changesMade = false;
        for(Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();){
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();


            if(removeNestedRowPieceChildren(editorDefinitionPiece)){
                changesMade = true;
            }
            if(cleanupNestedRows(editorDefinitionPiece.getChildPieces())){
                changesMade = true;
            }
        }
        return changesMade;
    }

    /**
     * A row directly inside this row is spliced in: its non-blank label becomes leading text, and
     * its children take its place. Example: [a, S("L",[x,y]), b] becomes [a, Text(L), x, y, b].
     * The index moves past the 3 spliced pieces, so the next check is b. An empty, unlabelled S
     * gives index += -1, so the element that slid into its slot is checked next.
     */
    private boolean removeNestedRowPieceChildren(EditorDefinitionPiece editorDefinitionPiece) {
        if(editorDefinitionPiece.getClass() != RowPiece.class){
            return false;
        }

        boolean changesMade = false;

        for(int index = 0; index < editorDefinitionPiece.getChildPieces().size(); index++){
            EditorDefinitionPiece childEditorDefinitionPiece = editorDefinitionPiece.getChildPieces().get(index);
            if(childEditorDefinitionPiece.getClass() == RowPiece.class){
                RowPiece rowToRemove = (RowPiece) childEditorDefinitionPiece;

                if(rowToRemove.getDisplayNameKey() != null && !rowToRemove.getDisplayNameKey().trim().equals("")){
                    StaticTextEditorPiece displayNamePiece = new StaticTextEditorPiece(rowToRemove.getDisplayNameKey(), true, false, null);
                    rowToRemove.getChildPieces().add(0, displayNamePiece);
                }

                editorDefinitionPiece.getChildPieces().remove(rowToRemove);
                editorDefinitionPiece.getChildPieces().addAll(index, childEditorDefinitionPiece.getChildPieces());

                index += childEditorDefinitionPiece.getChildPieces().size() - 1; //add the proper amount of children pieces back to the maximum index

                changesMade = true;

            }
        }
        return changesMade;
    }

    /**
     * The same list given to the constructor, not a copy.
     */
    public List<String> getAllHelpIDs() {
        return allHelpIDs;
    }
}
