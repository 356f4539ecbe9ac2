/*
 * Shows a read-only table of rows that could not be imported, under a bold red heading, with Print
 * and Close buttons. The inner ConflictModel takes the first inner list as the column headers and
 * the remaining lists as data rows. The dialog is built in the constructor and shown by
 * setVisible(); close() hides and disposes it, and also runs when the user closes the window.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.SwingUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ImportConflictDialog {
    protected JDialog dialog;
    private JFrame parent;

    public ImportConflictDialog(JFrame view, List<List<String>> rowsThatFailedToImport, LanguageInfo languageInfo ) {
        // setup the dialog
        parent = view;
        initialize(rowsThatFailedToImport, languageInfo);
    }

    private void initialize(List<List<String>> failedToImport, LanguageInfo languageInfo) {
        // The dialog is owned by parent and copies its icon, so parent must not be null. The size
        // is set before centering so that centerOnParent places the final 900x400 window.
        dialog = new JDialog(parent);
        dialog.setIconImage(parent.getIconImage());
        dialog.setSize(900, 400);
        SwingUtility.centerOnParent(parent, dialog);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        ConflictModel model = new ConflictModel(failedToImport);

        final JTable conflictTable = new JTable(model);
        // Column widths are fitted once, to the values present now; the model never changes
        // afterwards.
        TableUtility.sizeTableColumnsToFitLargestValues(conflictTable);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        InternationalizedButton printButton = new InternationalizedButton(new InternationalizedAbstractAction(
                languageInfo, "Print_Button_Label") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Prints with JTable's default settings; a PrinterException is shown in an
                    // error dialog over this one instead of being thrown on.
                    conflictTable.print();
                } catch (PrinterException e1){
                    JOptionPane.showMessageDialog(dialog,
                            "Failed_To_Print",
                            "Error_Title",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }, languageInfo);

        InternationalizedButton closeButton = new InternationalizedButton(new InternationalizedAbstractAction(
                languageInfo, "Close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, languageInfo);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(printButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(closeButton);

        JLabel message = new JLabel(languageInfo.getText("We_were_unable_to_import_the_following_values"));

        message.setForeground(Color.RED);
        Font font = message.getFont();
        font = font.deriveFont(Font.BOLD);
        message.setFont(font);
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        messagePanel.add(message);
        messagePanel.add(Box.createHorizontalGlue());
        messagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        JScrollPane scrollPane = new JScrollPane(conflictTable);
        scrollPane.setBorder(BorderFactory.createEtchedBorder());

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        tablePanel.add(scrollPane);

        JPanel dialogPanel = (JPanel) dialog.getContentPane();
        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.add(messagePanel, BorderLayout.NORTH);
        dialogPanel.add(tablePanel, BorderLayout.CENTER);
        dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public void setVisible() {
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    public void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Adapts the list of rows to Swing's TableModel. Entry 0 holds the column names, so the list
     * must contain at least that entry. The listener methods are empty, so no change events are
     * ever sent and the table treats the data as fixed.
     */
    private class ConflictModel implements TableModel {
        List<List<String>> failedToImport;

        private ConflictModel(List<List<String>> failedToImport) {
            this.failedToImport = failedToImport;
        }

        @Override
        public int getRowCount() {
            return failedToImport.size() - 1;  //minus one because our list has header data inside it
        }

        @Override
        public int getColumnCount() {
            // The column count follows the header row, so a data row shorter than the header still
            // gets that many columns.
            return failedToImport.get(0).size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return failedToImport.get(0).get(columnIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // All cells are read-only, so the JTable never opens an editor on them.
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            try {
                // Data row r is list entry r+1 because entry 0 is the header. A missing cell, such
                // as column 3 in a row with only 2 values, throws and is shown as the text "NULL".
                return failedToImport.get(rowIndex + 1).get(columnIndex);
            } catch (Exception e) {
                return "NULL";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
        }
    }
}
