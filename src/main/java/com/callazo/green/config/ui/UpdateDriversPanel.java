/*
 * Builds a Swing panel that lists equipment drivers from a ReloadDriversEditor in a three-column
 * table, lets the user tick which to reload, and runs the reload when the panel is closed with
 * saving. The table model reads every row straight from the editor, so the panel holds no copy of
 * the driver list. Header clicks, row clicks and the Select All and Select None buttons all ask
 * the editor to sort or change marks. The panel then refreshes through the checkedStateChanged and
 * sortOrderChanged callbacks. During a reload, the panel receives UpdateDriverInteraction progress
 * callbacks, drives its progress bar, and forwards each callback to an optional second listener.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.config.foundation.services.ReloadDriversEditor.DriverInfo;
import com.callazo.green.config.foundation.services.ReloadDriversEditor.ReloadDriversEditorInteraction;
import com.callazo.green.config.foundation.services.ReloadDriversEditor.UpdateDriverInteraction;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Panel used to show a list of equipment drivers that are currently in use and allowing the 
 * user to reload these drivers.
 *
 */
public class UpdateDriversPanel implements ReloadDriversEditorInteraction, UpdateDriverInteraction {
    /**
     * Root component returned by asComponent. Instructions and progress go north, the table and
     * total go in the centre, and the buttons go east.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JTable table;
    private DriverTableModel model;
    private JLabel totalOccurrencesLabel;

    /**
     * Stays null until show is called. The table model, mouse handlers and buttons all dereference
     * it, so show must run before the table is painted or any of them fires.
     */
    private ReloadDriversEditor editor;

    private Component parentComponent;
    private boolean showHelpButton;

    private JProgressBar progressBar;
    private JPanel progressPanel;    
    private JButton selectAllButton;
    private JButton selectNoneButton;
    private JButton helpButton;
    /**
     * Optional listener that receives a copy of every UpdateDriverInteraction callback. It is null
     * when built with the two-argument constructor, and each forwarding call checks for that.
     */
    private UpdateDriverInteraction propagateUpdateDriverInteraction;
 

    public UpdateDriversPanel(Component parentComponent, boolean showHelpButton, UpdateDriverInteraction propagateUpdateDriverInteraction) {
        this.parentComponent = parentComponent;
        this.showHelpButton = showHelpButton;
        this.propagateUpdateDriverInteraction = propagateUpdateDriverInteraction;
        setupUI();
    }
    
    public UpdateDriversPanel(Component parentComponent, boolean showHelpButton) {
        this(parentComponent, showHelpButton, null);        
    }

    /**
     * Can be called again with another editor. It replaces the data source and refreshes the
     * table, total and column widths.
     */
    public void show(ReloadDriversEditor editor)  {
        this.editor = editor;
        populateInitialValues();
    }

    public JComponent asComponent() {
        return mainPanel;
    }

    private void populateInitialValues() {
        // The data-changed event is fired before column sizing so that the sizing measures the
        // editor's current rows rather than stale ones.
        model.fireTableDataChanged();
        totalOccurrencesLabel.setText("Total Occurrences:   " + editor.getTotalNumberOfDriverInstances());
        TableUtility.sizeTableColumnsToFitLargestValues(table);
        // The progress area is hidden until startOfUpdate makes it visible again.
        progressPanel.setVisible(false);
    }

    private void setupUI() {
        mainPanel.add(createInstructionsPanel(), BorderLayout.NORTH);

        mainPanel.add(createTablePanel(), BorderLayout.CENTER);

        mainPanel.add(createSidePanel(), BorderLayout.EAST);
    }

    private Component createInstructionsPanel() {
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
        JLabel instructionLabel = new JLabel("Select all drivers that you want to be updated.");
        innerPanel.add(instructionLabel);
        innerPanel.add(Box.createHorizontalGlue());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        outterPanel.add(innerPanel, BorderLayout.SOUTH);
        outterPanel.add(createProgressPanel(), BorderLayout.NORTH);

        return outterPanel;
    }

    private Component createProgressPanel() {
        // note that this panel is only visible when a driver reload has been started
        progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(new JLabel("Reloading Drivers"), BorderLayout.NORTH);
        progressPanel.add(Box.createRigidArea(new Dimension(5, 5)), BorderLayout.CENTER);
        progressBar = new JProgressBar();
        progressPanel.add(progressBar, BorderLayout.SOUTH);
        progressBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        return progressPanel;
    }

