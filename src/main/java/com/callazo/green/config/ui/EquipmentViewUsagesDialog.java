/*
 * Shows a modal dialog listing the equipment that shares a control program with an edited
 * equipment, so the user can tick which ones should take the same views. The constructor builds
 * the whole UI once, so one instance can be shown many times. show() fills the table model from
 * the usages and resets the instruction text and legend visibility. It then blocks in
 * setVisible(true) until close() hides the dialog, and returns whether OK was pressed. Checkbox
 * clicks and the "Select blue items" button write shouldSynchronize straight onto the caller's
 * EquipmentViewInfo objects. All renderers share the alternating row colours, keyed by the
 * equipment's index rather than the table row.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.foundation.services.graphics.EquipmentViewInfo;
import com.callazo.green.config.foundation.services.graphics.ViewInfo;
import com.callazo.green.config.ui.properties.ViewsEditorComponent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class EquipmentViewUsagesDialog {

    /**
     * Used for the text of equipment that was synchronized before the edit and for the button
     * label, so the "Select blue items" wording matches what the user sees.
     */
    private static final Color USES_SAME_VIEWS_COLOR = Color.blue;
    /**
     * Column indices shared by getCellRenderer and the mouse listener; the model reports exactly
     * three columns to match.
     */
    private static final int CHECKBOX_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int VIEWS_COLUMN = 2;

    private JDialog dialog;
    private EquipmentTable table;
    private EquipmentViewTableModel model;
    /**
     * Written by close() and read by show() after the modal setVisible call returns, which makes
     * it the dialog's result.
     */
    private boolean saveChanges = false;
    private JLabel instructionLabel;
    private JLabel colorLegendLabel;
    private Component downloadLegendPanel;
    private JButton selectSynchronizedButton;
    private Component selectSynchronizationButtonSpacer;
    /**
     * Assigned in createListPanel; getRowBackgroundColor reads these, so they must be set before
     * any cell is rendered.
     */
    private Color rowColorA;
    private Color rowColorB;

    public EquipmentViewUsagesDialog(Window parent) {
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        setupUI();
    }

    private void setupUI() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        dialog.setTitle("Synchronize Views With Other Equipment");
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(createInstructionPanel(), BorderLayout.NORTH);
        mainPanel.add(createListPanel(), BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        // Closing from the title bar goes through close(false), so it counts as cancel and show()
        // returns false.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        // Without DO_NOTHING_ON_CLOSE the default hide would also run; this way the listener alone
        // decides how the window closes.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component createInstructionPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        colorLegendLabel = new MultilineLabel();
        instructionLabel = new MultilineLabel();
        // The action uses the model, which createListPanel creates after this panel is built; that
        // works because the action runs only on a later click.
        selectSynchronizedButton = new JButton(new AbstractAction("Select blue items") {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.selectAlreadySynchronizedEquipment();
            }
        });
        selectSynchronizedButton.setForeground(USES_SAME_VIEWS_COLOR);
        selectSynchronizationButtonSpacer = Box.createHorizontalStrut(10);

        JPanel lowerPanel = new JPanel();
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));
        lowerPanel.add(colorLegendLabel);
        lowerPanel.add(selectSynchronizationButtonSpacer);
        lowerPanel.add(selectSynchronizedButton);

        panel.add(instructionLabel, BorderLayout.NORTH);
        // Added without a constraint, so BorderLayout puts it in CENTER as a gap between the
        // instructions and the legend row.
        panel.add(Box.createRigidArea(new Dimension(10, 10)));
        panel.add(lowerPanel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return panel;
    }

    private Component createListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        model = new EquipmentViewTableModel();
        table = new EquipmentTable(model);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        rowColorA = Color.white;
        rowColorB = new Color(230, 230, 230);
        JScrollPane scroll = new JScrollPane(table);
        // Gives the empty area below the last row the table's background instead of the viewport
        // default.
        scroll.getViewport().setBackground(table.getBackground());
        panel.add(scroll, BorderLayout.CENTER);

        // Hidden again in show() unless at least one listed view is downloaded.
        downloadLegendPanel = ViewsEditorComponent.createLegendComponent();
        panel.add(downloadLegendPanel, BorderLayout.SOUTH);

        return panel;
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton closeButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    /**
     * Hiding a modal dialog releases the blocked setVisible(true) call in show(), which then
     * returns this flag.
     */
    private void close(final boolean saveChanges) {
        this.saveChanges = saveChanges;
        dialog.setVisible(false);
    }

    public boolean show(CoreNode originallyEditedEquipment, String definition, List<EquipmentViewInfo> usages) {
        // Reset so that an OK from an earlier showing doesn't carry over when the window is closed
        // this time.
        saveChanges = false;
        populate(usages);
        resetInstructions(originallyEditedEquipment, usages);
        // Must follow populate(), because the model sets hasDownloadedViews while building rows.
        downloadLegendPanel.setVisible(model.hasDownloadedViews);
        dialog.setVisible(true);
        return saveChanges;
    }


    private void resetInstructions(CoreNode originallyEditedEquipment, List<EquipmentViewInfo> usages) {
        String messageFormat = "The following equipment use the same control program as {0}. Select the equipment that you want to use the same views as {0}.";
        String displayName = originallyEditedEquipment.getDisplayName();
        String message = MessageFormat.format(messageFormat, displayName);
        instructionLabel.setText(message);

        String format2 = "Blue items used the same views as {0} before this edit.";
        String message2 = MessageFormat.format(format2, displayName);
        colorLegendLabel.setText(message2);

        // The legend text, the select button and its spacer appear only if at least one usage was
        // synchronized before the edit.
        boolean hasAnyViewsThatUseTheSameViews = hasAnyViewsThatUseTheSameViews(usages);
        colorLegendLabel.setVisible(hasAnyViewsThatUseTheSameViews);
        selectSynchronizedButton.setVisible(hasAnyViewsThatUseTheSameViews);
        selectSynchronizationButtonSpacer.setVisible(hasAnyViewsThatUseTheSameViews);
    }

    private boolean hasAnyViewsThatUseTheSameViews(List<EquipmentViewInfo> usages) {
        for (EquipmentViewInfo equipmentViewInfo : usages) {
            if (equipmentViewInfo.wasOriginallySynchronizedWithMasterEquipment()) {
                return true;
            }
        }
        return false;
    }

    private void populate(List<EquipmentViewInfo> usages) {
        model.setEquipmentInfo(usages);
        // The icon choice depends on the flag that setEquipmentInfo just computed, so this call
        // has to come after it.
        table.viewsRenderer.initializeDownloadIcons(model.hasDownloadedViews);
        // Columns are sized after the new rows exist, so the widths fit this data set.
        TableUtility.sizeTableColumnsToFitLargestValues(table);
    }

    private class EquipmentViewTableModel extends AbstractTableModel {

        private List<EquipmentViewInfoRow> rows;
        /**
         * Set to true while rows are built whenever any attached view reports isDownloaded().
         */
        private boolean hasDownloadedViews = false;

        public void setEquipmentInfo(List<EquipmentViewInfo> equipmentInfo) {
            // Notifies the table, so a reused dialog resizes to the new rows and drops old selection.
            rows = convertToRowList(equipmentInfo);
            fireTableDataChanged();
        }

        /**
         * Flattens equipment into display rows, one per attached view, with perceivedRow counting
         * equipment. For example, A with views v1, v2 and B with none give (A, shown, v1, 0), (A,
         * hidden, v2, 0), (B, shown, null, 1).
         */
        private List<EquipmentViewInfoRow> convertToRowList(List<EquipmentViewInfo> equipmentViewInfoList) {
            // Sorts the caller's list in place, not a copy.
            sortEquipment(equipmentViewInfoList);

            List<EquipmentViewInfoRow> rows = new ArrayList<EquipmentViewInfoRow>();
            int perceivedRow = 0;
            for (EquipmentViewInfo equipmentViewInfo : equipmentViewInfoList) {

                if (equipmentViewInfo.getAttachedViews().isEmpty()) {
                    rows.add(new EquipmentViewInfoRow(equipmentViewInfo, true, null, perceivedRow));
                } else {
                    // one row per attached view; only the first row shows the equipment name and checkbox
                    boolean showEquipment = true;
                    List<ViewInfo> infoList = sortViewList(equipmentViewInfo);
                    for (ViewInfo viewInfo : infoList) {
                        rows.add(new EquipmentViewInfoRow(equipmentViewInfo, showEquipment, viewInfo, perceivedRow));
                        if (viewInfo.isDownloaded()) {
                            hasDownloadedViews = true;
                        }
                        showEquipment = false;
                    }
                }
                perceivedRow++;
            }

            return rows;
        }

        private void sortEquipment(List<EquipmentViewInfo> equipmentViewInfoList) {
            Collections.sort(equipmentViewInfoList, new Comparator<EquipmentViewInfo>() {
                @Override
                public int compare(EquipmentViewInfo o1, EquipmentViewInfo o2) {
                    // Case-insensitive comparison on display names, so "alpha" sorts before
                    // "Beta".
                    return o1.getCoreNode().getDisplayName().compareToIgnoreCase(o2.getCoreNode().getDisplayName());
                }
            });
        }

        private List<ViewInfo> sortViewList(EquipmentViewInfo equipmentViewInfo) {
            // Sorting a new ArrayList leaves the equipment's own attached-view collection in its
            // order.
            List<ViewInfo> infoList = new ArrayList<ViewInfo>(equipmentViewInfo.getAttachedViews());
            Collections.sort(infoList, new Comparator<ViewInfo>() {
                @Override
                public int compare(ViewInfo o1, ViewInfo o2) {
                    // Views are ordered by toString, which is also the text shown in the Views
                    // column.
                    return o1.toString().compareToIgnoreCase(o2.toString());
                }
            });
            return infoList;
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Every column receives the whole row object, and each renderer picks out the part it
            // shows.
            return rows.get(rowIndex);
        }

        /**
         * Ticks only equipment that was synchronized before the edit and is not synchronized now.
         * It never clears other ticks, and it repeats harmlessly for each view row of the same
         * equipment.
         */
        private void selectAlreadySynchronizedEquipment() {
            for (EquipmentViewInfoRow equipmentWrapper : rows) {
                if (equipmentWrapper.equipmentViewInfo.wasOriginallySynchronizedWithMasterEquipment()) {
                    if (!equipmentWrapper.equipmentViewInfo.isCurrentlySynchronizedWithMasterEquipment()) {
                        equipmentWrapper.equipmentViewInfo.setShouldSynchronize(true);
                    }
                }
            }
            // The model fires no change event here, so a repaint is needed to show the new
            // checkbox states.
            table.repaint();
        }
    }


    private class EquipmentTable extends JTable {
        private CheckBoxTableCellRenderer checkBoxRenderer = new CheckBoxTableCellRenderer();
        private DisplayNameRenderer displayNameRenderer = new DisplayNameRenderer();
        private ViewsRenderer viewsRenderer = new ViewsRenderer();

        private EquipmentTable(EquipmentViewTableModel model) {
            super(model);
            setShowGrid(false);
            TableColumn checkBoxColumn = getColumnModel().getColumn(CHECKBOX_COLUMN);
            checkBoxColumn.setHeaderValue("");
            getColumnModel().getColumn(NAME_COLUMN).setHeaderValue("Name");
            TableColumn viewsColumn = getColumnModel().getColumn(VIEWS_COLUMN);
            viewsColumn.setHeaderValue("Views");
            // The Views column takes up any width left over after the other columns are sized.
            setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);



            // The checkbox column is pinned to the renderer's preferred width plus 6 pixels, so it
            // can't be resized.
            int widthOfCheckbox = checkBoxRenderer.getPreferredSize().width + 6;
            checkBoxColumn.setPreferredWidth(widthOfCheckbox);
            checkBoxColumn.setMaxWidth(widthOfCheckbox);
            checkBoxColumn.setMinWidth(widthOfCheckbox);

            // The cells aren't editable, because AbstractTableModel's default isCellEditable
            // returns false, so toggling is done here on mouse clicks.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int column = EquipmentTable.this.columnAtPoint(e.getPoint());
                    if (column == CHECKBOX_COLUMN){
                        int rowIndex = EquipmentTable.this.rowAtPoint(e.getPoint());
                        // rowAtPoint returns -1 for clicks below the last row.
                        if (rowIndex != -1) {
                            EquipmentViewInfoRow row = ((EquipmentViewTableModel)getModel()).rows.get(rowIndex);

                            // Continuation rows of equipment with several views ignore clicks,
                            // since only the first row shows a checkbox.
                            if (row.showEquipment) {
                                row.equipmentViewInfo.setShouldSynchronize(!row.equipmentViewInfo.shouldSynchronize());
                                repaint();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            switch (column) {
                case CHECKBOX_COLUMN: {
                    return checkBoxRenderer;
                }
                case NAME_COLUMN: {
                    return displayNameRenderer;
                }
                case VIEWS_COLUMN: {
                    return viewsRenderer;
                }
            }
            return super.getCellRenderer(row, column);
        }
    }

    /**
     * The glue keeps the checkbox at the left, and the non-opaque checkbox lets the panel's row
     * colour show through.
     */
    private class CheckBoxTableCellRenderer extends JPanel implements TableCellRenderer {
        private JCheckBox checkBox;

        private CheckBoxTableCellRenderer() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            checkBox = new JCheckBox();
            checkBox.setOpaque(false);
            add(checkBox);
            add(Box.createHorizontalGlue());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int column) {
            EquipmentViewInfoRow row = (EquipmentViewInfoRow) value;
            checkBox.setSelected(row.equipmentViewInfo.shouldSynchronize());
            // Continuation rows keep the cell's background but hide the checkbox.
            checkBox.setVisible(row.showEquipment);
            checkBox.setEnabled(row.showEquipment);
            setBackground(getRowBackgroundColor(row.perceivedRow));
            return this;
        }
    }

    /**
     * Even equipment indices get rowColorA and odd ones rowColorB. In the example above, both of
     * A's rows (index 0) are white and B's row (index 1) is grey.
     */
    private Color getRowBackgroundColor(int row) {
        if (row % 2 == 0) {
            return rowColorA;
        }
        return rowColorB;
    }


    private abstract class AbstractTextRenderer extends DefaultTableCellRenderer {

        /**
         * The renderer's starting foreground is captured once and restored for equipment that
         * isn't highlighted.
         */
        private Color defaultColor = getForeground();

        protected AbstractTextRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int column) {
            EquipmentViewInfoRow row = (EquipmentViewInfoRow) value;
            String text = getString(row);
            // Passing false for isSelected and hasFocus means selection and focus highlighting
            // never appear in these cells.
            Component c = super.getTableCellRendererComponent(table, text, false, false, rowIndex, column);
            if (row.equipmentViewInfo.wasOriginallySynchronizedWithMasterEquipment()) {
                c.setForeground(USES_SAME_VIEWS_COLOR);
            } else {
                c.setForeground(defaultColor);
            }
            // Set after the super call so it replaces whatever background the default renderer
            // chose.
            setBackground(getRowBackgroundColor(row.perceivedRow));
            setIcon(getIcon(row));
            return c;
        }

        abstract String getString(EquipmentViewInfoRow row);

        /**
         * By default there is no icon; ViewsRenderer overrides this.
         */
        Icon getIcon(EquipmentViewInfoRow row) {
            return null;
        }

    }

    private class DisplayNameRenderer extends AbstractTextRenderer {

        private DisplayNameRenderer() {}

        @Override
        String getString(EquipmentViewInfoRow row) {
            if (row.showEquipment) {
                return row.getEquipmentName();
            }
            else {
                // Continuation rows leave the name blank, so each equipment name appears once.
                return "";
            }
        }
    }

    private class ViewsRenderer extends AbstractTextRenderer {

        private Icon markedForDownloadImage;
        private Icon spacerImage;

        private ViewsRenderer() {}

        @Override
        String getString(EquipmentViewInfoRow row) {
            return row.getViewsString();
        }

        /**
         * When any view is downloaded, non-downloaded rows get a spacer icon so their text lines
         * up with the marked rows. Otherwise both icons are null and no icon space is used.
         */
        private void initializeDownloadIcons(boolean hasDownloadedViews) {
            if (hasDownloadedViews) {
                markedForDownloadImage = ViewsEditorComponent.markedForDownloadImage;
                spacerImage = ViewsEditorComponent.spacerImage;
            } else {
                markedForDownloadImage = null;
                spacerImage = null;
            }
        }

        @Override
        Icon getIcon(EquipmentViewInfoRow row) {
            if (row.isDownloaded) {
                return markedForDownloadImage;
            }
            else {
                return spacerImage;
            }
        }
    }

    /**
     * One table row: an equipment together with at most one of its views, plus flags that control
     * what the renderers draw.
     */
    private class EquipmentViewInfoRow {
        private EquipmentViewInfo equipmentViewInfo;
        private boolean showEquipment;
        private ViewInfo viewInfo;
        // index of the equipment this row belongs to, used for alternating background colors
        private int perceivedRow;
        private boolean isDownloaded;

        private String viewsString;

        public EquipmentViewInfoRow(EquipmentViewInfo equipmentViewInfo, boolean showEquipment, ViewInfo viewInfo, int perceivedRow) {
            this.equipmentViewInfo = equipmentViewInfo;
            this.showEquipment = showEquipment;
            this.viewInfo = viewInfo;
            this.perceivedRow = perceivedRow;
            if (viewInfo == null) {
                // Used for equipment without attached views, which then gets exactly one row.
                viewsString = "(No attached views)";
                isDownloaded = false;
            } else {
                viewsString = viewInfo.toString();
                isDownloaded = viewInfo.isDownloaded();
            }
        }

        public String getEquipmentName() {
            return equipmentViewInfo.getCoreNode().getDisplayName();
        }

        public String getViewsString() {
            return viewsString;
        }

    }
}
