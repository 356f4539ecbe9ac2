/*
 * Hosts the Modbus points table over a shared reorderable list of Modbus row editors.
 * ModbusViewPopulator refills that list from the BACnet-mapped rows, and the table model is then
 * updated and its columns resized. The bulk actions from the popup menu (build register numbers
 * from a starting value, enable, disable, clear all) and clear-selected each run inside one
 * compound edit on the shared undo lord, so each can be undone as a single step. closing() commits
 * any open edit, removes Modbus meta microblocks from every mappable microblock, lifts any row
 * filter and post-processes every row.
 */
package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.swing.PopupMenuAdapter;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.ModbusValues;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.AbstractViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.actions.ClearAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.DisableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.EnableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.SetStartingBuildValueAction;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.table.TableModel;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;

/**
 * Editor panel for Modbus View.
 */

public class ModbusViewEditor extends AbstractViewEditor {

    /**
     * Microblocks whose Modbus meta microblocks are removed in closing().
     */
    private List<MicroblockWithLogicList> mappableMicroblocks;
    /**
     * Row list handed to both the table model and the populator; the populator clears and refills
     * this same instance, and tableModel.update then picks it up.
     */
    private ReorderableList<ModbusDisplayedFieldUIEditor> displayedFieldUIEditors;
    /**
     * Assigns register numbers to the rows in build().
     */
    private ModbusRegisterNumberBuilder registerNumberBuilder;
    private ModbusViewPopulator viewPopulator;

    public ModbusViewEditor(ControlProgramUI controlProgramUI,
                            InternationalizationLord internationalizationLord,  Foundation foundation,
                            List<MicroblockWithLogicList> mappableMicroblocks, TableSerializer tableSerializer, SwingDisplayedFieldUIComponentFactory factory,
                            PMTUndoLord undoLord, BlockingParent blockingParent) {
        super(foundation, controlProgramUI, internationalizationLord, factory,tableSerializer, blockingParent);
        this.mappableMicroblocks = mappableMicroblocks;
        // Must be assigned before initialize(), which passes it to the populator.
        this.localUndoLord = undoLord;
        initialize();
    }
    
    /**
     * Construct the initial view.
     */
    private void initialize() {
        // Created before the table model, which is built over it.
        displayedFieldUIEditors =  new ReorderableList();

        registerNumberBuilder = new ModbusRegisterNumberBuilder();

        // The renderer maps a column index straight to ModbusValues.values()[column], so these
        // headers must stay in the enum's order.
        final String[] tableHeaderKeys = {
                ModbusValues.ROW_ID.key(),
                ModbusValues.DISPLAY_NAME.key(),
                ModbusValues.READ_ONLY.key(),
                ModbusValues.UNITS.key(),
                ModbusValues.DEFAULT_VALUE.key(),
                ModbusValues.OBJECT_NAME.key(),
                ModbusValues.OBJECT_TYPE.key(),
                ModbusValues.BACNET_PROPERTY.key(),
                ModbusValues.ENABLE.key(),
                ModbusValues.REGISTER_TYPE.key(),
                ModbusValues.REGISTER_NUMBER.key()};

        // Ordinals serve as column indexes here, which also relies on the header order above.
        final int[] anchorValues = {ModbusValues.OBJECT_NAME.ordinal(), ModbusValues.BACNET_PROPERTY.ordinal()};

        tableModel = new TableModel(displayedFieldUIEditors, tableHeaderKeys, languageInfo, false, anchorValues);
        // The popup menu is built here, after tableModel exists; its listener reads tableView only
        // when the menu is about to show.
        tableView =  new TableView(tableModel, new ModbusTableCellRenderer(), new ModbusTableCellEditor(), createPopUpMenu(), null);
        createView();
        createShowOnlyPanel();
        tableView.getTable().addKeyListener(new MyKeyListener(tableModel));

        // Created last, once the table is in place, with the inherited controlProgram and
        // languageInfo.
        viewPopulator = new ModbusViewPopulator(foundation, controlProgramUI, controlProgram, localUndoLord, internationalizationLord,
                                                languageInfo, factory);
    }



