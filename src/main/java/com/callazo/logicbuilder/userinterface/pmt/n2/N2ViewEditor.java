package com.callazo.logicbuilder.userinterface.pmt.n2;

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
import com.callazo.logicbuilder.foundation.pmt.N2Values;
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
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This is the main view for the N2 Point mapping tool.
 */
public class N2ViewEditor extends AbstractViewEditor {

    //collective list of all mappable microblocks used to iterate through and apply changes
    private List<MicroblockWithLogicList> mappableMicroblocks;

    // point address builder for updating table (set up final immutable values and send update to table when done)
    private N2PointAddressBuilder pointAddressBuilder;

    //N2 populator
    private N2ViewPopulator viewPopulator;

    //table editors
    private ReorderableList<N2DisplayedFieldUIEditor> n2DisplayedFieldUIEditors;


    /**
     * N2ViewEditor constructor
     *
     * @param controlProgramUI      interface for common interactions with control program UI
     * @param internationalizationLord         internationalization object (used for accessing strings in the correct language)
     * @param foundation              foundation package
     * @param mappableMicroblocks   collective list of all mappable microblocks used to iterate through and apply changes
     * @param tableSerializer       tool to serialize and deserialize strings and integers
     * @param factory               creates and returns UI properties for input/management
     * @param undoLord              a new edit undo life cycle object
     * @param blockingParent        a ui container that extends the BlockingDialog so we have a reference to it as a swing component
     */
    public N2ViewEditor(final ControlProgramUI controlProgramUI,
                        InternationalizationLord internationalizationLord,
                        Foundation foundation,
                        List<MicroblockWithLogicList> mappableMicroblocks,
                        TableSerializer tableSerializer,
                        SwingDisplayedFieldUIComponentFactory factory,
                        PMTUndoLord undoLord,
                        BlockingParent blockingParent) {
        //initialize the super class
        super(foundation, controlProgramUI, internationalizationLord, factory, tableSerializer, blockingParent);

        //collective list of all mappable microblocks used to iterate through and apply changes
        this.mappableMicroblocks = mappableMicroblocks;

        //local edit life cycle
        this.localUndoLord = undoLord;

        //initialize the table editors and properties
        initialize();
    }

    /**
     * Initialization of table editors and properties
     */
    private void initialize() {
        //initialize the table editors and properties
        n2DisplayedFieldUIEditors = new ReorderableList<N2DisplayedFieldUIEditor>();

        //initialize the point address builder instance to build and update table entries
        pointAddressBuilder = new N2PointAddressBuilder();

        //key names pulled from language packet, we're using defined enumeration to assist with the lookups from table
        String keys[] = {N2Values.ROW_ID.key(),
                N2Values.DISPLAY_NAME.key(),
                N2Values.READ_ONLY.key(),
                N2Values.UNITS.key(),
                N2Values.DEFAULT_VALUE.key(),
                N2Values.OBJECT_NAME.key(),
                N2Values.OBJECT_TYPE.key(),
                N2Values.BACNET_PROPERTY.key(),
                N2Values.ENABLE.key(),
                N2Values.POINT_TYPE.key(),
                N2Values.POINT_ADDRESS.key()
        };

        //define the anchor locations so that hidden values change relative to these values
        int[] anchorValues = new int[]{N2Values.OBJECT_NAME.ordinal(), N2Values.BACNET_PROPERTY.ordinal()};

        //initialize the n2 view populator
        viewPopulator = new N2ViewPopulator(foundation, controlProgramUI, controlProgram, localUndoLord, internationalizationLord, languageInfo, factory);

        //table model and view setup
        tableModel = new TableModel(n2DisplayedFieldUIEditors, keys, languageInfo, false, anchorValues);

        //custom table renderer and editor
        TableCellRenderer tableCellRenderer = new N2TableCellRenderer();
        // The renderer and editor are paired so displayed and edited cells use the same N2
        // component types.
        TableCellEditor tableCellEditor = new N2TableCellEditor();

        //custom pop up menu
        JPopupMenu popupMenu = createPopUpMenu();

        //table view
        tableView = new TableView(tableModel, tableCellRenderer, tableCellEditor, popupMenu, null);

        //custom view for N2
        createView();

        //create the show only panel
        createShowOnlyPanel();

        //add key listener for on demand row deletions
        tableView.getTable().addKeyListener(new AbstractViewEditor.MyKeyListener(tableModel));
    }

