package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.pmt.BACnetLonValues;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.AbstractLonworksViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ShowHideColumn;

import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

/**
 * Controller for the LonWorks/BACnet mapping table view. This controller is the bridge between the controlProgram model
 * and the view. It populates the view with values from the model and builds the SNVT mappings from the rows of the view.
 */
public class LonworksBACnetViewEditor extends AbstractLonworksViewEditor
{
    /**
     * There is one row editor per table row. This same list is filled by the populator and read by
     * the builder.
     */
    private ReorderableList<LonworksBACnetDisplayedFieldUIEditor> lonworksBACnetDisplayedFieldUIEditors;
    private LonworksBACnetViewPopulator lonworksBACnetViewPopulator;
    private LonworksSnvtElementsBuilder lonworksSnvtElementsBuilder;

    public LonworksBACnetViewEditor( ControlProgramUI controlProgramUI,
                                     InternationalizationLord internationalizationLord,
                                     Foundation foundation,
                                     List< MicroblockWithLogicList > mappableMicroblocks,
                                     TableSerializer tableSerializer,
                                     SwingDisplayedFieldUIComponentFactory factory,
                                     SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                                     PMTUndoLord localUndoLord,
                                     BlockingParent blockingParent)
    {
        super( foundation, controlProgramUI, internationalizationLord, factory, tableSerializer, snvtMetaMicroblockContainer, localUndoLord, blockingParent );

        this.mappableMicroblocks = mappableMicroblocks;

        initialize();
    }

    protected void initialize() {
        lonworksBACnetDisplayedFieldUIEditors = new ReorderableList< LonworksBACnetDisplayedFieldUIEditor >();
        lonworksBACnetViewPopulator = new LonworksBACnetViewPopulator( foundation, controlProgramUI, controlProgram, localUndoLord, languageInfo, factory, snvtMetaMicroblockContainer );
        lonworksSnvtElementsBuilder = new LonworksSnvtElementsBuilder();

        tableHeaderKeys = new String[] {
                BACnetLonValues.ROW_ID.key(),
                BACnetLonValues.DISPLAY_NAME.key(),
                BACnetLonValues.READ_ONLY.key(),
                BACnetLonValues.UNITS.key(),
                BACnetLonValues.DEFAULT_VALUE.key(),
                BACnetLonValues.OBJECT_NAME.key(),
                BACnetLonValues.OBJECT_TYPE.key(),
                BACnetLonValues.BACNET_PROPERTY.key(),
                BACnetLonValues.ENABLE.key(),
                BACnetLonValues.NETWORK_VARIABLE_NAME.key(),
                BACnetLonValues.DIRECTION.key(),
                BACnetLonValues.SNVT.key(),
                BACnetLonValues.ELEMENT_NAME.key(),
                BACnetLonValues.REFRESH_TIME.key(),
                BACnetLonValues.PRIORITY.key(),
                BACnetLonValues.ACKNOWLEDGE.key()
        };

        // The ordinals of the object name, type and property columns are passed to the base class
        // as anchor columns.
        anchorValues = new int[] {
                BACnetLonValues.OBJECT_NAME.ordinal(),
                BACnetLonValues.OBJECT_TYPE.ordinal(),
                BACnetLonValues.BACNET_PROPERTY.ordinal()
        };

        //tell the table to use this table cell editor
        initialize(lonworksBACnetDisplayedFieldUIEditors);

        //create the show-only panel
        createShowOnlyPanel();

        //get the user preferences for which columns are shown or hidden and get the menuitems to
        // create the toolbar menu for each
        createShowHideColumns();
    }

    /**
     * The Lonworks renderer and editor must be assigned before super.initialize, which is handed
     * them through these fields.
     */
    @Override
    protected void initialize( ReorderableList mappableProperties )
    {
        tableCellRenderer = new LonworksTableCellRenderer();
        tableCellEditor = new LonworksTableCellEditor();

        super.initialize( mappableProperties );
    }

