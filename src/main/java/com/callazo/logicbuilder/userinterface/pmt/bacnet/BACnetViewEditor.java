/*
 * Runs a Swing table editor over the BACnet-mappable properties of a set of microblocks. The user
 * can show or hide columns, filter to network-visible rows, reorder rows, add or remove optional
 * properties, and build or clear object IDs. The constructor stores its inputs and calls
 * initialize, which has the populator turn the microblocks into rows, wraps them in a
 * BACnetTableModel and TableView, restores column visibility from preferences and adds the
 * toolbar. Each bulk edit runs inside a compound edit on localUndoLord. Moves and add/remove
 * record mementos whose restore applies the inverse change and pushes the opposite memento.
 * closing() commits the work and folds localUndoLord into the control program's undo history as
 * one entry.
 */
package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.swing.PopupMenuAdapter;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.XTableColumnModel;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.AbstractViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.ShowHideColumnsDialog;
import com.callazo.logicbuilder.userinterface.pmt.UIUtility;
import com.callazo.logicbuilder.userinterface.pmt.actions.ClearAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.DisableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.EnableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.SetStartingBuildValueAction;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ShowHideColumn;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ViewEditorShowHideColumnInteraction;
import com.callazo.logicbuilder.userinterface.pmt.table.BACnetTableModel;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Implements ViewEditorShowHideColumnInteraction so that showShowHideColumnDialog can pass this
 * editor to ShowHideColumnsDialog, which reaches the columns through getShowHideColumns.
 */
public class BACnetViewEditor extends AbstractViewEditor implements ViewEditorShowHideColumnInteraction {
    /**
     * The source of the rows built in initialize; closing() also clears the BACnet meta
     * microblocks of each entry.
     */
    private List<MicroblockWithLogicList> mappableMicroblocks;
    private ShowHideColumnsDialog showHideColumnsDialog;

    protected BACnetObjectIdBuilder baCnetObjectIdBuilder;
    protected BACnetEditorPopulator baCnetViewPopulator;
    /**
     * Set only through setSnvtMetaMicroblockContainer, and clearAll dereferences it, so it must be
     * set before clearAll runs.
     */
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;

    /**
     * Header keys in column order. createShowHideColumns pairs column position i with
     * Column.values()[i], and MyShowHideColumn.toString indexes this array by model index, so this
     * order must match the Column enum's declaration order.
     */
    protected String tableHeaderKeys[];
    /**
     * A TreeMap keyed by enum, so iteration follows the enum's ordinal order (Enum's natural
     * ordering); the ADD_REMOVE_PROPERTY column has no entry.
     */
    protected Map<Enum, ShowHideColumn> showHideColumns;

    public BACnetViewEditor(Window owner,
                            ControlProgramUI controlProgramUI,
                            InternationalizationLord internationalizationLord,
                            Foundation foundation,
                            TableSerializer tableSerializer,
                            List<MicroblockWithLogicList> mappableMicroblocks,
                            SwingDisplayedFieldUIComponentFactory factory,
                            PMTUndoLord undoLord, BlockingParent blockingParent) {
        super(foundation, controlProgramUI, internationalizationLord, factory, tableSerializer, blockingParent);
        this.mappableMicroblocks = mappableMicroblocks;

        // Must be assigned before initialize, because the populator and every compound edit there
        // use localUndoLord.
        this.localUndoLord = undoLord;

        initialize(owner);
    }

