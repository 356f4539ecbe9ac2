/*
 * Keeps the network variable table's rows grouped by SNVT. Each group of editors sharing one
 * NetworkVariableSnvtGroup sits in contiguous rows, and all rows of a group carry the same network
 * variable number in column 0. Moves shift a whole group past its neighbouring group and then swap
 * the two groups' numbers. Inserting at a position snaps to the start of the group there and adds
 * one to the number of every later group. Group-aware public methods place rows through
 * insertInternal, which calls the base insertRow directly so the snapping and renumbering in this
 * class's insertRow do not run a second time.
 */
package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtOutlet;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.pmt.NetworkVarLonValues;
import com.callazo.logicbuilder.foundation.pmt.editors.BACnetMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.NetworkVariableSnvtGroup;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ElementUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.LonworksNetworkVariableViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.MappableBACnetProperties;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.NetworkVariableDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.NetworkVariableViewPopulator;

import java.util.ArrayList;
import java.util.List;

public class NVTableModel extends TableModel {
    /**
     * Used by updateElements to build a Snvt from the type number chosen in an editor, so that the
     * Snvt's element list decides how many rows the group gets.
     */
    private SnvtOutlet outlet = new SnvtOutlet();
    /**
     * Supplies the first network variable number for an empty table and holds the element and SNVT
     * mappings that removals clear.
     */
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    private NetworkVariableViewPopulator networkVariableViewPopulator;

    public NVTableModel(Foundation foundation, ControlProgramUI controlProgramUI, ControlProgram controlProgram, PMTUndoLord localUndoLord, LanguageInfo languageInfo,
                        SwingDisplayedFieldUIComponentFactory factory, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                        MappableBACnetProperties mappableBACnetProperties, BACnetEditorPopulator baCnetEditorPopulator,
                        LonworksNetworkVariableViewEditor lonworksNetworkVariableViewEditor) {
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        // The populator gets this model itself, and reload later uses it to refill the property
        // list.
        this.networkVariableViewPopulator = new NetworkVariableViewPopulator(foundation, controlProgramUI, controlProgram, localUndoLord, languageInfo, factory, snvtMetaMicroblockContainer, this,
                mappableBACnetProperties, baCnetEditorPopulator, lonworksNetworkVariableViewEditor);
    }

    public NetworkVariableViewPopulator getNetworkVariableViewPopulator() {
        return networkVariableViewPopulator;
    }

    /**
     * Returns false if any selected property is already on row 0, but the other selected
     * properties are still moved. A group is moved only once, even when several of its rows are
     * selected.
     */
    public boolean moveElementsUp(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
        boolean moved = true;
        List<NetworkVariableSnvtGroup> alreadyMoved = new ArrayList<NetworkVariableSnvtGroup>();

        for (AbstractDisplayedFieldUIEditor property : propertiesToMove) {
            int rowIndex = getRowIndex(property);

            if (rowIndex > 0) {

                NetworkVariableSnvtGroup groupToMove = ((NetworkVariableDisplayedFieldUIEditor) property).getNetworkVariableSnvtGroup();

                if (!alreadyMoved.contains(groupToMove)) {

                    AbstractDisplayedFieldUIEditor propertyAbove = getMappableTableProperty(rowIndex - 1);
                    NetworkVariableSnvtGroup groupAbove = ((NetworkVariableDisplayedFieldUIEditor) propertyAbove).getNetworkVariableSnvtGroup();
                    // The target is the first row of the group directly above, so the moving group
                    // jumps over that whole group and never lands inside it.
                    NetworkVariableDisplayedFieldUIEditor propertyToMoveBy = groupAbove.getChildren().get(0);
                    int moveToIndex = getRowIndex(propertyToMoveBy);

                    // Example: the group above fills rows 2 to 4 and the property is on row 5, so
                    // timesToMove is 5 - 2 = 3, and each child is moved up three single rows until
                    // the group starts at row 2.
                    int timesToMove = rowIndex - moveToIndex;

                    List<AbstractDisplayedFieldUIEditor> moveList = new ArrayList<AbstractDisplayedFieldUIEditor>();
                    // The group's children are copied into a new list, so moveUp does not work on
                    // the group's own children list.
                    moveList.addAll(groupToMove.getChildren());

                    for (int j = 0; j < timesToMove; j++) {
                        moveUp(moveList);
                    }
                    // The two groups have swapped places, so their numbers are swapped to keep the
                    // numbers rising down the table.
                    swapNetworkVariableNumbers(property, propertyAbove);
                    alreadyMoved.add(groupToMove);
                }

            } else {
                moved = false;
            }
        }
        return moved;
    }

