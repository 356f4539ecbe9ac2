/*
 * Keeps a working copy of a container's edit order of microblocks and writes it back only when
 * editing ends. Each microblock is wrapped and sent either to the visible list or to the hidden
 * list, according to its definition's property-page flag. Move, cut, paste, index and find
 * operations work only on the visible list; moves and pastes rerun text-microblock validation,
 * which attaches error holders to entries. endEdit either rebuilds the container's order from the
 * visible entries followed by the hidden ones, or restores the mementos recorded by property-page
 * text editors. In both cases it then empties the visible list.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.BackgroundValidationEditor;
import com.callazo.logicbuilder.foundation.validation.TextMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;


/**
 * This class represents the ability to edit an {@link EditOrderContainer edit order.}
 */

public class EditOrderEditor {
    /**
     * This is the resource key of the &quot;Reference Name&quot; field.
     */
    public static final String REFERENCE_NAME_DISPLAY_KEY = "edit-order-reference-name";

    /**
     * Number of extra rows that getPostMoveScrollIndex adds beyond the selection when a buffer is
     * requested; for example, a first selected row of 5 scrolls to row 3.
     */
    private static final int VALIDATION_BUFFER = 2;
    /**
     * Taken from the ValidationService in the constructor; save checks it for null before use.
     */
    private final BackgroundValidationEditor backgroundValidationEditor;

    /**
     * Entries whose definition does not show on the property page; they are never reordered and
     * are appended after the visible entries on save.
     */
    private ReorderableList<MicroblockOrderedObject> nonVisibleObjects;
    /**
     * Visible entries in their displayed order; every index taken or returned by this class refers
     * to this list, not to the container's full order.
     */
    private ReorderableList<MicroblockOrderedObject> workingEditOrder;
    private EditOrderContainer editOrderContainer;
    private ServiceDirector serviceDirector;
    private ValueSetIdentifier valueSetIdentifier;
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private ControlProgram controlProgram;

    /**
     * Receives the mementos from property-page text editors created in editPropertyPageText;
     * endEdit(false) restores them, and save uses their presence to choose the change type.
     */
    private EditOrderUndoList editOrderUndoList = new EditOrderUndoList();
    private TextMicroblockValidator validationStrategy = new TextMicroblockValidator();
    /**
     * Objects flagged by the last cut; they stay in the visible list and are only moved when
     * pasted; after cut this is the caller's own list object.
     */
    private List<OrderedObject> orderedObjectsClipboard;

    /**
     * Builds a new list on every call, holding only the visible microblocks in their current
     * working order.
     */
    public List<Microblock> getWorkingEditOrder() {
        List<Microblock> editOrder = new ArrayList<>();
        for (MicroblockOrderedObject orderedObject : workingEditOrder) {
            editOrder.add(orderedObject.getMicroblock());
        }
        return editOrder;
    }

    public EditOrderEditor(EditOrderContainer editOrderContainer, ServiceDirector serviceDirector, ValueSetIdentifier valueSetIdentifier, DisplayedFieldEditorInfo displayedFieldEditorInfo, ControlProgram controlProgram) {
        this.editOrderContainer = editOrderContainer;
        this.serviceDirector = serviceDirector;
        this.valueSetIdentifier = valueSetIdentifier;
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.controlProgram = controlProgram;
        nonVisibleObjects = new ReorderableList<>();
        workingEditOrder = new ReorderableList<>();
        orderedObjectsClipboard = new ReorderableList<>();
        backgroundValidationEditor = serviceDirector.getService(ValidationService.class).getBackgroundValidationEditor();

        // Relative order inside each list follows the container's order.
        for (Microblock microblock : editOrderContainer.getEditOrder()) {
            MicroblockOrderedObject orderedObject = new MicroblockOrderedObject(microblock);
            if (orderedObject.showsUpOnPropertyPage()) {
                workingEditOrder.add(orderedObject);
            } else {
                nonVisibleObjects.add(orderedObject);
            }
        }

        // Only reports; nothing in the editor depends on its outcome.
        locateDuplicateReferenceNames();

        validateTextMicroblocks();
    }

    /**
     * Compares every ordered pair of microblocks in the container's full order, hidden ones
     * included, skipping a block paired with itself by identity. Two blocks named "x" therefore
     * print "x has duplicates" twice, once from each side. No state changes.
     */
    private void locateDuplicateReferenceNames() {
        for (Microblock microblock : editOrderContainer.getEditOrder()) {
            for (Microblock microblock1 : editOrderContainer.getEditOrder()) {
                if (microblock != microblock1) {
                    if (microblock.getReferenceName().equals(microblock1.getReferenceName())) {
                        System.out.println(microblock.getReferenceName() + " has duplicates");
                    }
                }
            }
        }

    }