    protected void createShowHideColumns() {
        super.createShowHideColumns( BACnetLonValues.values() );
        // Every column defaults to shown when no preference has been saved. The preference keys
        // are the enum constant names under the ShowHideColumn node, the same keys that closing()
        // writes.
        for ( Enum key : this.showHideColumns.keySet() ) {
            boolean isShown = PreferencesAssistant.getBoolean( key.name(), Boolean.TRUE, ShowHideColumn.class );
            showHideColumns.get( key ).showColumn( isShown );
        }
    }

    public void populatePropertyList( List< BACnetDisplayedFieldUIEditor > baCnetDisplayedFieldUIEditors )
    {
         //just pass the list on to the populator class
        lonworksBACnetViewPopulator.populatePropertyList( this, baCnetDisplayedFieldUIEditors, lonworksBACnetDisplayedFieldUIEditors );

        tableModel.update( lonworksBACnetDisplayedFieldUIEditors );

        //pack all the columns to fit the largest value in any row

        TableUtility.sizeTableColumnsToFitLargestValues( tableView.getTable() );
    }

    /**
     * The active cell edit is committed first so its value is included in postProcess. The filter
     * is then cleared to include every row, so hidden rows are saved too, not just the visible
     * ones.
     */
    public void closing() {
        tableView.stopCellEditing();

        tableModel.filter( new FilterableList.Filter<AbstractDisplayedFieldUIEditor>() {
            public boolean include( AbstractDisplayedFieldUIEditor obj ) {
                return true;
            }
        } );
        for ( AbstractDisplayedFieldUIEditor tableProperty : tableModel.getViewProperties() ) {
            tableProperty.postProcess(true);
        }

        // This runs after every row has pushed its values into the container, so the container
        // sees the final mappings.
        snvtMetaMicroblockContainer.postProcess();

        //Save preferences for this editor.
        for ( Enum key : this.showHideColumns.keySet() ) {
            PreferencesAssistant.saveBoolean( key.name(), showHideColumns.get( key ).isShown(), ShowHideColumn.class );
        }
    }

    public void build()
    {
        // The caller runs build() off the event thread with the window blocked, so the mappings
        // are rebuilt right here in that thread (run, not execute) and the window stays blocked
        // until they are. done() is queued back on the event thread, where the table is touched.
        SwingWorker worker = new SwingWorker()
        {
            protected Object doInBackground() throws Exception
            {
                //clear whatever was built before and rebuild
                snvtMetaMicroblockContainer.clearAll();

                // Building is grouped into a single undo step. If build() throws, stopCompoundEdit
                // is skipped and the compound edit stays open. The clearAll call above is outside
                // this compound edit.
                localUndoLord.startCompoundEdit( "pmt-build-snvts" );
                lonworksSnvtElementsBuilder.build( lonworksBACnetDisplayedFieldUIEditors, languageInfo, snvtMetaMicroblockContainer );
                localUndoLord.stopCompoundEdit();

                return null;
            }

            protected void done()
            {
                stopCellEditing();
                TableUtility.sizeTableColumnsToFitLargestValues( tableView.getTable() );
            }
        };
        worker.run();
    }

    /**
     * This returns only the rows the current filter shows. It assumes every row in the model is a
     * LonworksBACnetDisplayedFieldUIEditor and will throw ClassCastException otherwise.
     */
    public ReorderableList<LonworksBACnetDisplayedFieldUIEditor> getLonworksMappedTableProperties()
    {
        List<AbstractDisplayedFieldUIEditor> properties = tableModel.getViewProperties();
        ReorderableList<LonworksBACnetDisplayedFieldUIEditor> tableProperties = new ReorderableList<LonworksBACnetDisplayedFieldUIEditor>();
        for ( AbstractDisplayedFieldUIEditor property : properties )
            tableProperties.add( ( LonworksBACnetDisplayedFieldUIEditor ) property );
        return tableProperties;
    }

    public Map< Enum, ShowHideColumn > getShowHideColumns()
    {
        return showHideColumns;
    }
}