    /**
     * this method assumes that all values in the collection are from a single contiguous range.
     * As such care must be taken when rows are removed so that an invalid collection is not sent in.
     */
    public boolean moveElementsDown(List<AbstractDisplayedFieldUIEditor> propertiesToMove) {
        // Returns false if any selected property is already on the last row; the others are still
        // moved.
        boolean moved = true;
        List<NetworkVariableSnvtGroup> alreadyMoved = new ArrayList<NetworkVariableSnvtGroup>();

        //we must iterate from bottom to top, otherwise the map will not return values
        //for the selected properties since their placement has changed
        for (int i = propertiesToMove.size() - 1; i >= 0; i--) {
            AbstractDisplayedFieldUIEditor property = propertiesToMove.get(i);
            int rowIndex = getRowIndex(property);
            if (rowIndex < getRowCount() - 1) {
                NetworkVariableSnvtGroup groupToMove = ((NetworkVariableDisplayedFieldUIEditor) property).getNetworkVariableSnvtGroup();

                if (!alreadyMoved.contains(groupToMove)) {

                    AbstractDisplayedFieldUIEditor propertyBelow = getMappableTableProperty(rowIndex + 1);
                    NetworkVariableSnvtGroup networkVariableSnvtGroup = ((NetworkVariableDisplayedFieldUIEditor) propertyBelow).getNetworkVariableSnvtGroup();
                    List<NetworkVariableDisplayedFieldUIEditor> children = networkVariableSnvtGroup.getChildren();
                    // The target is the last row of the group directly below, so the moving group
                    // ends up after that whole group.
                    NetworkVariableDisplayedFieldUIEditor propertyToMoveBy = children.get(children.size() - 1);
                    int moveToIndex = getRowIndex(propertyToMoveBy);

                    // Example: the property is on row 3 and the group below fills rows 4 and 5, so
                    // timesToMove is 5 - 3 = 2 single-row moves down.
                    int timesToMove = moveToIndex - rowIndex;

                    List<AbstractDisplayedFieldUIEditor> moveList = new ArrayList<AbstractDisplayedFieldUIEditor>();
                    moveList.addAll(groupToMove.getChildren());
                    for (int j = 0; j < timesToMove; j++) {
                        moveDown(moveList);
                    }
                    swapNetworkVariableNumbers(property, propertyBelow);

                    alreadyMoved.add(groupToMove);
                }
            } else {
                moved = false;
            }
        }
        return moved;
    }

    /**
     * Both numbers are read before either is written. Writing first would overwrite nvStr1 before
     * it could be given to the second group.
     */
    protected void swapNetworkVariableNumbers(AbstractDisplayedFieldUIEditor property1, AbstractDisplayedFieldUIEditor property2) {
        NetworkVariableSnvtGroup networkVariableSnvtGroup1 = ((NetworkVariableDisplayedFieldUIEditor) property1).getNetworkVariableSnvtGroup();
        NetworkVariableSnvtGroup networkVariableSnvtGroup2 = ((NetworkVariableDisplayedFieldUIEditor) property2).getNetworkVariableSnvtGroup();

        String nvStr1 = ((NetworkVariableDisplayedFieldUIEditor) property1).getNetworkVariableNumber().getDisplayedField().getValue();
        String nvStr2 = ((NetworkVariableDisplayedFieldUIEditor) property2).getNetworkVariableNumber().getDisplayedField().getValue();

        for (NetworkVariableDisplayedFieldUIEditor child : networkVariableSnvtGroup1.getChildren()) {
            child.getNetworkVariableNumber().getDisplayedField().setValue(nvStr2);
        }

        for (NetworkVariableDisplayedFieldUIEditor child : networkVariableSnvtGroup2.getChildren()) {
            child.getNetworkVariableNumber().getDisplayedField().setValue(nvStr1);
        }
    }