    /**
     * Casts the container to LogicBlock, so any other container type fails here with a
     * ClassCastException. Only the visible order is validated.
     */
    private void validateTextMicroblocks() {
        LogicBlock logicBlock = (LogicBlock) editOrderContainer;
        List<ErrorHolder> errorHolders = validationStrategy.validate(logicBlock, getWorkingEditOrder(), valueSetIdentifier);

        // Clears every entry first, so errors caused by an earlier order do not linger after a
        // move.
        for (MicroblockOrderedObject orderedObject : workingEditOrder) {
            orderedObject.setErrorHolder(null);
        }

        if (!errorHolders.isEmpty()) {
            // When several error holders name the same microblock as a source, the one found last
            // in the returned list is kept.
            for (MicroblockOrderedObject orderedObject : workingEditOrder) {
                for (ErrorHolder errorHolder : errorHolders) {
                    if (errorHolder.containsSource(orderedObject.getMicroblock())) {
                        orderedObject.setErrorHolder(errorHolder);
                    }
                }
            }
        }

    }

    /**
     * Represents an object that can be inserted in this edit order.
     */
    public interface OrderedObject {
        Icon getIcon(LanguageInfo languageInfo);

        String getReferenceName();

        void setErrorHolder(ErrorHolder errorHolder);

        boolean hasError();

        Microblock getMicroblock();

        ErrorHolder getErrorHolder();

        boolean isCut();

        boolean showsUpOnPropertyPage();

        List<EditOrderField> getEditOrderFields();

        Evaluator getEvaluator();

    }


    /**
     * The field list and the visibility flag are read from the definition once, at construction;
     * later changes to the definition's flags are not seen here.
     */
    private class MicroblockOrderedObject implements OrderedObject {
        private Microblock microblock;
        private List<EditOrderField> editOrderFields;
        private ErrorHolder errorHolder;
        private boolean cut;
        private boolean showsUpOnPropertyPage;

        public MicroblockOrderedObject(Microblock microblock) {
            this.microblock = microblock;
            this.editOrderFields = microblock.getMicroblockDefinition().getEditOrderFields();
            this.showsUpOnPropertyPage = microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().showsUpOnPropertyPage();
        }

        public List<EditOrderField> getEditOrderFields() {
            return editOrderFields;
        }


        public Icon getIcon(LanguageInfo languageInfo) {
            // The icon comes from the definition's menu image resource key, resolved through the
            // given language.
            return languageInfo.getImageIcon(microblock.getDefinition().getMenuImageResourceKey());
        }

        public String getReferenceName() {
            return microblock.getReferenceName();
        }

        public Evaluator getEvaluator() {
            // The microblock serves as the evaluator that supplies field values during find.
            return microblock;
        }

        public void setErrorHolder(ErrorHolder errorHolder) {
            this.errorHolder = errorHolder;
        }

        public boolean hasError() {
            return errorHolder != null;
        }

        public Microblock getMicroblock() {
            return microblock;
        }

        public ErrorHolder getErrorHolder() {
            return errorHolder;
        }

        @Override
        public boolean showsUpOnPropertyPage() {
            return showsUpOnPropertyPage;
        }

        public boolean isCut() {
            return cut;
        }

        /**
         * Private, so the cut flag changes only through the editor's cut, paste and
         * clearExistingCutItems.
         */
        private void setCut(boolean cut) {
            this.cut = cut;
        }


        @Override
        public String toString() {
            // The short description depends on the editor's value set identifier.
            return microblock.getShortDescription(valueSetIdentifier);
        }
    }


    /**
     * Moves the objects with the list's moveUp, revalidates because errors can depend on position,
     * and returns their new indices in the visible list.
     */
    public int[] moveBefore(List<OrderedObject> orderedObjectsToMove) {

        workingEditOrder.moveUp(orderedObjectsToMove);


        validateTextMicroblocks();
        return workingEditOrder.getIndices(orderedObjectsToMove);
    }


    public int[] moveAfter(List<OrderedObject> orderedObjectsToMove) {
        workingEditOrder.moveDown(orderedObjectsToMove);

        validateTextMicroblocks();
        return workingEditOrder.getIndices(orderedObjectsToMove);
    }


