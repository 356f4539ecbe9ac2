/*
 * Declares what a table-based property editor view offers to the actions and windows around it:
 * building and refreshing the table, bulk clear, enable and disable, undo access, printing,
 * filtering, and importing rows from a file along with the rows that failed to import. It also
 * inherits cell searching and protocol editing from its parent interfaces.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.logicbuilder.foundation.pmt.ProtocolEditable;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public interface ViewEditor extends CellSearch, ProtocolEditable
{
    public void build();
    /**
     * SetStartingBuildValueAction reads this value, clamps it to its own bounds, and writes back
     * the user's choice.
     */
    public void setStartingValue(int startingValue);
    public int getStartingValue();
    /**
     * The clear, enable and disable actions call clearAll, enableAll and disableAll from a
     * SwingWorker background thread rather than the event thread, while the UI is blocked.
     */
    public void clearAll();
    public void clearSelected();
    public void enableAll();
    public void disableAll();
    public PMTUndoLord getUndoLord();
    public JPanel getView();
    public TableView getPMTTable();
    public TableData getTableData();
    public JCheckBox getShowOnlyEnabledComponent();
    public void stopCellEditing();
    public void update();
    public void printTable(MessageFormat header) throws PrinterException;
    public void closing();
    public boolean aboutToQuit();
    public void refresh();
    public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> properties);
    public void filterVisible();
    public TableSerializer getSerializer();
    public int serializeIn(File file) throws IOException, ImportFailureException;
    public void updateUI();
    public List<List<String>> getRowsThatFailedToImport();
}
