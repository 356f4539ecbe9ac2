/*
 * A non-modal dialog that shows one connection's statistics in a four-column table. Each
 * statistics group gets a heading row, and each of its accumulators gets an indented row with raw,
 * minute and hour values. StatsTableModel flattens groups and accumulators into one ordered row
 * list and registers itself as an observer of every accumulator value. It maps each observed value
 * to its row and column, so a change repaints just that cell. The Close button detaches those
 * observers through cleanup before disposing the dialog.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.core.comm.connection.Connection;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class ConnectionStatusDialog extends JDialog
{
    private Connection conn;
    
    public ConnectionStatusDialog(Connection conn) throws HeadlessException
    {
        setTitle(conn.getName() + " Statistics");
        // Non-modal, so the main window stays usable while the statistics are open.
        setModal(false);
        this.conn = conn;
        setupUI();
    }

    private void setupUI()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        final StatsTableModel tableModel = new StatsTableModel(conn);
        final JTable statsTable = new JTable(tableModel);

        // The Name column is sized to the widest rendered name plus 10 pixels. For example, if the
        // widest entry is 180 pixels the column gets 190; with no rows it gets 10.
        int maxw = 0;
        for (int i = 0; i < statsTable.getRowCount(); i++)
        {
            TableCellRenderer renderer = statsTable.getCellRenderer(i, 0);
            Component comp = renderer.getTableCellRendererComponent(statsTable, statsTable.getValueAt(i, 0), false, false, i, 0);
            int width = comp.getPreferredSize().width;
            maxw = width > maxw ? width : maxw;
        }
        TableColumn column = statsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(maxw+10);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // cleanup runs before dispose so the accumulator values stop notifying this model.
                tableModel.cleanup();
                dispose();
            }
        });
        
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalGlue());
        
        panel.add(new JScrollPane(statsTable));
        panel.add(Box.createRigidArea(new Dimension(200, 10)));
        panel.add(Box.createVerticalGlue());
        panel.add(buttonPanel);
        
        setContentPane(panel);
    }
    
    public void showDialog(Frame coreWindow)
    {
        // A fixed 350 by 405 size, centered on the given frame.
        setSize(350, 405);
        setLocationRelativeTo(coreWindow);
        setVisible(true);
    }
    
    private static class StatsTableModel extends AbstractTableModel implements CJObserver
    {
        /**
         * Mixes IStatGroup and IStatAccumulator objects in display order, and each object's
         * position is its table row.
         */
        private List stats = new ArrayList();
        /**
         * Maps each observed value object to the CellInfo that displays it;
         * cjObservableValueChanged uses this to find the cell to repaint.
         */
        private Map statCellInfos = new HashMap();
        
        StatsTableModel(Connection conn)
        {
            List statGroups = conn.getStatistics();
            Iterator it = statGroups.iterator();
            while (it.hasNext())
            {
                IStatGroup group = (IStatGroup)it.next();
                stats.add(group);
                List accs = group.getAccumulators(true);
                Iterator it2 = accs.iterator();
                while (it2.hasNext())
                {
                    IStatAccumulator acc = (IStatAccumulator)it2.next();
                    stats.add(acc);

                    // stats.size()-1 is the row just added. For example, a group at row 0 and its
                    // first accumulator at row 1 give that accumulator's three values the cells
                    // (1,1), (1,2) and (1,3).
                    statCellInfos.put(acc.getRawValue(), new CellInfo(stats.size()-1, 1));
                    acc.getRawValue().addObserver(this);
                    statCellInfos.put(acc.getMinuteValue(), new CellInfo(stats.size()-1, 2));
                    acc.getMinuteValue().addObserver(this);
                    statCellInfos.put(acc.getHourValue(), new CellInfo(stats.size()-1, 3));
                    acc.getHourValue().addObserver(this);
                }
            }
        }
        
        /**
         * Walks the same row list the constructor built and removes this model from each
         * accumulator's three values; group rows have no observers and are skipped.
         */
        void cleanup()
        {
            Iterator it = stats.iterator();
            while (it.hasNext())
            {
                Object statObj = it.next();
                if (statObj instanceof IStatAccumulator)
                {
                    IStatAccumulator acc = (IStatAccumulator)statObj;
                    acc.getRawValue().removeObserver(this);
                    acc.getMinuteValue().removeObserver(this);
                    acc.getHourValue().removeObserver(this);
                }
            }
        }
        
        public int getRowCount()
        {
            return stats.size();
        }

        public int getColumnCount()
        {
            // The column count is fixed at four, matching the cases in getColumnName and
            // getValueAt.
            return 4;
        }

        public String getColumnName(int column)
        {
            switch (column)
            {
                case 0:
                    return "Name";
                case 1:
                    return "Raw Value";
                case 2:
                    return "Minute Value";
                case 3:
                    return "Hour Value";
                default:
                    return null;
            }
        }

        /**
         * Group rows return null in the three value columns, so those cells show nothing.
         * Accumulator labels are indented four spaces so they read as children of the group above
         * them.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object statObj = stats.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return (statObj instanceof IStatGroup) ? 
                            ((IStatGroup)statObj).getName() : "    " + ((IStatAccumulator)statObj).getLabel();
                case 1:
                    return (statObj instanceof IStatGroup) ? null : ((IStatAccumulator)statObj).getRawValue();
                case 2:
                    return (statObj instanceof IStatGroup) ? null : ((IStatAccumulator)statObj).getMinuteValue();
                case 3:
                    return (statObj instanceof IStatGroup) ? null : ((IStatAccumulator)statObj).getHourValue();
                default:
                    return null;
            }
        }

        /**
         * Values that are not in the map are ignored. A known value repaints only its single cell,
         * not the whole table.
         */
        public void cjObservableValueChanged(CJObservableValue object)
        {
            CellInfo ci = (CellInfo)statCellInfos.get(object);
            if (ci != null)
                fireTableCellUpdated(ci.row, ci.column);
        }
        
        private static class CellInfo
        {
            int row;
            int column;
            
            CellInfo(int row, int column)
            {
                this.row = row;
                this.column = column;
            }
        }
    }
}