    /**
     * Single-object forms wrap the object in a one-element list and delegate.
     */
    public int[] moveBefore(OrderedObject orderedObjectToMove) {
        List<OrderedObject> orderedObjects = new ArrayList<>();
        orderedObjects.add(orderedObjectToMove);
        return moveBefore(orderedObjects);
    }

    public int[] moveAfter(OrderedObject orderedObjectToMove) {
        List<OrderedObject> orderedObjects = new ArrayList<>();
        orderedObjects.add(orderedObjectToMove);
        return moveAfter(orderedObjects);
    }

    public void cut(OrderedObject orderedObjectToCut) {
        List<OrderedObject> orderedObjects = new ArrayList<>();
        orderedObjects.add(orderedObjectToCut);
        cut(orderedObjects);
    }

    /**
     * Unflags the previously cut objects before storing and flagging the new ones, so only the
     * latest cut shows as cut.
     */
    public void cut(List<OrderedObject> orderedObjectsToCut) {

        clearExistingCutItems();

        orderedObjectsClipboard = orderedObjectsToCut;
        setCut(orderedObjectsToCut, true);
    }

    /**
     * Every clipboard element must be a MicroblockOrderedObject, or the cast throws.
     */
    private void clearExistingCutItems() {
        if (orderedObjectsClipboard == null) {
            return;
        }
        for (OrderedObject anOrderedObjectsClipboard : orderedObjectsClipboard) {
            MicroblockOrderedObject orderedObject = (MicroblockOrderedObject) anOrderedObjectsClipboard;
            orderedObject.setCut(false);
        }
    }

    //returns the new indices of the pasted objects
    public int[] paste(int selectedIndex) {


        // -1 means no selection; the clipboard and its cut flags are then left unchanged.
        if(selectedIndex == -1){
            return null;
        }
        setCut(orderedObjectsClipboard, false);
        // The clipboard objects are moved to the selected index inside the visible list; nothing
        // is added or removed.
        workingEditOrder.moveTo(orderedObjectsClipboard, selectedIndex);

        validateTextMicroblocks();

        // Indices are taken before the clipboard is cleared, because after clearing there is
        // nothing left to look up.
        int[] indices = workingEditOrder.getIndices(orderedObjectsClipboard);

        // Empties the stored list; after a cut this empties the list the caller passed in.
        orderedObjectsClipboard.clear();

        return indices;
    }

    /**
     * Takes a raw list, so every element must be a MicroblockOrderedObject or the cast throws.
     */
    private void setCut(List objectsToCut, boolean cut) {
        for (Object anObjectsToCut : objectsToCut) {
            MicroblockOrderedObject object = (MicroblockOrderedObject) anObjectsToCut;
            object.setCut(cut);
        }
    }

    public void endEdit(boolean save) {
        if (save) {
            save();
        } else {
            // Reorderings never reached the container, so discarding them only needs the
            // property-text mementos undone.
            editOrderUndoList.undo();
        }
        // The visible list is emptied on both paths, so later size and index queries see no
        // entries.
        workingEditOrder.clear();
    }

    /**
     * Rebuilds the container's list with visible entries first, then hidden ones. For example,
     * container [A, h, B] with h hidden and working order [B, A] becomes [B, A, h].
     */
    private void save() {
        editOrderContainer.getEditOrder().clear();
        addOrderedObjectsAsMicroblocks(workingEditOrder);
        addOrderedObjectsAsMicroblocks(nonVisibleObjects);

        // The value passed to setModified is 1 when any property-text memento was recorded and 4
        // otherwise.
        int changeType = 4;

        if (editOrderUndoList.hasMementos()) {
            changeType = 1;
        }

        if (backgroundValidationEditor != null) {
            // Validation of the whole control program is queued rather than run here.
            backgroundValidationEditor.validateLater(controlProgram);
        }

        displayedFieldEditorInfo.setModified(false, changeType);


    }


    /**
     * Adds each wrapped microblock to the container's list in list order; the caller clears that
     * list first.
     */
    private void addOrderedObjectsAsMicroblocks(List<MicroblockOrderedObject> orderedObjects) {
        for (OrderedObject item : orderedObjects) {
            MicroblockOrderedObject orderedObject = (MicroblockOrderedObject) item;
            editOrderContainer.getEditOrder().add(orderedObject.microblock);
        }
    }


    public OrderedObject getOrderedObjectAt(int index) {
        return workingEditOrder.get(index);
    }

    public int getSize() {
        return workingEditOrder.size();
    }