    /**
     * Returns the row index that toBeRemoved had before any of its group's rows were removed.
     */
    public int removeSnvt(AbstractDisplayedFieldUIEditor toBeRemoved, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        return removeSnvtInternal(toBeRemoved, snvtMetaMicroblockContainer);
    }

    /**
     * The index is read before the loop because removing rows shifts the rows below them. For the
     * same reason, each child's row is looked up again just before it is removed rather than
     * counted from the first row.
     */
    private int removeRowInternal(AbstractDisplayedFieldUIEditor toBeRemoved, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer, boolean clearChildren) {
        int index = getRowIndex(toBeRemoved);
        NetworkVariableSnvtGroup networkVariableSnvtGroup = ((NetworkVariableDisplayedFieldUIEditor) toBeRemoved).getNetworkVariableSnvtGroup();
        for (NetworkVariableDisplayedFieldUIEditor child : networkVariableSnvtGroup.getChildren()) {
            if (clearChildren) {
                child.clear();
            }
            removeRow(getRowIndex(child));
            // Each element row also loses its mapping in the container. The false argument is
            // passed through unchanged.
            snvtMetaMicroblockContainer.clearElementMapping(child.getSnvtElementProperty(), false);
        }
        return index;
    }

    private int removeSnvtInternal(AbstractDisplayedFieldUIEditor toBeRemoved, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        // The children are not cleared here, so the group's editors keep their values after their
        // rows leave the table.
        int index = removeRowInternal(toBeRemoved, snvtMetaMicroblockContainer, false);
        NetworkVariableSnvtGroup networkVariableSnvtGroup = ((NetworkVariableDisplayedFieldUIEditor) toBeRemoved).getNetworkVariableSnvtGroup();
        snvtMetaMicroblockContainer.unmapSnvtPreservingChildren(networkVariableSnvtGroup.getSnvtMetaPropertiesEditor());
        return index;
    }

    /**
     * Adds modifier to the number of one row per group, starting at startingIndex, then jumps to
     * the next group's first row. startingIndex should therefore be the first row of a group.
     */
    protected void recalculateNetworkVariableNumbers(int startingIndex, int modifier) {
        int nextIndex = startingIndex;
        while (nextIndex < getRowCount()) {
            // Column 0 holds the network variable number component; Integer.parseInt throws if its
            // text is not a whole number.
            ComparableDisplayedFieldUIComponent uiComponent = (ComparableDisplayedFieldUIComponent) getValueAt(nextIndex, 0);
            DisplayedField networkVariableNumberField = uiComponent.getDisplayedField();
            String nvNumStr = networkVariableNumberField.getValue();
            networkVariableNumberField.setValue(Integer.toString(Integer.parseInt(nvNumStr) + modifier));
            // The jump is taken from the group of the current row, so rows inside a group are
            // never visited.
            nextIndex = getNextGroupStart((NetworkVariableDisplayedFieldUIEditor) getMappableTableProperty(nextIndex));
        }
    }

    private int getNextGroupStart(NetworkVariableDisplayedFieldUIEditor editor) {
        NetworkVariableSnvtGroup group = editor.getNetworkVariableSnvtGroup();
        int rowIndex = getRowIndex(group.getLastChild());
        // If the group's last child is not found in the table, the row count is used, so the
        // result is past the end and the renumbering loop stops.
        if (rowIndex == -1) {
            rowIndex = getRowCount();
        }
        return rowIndex + 1;
    }