    @Override
    protected void showOnlyEnabled(boolean showOnlyEnabled) {

        if (showOnlyEnabled) {
            // Keeps only rows whose Enable field reads "1" in any case; "0" or a blank value hides
            // the row.
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
                @Override
                public boolean include(AbstractDisplayedFieldUIEditor property) {
                    ModbusDisplayedFieldUIEditor modbusProperty = (ModbusDisplayedFieldUIEditor) property;
                    return "1".equalsIgnoreCase(modbusProperty.getEnable().getDisplayedField().getValue());
                }
            });
        } else {
            // An accept-all filter shows every row again.
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
                @Override
                public boolean include(AbstractDisplayedFieldUIEditor property) {
                    return true;
                }
            });
        }
        // Column widths and the search position are refreshed because the set of visible rows just
        // changed.
        TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());
        resetSearchLocation();
    }

    /**
     * Populate the properties table with the properties from the BACnet mapped view.
     */
    public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {

        // A null list leaves the table as it is; an empty list empties it, because the populator
        // clears the rows first.
        if (baCnetDisplayedFieldUIEditors != null) {
            viewPopulator.populateModbusViewList(this, displayedFieldUIEditors, baCnetDisplayedFieldUIEditors);
            tableModel.update(displayedFieldUIEditors);
            TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());
        }
    }

    protected JPopupMenu createPopUpMenu() {

        JPopupMenu popUpMenu = new JPopupMenu();

        JMenuItem enableAllModbusPropertiesItem = new JMenuItem(new EnableAllAction( languageInfo, "pmt-enable-all", this, blockingParent));
        JMenuItem disableAllModbusPropertiesItem = new JMenuItem(new DisableAllAction( languageInfo, "pmt-disable-all", this, blockingParent));
        JMenuItem clearAll = new JMenuItem(new ClearAllAction(languageInfo, "pmt-clear-all", this, blockingParent));

        // The starting value offered by this action is bounded to 1 through 65535.
        JMenuItem setStartingValueItem = new JMenuItem(new SetStartingBuildValueAction(languageInfo,
                                                                                       "pmt-set-starting-value",
                                                                                       this, 1, 65535));
        popUpMenu.add(setStartingValueItem);
        popUpMenu.addSeparator();
        popUpMenu.add(enableAllModbusPropertiesItem);
        popUpMenu.add(disableAllModbusPropertiesItem);
        popUpMenu.addSeparator();
        popUpMenu.add(clearAll);

        popUpMenu.addPopupMenuListener(new PopupMenuAdapter() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Commits any cell edit before the menu opens, so the bulk actions work on the
                // entered value.
                tableView.stopCellEditing();
            }
        });

        return popUpMenu;

    }


    @Override
    public void build() {
        localUndoLord.startCompoundEdit("Build_MODBUS_Registers");
        // Numbers are built over the model's view properties from startingBuildValue inside one
        // compound edit, and update() then refreshes the table.
        registerNumberBuilder.build(tableModel.getViewProperties(), startingBuildValue);
        localUndoLord.stopCompoundEdit();
        update();
    }

    @Override
    public void clearSelected(){

        localUndoLord.startCompoundEdit("Clear_Selected_MODBUS_Registers");
        // View row indexes; the same rows are added back to the selection after clearing, so the
        // user's selection is kept.
        int[] viewRows = tableView.getTable().getSelectedRows();
        clearRows(viewRows);
        localUndoLord.stopCompoundEdit();
        for(int viewRow : viewRows){
            tableView.getTable().addRowSelectionInterval(viewRow,viewRow);
        }
    }

    /**
     * Clear all of the registers in the MODBUS microblocks
     */
    public void clearAll() {
        localUndoLord.startCompoundEdit("pmt-clear-all");
        // The base clear runs inside one compound edit so it undoes in one step.
        super.clearAll();
        localUndoLord.stopCompoundEdit();
    }

    /**
     * Disable each of the properties that are BACnet mapped in the points table
     */
    public void disableAll() {
        localUndoLord.startCompoundEdit("pmt-disable-all");
        // The base change is wrapped in one compound edit, and update() runs after the edit is
        // closed.
        super.disableAll();
        localUndoLord.stopCompoundEdit();
        update();
    }

    /**
     * Enable each of the properties that are BACnet mapped in the points table
     */
    public void enableAll() {
        localUndoLord.startCompoundEdit("pmt-enable-all");
        super.enableAll();
        localUndoLord.stopCompoundEdit();
        update();
    }

    public ReorderableList<ModbusDisplayedFieldUIEditor> getModbusMappedTableProperties(){
        // Returns a new list holding the model's view properties, each cast to the Modbus row
        // type; changing the returned list does not change the model.
        List<AbstractDisplayedFieldUIEditor> properties = tableModel.getViewProperties();
        ReorderableList<ModbusDisplayedFieldUIEditor> tableProperties = new ReorderableList<ModbusDisplayedFieldUIEditor>();

        for (AbstractDisplayedFieldUIEditor property : properties){
            tableProperties.add((ModbusDisplayedFieldUIEditor)property);
        }
        return tableProperties;
    }

    public void closing() {

        // Commits a pending cell edit before the rows are post-processed.
        tableView.stopCellEditing();

        // Clear the Modbus meta microblocks

        for (MicroblockWithLogicList microblockWithLogicList : mappableMicroblocks) {
            microblockWithLogicList.getMicroblock().clearMetaMicroblocks(MetaContextID.MODBUS);
        }

        // Lifts any show-only-enabled filter so the loop below also reaches rows that were hidden.
        tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
            @Override
            public boolean include(AbstractDisplayedFieldUIEditor obj) {
                return true;
            }
        });
        for (AbstractDisplayedFieldUIEditor tableProperty : tableModel.getViewProperties()) {
            tableProperty.postProcess(true);
        }
    }

}