    /**
     * Order matters: the populator must exist before the rows are built, the model before the
     * TableView, and the TableView before createShowHideColumns reads its column model.
     */
    protected void initialize(Window owner) {
        // Relabels the inherited show-only checkbox, which in this editor filters by the
        // network-visible flag through showOnlyEnabled.
        showOnlyEnabled.setText(languageInfo.getText("show_only_network_visible"));

        baCnetViewPopulator = new BACnetEditorPopulator(
                foundation,
                controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier(),
                controlProgramUI.createDisplayedFieldEditorInfo(controlProgram),
                controlProgram,
                localUndoLord,
                languageInfo,
                factory);

        tableHeaderKeys = new String[]{
                BACnetDisplayedFieldUIEditor.Column.ADD_REMOVE_PROPERTY.key(),
                BACnetDisplayedFieldUIEditor.Column.ROW_ID.key(),
                BACnetDisplayedFieldUIEditor.Column.EXCEL_ID.key(),
                BACnetDisplayedFieldUIEditor.Column.DISPLAY_NAME.key(),
                BACnetDisplayedFieldUIEditor.Column.NETWORK_VISIBLE.key(),
                BACnetDisplayedFieldUIEditor.Column.READ_ONLY.key(),
                BACnetDisplayedFieldUIEditor.Column.UNITS.key(),
                BACnetDisplayedFieldUIEditor.Column.DEFAULT_VALUE.key(),
                BACnetDisplayedFieldUIEditor.Column.OBJECT_NAME.key(),
                BACnetDisplayedFieldUIEditor.Column.OBJECT_TYPE.key(),
                BACnetDisplayedFieldUIEditor.Column.OBJECT_INSTANCE.key(),
                BACnetDisplayedFieldUIEditor.Column.BACNET_PROPERTY.key()};

        // The populator creates one row editor per mappable property and receives this editor as a
        // back-reference.
        ReorderableList<AbstractDisplayedFieldUIEditor> tableProperties = baCnetViewPopulator.populateBACnetView(this, mappableMicroblocks);

        // The enum ordinals are passed as column indices into the model, which lines up only while
        // tableHeaderKeys follows the enum order.
        int[] anchorValues = new int[]{BACnetDisplayedFieldUIEditor.Column.OBJECT_NAME.ordinal(), BACnetDisplayedFieldUIEditor.Column.BACNET_PROPERTY.ordinal()};
        tableModel = new BACnetTableModel(tableProperties, tableHeaderKeys, languageInfo, true, anchorValues);

        TableCellRenderer tableCellRenderer = new BACnetTableCellRenderer();
        TableCellEditor tableCellEditor = new BACnetTableCellEditor();

        // Built before the TableView because the view takes the popup in its constructor.
        JPopupMenu popupMenu = createPopUpMenu();
        tableView = new TableView(tableModel, tableCellRenderer, tableCellEditor, popupMenu, blockingParent);
        tableView.getHeaderRenderer().setToolTipText(languageInfo.getText("ctrl_click_to_sort_cols"));

        createView();
        createShowHideColumns(BACnetDisplayedFieldUIEditor.Column.values());
        createShowOnlyPanel();
        tableView.getTable().addKeyListener(new MyKeyListener(tableModel));

        mainPanel.add(buildVerticalToolBar(), BorderLayout.EAST);

        baCnetObjectIdBuilder = new BACnetObjectIdBuilder();

        showHideColumnsDialog = new ShowHideColumnsDialog(owner, languageInfo);
    }