    @Override
    public void insertRow(int index, AbstractDisplayedFieldUIEditor editorToInsert) {
        // An index at or past the row count appends the editor instead.
        if (index < getRowCount()) {

            //we should never add to a row in the middle of a group of SNVT's, so the correct index will be at the beginning of that group
            AbstractDisplayedFieldUIEditor propertyAtLocation = getMappableTableProperty(index);
            NetworkVariableSnvtGroup networkVariableSnvtGroup = ((NetworkVariableDisplayedFieldUIEditor) propertyAtLocation).getNetworkVariableSnvtGroup();
            NetworkVariableDisplayedFieldUIEditor firstPropertyOfGroup = networkVariableSnvtGroup.getChildren().get(0);
            // Example: index 6 falls in a group that fills rows 5 to 7, so the new rows go in from
            // row 5, and the new group takes row 5's number.
            index = getRowIndex(firstPropertyOfGroup);
            String nvNumStr = lookupNetworkVariableNumber(index);

            NetworkVariableDisplayedFieldUIEditor toInsert = (NetworkVariableDisplayedFieldUIEditor) editorToInsert;
            NetworkVariableSnvtGroup snvtGroup = toInsert.getNetworkVariableSnvtGroup();
            for (NetworkVariableDisplayedFieldUIEditor networkVariableDisplayedFieldUIEditor : snvtGroup.getChildren()) {
                // All children of the new editor's group are inserted in order. Afterwards index
                // points to the first row of the group that was pushed down.
                insertInternal(index++, networkVariableDisplayedFieldUIEditor);
            }

            ComparableDisplayedFieldUIComponent insertedNetworkVariableField = editorToInsert.getUIComponent(0);
            insertedNetworkVariableField.getDisplayedField().setValue(nvNumStr);

            // That group and every group after it move up one number, since the new group took
            // over its old number.
            recalculateNetworkVariableNumbers(index, 1);
        } else {
            appendToEnd(editorToInsert);
        }
    }

    private void appendToEnd(AbstractDisplayedFieldUIEditor abstractEditor) {
        int rowCount = getRowCount();
        // With rows present, the last row's number plus one is used. In an empty table, the
        // starting number minus one is taken here and one is added back on the next line. Example:
        // a starting number of 100 becomes "99", then "100".
        String nvNumStr = rowCount > 0 ? lookupNetworkVariableNumber(rowCount - 1) : Integer.toString(snvtMetaMicroblockContainer.getStartingNetworkVariableNumber() - 1);
        nvNumStr = Integer.toString(Integer.parseInt(nvNumStr) + 1);
        // Only the editor passed in gets a row here; the other children of its group are not
        // inserted.
        insertInternal(getRowCount(), abstractEditor);
        ComparableDisplayedFieldUIComponent insertedNetworkVariableField = abstractEditor.getUIComponent(0);
        insertedNetworkVariableField.getDisplayedField().setValue(nvNumStr);
    }

    /**
     * Returns the text of the number field in column 0 of the given row.
     */
    private String lookupNetworkVariableNumber(int index) {
        ComparableDisplayedFieldUIComponent uiComponent = (ComparableDisplayedFieldUIComponent) getValueAt(index, 0);
        DisplayedField networkVariableNumberField = uiComponent.getDisplayedField();
        return networkVariableNumberField.getValue();
    }

