/*
 * Shows a TableModel in a JTable subclass that returns one shared renderer and one shared editor
 * for every cell, over an XTableColumnModel whose column visibility also gates editing. Headers
 * use a multi-line renderer, both the rows and the header open the given popup menu, and columns
 * are sized to their content at construction and on each update(). A control-click on a header
 * blocks the optional BlockingParent, then a SwingWorker with an empty background step sorts the
 * model by the clicked column's model index in done() on the event thread, fires a data change and
 * unblocks the parent in a finally block.
 */
package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.toolscommon.utility.swing.table.MultiLineHeaderRenderer;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.userinterface.graphical.XTableColumnModel;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableView
{
    private PmtTable table;
    private TableModel model;
    private TableCellEditor tableCellEditor;
    private TableCellRenderer tableCellRenderer;
    /**
     * One instance serves as the header's default renderer and is also set on each column, so
     * getHeaderRenderer hands back the renderer actually in use.
     */
    private MultiLineHeaderRenderer headerRenderer = new MultiLineHeaderRenderer();
    private JPopupMenu popupMenu;
    private BlockingParent blockingParent;

    public TableView(TableModel model, TableCellRenderer tableCellRenderer,
                     TableCellEditor tableCellEditor, JPopupMenu popupMenu, BlockingParent blockingParent)
    {
        this.tableCellRenderer = tableCellRenderer;
        this.tableCellEditor = tableCellEditor;
        this.model = model;
        this.popupMenu = popupMenu;
        this.blockingParent = blockingParent;
        initialize();
    }

    //-------------------------------------------------------
    // Private methods
    //-------------------------------------------------------

    private void initialize()
    {
        table = new PmtTable(tableCellRenderer, tableCellEditor);
        // The column model is installed before setModel so that the columns JTable creates from
        // the model go into the XTableColumnModel that PmtTable later casts to.
        table.setColumnModel(new XTableColumnModel());
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(headerRenderer);
        table.setColumnSelectionAllowed(false);
        table.setRowHeight(18);
        // The table gets the popup listener, and the header gets both the popup listener and the
        // sort handler.
        table.addMouseListener(new PopupListener(popupMenu));
        table.getTableHeader().addMouseListener(new MouseHandler());
        table.getTableHeader().addMouseListener(new PopupListener(popupMenu));

        table.setModel(model);
        // Must follow setModel, because the column model has no columns until the model is set.
        initializeColumnHeaders();
        TableUtility.sizeTableColumnsToFitLargestValues(table);
    }

    private void initializeColumnHeaders()
    {
        TableColumnModel columnModel = table.getColumnModel();
        // Only the columns present in the column model at this point get the renderer.
        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            TableColumn tableColumn = columnModel.getColumn(i);
            tableColumn.setHeaderRenderer(headerRenderer);
        }
    }

    public int getNumberOfRows()
    {
        return model.getRowCount();
    }

    public JTable getTable()
    {
        return table;
    }

    /**
     * Resizes the table columns to fit their largest values.
     */
    public void update()
    {
        TableUtility.sizeTableColumnsToFitLargestValues(table);
    }

    public boolean stopCellEditing()
    {
        // Uses the shared editor that PmtTable returns for every cell; following the CellEditor
        // contract, false means editing could not be stopped.
        return tableCellEditor.stopCellEditing();
    }

    public TableModel getModel()
    {
        return model;
    }

    public void addRowSelectionInterval(int index, int index1)
    {
        table.addRowSelectionInterval(index, index1);
    }

    public void clearSelection()
    {
        table.clearSelection();
    }

    /**
     * Refreshes every row's editor and notifies the model that the data has changed.
     */
    public void refresh()
    {
        // Walks the rows currently in the model's filtered list, refreshing each row editor before
        // a single change event so the repaint sees the refreshed values.
        int rowCount = model.getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractDisplayedFieldUIEditor tableProperty = model.getMappableTableProperty(i);
            tableProperty.refreshAll();
        }

        model.fireTableDataChanged();
    }

    /**
     * Forwards the method to its table's isColumnVisible(int) method
     *
     * @param column the column index
     * @return true if the column is visible, false otherwise
     */
    public boolean isColumnVisible(int column)
    {
        return table.isColumnVisible(column);
    }

    /**
     * Returns the header renderer
     *
     * @return headerRenderer MultiLineHeaderRenderer
     */
    public MultiLineHeaderRenderer getHeaderRenderer()
    {
        return headerRenderer;
    }

    //-------------------------------------------------------
    // Inner Classes
    //-------------------------------------------------------

    protected class PmtTable extends JTable
    {
        /**
         * Every column class and every cell get these same two objects, so the model's
         * getColumnClass has no effect on rendering or editing.
         */
        TableCellRenderer renderer;
        TableCellEditor editor;

        public PmtTable(TableCellRenderer renderer, TableCellEditor editor)
        {
            this.renderer = renderer;
            this.editor = editor;
        }

        public TableCellRenderer getDefaultRenderer(Class<?> columnClass)
        {
            return renderer;
        }

        public TableCellEditor getCellEditor(int row, int column)
        {
            return editor;
        }

        public boolean isCellEditable(int row, int column)
        {
            // A hidden column is never editable; otherwise JTable defers to the model, which
            // allows editing only when the cell's component is enabled.
            return isColumnVisible(column) && super.isCellEditable(row, column);
        }

        public boolean isColumnVisible(int column)
        {
            XTableColumnModel columnModel = (XTableColumnModel)getColumnModel();
            // The argument is a view column index, resolved to its TableColumn through this
            // table's column model.
            return columnModel.isColumnVisible(columnModel.getColumn(column));
        }
    }

    private class PopupListener extends MouseAdapter
    {
        JPopupMenu popup;

        PopupListener(JPopupMenu popupMenu)
        {
            popup = popupMenu;
        }

        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            // Checked on both press and release because platforms differ on which event is the
            // popup trigger; a null menu disables popups.
            if (popup != null && e.isPopupTrigger())
            {
                popup.show(e.getComponent(),
                        e.getX(), e.getY());
            }
        }
    }

    private class MouseHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(final MouseEvent e)
        {
            JTableHeader h = (JTableHeader)e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            // The view position is turned into a model index so sorting uses the model's column
            // numbering regardless of hidden columns.
            final int column = columnModel.getColumn(viewColumn).getModelIndex();
            if (column != -1 && e.isControlDown())
            {
                SwingWorker worker = new SwingWorker()
                {
                    @Override
                    protected Object doInBackground() throws Exception
                    {
                        // Sorting runs in done() on the event thread. The parent is blocked first
                        // and unblocked in done(), also when the sort throws.
                        return null;
                    }

                    @Override
                    protected void done()
                    {
                        super.done();
                        try
                        {
                            // TableModel.sort does not notify listeners itself, so the change
                            // event is fired right after it.
                            model.sort(column);
                            model.fireTableDataChanged();
                        }
                        finally
                        {
                            if (blockingParent != null)
                                blockingParent.block(false);
                        }
                    }
                };

                // Blocking happens before execute so the parent is already blocked when done()
                // later runs on the event thread.
                if (blockingParent != null)
                    blockingParent.block(true);

                worker.execute();
            }
        }
    }
}
