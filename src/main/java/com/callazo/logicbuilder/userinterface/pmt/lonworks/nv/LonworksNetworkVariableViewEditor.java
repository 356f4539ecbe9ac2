/*
 * Provides the Swing table editor for LonWorks network variables, where each row is a
 * NetworkVariableDisplayedFieldUIEditor that belongs to a NetworkVariableSnvtGroup.
 * populatePropertyList fills the shared row list from BACnet editors and hands it to an
 * NVTableModel shown through a TableView. A vertical toolbar adds, removes and reorders rows, and
 * a popup menu offers a starting value and clear-all. Remove and move run in SwingWorkers while
 * blockingParent blocks the UI. Each edit is recorded in localUndoLord as a memento whose restore
 * applies the inverse and pushes the opposite memento, so undo and redo keep alternating. closing
 * keeps mapped rows, drops unmapped ones and saves column visibility preferences.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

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
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.NetworkVarLonValues;
import com.callazo.logicbuilder.foundation.pmt.editors.NetworkVariableSnvtGroup;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.AbstractViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.UIUtility;
import com.callazo.logicbuilder.userinterface.pmt.actions.ClearAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.SetStartingBuildValueAction;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.AbstractLonworksViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ShowHideColumn;
import com.callazo.logicbuilder.userinterface.pmt.table.NVTableModel;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;

/**
 * The Network Variable View/Editor for the lonworks protocol.
 */
public class LonworksNetworkVariableViewEditor extends AbstractLonworksViewEditor implements NetworkVariableDisplayedFieldUIEditor.ElementsChangedObserver {
    /**
     * Row list shared with the table model, which receives it in initialize(ReorderableList).
     * populatePropertyList clears and refills it, and addSnvt uses its size as the append
     * position.
     */
    protected ReorderableList<NetworkVariableDisplayedFieldUIEditor> networkVariableTableProperties;
    private BACnetEditorPopulator baCnetEditorPopulator;
    /**
     * Rebuilt by populatePropertyList only when it receives a non-empty list of BACnet editors. It
     * is passed to every editor that addSnvt creates.
     */
    private MappableBACnetProperties mappableBACnetProperties;
    /**
     * Taken from the foundation in the constructor and handed to each editor that addSnvt creates.
     */
    private ChoiceLord choiceLord;

    /**
     * Stores the collaborators and then builds the whole UI. The populator and microblock list
     * must be assigned before initialize() runs, because initialize passes the populator into the
     * NVTableModel it creates.
     */
    public LonworksNetworkVariableViewEditor(ControlProgramUI controlProgramUI,
            InternationalizationLord internationalizationLord, 
            Foundation foundation, 
            List<MicroblockWithLogicList> mappableMicroblocks, 
            TableSerializer tableSerializer,
            SwingDisplayedFieldUIComponentFactory factory, 
            SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
            PMTUndoLord localUndoLord,
            BlockingParent blockingParent,
            BACnetEditorPopulator baCnetEditorPopulator) {
        super(foundation, controlProgramUI, internationalizationLord, factory, tableSerializer, 
                snvtMetaMicroblockContainer, localUndoLord, blockingParent);

        this.baCnetEditorPopulator = baCnetEditorPopulator;
        this.mappableMicroblocks = mappableMicroblocks;
        choiceLord = foundation.getChoiceLord();


        // Runs after the superclass constructor, so the inherited fields used here (foundation,
        // factory, undo lord, container, blocking parent) are already available.
        initialize();

    }