    /**
     * Rebuilds the editor's group after its SNVT type has changed, giving one row per element of
     * the new type at the group's old position.
     */
    public void updateElements(NetworkVariableDisplayedFieldUIEditor editor, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        int rowIndex = getRowIndex(editor);
        // The old rows are cleared and removed, and their mappings are dropped, before the new
        // rows are built.
        removeRowInternal(editor, snvtMetaMicroblockContainer, true);
        String snvtTypeStr = editor.getSnvtType().getDisplayedField().getValue();
        // The type field holds a number that is parsed and looked up with SnvtType.getSnvtType.
        SnvtType snvtType = SnvtType.getSnvtType(Integer.parseInt(snvtTypeStr));
        Snvt snvt = outlet.createSnvt(snvtType);
        List<NetworkVariableDisplayedFieldUIEditor> toBeAdded = new ArrayList<NetworkVariableDisplayedFieldUIEditor>();
        toBeAdded.add(editor);

        // Only the first child is kept in the group, so children of the old type do not remain
        // alongside the new ones.
        removePreviousSnvtsChildren(editor);
        createNewSnvtChildren(editor, snvt, toBeAdded);
        // Every row is inserted at the same index in reverse order, so they end up in list order.
        // Example: [editor, c1, c2] are inserted as c2, then c1, then editor, which leaves editor,
        // c1, c2.
        for (int i = toBeAdded.size() - 1; i >= 0; i--) {
            insertInternal(rowIndex, toBeAdded.get(i));
        }
    }

    /**
     * The editor is reused for element 0, and a copy of the editor is made for each further
     * element. The Snvt is expected to have at least one element, because element 0 is read
     * without a check.
     */
    private void createNewSnvtChildren(NetworkVariableDisplayedFieldUIEditor editor, Snvt snvt, List<NetworkVariableDisplayedFieldUIEditor> toBeAdded) {
        List<Element> elements = snvt.getElements();
        ((ElementUIComponent) editor.getSnvtElement()).setSelectedChoiceIndex(languageInfo.getText(elements.get(0).getNameKey()));
        for (int i = 1; i < elements.size(); i++) {
            NetworkVariableDisplayedFieldUIEditor newEditor = editor.copy();
            ((ElementUIComponent) newEditor.getSnvtElement()).setSelectedChoiceIndex(languageInfo.getText(elements.get(i).getNameKey()));
            toBeAdded.add(newEditor);
        }
    }

    private void removePreviousSnvtsChildren(NetworkVariableDisplayedFieldUIEditor editor) {
        NetworkVariableSnvtGroup networkVariableSnvtGroup = editor.getNetworkVariableSnvtGroup();
        List<NetworkVariableDisplayedFieldUIEditor> groupChildren = networkVariableSnvtGroup.getChildren();
        List<NetworkVariableDisplayedFieldUIEditor> removeChildren = new ArrayList<NetworkVariableDisplayedFieldUIEditor>();
        // The loop starts at 1, so the first child, which is the editor reused for the new type,
        // stays in the group.
        for (int i = 1; i < groupChildren.size(); i++) {
            removeChildren.add(groupChildren.get(i));
        }
        groupChildren.removeAll(removeChildren);
    }

    /**
     * Calls the base insertRow directly and skips this class's override, which would snap the
     * index to a group start and renumber the following groups.
     */
    private void insertInternal(int rowIndex, AbstractDisplayedFieldUIEditor editor) {
        super.insertRow(rowIndex, editor);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the first row of a group accepts edits in the columns that NetworkVarLonValues
        // marks as SNVT properties. On the other rows of the group, those cells are read-only, so
        // the group has just one editable place for its shared SNVT settings.
        NetworkVariableDisplayedFieldUIEditor tableProperty = (NetworkVariableDisplayedFieldUIEditor) getMappableTableProperty(rowIndex);
        boolean notFirstChild = !tableProperty.isFirstChild();

        if (notFirstChild && NetworkVarLonValues.isSnvtProperty(columnIndex)) {
            return false;
        }
        return super.isCellEditable(rowIndex, columnIndex);
    }

    /**
     * If populating throws, the stack trace is printed and the error is not passed on. The table
     * is still told that its data changed, so the view redraws whatever the list now holds.
     */
    public void reload(List<BACnetMetaPropertiesEditor> baCnetMetaPropertiesEditors, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        try {
            networkVariableViewPopulator.populatePropertyList(propertyFilterableList, baCnetMetaPropertiesEditors, snvtMetaMicroblockContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fireTableDataChanged();
    }
}