    /**
     * Builds the right-click menu: set starting value first, then enable/disable all network
     * visible, then clear all, separated into three groups.
     */
    protected JPopupMenu createPopUpMenu() {
        JPopupMenu popUpMenu = new JPopupMenu();
        JMenuItem enableAllShowNetworkVisible = new JMenuItem(new EnableAllAction(languageInfo, "pmt-enable-all-network-visible", this, blockingParent));
        JMenuItem disableAllShowNetworkVisible = new JMenuItem(new DisableAllAction(languageInfo, "pmt-disable-all-network-visible", this, blockingParent));
        JMenuItem clearAll = new JMenuItem(new ClearAllAction(languageInfo, "pmt-clear-all-object-ids", this, blockingParent));
        // The starting build value the action accepts is bounded by the last two arguments, from 1
        // through 9999999.
        JMenuItem setStartingValueItem = new JMenuItem(new SetStartingBuildValueAction(languageInfo, "pmt-set-starting-value", this, 1, 9999999));
        popUpMenu.add(setStartingValueItem);
        popUpMenu.addSeparator();
        popUpMenu.add(enableAllShowNetworkVisible);
        popUpMenu.add(disableAllShowNetworkVisible);
        popUpMenu.addSeparator();
        popUpMenu.add(clearAll);
        // Stopping cell editing when the menu opens commits any half-typed value before a bulk
        // action rewrites rows, so the edit isn't lost or applied on top of the new values.
        popUpMenu.addPopupMenuListener(new PopupMenuAdapter() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                tableView.stopCellEditing();
            }
        });

        return popUpMenu;
    }

    @SuppressWarnings({"unchecked"})
    protected void createShowHideColumns(Enum[] values) {
        showHideColumns = new TreeMap<Enum, ShowHideColumn>();
        XTableColumnModel columnModel = (XTableColumnModel) tableView.getTable().getColumnModel();
        Enumeration<TableColumn> columns = columnModel.getColumns();
        // The first column is consumed here without being wrapped, so no dialog entry can hide it.
        columns.nextElement(); // do not add ADD_REMOVE property column because it should always be visible

        // Starts at 1 because column 0 was skipped; the second column maps to values[1], the third
        // to values[2], and so on.
        int i = 1;
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            showHideColumns.put(values[i++], new MyShowHideColumn(columnModel, column)); // column does not keep a reference to the enum
        }
        for (Enum key : showHideColumns.keySet()) {
            // Only the default differs per column. A preference saved by closing() overrides it;
            // with none saved, EXCEL_ID starts hidden and all other columns start shown.
            Boolean defaultValue = key == BACnetDisplayedFieldUIEditor.Column.EXCEL_ID ? Boolean.FALSE : Boolean.TRUE;  // the EXCEL_ID column is hidden by default
            // The preference key is the enum constant's name, scoped by ShowHideColumn.class, so
            // it is the same key closing() writes.
            boolean isShown = PreferencesAssistant.getBoolean(key.name(), defaultValue, ShowHideColumn.class);
            showHideColumns.get(key).showColumn(isShown);
        }
    }

    private void showShowHideColumnDialog() {
        showHideColumnsDialog.showDialog(this);
    }

    /**
     * Overrides the base checkbox hook so the show-only checkbox filters by network visibility.
     */
    protected void showOnlyEnabled(boolean selected) {
        showOnlyNetworkVisible(selected);
    }

    /**
     * Replaces the model's row filter: with visible true only network-visible rows stay, otherwise
     * every row is shown again.
     */
    public void showOnlyNetworkVisible(boolean visible) {
        if (visible) {
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
                public boolean include(AbstractDisplayedFieldUIEditor property) {
                    BACnetDisplayedFieldUIEditor bacNetProperty = (BACnetDisplayedFieldUIEditor) property;
                    // Matches the displayed value against "true" ignoring case; any other text, or
                    // a null value, excludes the row.
                    return "true".equalsIgnoreCase(bacNetProperty.getNetworkVisible().getDisplayedField().getValue());
                }
            });
        } else {
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
                public boolean include(AbstractDisplayedFieldUIEditor property) {
                    return true;
                }
            });
        }
        // The table is refreshed and the search position reset after the row set changes.
        update();
        resetSearchLocation();
    }

    /**
     * Lays out the east toolbar top to bottom: column-settings gear, glue, move up, a 10-pixel
     * strut, move down, glue; the two glues centre the move buttons vertically.
     */
    private JToolBar buildVerticalToolBar() {
        JToolBar toolBar = new JToolBar();

        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setFloatable(false);

        JButton moveUpButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "move-up.png", "move-up-mnemonic", "move-up-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                // The selected rows are captured as objects rather than indices, so the memento
                // can move the same objects back even if they are no longer at those positions.
                ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove = getSelectedRowsAsList();
                moveElementsUp(propertiesToMove);
                localUndoLord.add(new MoveUpMemento(propertiesToMove));
            }
        }, internationalizationLord);

        JButton moveDownButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "move-down.png", "move-down-mnemonic", "move-down-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove = getSelectedRowsAsList();
                moveElementsDown(propertiesToMove);
                localUndoLord.add(new MoveDownMemento(propertiesToMove));
            }
        }, internationalizationLord);

        JButton showHideButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "gear.png", "pmt-config-mnemonic", "pmt-config-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                showShowHideColumnDialog();
            }
        }, internationalizationLord);

        toolBar.add(showHideButton);
        toolBar.add(Box.createVerticalGlue());
        toolBar.add(moveUpButton);
        toolBar.add(Box.createVerticalStrut(10));
        toolBar.add(moveDownButton);
        toolBar.add(Box.createVerticalGlue());
        return toolBar;
    }

    /**
     * Moves the given row objects up one place, then reselects them so the selection follows the
     * rows. Editing is stopped first so the open cell editor isn't left attached to a row that
     * moved.
     */
    public void moveElementsUp(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
        tableView.stopCellEditing();
        tableModel.moveUp(propertiesToMove);
        selectRows(propertiesToMove);
    }

    /**
     * Mirror of moveElementsUp; the MoveUp and MoveDown mementos rely on the two being exact
     * inverses.
     */
    public void moveElementsDown(List<AbstractDisplayedFieldUIEditor> propertiesToMove) {
        tableView.stopCellEditing();
        tableModel.moveDown(propertiesToMove);
        selectRows(propertiesToMove);
    }

    /**
     * Maps each selected view row to its row object through the model, keeping the selection
     * order; with no selection it returns an empty list.
     */
    public ReorderableList<AbstractDisplayedFieldUIEditor> getSelectedRowsAsList() {
        int rows[] = tableView.getTable().getSelectedRows();
        ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove = new ReorderableList<AbstractDisplayedFieldUIEditor>();
        for (int row : rows) {
            propertiesToMove.add(tableModel.getMappableTableProperty(row));
        }
        return propertiesToMove;
    }

    /**
     * Numbers the rows returned by getViewProperties starting from the inherited
     * startingBuildValue. The compound edit makes all the resulting object ID changes a single
     * undo step.
     */
    public void build() {
        localUndoLord.startCompoundEdit("pmt-build-object-ids");
        baCnetObjectIdBuilder.buildObjectIds(tableModel.getViewProperties(), startingBuildValue);
        localUndoLord.stopCompoundEdit();
        update();
    }

    /**
     * Clears the selected rows as one undo step, then re-adds each captured index to the selection
     * so the same row positions stay highlighted after clearing.
     */
    public void clearSelected() {
        localUndoLord.startCompoundEdit("pmt-clear-selected-object-ids");
        final int[] viewRows = tableView.getTable().getSelectedRows();
        clearRows(viewRows);
        localUndoLord.stopCompoundEdit();
        for (int viewRow : viewRows) {
            tableView.getTable().addRowSelectionInterval(viewRow, viewRow);
        }
    }

    /**
     * Clears the base table's object IDs and the SNVT container's contents within one compound
     * edit, so a single undo restores both.
     */
    public void clearAll() {
        localUndoLord.startCompoundEdit("pmt-clear-all-object-ids");
        super.clearAll();
        snvtMetaMicroblockContainer.clearAll();
        localUndoLord.stopCompoundEdit();
    }

    /**
     * Sets every row's network-visible flag inside one compound edit, then refreshes the table.
     */
    public void enableAll() {
        localUndoLord.startCompoundEdit("pmt-enable-all-network-visible");
        super.enableAll();
        localUndoLord.stopCompoundEdit();
        update();
    }

    public void disableAll() {
        localUndoLord.startCompoundEdit("pmt-disable-all-network-visible");
        super.disableAll();
        localUndoLord.stopCompoundEdit();
        update();
    }

    /**
     * Inserts the row's next available optional property directly below it and returns an
     * AddPropertyMemento; for example, adding at row 3 inserts the new row at index 4. Returns
     * null when the row is out of range or createNextAvailableProperty yields nothing.
     */
    public Memento addOptionalProperty(int row) {
        if (row >= 0 && row < tableModel.getViewProperties().size()) {
            BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = (BACnetDisplayedFieldUIEditor) tableModel.getMappableTableProperty(row);
            BACnetDisplayedFieldUIEditor propertyToAdd = baCnetDisplayedFieldUIEditor.createNextAvailableProperty();
            if (propertyToAdd != null) {
                tableModel.insertRow(row + 1, propertyToAdd);
                return new AddPropertyMemento(propertyToAdd, this);
            }
        }
        return null;
    }

    /**
     * Removes a non-primary row and returns a RemovePropertyMemento that remembers its index for
     * reinsertion. Returns null for an out-of-range row or a primary property, which cannot be
     * removed.
     */
    public Memento removeOptionalProperty(int row) {
        if (row >= 0 && row < tableModel.getViewProperties().size()) {
            BACnetDisplayedFieldUIEditor propertyToRemove = (BACnetDisplayedFieldUIEditor) tableModel.getMappableTableProperty(row);
            if (!propertyToRemove.isPrimary()) {
                BACnetDisplayedFieldUIEditor removedProperty = (BACnetDisplayedFieldUIEditor) tableModel.removeRow(row);
                TableCellEditor editor = tableView.getTable().getCellEditor();
                // The cell editor is stopped only after the row is gone.
                if (editor != null) editor.stopCellEditing();
                return new RemovePropertyMemento(removedProperty, row, this);
            }
        }
        return null;
    }

    public Map<Enum, ShowHideColumn> getShowHideColumns() {
        return showHideColumns;
    }

    /**
     * Returns only rows whose isAssigned is true, in their current order.
     */
    public ReorderableList<BACnetDisplayedFieldUIEditor> getAssignedBACnetMappableProperties() {
        ReorderableList<BACnetDisplayedFieldUIEditor> properties = new ReorderableList<BACnetDisplayedFieldUIEditor>();
        for (AbstractDisplayedFieldUIEditor abstractTablePropertyEditor : tableModel.getViewProperties()) {
            BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = (BACnetDisplayedFieldUIEditor) abstractTablePropertyEditor;
            if (baCnetDisplayedFieldUIEditor.isAssigned()) {
                properties.add(baCnetDisplayedFieldUIEditor);
            }
        }
        return properties;
    }

    /**
     * Every row is cast, so a row that is not a BACnetDisplayedFieldUIEditor would raise
     * ClassCastException here.
     */
    public ReorderableList<BACnetDisplayedFieldUIEditor> getAllBACnetMappableProperties() {
        ReorderableList<BACnetDisplayedFieldUIEditor> properties = new ReorderableList<BACnetDisplayedFieldUIEditor>();
        for (AbstractDisplayedFieldUIEditor abstractTablePropertyEditor : tableModel.getViewProperties()) {
            properties.add((BACnetDisplayedFieldUIEditor) abstractTablePropertyEditor);
        }
        return properties;
    }

    /**
     * Commits the editor's state when it closes. Pending cell edits are committed first, and the
     * BACnet meta microblocks of each source microblock are cleared. Unassigned rows are then
     * filtered out, column visibility is saved and every remaining row is post-processed. Finally
     * the local undo history is folded into the program's.
     */
    public void closing() {
        tableView.stopCellEditing();

        for (MicroblockWithLogicList microblockWithLogicList : mappableMicroblocks) {
            microblockWithLogicList.getMicroblock().clearMetaMicroblocks(MetaContextID.BACNET);
        }

        // The filter is applied before the postProcess loop below, which iterates
        // getViewProperties.
        tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
            public boolean include(AbstractDisplayedFieldUIEditor obj) {
                return ((BACnetDisplayedFieldUIEditor) obj).isAssigned();
            }
        });

        for (Enum key : showHideColumns.keySet()) {
            // Saves under the same enum-name keys that createShowHideColumns reads, so visibility
            // carries over to the next editor.
            PreferencesAssistant.saveBoolean(key.name(), showHideColumns.get(key).isShown(), ShowHideColumn.class);
        }

        for (AbstractDisplayedFieldUIEditor tableProperty : tableModel.getViewProperties()) {
            tableProperty.postProcess(true);
        }

        // Wraps the whole local undo history into one memento on the control program's undo lord,
        // so all edits made in this editor undo together there.
        CompoundMemento compoundMemento = new CompoundMemento(controlProgram.getUndoLord(), new CompoundMemento.Description() {
            public String getDescription(LanguageInfo languageInfo) {
                return languageInfo.getText("PMT_BACnet_Edits");
            }
        });
        compoundMemento.add(localUndoLord);
    }


    /**
     * After the base import, the rows are re-sorted by the EXCEL_ID column; the base's
     * imported-row count is returned unchanged.
     */
    public int serializeIn(File inputFile) throws IOException, ImportFailureException {
        int numberOfImportedRows = super.serializeIn(inputFile);
        tableModel.sort(BACnetDisplayedFieldUIEditor.Column.EXCEL_ID.ordinal());
        return numberOfImportedRows;
    }

    public BACnetEditorPopulator getBaCnetViewPopulator() {
        return baCnetViewPopulator;
    }

    public void setSnvtMetaMicroblockContainer(SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
    }

    /**
     * Ties a visibility flag to one table column. It starts shown, and showColumn updates the
     * column model and the flag together so isShown matches what is displayed.
     */
    protected class MyShowHideColumn implements ShowHideColumn {
        private XTableColumnModel columnModel;
        private TableColumn column;
        private boolean isShown;

        public MyShowHideColumn(XTableColumnModel columnModel, TableColumn column) {
            this.columnModel = columnModel;
            this.column = column;
            this.isShown = true;
        }

        public void showColumn(boolean show) {
            columnModel.setColumnVisible(column, show);
            isShown = show;
        }

        public boolean isShown() {
            return isShown;
        }

        /**
         * Returns the untranslated header key for the column's model index, not the localized
         * header text.
         */
        public String toString() {
            return tableHeaderKeys[column.getModelIndex()];
        }
    }

    /**
     * Undo record for an added optional property; restoring removes it and pushes the resulting
     * RemovePropertyMemento so the change can be redone.
     */
    public class AddPropertyMemento implements Memento {
        private BACnetDisplayedFieldUIEditor propertyToAdd;
        BACnetViewEditor propertiesEditor;

        public AddPropertyMemento(BACnetDisplayedFieldUIEditor propertyToAdd, BACnetViewEditor propertiesEditor) {
            this.propertyToAdd = propertyToAdd;
            this.propertiesEditor = propertiesEditor;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // The row is looked up again because moves or other inserts may have shifted the
            // property since it was added.
            int addedRow = tableModel.getRowIndex(propertyToAdd);
            undoList.add(propertiesEditor.removeOptionalProperty(addedRow));
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-add-description");
        }
    }

    /**
     * Undo record for a removed optional property; restoring reinserts it at its original index
     * and pushes an AddPropertyMemento.
     */
    public class RemovePropertyMemento implements Memento {
        private BACnetDisplayedFieldUIEditor removedProperty;
        int row;
        BACnetViewEditor propertiesEditor;

        public RemovePropertyMemento(BACnetDisplayedFieldUIEditor removedProperty, int removedRow, BACnetViewEditor propertiesEditor) {
            this.removedProperty = removedProperty;
            this.row = removedRow;
            this.propertiesEditor = propertiesEditor;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            if (removedProperty != null) {
                tableModel.insertRow(row, removedProperty);
                undoList.add(new AddPropertyMemento(removedProperty, propertiesEditor));
            }
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-remove-description");
        }
    }

    /**
     * Undoes a move up by moving the same row objects down, then records a MoveDownMemento so the
     * move can be redone.
     */
    public class MoveUpMemento implements Memento {
        private ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove;

        public MoveUpMemento(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
            this.propertiesToMove = propertiesToMove;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            moveElementsDown(propertiesToMove);
            undoList.add(new MoveDownMemento(propertiesToMove));
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-move-up-desc");
        }
    }

    /**
     * Undoes a move down by moving the same rows up, then records a MoveUpMemento for redo.
     */
    public class MoveDownMemento implements Memento {
        private ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove;

        public MoveDownMemento(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
            this.propertiesToMove = propertiesToMove;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            moveElementsUp(propertiesToMove);
            undoList.add(new MoveUpMemento(propertiesToMove));
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-move-down-desc");
        }
    }
}