    /**
     * Builds the table in a fixed order: column keys, anchor columns, the model, then the view
     * built over the model, the toolbar, and finally the column toggles. The model must exist
     * before initialize(list), because that method initializes it and wraps it in a TableView.
     */
    protected void initialize() {
        networkVariableTableProperties = new ReorderableList<NetworkVariableDisplayedFieldUIEditor>();

        // Column order of the table: these fourteen keys go to tableModel.initialize as the header
        // keys, so reordering them reorders the columns.
        tableHeaderKeys = new String[]{
                NetworkVarLonValues.NV_NUMBER.key(),
                NetworkVarLonValues.SNVT.key(),
                NetworkVarLonValues.NETWORK_VARIABLE_NAME.key(),
                NetworkVarLonValues.DIRECTION.key(),
                NetworkVarLonValues.ELEMENT_NAME.key(),
                NetworkVarLonValues.REFRESH_TIME.key(),
                NetworkVarLonValues.PRIORITY.key(),
                NetworkVarLonValues.ACKNOWLEDGE.key(),
                NetworkVarLonValues.DISPLAY_NAME.key(),
                NetworkVarLonValues.OBJECT_TYPE.key(),
                NetworkVarLonValues.OBJECT_NAME.key(),
                NetworkVarLonValues.BACNET_PROPERTY.key(),
                NetworkVarLonValues.UNITS.key(),
                NetworkVarLonValues.DEFAULT_VALUE.key()};

        // Eight of the fourteen columns, identified by enum ordinal rather than by key. Because
        // ordinals follow the declaration order of NetworkVarLonValues, reordering that enum
        // changes which columns these entries refer to.
        anchorValues = new int[]{NetworkVarLonValues.NV_NUMBER.ordinal(),
                                NetworkVarLonValues.SNVT.ordinal(),
                                NetworkVarLonValues.ELEMENT_NAME.ordinal(),
                                NetworkVarLonValues.OBJECT_TYPE.ordinal(),
                                NetworkVarLonValues.OBJECT_NAME.ordinal(),
                                NetworkVarLonValues.BACNET_PROPERTY.ordinal(),
                                NetworkVarLonValues.UNITS.ordinal(),
                                NetworkVarLonValues.DEFAULT_VALUE.ordinal()};

        // The model receives this editor as its last argument, along with the undo lord and
        // container it shares with the toolbar actions and mementos.
        tableModel = new NVTableModel(foundation, controlProgramUI, controlProgram, localUndoLord, languageInfo, factory, snvtMetaMicroblockContainer, mappableBACnetProperties, baCnetEditorPopulator, this);

        // The row list is still empty at this point; rows only arrive through populatePropertyList
        // or addSnvt.
        initialize(networkVariableTableProperties);
        mainPanel.add(buildVerticalToolBar(), BorderLayout.EAST);
        // Called last because the toggles act on the columns of the view that createView has just
        // built.
        createShowHideColumns();
    }

    /**
     * The renderer, editor and popup menu are created first because the TableView constructor
     * takes all three. The key listener is attached only after createView, once the view's table
     * exists.
     */
    @Override
    protected void initialize(ReorderableList mappableProperties) {
        tableCellRenderer = new NvLonTableCellRenderer();
        tableCellEditor = new NvLonTableCellEditor();
        tableModel.initialize(mappableProperties, tableHeaderKeys, languageInfo, false);
        JPopupMenu popupMenu = createPopUpMenu();
        tableView = new TableView(tableModel, tableCellRenderer, tableCellEditor, popupMenu, blockingParent);
        createView();
        tableView.getTable().addKeyListener(new AbstractViewEditor.MyKeyListener(tableModel));
    }

    /**
     * Creates one show/hide toggle per NetworkVarLonValues constant. It then restores each toggle
     * from preferences stored under the constant's name, with true (shown) as the default when
     * nothing has been saved yet. closing writes the values back under the same keys.
     */
    protected void createShowHideColumns() {
        createShowHideColumns(NetworkVarLonValues.values());
        for (Enum key : showHideColumns.keySet()) {
            boolean isShown = PreferencesAssistant.getBoolean(key.name(), true, ShowHideColumn.class);
            showHideColumns.get(key).showColumn(isShown);
        }
    }