    private Component createTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());


        model = new DriverTableModel();

        table = new JTable(model);
        // Reordering is disabled so that view column indices equal model column indices. The
        // header click handler compares the columnAtPoint result directly against the model column
        // constants.
        table.getTableHeader().setReorderingAllowed(false);
        // Setting the grid colour to the background colour hides the cell grid lines.
        table.setGridColor(table.getBackground());
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(table.getBackground());

        TableColumnModel columnModel = table.getColumnModel();

        columnModel.getColumn(0).setCellRenderer(new CurrentDriverCheckBoxTableCellRenderer());

        columnModel.getColumn(1).setCellRenderer(new PlainTextNoHighlightTableCellRenderer());
        columnModel.getColumn(2).setCellRenderer(new PlainTextNoHighlightTableCellRenderer());
        
        JTableHeader header = table.getTableHeader();
        header.addMouseListener( new MouseAdapter()  {
            public void mouseClicked(MouseEvent e) {
                int column = table.getTableHeader().columnAtPoint(e.getPoint());
                // columnAtPoint returns -1 outside any column, which falls to the default case and
                // does nothing. Sorting changes only the editor's order, and the table is
                // refreshed through sortOrderChanged.
                switch(column) {
                    case DriverTableModel.CURRENT_DRIVER_COLUMN:
                        editor.sortByOldDriverName();
                        break;
                    case DriverTableModel.NEW_DRIVER_COLUMN:
                        editor.sortByNewDriverName();
                        break;
                    case DriverTableModel.OCCURRENCES_COLUMN:
                        editor.sortByOccurences();
                        break;
                    default:
                        break;
                }
            }
        });
        
        table.addMouseListener ( new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // With no row sorter installed, the view row index is used directly as the
                // editor's row index. A click below the last row gives -1 and is ignored.
                int row = table.rowAtPoint(e.getPoint());

                if (row != -1) {
                    int column = table.columnAtPoint(e.getPoint());
                    // Only clicks in the first column toggle the mark. The change reaches the
                    // screen through checkedStateChanged, because this handler does not repaint.
                    if (column == DriverTableModel.CURRENT_DRIVER_COLUMN)  {
                        editor.getDriverInfo(row).toggleMarkForReload();
                    }
                }
            }
        });

        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(createSummaryBottomPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private Component createSummaryBottomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        totalOccurrencesLabel = new JLabel();

        panel.add(Box.createHorizontalGlue());
        panel.add(totalOccurrencesLabel);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    /**
     * Returns null when saveChanges is false. It returns an empty list when saving was asked for
     * but no driver was marked. Callers can therefore tell "cancelled" from "nothing to do".
     */
    public List<CoreNode> close(boolean saveChanges) {        
        if (saveChanges) {
            return saveChanges();
        }
        
        return null;
    }

    // returns the equipment instances that were updated
    private List<CoreNode> saveChanges() {
        // For example, with 0 marked drivers this returns at once and never shows the progress bar
        // or disables the controls.
        int countOfDriversToReload = editor.getCountOfDriversMarkedForReload();
        
        if (countOfDriversToReload == 0)  { // no driver changes so nothing to perform
            return new ArrayList<CoreNode>();
        }

        // The progress bar maximum is set here from the marked count before updateDrivers receives
        // this panel as its progress listener. If updateDrivers throws, endOfUpdate is skipped and
        // the controls stay disabled.
        startOfUpdate();
        List<CoreNode> allUpdatedEquipmentInstances = editor.updateDrivers(this);
        endOfUpdate();
        
        return allUpdatedEquipmentInstances;
    }

    private Component createSidePanel() {
        selectAllButton = new JButton(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                checkAll();
            }
        });

        selectNoneButton = new JButton(new AbstractAction("Select None") {
            public void actionPerformed(ActionEvent e) {
                uncheckAll();
            }
        });


        // The help button is always created, so setEnable can reference it. It is only placed on
        // the panel when showHelpButton is true.
        helpButton = new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                help();
            }
        });

        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(selectAllButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(selectNoneButton);
        if (showHelpButton) {
            panel.add(Box.createVerticalStrut(10));
            panel.add(helpButton);
        }
        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        return panel;
    }

    private void checkAll() {
        editor.selectAll();
    }

    private void uncheckAll() {
        editor.deselectAll();
    }



    private void help() {
        String helpTopic = getHelpID();
        HTMLViewer.runViewer(helpTopic, parentComponent);
    }


    /**
     * Supplies the help topic passed to HTMLViewer by the Help button.
     */
    public String getHelpID()  {
         return HelpLinks.HELP_LINK_18.toString();
    }


    // ----------------------------- Driver Table  ----------------------------- 
    private class DriverTableModel extends AbstractTableModel {
        /**
         * The column constants are compile-time constants so the header click switch can use them
         * as case labels.
         */
        private static final int CURRENT_DRIVER_COLUMN = 0;
        private static final int NEW_DRIVER_COLUMN = 1;
        private static final int OCCURRENCES_COLUMN = 2;
        private final String[] COLUMN_NAMES = {"Current Driver", "New Driver", "Occurrences"};

        public int getRowCount() {
           return editor.getSize();
        }

        public int getColumnCount() {
           // Must match the length of COLUMN_NAMES, because getColumnName indexes that array with
           // the column number.
           return 3;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            DriverInfo driverInfo = editor.getDriverInfo(rowIndex);

            switch (columnIndex) {
                case CURRENT_DRIVER_COLUMN:
                    // The whole DriverInfo is returned for the first column so its renderer can
                    // read both the mark and the old driver name.
                    return driverInfo;

                case NEW_DRIVER_COLUMN:
                    return driverInfo.getNewDriverName();

                case OCCURRENCES_COLUMN:
                    return driverInfo.getDriverOccurencesString();

                default:
                    return null;
            }
        }

        public String getColumnName(int column) {
           return COLUMN_NAMES[column];
        }
    }


    /**
     * A single check box is reused for every cell in the first column. It is reconfigured on each
     * call from the DriverInfo value. The isSelected and hasFocus arguments are ignored, so rows
     * never show selection highlighting.
     */
    private class CurrentDriverCheckBoxTableCellRenderer implements TableCellRenderer {
        private JCheckBox checkBox = new JCheckBox();
        
        public CurrentDriverCheckBoxTableCellRenderer() {
            checkBox.setHorizontalAlignment(JCheckBox.LEFT);
            checkBox.setVerticalAlignment(JCheckBox.CENTER);
            // Making the check box non-opaque lets the table background show through, matching the
            // hidden grid.
            checkBox.setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            DriverInfo info = (DriverInfo)value;

            checkBox.setSelected(info.isMarkedForReload());
            checkBox.setText(info.getOldDriverName());

            return checkBox;
        }
    }


    /**
     * A single label is reused for the second and third columns. It casts each value to String, so
     * those getters must return String or null. Like the check box renderer, it ignores selection
     * and focus.
     */
    private class PlainTextNoHighlightTableCellRenderer implements TableCellRenderer {
        private JLabel label = new JLabel();

        public PlainTextNoHighlightTableCellRenderer() {            
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            String valueText = (String)value;
            label.setText(valueText);
            return label;
        }
    }


    public void checkedStateChanged()  {
        // A repaint is enough here because row count and order are unchanged. The renderers
        // re-read each DriverInfo's mark when cells are painted.
        table.repaint();
    }


    public void sortOrderChanged() {        
        // A full data-changed event is fired because every row may now map to a different
        // DriverInfo.
        model.fireTableDataChanged();
    }

    /**
     * The table is included so that clicks cannot change marks while a reload is running.
     */
    private void setEnable(boolean enabled)  {
        selectAllButton.setEnabled(enabled);
        selectNoneButton.setEnabled(enabled);
        helpButton.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /**
     * The progress area becomes visible here. Invalidating it and then validating the main panel
     * lays it out again so the bar appears above the instructions.
     */
    public void startOfUpdate() {
        setEnable(false);
        progressPanel.setVisible(true);
        progressPanel.invalidate();
        mainPanel.validate();
        progressBar.setMinimum(0);
        int countOfDriversToReload = editor.getCountOfDriversMarkedForReload();
        // For example, with 3 marked drivers the bar runs from 0 to 3. The total argument of later
        // aboutToReload calls is not used for the bar.
        progressBar.setMaximum(countOfDriversToReload);
        progressBar.setStringPainted(true);
        if (propagateUpdateDriverInteraction != null)
            propagateUpdateDriverInteraction.startOfUpdate();
    }

    public void aboutToReload(String newDriverName, int currentIndex, int total) {
        // The value is set to the index of the driver about to load, so the bar shows completed
        // reloads. endOfUpdate then fills it to the maximum.
        progressBar.setValue(currentIndex);
        progressBar.setString("Reloading " + newDriverName);
        if (propagateUpdateDriverInteraction != null)
            propagateUpdateDriverInteraction.aboutToReload(newDriverName, currentIndex, total);       
    }
    
    /**
     * The panel itself does nothing with a reloaded definition; it only forwards the call.
     */
    public void definitionReloaded(String oldDriverName, String newDriverName, List<CoreNode> reloadedEquipmentInstances) {
        if (propagateUpdateDriverInteraction != null)
            propagateUpdateDriverInteraction.definitionReloaded(oldDriverName, newDriverName, reloadedEquipmentInstances);        
    }

    public void endOfUpdate() {
        // Forces the bar to full even if the last aboutToReload index was below the maximum.
        progressBar.setValue(progressBar.getMaximum());
        setEnable(true);
        if (propagateUpdateDriverInteraction != null)
            propagateUpdateDriverInteraction.endOfUpdate();
    }
  
    public void showErrorMessage(String errorMessage) {
        // Shows the message as an information dialog titled "Driver Upgrade", not as an error
        // dialog, centred over the main panel.
        JOptionPane.showMessageDialog(mainPanel, errorMessage, "Driver Upgrade", JOptionPane.INFORMATION_MESSAGE);
    }

    
}