    /**
     * Changes visibility of rows based on enabled state
     * @param showOnlyEnabled - flag to determine if all rows are to be shown or only enabled rows
     */
    @Override
    protected void showOnlyEnabled(boolean showOnlyEnabled) {
        //check to see if we should only show enabled rows
        if (showOnlyEnabled) {
            // The filter reads the enable field on every row, so changes to it only show after the
            // filter is applied again.
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {

                @Override
                public boolean include(AbstractDisplayedFieldUIEditor property) {
                    // Safe cast only because this model is built from the N2 editors list alone.
                    N2DisplayedFieldUIEditor n2property = (N2DisplayedFieldUIEditor) property;

                    //only return enabled rows
                    return ("1".equalsIgnoreCase(n2property.getEnable().getDisplayedField().getValue()));
                }

            });
        } else {
            tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {

                // An accept-all filter is how the view is reset to show every row.
                @Override
                public boolean include(AbstractDisplayedFieldUIEditor view) {
                    //no filter, show everything
                    return true;
                }

            });
        }

        //resize columns to fit data
        TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());

        //a change has been made, resetting the search location
        resetSearchLocation();
    }

    /**
     * Menu order: starting value, then enable/disable, then clear all, split by separators.
     */
    @Override
    protected JPopupMenu createPopUpMenu(){
        //add the default actions
        JPopupMenu popUpMenu = new JPopupMenu();

        //enable all N2 properties
        JMenuItem enableAllN2PropertiesItem = new JMenuItem(new EnableAllAction(languageInfo, "pmt-enable-all", this, blockingParent));

        //disable all N2 properties
        JMenuItem disableAllN2PropertiesItem = new JMenuItem(new DisableAllAction(languageInfo, "pmt-disable-all", this, blockingParent));

        //clear all N2 properties
        JMenuItem clearAll = new JMenuItem(new ClearAllAction(languageInfo, "pmt-clear-all", this, blockingParent));

        //set starting value
        JMenuItem setStartingValueItem = new JMenuItem(new SetStartingBuildValueAction(languageInfo, "pmt-set-starting-value", this, 1, 255));

        //add the actions to the pop up menu
        popUpMenu.add(setStartingValueItem);
        // The starting build value is limited to the range 1 through 255.
        popUpMenu.addSeparator();
        popUpMenu.add(enableAllN2PropertiesItem);
        popUpMenu.add(disableAllN2PropertiesItem);
        popUpMenu.addSeparator();
        popUpMenu.add(clearAll);

        //add a pop up listener to stop editing if an action occurs
        popUpMenu.addPopupMenuListener(new PopupMenuAdapter() {

            // Any open edit is committed before a menu action runs, so actions act on the current
            // value and not on stale data.
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                //stop the current edit (if any)
                tableView.stopCellEditing();
            }
        });

        // The caller installs this menu on the table view.
        return popUpMenu;
    }

    //////////////////////////////////////////////////////////////////////////////
    //Action Listener Handlers
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Build point addresses for our BACnet to N2 mapper using the table properties defined
     */
    @Override
    public void build() {
        //start a compound edit for the undo by name
        localUndoLord.startCompoundEdit("Build_N2_Point_Addresses");

        //ask the point address builder to build and update the table properties currently in view
        pointAddressBuilder.build(tableModel.getViewProperties(), startingBuildValue);

        //build has been done, stop the compound edit
        localUndoLord.stopCompoundEdit();

        //update the table
        update();
    }

    /**
     * Clears the selected rows of the table
     */
    @Override
    public void clearSelected() {
        //start the edit
        localUndoLord.startCompoundEdit("Clear_Selected_N2_Addresses");

        //get the selected row
        int[] viewRows = tableView.getTable().getSelectedRows();

        //clear the rows
        clearRows(viewRows);

        //done
        localUndoLord.stopCompoundEdit();

        //the table rows need to be re-selected
        for (int viewRow : viewRows) {
            // Clearing can change the selection, so the rows selected before the clear are
            // selected again by view index.
            tableView.getTable().addRowSelectionInterval(viewRow, viewRow);
        }
    }

    /**
     * Clears all rows in table
     */
    @Override
    public void clearAll() {
        //start compound UNDO
        localUndoLord.startCompoundEdit("pmt-clear-all");

        //clear all the properties in view
        clearRows(tableModel.getViewProperties());

        //end the UNDO action
        localUndoLord.stopCompoundEdit();
    }

    /**
     * Disable all N2 Object rows/properties based on enable field
     */
    @Override
    public void disableAll() {
        //startCompound UNDO
        localUndoLord.startCompoundEdit("pmt-disable-all");

        //disable all the properties
        super.disableAll();

        //end the UNDO action
        localUndoLord.stopCompoundEdit();

        //update the view
        update();
    }

    /**
     * Enables all N2 Object rows/properties based on enable field
     */
    @Override
    public void enableAll() {
        //start compound UNDO
        localUndoLord.startCompoundEdit("pmt-enable-all");

        //enable all the properties
        super.enableAll();

        //end the UNDO action
        localUndoLord.stopCompoundEdit();

        //update the view
        update();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Close the view
     */
    @Override
    public void closing() {
        //make sure any open editor is closed and assigned
        tableView.stopCellEditing();

        //retrieve all metas and clear them so they can be removed
        for (MicroblockWithLogicList microblockWithLogicList : mappableMicroblocks) {
            // Every N2 meta microblock is removed from each mappable microblock on close; the view
            // then no longer holds any N2 meta data.
            microblockWithLogicList.getMicroblock().clearMetaMicroblocks(MetaContextID.N2);
        }

        //clear the filter
        tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
            // The filter is dropped first so the post-process loop below reaches every row, not
            // only the visible ones.
            @Override
            public boolean include(AbstractDisplayedFieldUIEditor obj) {
                // Accept every row.
                return true;
            }
        });

        //for any required post process, run that now
        for (AbstractDisplayedFieldUIEditor tableProperty : tableModel.getViewProperties()) {
            // Runs after the metas are cleared and the filter is reset, so every row in the view
            // is post-processed.
            tableProperty.postProcess(true);
        }
    }

    /**
     * Returns a new list holding the current view rows in order; the cast holds because the model
     * is only ever fed N2 editors.
     */
    public ReorderableList<N2DisplayedFieldUIEditor> getN2MappableTableProperties() {
        //copy the view properties into a typed list
        ReorderableList<N2DisplayedFieldUIEditor> properties = new ReorderableList<N2DisplayedFieldUIEditor>();
        for (AbstractDisplayedFieldUIEditor abstractTablePropertyEditor : tableModel.getViewProperties()) {
            // Adding or removing items in the returned list does not change the table.
            properties.add((N2DisplayedFieldUIEditor) abstractTablePropertyEditor);
        }

        // A new list on every call.
        return properties;
    }

    /**
     * Populates the list of N2 objects based on the BACnetDisplayedFieldUIEditor parameter
     * @param baCnetDisplayedFieldUIEditors list of the BACnetDisplayedFieldUIEditors that were populated in the BACnetView
     */
    @Override
    public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {
        // A null list leaves the current table unchanged; an empty list empties it, since the
        // populator clears first.
        if(baCnetDisplayedFieldUIEditors != null){
            //populate the N2 property list
            viewPopulator.populateN2PropertyList(this, baCnetDisplayedFieldUIEditors, n2DisplayedFieldUIEditors);

            //notify the table model that we've changed the view properties
            tableModel.update(n2DisplayedFieldUIEditors);

            //adjust the column widths
            TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());
        }
    }
}
