/*
 * Shared base for the LonWorks mapping views in the PMT. A subclass sets tableHeaderKeys,
 * anchorValues and the cell renderer and editor, then calls initialize, which builds the table
 * model and the view with its popup menu and key listener. createShowHideColumns reads the view's
 * column model, so it can run only after that. Clear selected, clear all, enable all and disable
 * all each wrap their changes in one compound edit on the local undo lord. The starting network
 * variable number is stored in, and read from, the SNVT meta microblock container.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.swing.PopupMenuAdapter;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.XTableColumnModel;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.AbstractViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.actions.ClearAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.DisableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.EnableAllAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.SetStartingBuildValueAction;
import com.callazo.logicbuilder.userinterface.pmt.table.TableModel;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLonworksViewEditor extends AbstractViewEditor implements ViewEditorShowHideColumnInteraction
{
	protected List<MicroblockWithLogicList> mappableMicroblocks;     // Only the networkvariables
	protected TableCellRenderer             tableCellRenderer;
	protected TableCellEditor               tableCellEditor;
    protected String[]                      tableHeaderKeys;
	protected int[]		 	                anchorValues;
	/**
	 * Keyed by header enum in a TreeMap, so iteration follows the enums' declaration order.
	 */
	protected Map<Enum,ShowHideColumn>      showHideColumns;
	protected SnvtMetaMicroblockContainer   snvtMetaMicroblockContainer;       // Other mappable microblocks including networkvariables
	
	protected AbstractLonworksViewEditor(	Foundation foundation, 
                                            ControlProgramUI controlProgramUI,
                                            InternationalizationLord internationalizationLord,
                                            SwingDisplayedFieldUIComponentFactory factory,
                                            @Nullable TableSerializer serializerType,
                                            SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                                            PMTUndoLord localUndoLord,
                                            BlockingParent blockingParent) 
	{
		super(foundation, controlProgramUI, internationalizationLord, factory, serializerType, blockingParent);
		this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
		// localUndoLord is an inherited field, assigned here after the superclass constructor
		// returns.
		this.localUndoLord = localUndoLord;
	}
	
	protected void initialize(ReorderableList mappableProperties) 
	{
		// tableHeaderKeys and anchorValues must already be set by the subclass, because they are
		// passed to the model here.
		tableModel = new TableModel( mappableProperties, tableHeaderKeys, languageInfo,  false, anchorValues);	

		// The popup menu is built first because the view takes it as a constructor argument; its
		// listener uses tableView only when the menu opens.
		JPopupMenu popupMenu = createPopUpMenu();
		tableView = new TableView(tableModel, tableCellRenderer, tableCellEditor, popupMenu, blockingParent);

		createView();
		tableView.getTable().addKeyListener(new MyKeyListener(tableModel));
	}
	
	protected void createShowHideColumns(Enum[] headerEnumArray)
	{
		showHideColumns = new TreeMap<Enum, ShowHideColumn>();
		// The table must use an XTableColumnModel, or this cast throws ClassCastException.
		XTableColumnModel xtcm = (XTableColumnModel) tableView.getTable().getColumnModel();
		Enumeration<TableColumn> enu = xtcm.getColumns();
		
		// Ignore 1st column as we don't show it.
		enu.nextElement();
		// index starts at 1 to keep each remaining column aligned with its enum: column 1 maps to
		// headerEnumArray[1], column 2 to headerEnumArray[2], and so on. The array needs at least
		// as many entries as there are columns, and entry 0 is never used.
		int index = 1;
		while(enu.hasMoreElements())
		{
			TableColumn tc = enu.nextElement();
			showHideColumns.put(headerEnumArray[index++], new MyShowHideColumn(xtcm, tc));
		}
	}
	
	/**
	 * Show the ones that have the enable field value set to 1 else show all of them.
	 */
	@Override
	protected void showOnlyEnabled(boolean enable)
	{
		// true keeps only rows whose enable value is "1"; false installs a filter that accepts
		// every row, which restores the full list.
		if(enable)
		{
			tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>()
			{
				@Override
				public boolean include(AbstractDisplayedFieldUIEditor property) 
				{
					AbstractLonworksDisplayedFieldUIEditor lonworksProperty = 
						(AbstractLonworksDisplayedFieldUIEditor) property;

					// The literal comes first, so a null value counts as not enabled instead of
					// throwing; the comparison also ignores case.
					return "1".equalsIgnoreCase(lonworksProperty.getEnable().getDisplayedField().getValue());
				}
			}
			);
		}
		else
		{
			tableModel.filter(new FilterableList.Filter<AbstractDisplayedFieldUIEditor>()
			{
				@Override
				public boolean include(AbstractDisplayedFieldUIEditor prop) 
				{
					return true;
				}
			}
			);
		}

		// Column widths and the search position are reset after every filter change, because the
		// set of visible rows has changed.
		TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());
		resetSearchLocation();
	}
	
	@Override
	protected JPopupMenu createPopUpMenu()
	{
		JPopupMenu popUpMenu = new JPopupMenu();
		JMenuItem enableAllN2PropertiesItem = new JMenuItem(new EnableAllAction(languageInfo,"pmt-enable-all", this, blockingParent));
		JMenuItem disableAllN2PropertiesItem = new JMenuItem(new DisableAllAction(languageInfo,"pmt-disable-all", this, blockingParent));
		JMenuItem clearAll = new JMenuItem(new ClearAllAction(languageInfo,"pmt-clear-all", this, blockingParent));
		// The starting value the action accepts is bounded by 0 and 4095.
		JMenuItem setStartingValueItem = new JMenuItem(new SetStartingBuildValueAction(languageInfo,"pmt-set-starting-value", this, 
				0, 4095));
			
		popUpMenu.add(setStartingValueItem);		
		popUpMenu.addSeparator();
		popUpMenu.add(enableAllN2PropertiesItem);
		popUpMenu.add(disableAllN2PropertiesItem);
		popUpMenu.addSeparator();
		popUpMenu.add(clearAll);	

		popUpMenu.addPopupMenuListener(new PopupMenuAdapter()
		{
		    @Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
		    	// Stops any cell edit in progress when the menu opens, before any menu action can
		    	// run on the rows.
		    	tableView.stopCellEditing();
			}
		});
		
		return popUpMenu;
	}	

    @Override
	public void setStartingValue(int networkVarNm)
	{
        snvtMetaMicroblockContainer.setStartingNetworkVariableNumber(networkVarNm);
	}

    @Override
	public int getStartingValue()
    {
        return snvtMetaMicroblockContainer.getStartingNetworkVariableNumber();
    }

    @Override
	public void clearSelected()
	{
	    localUndoLord.startCompoundEdit("Clear_Selected_Lon_Mappings");
        // Selected rows are view indices, captured before clearing so the same rows can be
        // selected again afterwards.
        int[] rows = tableView.getTable().getSelectedRows();
		clearRows(rows);
        localUndoLord.stopCompoundEdit();
        
        // Reset the selection we just cleared
        for (int viewIndex : rows)
            tableView.getTable().addRowSelectionInterval(viewIndex, viewIndex);
	}
	
    @Override
	public void clearAll()
	{
		localUndoLord.startCompoundEdit("pmt-clear-all");
		clearRows(tableModel.getViewProperties());
		localUndoLord.stopCompoundEdit();
	}

    @Override
	public void disableAll()
	{
		localUndoLord.startCompoundEdit("pmt-disable-all");
		super.disableAll();
		localUndoLord.stopCompoundEdit();
		// update is called after stopCompoundEdit, outside the grouped edit.
		update();
	}

    @Override
	public void enableAll()
	{
		localUndoLord.startCompoundEdit("pmt-enable-all");
		super.enableAll();
		localUndoLord.stopCompoundEdit();
		update();
	}
	
	/******************************************************************************
	 * protected class MyShowHideColumn
	 *****************************************************************************/
	protected class MyShowHideColumn implements ShowHideColumn
	{
		private XTableColumnModel columnModel;
		private TableColumn column;
		/**
		 * Starts true and changes only through showColumn; it reflects what this object last
		 * requested, not a fresh query of the column model.
		 */
		private boolean isShown;
		
		/**
		 * Constructor. 
		 */
		public MyShowHideColumn(XTableColumnModel xtcm, TableColumn tc)
		{
			columnModel = xtcm;
			column = tc;
			isShown = true;
		}
		
		@Override
        public void showColumn(boolean show)
		{
			columnModel.setColumnVisible(column, show);
			isShown = show;
		}

		@Override
        public boolean isShown()
		{
			return isShown;
		}
		
		@Override
		public String toString()
		{
			// Labels the column with the header key at its model index, which stays fixed while
			// columns are hidden or moved in the view.
			return tableHeaderKeys[column.getModelIndex()];
		}	
	}
}