    /**
     * Always clears the rows first, so a null or empty argument leaves an empty table and keeps
     * the previous mappableBACnetProperties. Otherwise it rebuilds the mappable properties and
     * lets the model's populator fill the row list. It then pushes the rows to the model, sizes
     * the columns, and registers as observer on every row.
     */
    @Override
    public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {
        networkVariableTableProperties.clear();
        if (baCnetDisplayedFieldUIEditors == null || baCnetDisplayedFieldUIEditors.isEmpty()) {
            return;
        }

        mappableBACnetProperties = new MappableBACnetProperties(baCnetDisplayedFieldUIEditors);
        NetworkVariableViewPopulator networkVariableViewPopulator = ((NVTableModel) tableModel).getNetworkVariableViewPopulator();
        networkVariableViewPopulator.populatePropertyList(networkVariableTableProperties, mappableMicroblocks, mappableBACnetProperties, baCnetDisplayedFieldUIEditors);
        // The model is updated before the columns are sized, so the widths are measured against
        // the new values.
        tableModel.update(networkVariableTableProperties);
        TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());

        // Registration happens after population, so each row created by the populator reports its
        // element changes to elementsChanged.
        for (NetworkVariableDisplayedFieldUIEditor networkVariableTableProperty : networkVariableTableProperties) {
            networkVariableTableProperty.addObserver(this, true);
        }
    }


    /**
     * Builds the east-side toolbar. Remove, move up and move down do their table work in
     * SwingWorkers, with blockingParent blocking input until done() releases it.
     */
    private JToolBar buildVerticalToolBar() {
        JToolBar toolBar = new JToolBar();

        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setFloatable(false);

        JButton addButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "add.png", null, "pmt-add-tooltip", null) {
            @Override
            public void actionPerformed(final ActionEvent e) {

            // addSnvt runs at once and the editor it returns is wrapped in the memento. Undoing
            // that memento removes the same editor again.
            localUndoLord.add(new LonworksNetworkVariableViewEditor.AddSnvtMemento(addSnvt()));
            }
        }, internationalizationLord);

        JButton removeButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "remove.png", null, "pmt-remove-tooltip", null) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Input is blocked before the worker starts; done() unblocks it whether or not
                    // the background work failed.
                    blockingParent.block(true);

                    SwingWorker worker = new SwingWorker() {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        protected Object doInBackground() throws Exception {

                            // Selected rows come back expanded to every child of their groups, so
                            // several entries can share one group.
                            List<AbstractDisplayedFieldUIEditor> propertiesToRemove =
                                getSelectedRowsAsList();
                            // Prevents a group from being removed twice. For example, selecting
                            // two rows of the same group produces one removal and one memento.
                            List<NetworkVariableSnvtGroup> removedGroups = new ArrayList<NetworkVariableSnvtGroup>();
                            // Stays -1 when nothing is removed. Otherwise it ends as the position
                            // returned for the last group removed.
                            Integer index = -1;

                            if (propertiesToRemove != null && propertiesToRemove.size() > 0) {
                                // All removals form one compound undo step. The step is opened
                                // only when something is selected, so an empty selection adds no
                                // undo entry.
                                localUndoLord.startCompoundEdit("deleted-selected-snvts", true);
                                for (int i = 0; i < propertiesToRemove.size(); i++) {
                                    AbstractDisplayedFieldUIEditor property = propertiesToRemove.get(i);
                                    try {
                                        NetworkVariableSnvtGroup group =
                                            ((NetworkVariableDisplayedFieldUIEditor) property).getNetworkVariableSnvtGroup();

                                        if (!removedGroups.contains(group)) {
                                            removedGroups.add(group);
                                            // A group is removed through its first child, and that
                                            // same child is what the memento re-inserts on undo.
                                            NetworkVariableDisplayedFieldUIEditor firstChild = group.getFirstChild();

                                            // removeSnvt returns the row position, which the
                                            // memento keeps as the position to re-insert at.
                                            index = removeSelectedSnvt(firstChild);
                                            localUndoLord.add(new LonworksNetworkVariableViewEditor.RemoveSelectedSnvtsMemento(firstChild, index));
                                        }

                                    } catch (Exception ex) {
                                        // A failure on one row is only printed; the loop continues
                                        // with the remaining rows, and the compound edit is still
                                        // closed afterwards.
                                        ex.printStackTrace();
                                    }

                                }
                                localUndoLord.stopCompoundEdit();
                            }
                            return index;
                        }

                        @Override
                        protected void done() {
                            // Defaults to -1 so that, if get() throws, the exception is swallowed
                            // and no row gets selected.
                            Integer index = -1;
                            try {
                                index = (Integer) get();

                            } catch (Exception e) {

                            }
                            // Reselects the row now sitting at the removed position. For example,
                            // removing row 4 of 5 leaves 4 rows; 4 < 4 is false, so nothing is
                            // selected.
                            if (index >= 0 && index < tableView.getNumberOfRows()) {
                                tableView.addRowSelectionInterval(index, index);
                            }
                            blockingParent.block(false);
                        }
                    };

                    worker.execute();
                }
        }, internationalizationLord);

        // Unlike move down, this has no empty-selection guard, so the worker runs even when
        // nothing is selected. The selection is read on the event thread before blocking and
        // captured as a final list for the worker.
        JButton moveUpButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "move-up.png", "move-up-mnemonic", "move-up-tooltip", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove =
                        getSelectedRowsAsList();

                blockingParent.block(true);

                SwingWorker worker = new SwingWorker() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Object doInBackground() throws Exception {

                        // Returns whether the model actually moved anything.
                        return moveElementsUp(propertiesToMove);
                    }

                    @Override
                    protected void done() {

                        try {
                            // A memento is added only when a move happened, so pressing the button
                            // with nothing that can move (for example, the top row) leaves no undo
                            // entry. If get() throws, no memento is added, but the UI is still
                            // unblocked.
                            Boolean didMove = (Boolean) get();
                            if (didMove)
                                localUndoLord.add(new LonworksNetworkVariableViewEditor.MoveUpMemento(propertiesToMove));

                        } catch (Exception e) {

                        }
                        blockingParent.block(false);
                    }
                };
                worker.execute();
            }
        }, internationalizationLord);

         JButton moveDownButton = UIUtility.createBuilderButton(new InternationalizedAbstractAction(languageInfo, "", "move-down.png", "move-down-mnemonic", "move-down-tooltip", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove =
                        getSelectedRowsAsList();

                // With an empty selection nothing happens and the UI is never blocked.
                if (propertiesToMove != null && propertiesToMove.size() > 0) {

                    blockingParent.block(true);
                    SwingWorker worker = new SwingWorker() {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        protected Object doInBackground() throws Exception {

                            return moveElementsDown(propertiesToMove);
                        }

                        @Override
                        protected void done() {

                            try {
                                // Same rule as move up: only an actual move is recorded for undo.
                                Boolean didMove = (Boolean) get();
                                if (didMove)
                                    localUndoLord.add(new LonworksNetworkVariableViewEditor.MoveDownMemento(propertiesToMove));

                            } catch (Exception e) {

                            }
                            blockingParent.block(false);
                        }
                    };
                    worker.execute();
                }
            }
        }, internationalizationLord);

        // Glue at the top and bottom centres the buttons vertically. A 10-pixel strut sits between
        // each pair of buttons, and a 30-pixel strut separates add/remove from the move buttons.
        toolBar.add(Box.createVerticalGlue());
        toolBar.add(addButton);
        toolBar.add(Box.createVerticalStrut(10));
        toolBar.add(removeButton);
        toolBar.add(Box.createVerticalStrut(30));
        toolBar.add(moveUpButton);
        toolBar.add(Box.createVerticalStrut(10));
        toolBar.add(moveDownButton);
        toolBar.add(Box.createVerticalGlue());

        return toolBar;
    }


    /**
     * Builds the table's context menu: set starting value, a separator, then clear all. Each
     * action receives this editor.
     */
    @Override
    protected JPopupMenu createPopUpMenu() {

        JPopupMenu popUpMenu = new JPopupMenu();

        JMenuItem clearAll = new JMenuItem(new ClearAllAction(languageInfo, "pmt-clear-all", this, blockingParent));
        // The bounds 0 and 4095 go to the action as its allowed range.
        JMenuItem setStartingValueItem = new JMenuItem(new SetStartingBuildValueAction(languageInfo, "pmt-set-starting-value", this, 0, 4095 ));

        popUpMenu.add(setStartingValueItem);
        popUpMenu.addSeparator();
        popUpMenu.add(clearAll);

        // Ends any cell edit in progress each time the menu opens, before a menu action works on
        // the table.
        popUpMenu.addPopupMenuListener(new PopupMenuAdapter() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                tableView.stopCellEditing();

            }
        });

        return popUpMenu;
    }


    /**
     * Stops cell editing first so an open editor isn't left on a row that is being removed. The
     * model performs the removal and returns the row position, which callers store in
     * RemoveSelectedSnvtsMemento.
     */
    private int removeSelectedSnvt(AbstractDisplayedFieldUIEditor tobeRemoved) {
        tableView.stopCellEditing();
        return ((NVTableModel) tableModel).removeSnvt(tobeRemoved, snvtMetaMicroblockContainer);
    }

    /**
     * Inserts at a model position and then refreshes the view. addSnvt uses it to append, and undo
     * uses it to restore a row at its saved position.
     */
    private void insertSnvtEditor(int insertIndex, AbstractDisplayedFieldUIEditor editor) {
        tableModel.insertRow(insertIndex, editor);
        tableView.update();
    }

    /**
     * Creates a new meta property through the container, enables it and wraps it in a new group.
     * It then builds the row editor with a new element property and registers as its observer. The
     * row is appended at the end and returned so the add button can record it for undo.
     */
    private NetworkVariableDisplayedFieldUIEditor addSnvt() {
        SnvtMetaPropertiesEditor snvtMetaPropertiesEditor = snvtMetaMicroblockContainer.createSnvtMetaProperty();
        // The flag is stored as the string "1".
        snvtMetaPropertiesEditor.getEnabled().setValue("1");   // by default created SNVT editor is enabled

        NetworkVariableSnvtGroup networkVariableSnvtGroup = new NetworkVariableSnvtGroup(snvtMetaPropertiesEditor);

        NetworkVariableDisplayedFieldUIEditor editor = new NetworkVariableDisplayedFieldUIEditor(
            snvtMetaMicroblockContainer, languageInfo, snvtMetaPropertiesEditor.getEditor(), 
            factory, localUndoLord, networkVariableSnvtGroup, createSnvtElementProperty(), tableModel, 
            mappableBACnetProperties, choiceLord);

        editor.addObserver(this, true);
        insertSnvtEditor(networkVariableTableProperties.size(), editor);
        return editor;
    }

    /**
     * Looks up the definition registered under the LON_ELEMENT context name. It creates a
     * microblock for the current value set and pairs that microblock's parent with the program's
     * logic list. If the lookup returns another type, the casts throw ClassCastException.
     */
    private SnvtElementPropertiesEditor createSnvtElementProperty() {
        MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(MetaContextID.LON_ELEMENT.getName());
        MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier());
        MicroblockWithLogicList mbWitList = new MicroblockWithLogicList(metaMicroblock.getParent(), controlProgram.getLogicBlock().getLogicList());
        return new SnvtElementPropertiesEditor(mbWitList, metaMicroblock, foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);
    }

    /**
     * Stops editing, then installs an accept-all filter so that getViewProperties covers every
     * row, including rows a filter had hidden. Mapped rows are post-processed and unmapped rows
     * are dropped before the container's own postProcess runs. Column visibility is saved last.
     */
    @Override
    public void closing() {
        tableView.stopCellEditing();

        tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor> () {

            @Override
            public boolean include(AbstractDisplayedFieldUIEditor obj) {
                return true;
            }
        });

        // Unmapped rows are collected first and removed after the loop, because removing during
        // the for-each would throw ConcurrentModificationException.
        List<AbstractDisplayedFieldUIEditor> toBeRemoved = new ArrayList<AbstractDisplayedFieldUIEditor>();
        List<AbstractDisplayedFieldUIEditor> viewProperties = tableModel.getViewProperties();

        for (AbstractDisplayedFieldUIEditor tableProperty : viewProperties) {
            if (((NetworkVariableDisplayedFieldUIEditor) tableProperty).isMapped()) {
                NetworkVariableDisplayedFieldUIEditor networkVariableTableProperty = ((NetworkVariableDisplayedFieldUIEditor) tableProperty);
                networkVariableTableProperty.postProcess(true);

            }

            else {
                toBeRemoved.add(tableProperty);
            }

        }
        viewProperties.removeAll(toBeRemoved);
        // Runs after every mapped row has done its own postProcess.
        snvtMetaMicroblockContainer.postProcess();

        // Saved under the same enum names and class that createShowHideColumns reads.
        for (Enum key : showHideColumns.keySet()) {
            PreferencesAssistant.saveBoolean(key.name(), showHideColumns.get(key).isShown(), ShowHideColumn.class);
        }
    }

    @Override
    public void build() {
        // no op
    }

    @Override
    public Map<Enum, ShowHideColumn> getShowHideColumns() {
        return showHideColumns;
    }

    /**
     * Stops editing, selects the groups, asks the model to move them up, then reselects them so
     * the selection follows the moved rows. Called both from the toolbar worker and from
     * MoveDownMemento when that move is undone.
     */
    public boolean moveElementsUp(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove ) {

        tableView.stopCellEditing();

        selectRows(propertiesToMove);
        boolean didMove = ((NVTableModel)tableModel).moveElementsUp(propertiesToMove);

        selectRows(propertiesToMove);
        return didMove;
    }

    /**
     * Mirror of moveElementsUp. It accepts any List so that MoveUpMemento can pass its stored list
     * to it.
     */
    public boolean moveElementsDown(List<AbstractDisplayedFieldUIEditor> propertiesToMove) {

        tableView.stopCellEditing();

        selectRows(propertiesToMove);
        boolean didMove = ((NVTableModel)tableModel).moveElementsDown(propertiesToMove);
        selectRows(propertiesToMove);
        return didMove;
    }

    /**
     * Maps each selected view row to its editor and adds every child of that editor's group, so
     * selecting one row of a group selects the whole group. The remove handler's removedGroups
     * check guards against handling the same group more than once.
     */
    public ReorderableList<AbstractDisplayedFieldUIEditor> getSelectedRowsAsList() {
        int[] rows = tableView.getTable().getSelectedRows();
        ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove = new ReorderableList<AbstractDisplayedFieldUIEditor>();
        for (int row : rows ) {

            AbstractDisplayedFieldUIEditor property = tableModel.getMappableTableProperty(row);

            NetworkVariableSnvtGroup networkVariableSnvtGroup =
                    ((NetworkVariableDisplayedFieldUIEditor)property).getNetworkVariableSnvtGroup();
            propertiesToMove.addAll(networkVariableSnvtGroup.getChildren());
        }


        return propertiesToMove;
    }

    /**
     * Clears the selection, then adds a one-row selection for each child of each given row's
     * group. The position comes from the model's getRowIndex.
     */
    @Override
    public void selectRows(List<AbstractDisplayedFieldUIEditor> rowsToSelect) {
        tableView.clearSelection();
        for (AbstractDisplayedFieldUIEditor property : rowsToSelect) {
            NetworkVariableSnvtGroup networkVariableSnvtGroup =
                    ((NetworkVariableDisplayedFieldUIEditor)property).getNetworkVariableSnvtGroup();
            for (NetworkVariableDisplayedFieldUIEditor child : networkVariableSnvtGroup.getChildren()) {
                int index = tableModel.getRowIndex(child);
                tableView.addRowSelectionInterval(index, index);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void elementsChanged(NetworkVariableDisplayedFieldUIEditor editor) {
        ((NVTableModel)tableModel).updateElements(editor, snvtMetaMicroblockContainer);

        // Called by the observed row editors. The model updates the rows for the changed editor
        // using the container, and the view is then refreshed so that those changes show.
        tableView.update();
    }


    /**
     * Records an added row. Undo removes the editor and pushes a RemoveSelectedSnvtsMemento
     * holding the position it was removed from, so the next step re-inserts it there.
     */
    private class AddSnvtMemento implements Memento {
        private NetworkVariableDisplayedFieldUIEditor editor;

        public AddSnvtMemento(NetworkVariableDisplayedFieldUIEditor editor) {
            this.editor = editor;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            undoList.add(new LonworksNetworkVariableViewEditor.RemoveSelectedSnvtsMemento(editor, removeSelectedSnvt(editor)));

        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-add-snvt-description");
        }
    }

    /**
     * Records a removed row and its position. Restore re-maps the row's meta property through the
     * container and re-inserts the row only if mapSnvt returns true. It pushes an
     * InsertedSnvtsMemento either way.
     */
    private class RemoveSelectedSnvtsMemento implements Memento {

        private AbstractDisplayedFieldUIEditor propertyToRemove;
        private int index;

        public RemoveSelectedSnvtsMemento(AbstractDisplayedFieldUIEditor propertyToRemove, int index) {
            this.propertyToRemove = propertyToRemove;
            this.index = index;

        }
        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            SnvtMetaPropertiesEditor snvtMetaPropertiesEditor =
                    ((NetworkVariableDisplayedFieldUIEditor)propertyToRemove).getSnvtMetaPropertiesEditor();

            // A false result leaves the row out of the table, although the inverse memento is
            // still recorded.
            if (snvtMetaMicroblockContainer.mapSnvt(snvtMetaPropertiesEditor))
                insertSnvtEditor(index, propertyToRemove);

            undoList.add(new LonworksNetworkVariableViewEditor.InsertedSnvtsMemento(propertyToRemove));
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-remove-snvt-description");
        }
    }

    /**
     * Records a re-inserted row. Restore removes the row again and pushes a
     * RemoveSelectedSnvtsMemento with the new position, so removal and re-insertion can alternate
     * indefinitely.
     */
    private class InsertedSnvtsMemento implements Memento {

        private AbstractDisplayedFieldUIEditor propertyToRemove;

        public InsertedSnvtsMemento(AbstractDisplayedFieldUIEditor propertyToRemove) {
            this.propertyToRemove = propertyToRemove;

        }
        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            // remove the tableProperty and then add a Removed Snvt action so it can be undone
            int removedIndex = removeSelectedSnvt(propertyToRemove);
            undoList.add(new LonworksNetworkVariableViewEditor.RemoveSelectedSnvtsMemento(propertyToRemove, removedIndex));
        }
        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-remove-snvt-description");
        }
    }

    /**
     * Records an upward move. The same list object is kept, so the inverse move acts on exactly
     * the editors that were moved.
     */
    public class MoveUpMemento implements Memento {
        private ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove;

        public MoveUpMemento(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
            this.propertiesToMove = propertiesToMove;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            // The move result is ignored here; the opposite memento is pushed regardless.
            moveElementsDown(propertiesToMove);

            undoList.add(new LonworksNetworkVariableViewEditor.MoveDownMemento(propertiesToMove));
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-move-up-desc");
        }
    }

    /**
     * Mirror of MoveUpMemento: restore moves the stored editors up and pushes a MoveUpMemento for
     * the next step.
     */
    public class MoveDownMemento implements Memento {
        private ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove;

        public MoveDownMemento(ReorderableList<AbstractDisplayedFieldUIEditor> propertiesToMove) {
            this.propertiesToMove = propertiesToMove;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            moveElementsUp(propertiesToMove);
                undoList.add(new LonworksNetworkVariableViewEditor.MoveUpMemento(propertiesToMove));

        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("pmt-move-down-desc");
        }
    }
}