    public boolean canEditPropertyPageText(int index) {
        // Returns false for -1, meaning no selection, or for an index past the end; otherwise the
        // answer is whether the microblock has a well-known property path for property-page text.
        if ((index == -1) || (index >= workingEditOrder.size())) {
            return false;
        }
        MicroblockOrderedObject microblockOrderedObject = workingEditOrder.get(index);

        Path propertyPath = microblockOrderedObject.microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.PROPERTY_PAGE_TEXT);
        return propertyPath != null;
    }

    /**
     * Uses the same guards as canEditPropertyPageText and returns null where that method returns
     * false. The returned editor records its mementos in editOrderUndoList, so endEdit(false) can
     * undo them; displayedFieldEditorInfo fills several parameter roles.
     */
    public DisplayedFieldEditor editPropertyPageText(int selected) {
        if ((selected == -1) || (selected >= workingEditOrder.size())) {
            return null;
        }

        MicroblockOrderedObject microblockOrderedObject = workingEditOrder.get(selected);
        Path propertyPath = microblockOrderedObject.microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.PROPERTY_PAGE_TEXT);
        if (propertyPath == null) {
            return null;
        }

        MicroblockDefinition definition = (MicroblockDefinition) microblockOrderedObject.microblock.getDefinition();
        return definition.createSinglePropertyDisplayedFieldEditor(displayedFieldEditorInfo, propertyPath, editOrderContainer.getLogicList(),
                microblockOrderedObject.microblock, editOrderUndoList, displayedFieldEditorInfo, displayedFieldEditorInfo,
                serviceDirector, valueSetIdentifier, displayedFieldEditorInfo, displayedFieldEditorInfo);
    }


    /**
     * add inserts at the front, so the mementos are kept newest first.
     */
    private class EditOrderUndoList implements UndoList {
        private List<Memento> mementos = new ArrayList<Memento>();

        public void add(Memento memento) {
            mementos.add(0, memento);
        }

        public Iterator<Memento> undoIterator() {
            return mementos.iterator();
        }


        /**
         * Restores newest first, so each step sees the state the later edits left. Dummy
         * collaborators keep the restores from recording new mementos or reporting modification.
         * The list is not cleared afterwards.
         */
        private void undo() {
            DummyUndoList dummyUndoList = new DummyUndoList();
            DummyModifiable dummyModifiable = new DummyModifiable();
            for (Object element : mementos) {
                Memento m = (Memento) element;
                m.restore(dummyUndoList, dummyModifiable);
            }
        }

        private boolean hasMementos() {
            return !mementos.isEmpty();
        }
    }

    /**
     * Drops every memento handed to it, and its undoIterator returns null.
     */
    private class DummyUndoList implements UndoList {
        public void add(Memento memento) {
        }

        public Iterator<Memento> undoIterator() {
            return null;
        }
    }

    /**
     * Reports itself as never modified and ignores setModified.
     */
    private class DummyModifiable implements Modifiable {
        public int getModifiedType() {
            return 0;
        }

        public boolean isModified() {
            return false;
        }

        public void setModified(boolean broadcastEvent, int origin) {
        }
    }


    /**
     * A fixed list of display keys that can be passed to find as findWhere; it includes the value
     * of REFERENCE_NAME_DISPLAY_KEY.
     */
    public List<String> getSearchableFields() {
        List<String> editOrderFields = new ArrayList<String>();

        editOrderFields.add("edit-order-name");
        editOrderFields.add("edit-order-reference-name");
        editOrderFields.add("edit-order-property-page-text");
        editOrderFields.add("type");
        editOrderFields.add("edit-order-description");
        editOrderFields.add("name-ovr-label");
        editOrderFields.add("active-text-label");
        editOrderFields.add("inactive-text-label");
        editOrderFields.add("ocl-text-label");
        return editOrderFields;
    }


    /**
     * Scans forward from startingIndex to the end without wrapping and returns the first matching
     * index, or -1. For example, with 5 entries, a start of 3 and a match only at 4, it returns 4;
     * a start of 5 or more returns -1 at once.
     */
    public int find(String findWhat, String findWhere, ChoiceLord choiceLord, int startingIndex) {
        boolean foundAMatch = false;
        int index = startingIndex;
        while (index < workingEditOrder.size() && !foundAMatch) {
            OrderedObject orderedObject = workingEditOrder.get(index);
            if (isMatchingOrderedObject(orderedObject, findWhat, findWhere, choiceLord)) {
                foundAMatch = true;
            } else {
                index++;
            }
        }

        if (!foundAMatch) {
            return -1;
        } else {
            return index;
        }
    }


    private boolean isMatchingOrderedObject(OrderedObject orderedObject, String findWhat, String findWhere, ChoiceLord choiceLord) {
        boolean isAMatch = false;
        // The reference name is compared directly because it is not one of the entry's edit-order
        // fields.
        if (REFERENCE_NAME_DISPLAY_KEY.equals(findWhere)) {
            return isAMatch(orderedObject.getReferenceName(), findWhat);
        }
        Iterator<EditOrderField> fieldIterator = orderedObject.getEditOrderFields().iterator();
        // Only fields whose display-name key equals findWhere are evaluated, and the loop stops at
        // the first one that matches.
        while (fieldIterator.hasNext() && !isAMatch) {
            EditOrderField editOrderField = fieldIterator.next();
            if (editOrderField.getDisplayNameKey().equals(findWhere)) {
                String value = editOrderField.getValue(orderedObject.getEvaluator(), valueSetIdentifier, choiceLord);
                isAMatch = isAMatch(value, findWhat);
            }
        }

        return isAMatch;
    }

    private boolean isAMatch(String value, String findWhat) {
        // Case-insensitive substring test; an empty findWhat matches any value.
        return value.toLowerCase().contains(findWhat.toLowerCase());
    }


    /**
     * Compares by identity and returns the position in the visible list; a null, hidden or absent
     * microblock gives -1.
     */
    public int getIndexOf(Microblock microblock) {

        if(microblock == null){
            return -1;
        }

        int index = 0;
        for (Object aWorkingEditOrder : workingEditOrder) {
            MicroblockOrderedObject orderedObject = (MicroblockOrderedObject) aWorkingEditOrder;
            if (orderedObject.microblock == microblock) {
                return index;
            } else {
                index++;
            }
        }

        return -1;
    }


    /**
     * newIndex is the position before removal, so moving down decrements it. For example, with [A,
     * B, C, D], moving A to 3 gives 2; removal leaves [B, C, D], and insertion gives [B, C, A, D],
     * placing A just before the entry that was at 3. No revalidation follows.
     */
    public void setIndexOf(Microblock microblock, int newIndex) {

        MicroblockOrderedObject orderedObject = getOrderedObject(microblock);
        if (orderedObject == null) {
            return;
        }

        int oldIndex = getIndexOf(orderedObject);

        if (oldIndex == newIndex) {
            return;
        }

        if (oldIndex < newIndex) {
            newIndex--;
        }

        workingEditOrder.remove(orderedObject);
        workingEditOrder.add(newIndex, orderedObject);
    }

    public int getIndexOf(OrderedObject orderedObject) {
        return workingEditOrder.indexOf(orderedObject);
    }


    /**
     * Identity search over visible entries only; returns null when the microblock is hidden or
     * absent.
     */
    public MicroblockOrderedObject getOrderedObject(Microblock microblock) {
        for (MicroblockOrderedObject aWorkingEditOrder : workingEditOrder) {
            if (aWorkingEditOrder.microblock == microblock) {
                return aWorkingEditOrder;
            }
        }
        return null;
    }

    //if provideBuffer is set, a buffer will be included into the returned index. If ensureFirstVsLastIsVisible is set, the first selected index is used, otherwise the last one.
    public int getPostMoveScrollIndex(int[] selection, boolean ensureFirstVsLastIsVisible, boolean provideBuffer) {
        if (selection == null || selection.length == 0) {
            return -1;
        }
        // Sorts the caller's array in place.
        Arrays.sort(selection);
        int scrollToIndex;
        // For example, selection {7, 3} sorts to {3, 7}. Using the first index with a buffer gives
        // 3 - 2 = 1, clamped at 0. Using the last index with a buffer in a list of 8 gives 7 + 2 =
        // 9, clamped to 7.
        if (ensureFirstVsLastIsVisible) {
            scrollToIndex = selection[0];
            if (provideBuffer) {
                scrollToIndex -= VALIDATION_BUFFER;
                if (scrollToIndex < 0) {
                    scrollToIndex = 0;
                }
            }
        } else {
            scrollToIndex = selection[selection.length - 1];
            if (provideBuffer) {
                scrollToIndex += VALIDATION_BUFFER;
                if (scrollToIndex > getSize() - 1) {
                    scrollToIndex = getSize() - 1;
                }
            }
        }
        return scrollToIndex;
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }


}
