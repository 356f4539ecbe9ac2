/*
 * Shows the alarms of the active Bacview view in a three-column Swing table (alarm ID,
 * description, horn flag) and lets the user add, delete, edit and sort them. The panel registers
 * with the ViewDirector, and each active-view or property change reloads the table when the view
 * is exactly a BacviewView1 or BacviewView2. Cell edits are not stored through the table model:
 * each column's CellEditorListener passes the new value and the selected row to the
 * BacviewViewActuator, and add and delete also go through the actuator before the table is
 * reloaded from the view. Sorting reorders the alarm array in place and writes it back to the
 * active view, so the view's order follows the table. Text cells wrap, and their renderers cache
 * each cell's wrapped height so that every row gets the height of its tallest text cell, while
 * typing in an editor resizes the row to the editor's height. Column widths persist in user
 * preferences through storeState and restoreState.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewAlarm;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Supplies the title and root JPanel to the tool framework, follows active-view and property
 * changes from the ViewDirector, and saves and restores the alarm table's column widths.
 */
public class BacviewAlarmToolPropertiesPanel extends ToolPropertiesPanelAbstract implements ViewObserver, ViewPropertiesModifiedObserver {
    private String title;
    private JPanel panel;
    private AlarmsComponent alarmsComponent;
    private BacviewViewActuator bacviewViewActuator;
    private ViewDirector viewDirector;
    private ToolAssistant toolAssistant;

    /**
     * The UI is built before this object registers as a view observer, so alarmsComponent already
     * exists when the first activeViewChanged or viewPropertiesModified callback calls load.
     */
    public BacviewAlarmToolPropertiesPanel(ActuatorsDirector cctuatorsDirector, LanguageInfo lookup, ViewDirector viewDirector, ToolAssistant toolAssistant) {
        title = lookup.getText("tools.bacview-alarms-title");
        bacviewViewActuator = (BacviewViewActuator) cctuatorsDirector.getActuator(BacviewViewActuator.class);
        this.toolAssistant = toolAssistant;
        this.viewDirector = viewDirector;
        setupUI(lookup);
        viewDirector.addViewObserver(this);
        viewDirector.addViewModifiedObserver(this);
    }

    private void setupUI(LanguageInfo lookup) {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        alarmsComponent = new AlarmsComponent(lookup);
        panel.add(alarmsComponent.getDisplay());
        panel.add(Box.createVerticalGlue());
    }

    /**
     * Reads the three column widths from the user preferences node of this class's package, using
     * 75 for any width not yet stored; the keys must match the ones storeState writes.
     */
    public void restoreState() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        int col_width_0 = prefs.getInt("tool properties bacview alarms column 0 width", 75);
        int col_width_1 = prefs.getInt("tool properties bacview alarms column 1 width", 75);
        int col_width_2 = prefs.getInt("tool properties bacview alarms column 2 width", 75);

        alarmsComponent.alarmsTable.getColumnModel().getColumn(ALARM_ID_COLUMN_INDEX).setWidth(col_width_0);
        alarmsComponent.alarmsTable.getColumnModel().getColumn(DESCRIPTION_COLUMN_INDEX).setWidth(col_width_1);
        alarmsComponent.alarmsTable.getColumnModel().getColumn(USE_HORN_COLUMN_INDEX).setWidth(col_width_2);

    }

    /**
     * Writes the current width of each column under the same keys restoreState reads, so the
     * widths are kept between sessions.
     */
    public void storeState() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putInt("tool properties bacview alarms column 0 width", alarmsComponent.alarmsTable.getColumnModel().getColumn(ALARM_ID_COLUMN_INDEX).getWidth());
        prefs.putInt("tool properties bacview alarms column 1 width", alarmsComponent.alarmsTable.getColumnModel().getColumn(DESCRIPTION_COLUMN_INDEX).getWidth());
        prefs.putInt("tool properties bacview alarms column 2 width", alarmsComponent.alarmsTable.getColumnModel().getColumn(USE_HORN_COLUMN_INDEX).getWidth());
    }

    /**
     * A change to a view's properties is handled like a view switch, so the table is reloaded with
     * that view's current alarms.
     */
    public void viewPropertiesModified(View v) {
        activeViewChanged(v);
    }

    public JPanel getPanel() {
        return panel;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The class test is exact rather than instanceof, so only BacviewView1 and BacviewView2
     * instances are shown; null and every other view go to load(null), which clears the stored
     * view reference but does not touch the table's rows.
     */
    public void activeViewChanged(View v) {
        if (v == null) {
            alarmsComponent.load(null);
        } else if (v.getClass() == BacviewView2.class || v.getClass() == BacviewView1.class) {
            alarmsComponent.load((BacviewView) v);
        } else {
            alarmsComponent.load(null);
        }
    }

    /**
     * Opening, closing and saving a view need no work here, since the table follows only the
     * active view.
     */
    public void viewOpened(View v) {
    }

    public void viewClosed(View v) {
    }

    public void viewSaved(View v) {
    }

    /**
     * Notified on each key typed into a text-area cell editor; AlarmsComponent implements it to
     * resize the edited row while the user types.
     */
    public interface TextAreaCellListener extends EventListener {
        void textAreaCellEventOccurred(TextAreaCellEditorEvent evt);
    }

    /**
     * Carries only its source, the TextAreaCellEditor that fired it; listeners cast that source
     * back to DefaultCellEditor to reach the editing text area.
     */
    public class TextAreaCellEditorEvent extends EventObject {
        public TextAreaCellEditorEvent(EventListener source) {
            super(source);
        }
    }

    /**
     * Owns the alarm table with its model, renderers and editors, plus the add and delete buttons,
     * and keeps the BacviewView most recently passed to load, which the button listeners act on.
     */
    private class AlarmsComponent implements TextAreaCellListener {
        private JPanel alarmsComponent;
        private AlarmsTable alarmsTable;
        private JButton addButton = new JButton();
        private JButton deleteButton = new JButton();
        /**
         * View last given to load, possibly null; add and delete act on it, while cell edits and
         * sorting use viewDirector.getActiveView() instead.
         */
        private BacviewView bacviewView;

        /**
         * Sets the editing row to the editor text area's preferred height and also stores that
         * height in the renderer cache for the cell, so the next repaint, which uses the row's
         * largest cached height, does not shrink the row back.
         */
        public void textAreaCellEventOccurred(TextAreaCellEditorEvent evt) {
            int row = alarmsTable.getEditingRow();
            int col = alarmsTable.getEditingColumn();

            alarmsTable.setRowHeight(row, ((DefaultCellEditor) evt.getSource()).getComponent().getPreferredSize().height);
            ((TextAreaCellRenderer) alarmsTable.getCellRenderer(row, col)).addSize(alarmsTable, row, col,
                    ((DefaultCellEditor) evt.getSource()).getComponent().getPreferredSize().height);
        }

        /**
         * Field initializers, including the add, delete and horn listeners declared further down,
         * run before this body, so they are set when init builds the buttons and columns.
         */
        public AlarmsComponent(LanguageInfo languageInfo) {

            init(languageInfo);

        }

        public void init(LanguageInfo languageInfo) {
            // create main component container
            alarmsComponent = new JPanel();
            alarmsComponent.setLayout(new BoxLayout(alarmsComponent, BoxLayout.Y_AXIS));
            alarmsComponent.add(buildAlarmsDisplay(languageInfo));
        }

        /**
         * Stacks the button row, a one-pixel gap, the scrolling table and a five-pixel gap inside
         * a titled border with side padding.
         */
        private Component buildAlarmsDisplay(LanguageInfo languageInfo) {

            JPanel alarmsMainPanel = new JPanel();
            alarmsMainPanel.setLayout(new BoxLayout(alarmsMainPanel, BoxLayout.Y_AXIS));
            alarmsMainPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("tools.bacview-alarm-title")));

            JPanel innerPanel = new JPanel();
            innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
            innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));

            innerPanel.add(createButtonPanel(languageInfo));
            innerPanel.add(Box.createRigidArea(new Dimension(0, 1)));

            // Because a column model is passed in, JTable does not create columns from the table
            // model; this explicit model supplies each column's renderer and editor.
            alarmsTable = new AlarmsTable(new AlarmsTableModel(), buildAlarmColumnModel(languageInfo));
            alarmsTable.setFont(languageInfo.getFont());
            // With reordering off, a view column index always equals its model index, which the
            // header sort and the stored width keys rely on.
            alarmsTable.getTableHeader().setReorderingAllowed(false);
            JTableHeader alarmsTableHeader = alarmsTable.getTableHeader();
            alarmsTableHeader.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    JTableHeader alarmsTableHeader = alarmsTable.getTableHeader();
                    // columnAtPoint returns -1 for a click past the last column; sort(-1) reaches
                    // the comparator's default case, every pair compares equal, and since
                    // Arrays.sort on objects is stable the row order stays the same while the
                    // array is still written back to the view.
                    int column = alarmsTableHeader.columnAtPoint(e.getPoint());
                    if (alarmsTable.isEditing()) { // finish any edit before sorting
                        // Stopping here commits the edit through the column's listener while the
                        // selected row still points at the edited alarm, before the rows move.
                        alarmsTable.getCellEditor().stopCellEditing();
                    }
                    alarmsTable.sort(column);
                }
            });

            // Disable tool tips for both the table body and its header.
            ToolTipManager.sharedInstance().unregisterComponent(alarmsTable);
            ToolTipManager.sharedInstance().unregisterComponent(alarmsTable.getTableHeader());
            JScrollPane scroller = new JScrollPane(alarmsTable);
            // White viewport so the area below the last row is painted white.
            scroller.getViewport().setBackground(Color.white);
            innerPanel.add(scroller);
            innerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            alarmsMainPanel.add(innerPanel);

            return alarmsMainPanel;
        }

        /**
         * JTable that keeps the selection across reloads, commits edits before column resizes and
         * focus loss, and sorts by asking its model to reorder the alarms.
         */
        @SuppressWarnings("serial")
        private class AlarmsTable extends JTable {
            private int sortedByColumn = -1;
            /**
             * Set by the first sort and never reset, so load sorts by alarm ID only the first
             * time.
             */
            private boolean hasBeenSorted = false;

            public AlarmsTable(TableModel dm, TableColumnModel cm) {
                super(dm, cm);
                // Makes JTable stop and commit the current edit when focus moves out of the table,
                // so the editor listeners still pass the value to the actuator.
                putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            }

            /**
             * Drops every UPDATE event, including the whole-table events from fireTableDataChanged
             * in setAlarmValues and the model's sort; in JTable such an event clears the
             * selection, so dropping it keeps the selected row across reloads and sorts. The add
             * and delete listeners report row changes here by hand as INSERT and DELETE events.
             */
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    return;
                }
                super.tableChanged(e);
            }

            /**
             * Resizing a column first commits any open edit, so the value goes through the
             * column's editor listener before the layout changes.
             */
            public void columnMarginChanged(ChangeEvent e) {
                if (isEditing()) {
                    cellEditor.stopCellEditing();
                }
                super.columnMarginChanged(e);
            }

            /**
             * Sorts by the alarm ID column; load calls this once, before any header click.
             */
            public void sort() {
                sort(0);
            }

            /**
             * Always ascending: the model reorders its array and writes it back to the active
             * view, and the flag tells later loads to keep that order.
             */
            public void sort(int columnToSortBy) {
                setAutoCreateColumnsFromModel(false); // keep the custom column model
                AlarmsTableModel model = (AlarmsTableModel) getModel();
                model.sort(columnToSortBy, true);
                sortedByColumn = columnToSortBy;
                hasBeenSorted = true;
                repaint();
            }

            public boolean hasBeenSorted() {
                return hasBeenSorted;
            }
        }

        /**
         * Buttons run left to right with horizontal glue after them; the panel height is fixed to
         * the pressed move-down image's height and the maximum width is unbounded, so BoxLayout
         * stretches it only sideways.
         */
        private JPanel createButtonPanel(LanguageInfo languageInfo) {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            addButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(),
                    languageInfo.getText("tools.bacview-add-button-label"), addButtonListener);
            deleteButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(),
                    languageInfo.getText("tools.bacview-delete-button-label"), deleteButtonListener);
            int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
            buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
            buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
            buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
            buttonPanel.add(Box.createHorizontalGlue());
            return buttonPanel;
        }

        /**
         * With a view, the model takes that view's alarm array, delete is enabled only when rows
         * exist, the last row is selected if nothing is, and the first load also sorts by alarm
         * ID, which writes the sorted order back to the active view. With null only the stored
         * view reference is cleared.
         */
        public void load(BacviewView v) {
            this.bacviewView = v;
            if (v != null) {
                BacviewAlarm[] alarms = v.getAlarms();
                ((AlarmsTableModel) alarmsTable.getModel()).setAlarmValues(alarms);
                setDeleteButtonActive(alarmsTable.getModel().getRowCount());
                // A selection made earlier survives reloads because AlarmsTable ignores UPDATE
                // events; only when nothing is selected is the last row picked, for example row 3
                // of 4 alarms.
                if (alarmsTable.getSelectedRow() < 0) {
                    alarmsTable.getSelectionModel().setSelectionInterval(alarmsTable.getRowCount() - 1, alarmsTable.getRowCount() - 1);
                }
                if (!alarmsTable.hasBeenSorted()) {
                    alarmsTable.sort();
                }
                alarmsTable.repaint();
            }
        }

        /**
         * Only the delete button depends on the row count; it is enabled when rowCount is above
         * zero.
         */
        private void setDeleteButtonActive(int rowCount) {
            deleteButton.setEnabled(rowCount > 0);
        }

        public JButton getAddButton() {
            return addButton;
        }

        /**
         * Wraps the alarm array of the loaded view; it has no setValueAt override, so edits made
         * in the table reach the alarms only through the editor listeners and the actuator.
         */
        @SuppressWarnings("serial")
        private class AlarmsTableModel extends AbstractTableModel {

            /**
             * Starts as an empty array, so getRowCount returns 0 before the first load.
             */
            private BacviewAlarm[] alarms = new BacviewAlarm[0];

            /**
             * Keeps the given array reference itself, so a later sort reorders that same array.
             */
            public void setAlarmValues(BacviewAlarm[] alarms) {
                this.alarms = alarms;
                fireTableDataChanged();
            }

            public Class<?> getColumnClass(int c) {
                return getValueAt(0, c).getClass();
            }

            /**
             * Every cell is editable; the editors still start only on a double click.
             */
            public boolean isCellEditable(int rowIndex, int columnIndex) {

                return true;
            }

            public int getRowCount() {
                return alarms.length;
            }

            public int getColumnCount() {
                return 0;
            }

            /**
             * Maps the fixed column indexes to alarm fields; any other index yields null.
             */
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                    case ALARM_ID_COLUMN_INDEX:
                        return alarms[rowIndex].getAlarmID();
                    case DESCRIPTION_COLUMN_INDEX:
                        return alarms[rowIndex].getDescription();
                    case USE_HORN_COLUMN_INDEX:
                        return alarms[rowIndex].getUseHorn();
                    default:
                        return null;
                }
            }

            public BacviewAlarm getValueAt(int row) {
                return alarms[row];
            }

            /**
             * Sorts the array in place, then hands the reordered array to the active view, so the
             * row indexes later sent to the actuator match the view's alarm order. The active view
             * must be a BacviewView or the cast throws ClassCastException.
             */
            public void sort(int columnToSortBy, boolean ascending) {
                Arrays.sort(alarms, new BacviewAlarmSorter(columnToSortBy, ascending));
                ((BacviewView)viewDirector.getActiveView()).setAlarms(alarms);
                fireTableDataChanged();
            }
        }

        /**
         * Orders alarms by one column. Null or empty IDs and descriptions, and null horn values,
         * sort after all others in either direction, and an unknown column makes every pair equal.
         */
        private class BacviewAlarmSorter implements Comparator {
            int colIndex;
            boolean ascending;

            /**
             * Only two null alarms return early; a single null alarm reaches the getters, which
             * turn it into null for ID and description or false for the horn.
             */
            public int compare(Object first, Object second) {
                if (first == null && second == null) {
                    return 0;
                }
                BacviewAlarm alarm1 = (BacviewAlarm) first;
                BacviewAlarm alarm2 = (BacviewAlarm) second;
                Object compare1 = null;
                Object compare2 = null;
                switch (colIndex) {
                    case ALARM_ID_COLUMN_INDEX:
                        compare1 = getAlarmID(alarm1);
                        compare2 = getAlarmID(alarm2);
                        break;
                    case DESCRIPTION_COLUMN_INDEX:
                        compare1 = getDescription(alarm1);
                        compare2 = getDescription(alarm2);
                        break;
                    case USE_HORN_COLUMN_INDEX:
                        compare1 = getUseHorn(alarm1);
                        compare2 = getUseHorn(alarm2);
                        break;
                    default:
                        break;
                }
                // For example, IDs "B", "" and "A" sorted ascending give "A", "B", "", because the
                // empty ID becomes null and nulls sort last.
                return doComparison(compare1, compare2);
            }

            private String getAlarmID(BacviewAlarm alarm) {
                String alarmID = null;
                if (alarm != null) {
                    alarmID = alarm.getAlarmID();
                    if (alarmID == null || alarmID.length() == 0) {
                        alarmID = null;
                    }
                }
                return alarmID;
            }

            private String getDescription(BacviewAlarm alarm) {
                String description = null;
                if (alarm != null) {
                    description = alarm.getDescription();
                    if (description == null || description.length() == 0) {
                        description = null;
                    }
                }
                return description;
            }

            private Boolean getUseHorn(BacviewAlarm alarm) {
                // A null alarm counts as false here, so it sorts among the unchecked rows rather
                // than last.
                Boolean useHorn = false;
                if (alarm != null) {
                    useHorn = alarm.getUseHorn();
                }
                return useHorn;
            }


            public BacviewAlarmSorter(int colIndex, boolean ascending) {
                this.colIndex = colIndex;
                this.ascending = ascending;
            }

            /**
             * A null value always compares as greater, so nulls stay last whether ascending or
             * not; Comparable values use compareTo with the operands swapped for descending, and
             * others compare by their toString text. Boolean orders false before true, so
             * ascending puts unchecked horns first.
             */
            private int doComparison(Object first, Object second) {
                if (first == null && second == null) {
                    return 0;
                } else if (first == null)
                    return 1;
                else if (second == null)
                    return -1;
                else if (first instanceof Comparable) {
                    if (ascending) {
                        return ((Comparable) first).compareTo(second);
                    } else {
                        return ((Comparable) second).compareTo(first);
                    }
                } else {
                    if (ascending) {
                        return first.toString().compareTo(second.toString());
                    } else {
                        return second.toString().compareTo(first.toString());
                    }
                }
            }
        }

        /**
         * Each TableColumn's model index is one of the column constants, which match the model's
         * getValueAt switch and the sorter. Each text column gets its own TextAreaCellRenderer,
         * with its own height cache, and its own editor whose CellEditorListener writes that field
         * through the actuator; the horn column uses a checkbox editor and renderer.
         */
        private TableColumnModel buildAlarmColumnModel(LanguageInfo languageInfo) {
            TableColumnModel columnModel = new DefaultTableColumnModel();

            TableColumn alarmColumn = new TableColumn(ALARM_ID_COLUMN_INDEX);
            TableColumn descriptionColumn = new TableColumn(DESCRIPTION_COLUMN_INDEX);
            TableColumn useHornColumn = new TableColumn(USE_HORN_COLUMN_INDEX);

            alarmColumn.setHeaderValue(languageInfo.getText("tools.bacview-alarm-column-heading-1"));
            // The AlarmsComponent itself is the text-area listener, so each keystroke in this
            // editor resizes the row.
            alarmColumn.setCellEditor(new TextAreaCellEditor(languageInfo, new AlarmIDCellEditorListener(), this));
            alarmColumn.setCellRenderer(new TextAreaCellRenderer());

            descriptionColumn.setHeaderValue(languageInfo.getText("tools.bacview-alarm-column-heading-2"));
            descriptionColumn.setCellEditor(new TextAreaCellEditor(languageInfo, new DescriptionEditorListener(), this));
            descriptionColumn.setCellRenderer(new TextAreaCellRenderer());

            useHornColumn.setHeaderValue(languageInfo.getText("tools.bacview-alarm-column-heading-3"));
            HornCellEditor hornCellEditor = new HornCellEditor();
            hornCellEditor.addCellEditorListener(useHornCellEditorListener);
            // The horn checkbox also commits its value when it loses focus, the same way the text
            // editors do.
            hornCellEditor.getComponent().addFocusListener(new EditorFocusLostListener());
            useHornColumn.setCellEditor(hornCellEditor);
            useHornColumn.setCellRenderer(new HornCellRenderer());

            columnModel.addColumn(alarmColumn);
            columnModel.addColumn(descriptionColumn);
            columnModel.addColumn(useHornColumn);

            return columnModel;
        }

        /**
         * Renders a text cell as a wrapping JTextArea and sets the row's height to the tallest
         * wrapped text among all text columns of that row.
         */
        @SuppressWarnings("serial")
        private class TextAreaCellRenderer extends JTextArea implements javax.swing.table.TableCellRenderer {
            /**
             * Heights keyed by table, then row index, then column index; entries are added or
             * overwritten, and nothing in this class removes them.
             */
            private final Map<EventListener, Map<Object, Map<Object, Integer>>> cellSizes =
                    new HashMap<>();

            public TextAreaCellRenderer() {
                setOpaque(true);
                setLineWrap(true);
                setWrapStyleWord(true);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row, int column) {
                int height_wanted;

                setFont(table.getFont());
                setText(value.toString());

                // Get the TableColumnModel from the table
                TableColumnModel columnModel = table.getColumnModel();

                //Make the size larger than what we want.
                setSize(columnModel.getColumn(column).getWidth(), 100000);

                // the height returned here, in this column, will narrowly
                // wrap each sentence in the cell.
                height_wanted = (int) getPreferredSize().getHeight();

                // The purpose of this addSize call is that if you scroll
                // one row entirely off the screen, the maxsizeof->sizeof
                // elements in cell sizes will only apply to visible
                // elements, and when you scroll back on, the row
                // will be resized to a smaller than needed size during
                // display.  Storing them prevents this.
                addSize(table, row, column, height_wanted);

                // With the largest height for this row computed, and stored
                // allow it to override the maximum size.
                height_wanted = findTotalMaximumRowSize(table, row);

                // Now set the height
                if (height_wanted != table.getRowHeight(row)) {
                    // setRowHeight triggers a new layout and repaint, so it runs only when the
                    // height changes. For example, if row 2's ID wraps to 32 pixels and its
                    // description to 48, both renderers have stored their heights and the row is
                    // set to 48.
                    table.setRowHeight(row, height_wanted);
                }

                // Color logic for selected rows etc.
                if (isSelected) {
                    setBackground(table.getSelectionBackground());
                    setForeground(table.getSelectionForeground());
                } else {
                    // Unselected rows alternate: even rows use the table background and odd rows
                    // ROW_COLOR.
                    if (row % 2 == 0) {
                        setBackground(table.getBackground());
                    } else {
                        setBackground(ROW_COLOR);
                    }
                    setForeground(table.getForeground());
                }

                return this;
            }

            /**
             * Creates the per-table and per-row maps on first use, then stores or replaces the
             * height of one cell; row and column are boxed to Integer keys.
             */
            public void addSize(JTable table, int row,
                                int column, int height) {
                Map<Object, Map<Object, Integer>> rows =
                        cellSizes.get(table);
                Map<Object, Integer> rowheights;

                if (rows == null) {
                    cellSizes.put(table, rows =
                            new HashMap<Object, Map<Object, Integer>>());
                }

                rowheights = rows.get(row);

                if (rowheights == null) {
                    rows.put(row, rowheights =
                            new HashMap<Object, Integer>());
                }

                rowheights.put(column, height);
            }

            /**
             * Asks every column renderer that is a TextAreaCellRenderer, including this one, for
             * its largest cached height in the row; the horn column's renderer is skipped. Returns
             * 0 when no renderer holds an entry.
             */
            private int findTotalMaximumRowSize(JTable table, int row) {
                int maximum_height = 0;

                Enumeration<TableColumn> columns =
                        table.getColumnModel().getColumns();
                while (columns.hasMoreElements()) {
                    TableColumn tc = columns.nextElement();
                    TableCellRenderer cellRenderer = tc.getCellRenderer();
                    if (cellRenderer instanceof TextAreaCellRenderer) {
                        TextAreaCellRenderer tar = (TextAreaCellRenderer) cellRenderer;
                        maximum_height = Math.max(maximum_height,
                                tar.findMaximumRowSize(table, row));
                    }
                }

                return maximum_height;

            }

            /**
             * Largest height this renderer has stored for the row, or 0 when the table or the row
             * has no entries.
             */
            private int findMaximumRowSize(JTable table, int row) {
                Map<Object, Map<Object, Integer>> rows =
                        cellSizes.get(table);
                if (rows == null) return 0;
                Map<Object, Integer> rowheights = rows.get(row);
                if (rowheights == null) return 0;

                int maximum_height = 0;

                for (Iterator<Map.Entry<Object, Integer>> it = rowheights.entrySet().iterator();
                     it.hasNext(); ) {
                    Map.Entry<Object, Integer> entry = it.next();
                    int cellHeight = entry.getValue().intValue();
                    maximum_height = Math.max(maximum_height, cellHeight);
                }
                return maximum_height;
            }
        } // end TextAreaCellRenderer class

        /**
         * DefaultCellEditor built around a JTextField, then switched to a wrapping JTextArea by
         * replacing editorComponent and the delegate that moves values in and out. Editing starts
         * on a double click, and each typed key notifies the TextAreaCellListeners.
         */
        @SuppressWarnings("serial")
        private class TextAreaCellEditor extends DefaultCellEditor implements KeyListener {
            private final JTextArea textArea;
            private TextAreaCellEditorEvent event;

            public TextAreaCellEditor(LanguageInfo languageInfo, CellEditorListener listener, TextAreaCellListener cellModifiedListener) {

                super(new JTextField());

                setClickCountToStart(2);
                addTextAreaEventListener(cellModifiedListener);
                addCellEditorListener(listener);
                textArea = new JTextArea();
                // One event object is reused for every keystroke; its source is this editor, which
                // listeners cast to DefaultCellEditor.
                event = new TextAreaCellEditorEvent(this);
                textArea.setFont(languageInfo.getFont());
                textArea.setWrapStyleWord(true);
                textArea.setLineWrap(true);
                textArea.addKeyListener(this);
                editorComponent = textArea;
                // Losing focus stops the edit, which commits the text through the column's
                // CellEditorListener.
                editorComponent.addFocusListener(new EditorFocusLostListener());

                delegate = new DefaultCellEditor.EditorDelegate() {
                    public void setValue(Object value) {
                        // A null cell value opens the editor empty.
                        textArea.setText((value != null) ? value.toString() : "");
                    }

                    public Object getCellEditorValue() {
                        return textArea.getText();
                    }
                };

                getComponent().setSize(textArea.getPreferredSize().width, 200);
            }

            /**
             * This field hides the listenerList inherited from AbstractCellEditor, so
             * TextAreaCellListener registrations are kept here while addCellEditorListener still
             * stores CellEditorListeners in the superclass's list. It is initialized right after
             * super() returns, before the constructor body calls addTextAreaEventListener.
             */
            protected EventListenerList listenerList = new EventListenerList();

            public void addTextAreaEventListener(TextAreaCellListener listener) {
                listenerList.add(TextAreaCellListener.class, listener);
            }

            public void removeTextAreaEventListener(TextAreaCellListener listener) {
                listenerList.remove(TextAreaCellListener.class, listener);
            }


            /**
             * EventListenerList stores pairs of listener class and listener, so the loop steps by
             * two and reads the listener at i + 1.
             */
            protected void textAreaChangedEvent(TextAreaCellEditorEvent evt) {
                // Guaranteed to return a non-null array
                Object[] listeners = listenerList.getListenerList();

                // Notify each listener registered for text area events
                for (int i = 0; i < listeners.length; i += 2) {
                    if (listeners[i] == TextAreaCellListener.class) {
                        ((TextAreaCellListener) listeners[i + 1]).textAreaCellEventOccurred(evt);
                    }
                }
            }


            /**
             * Fires once for each typed character; key presses and releases are ignored.
             */
            public void keyTyped(KeyEvent e) {
                textAreaChangedEvent(event);
            }

            public void keyPressed(KeyEvent e) {

            }

            public void keyReleased(KeyEvent e) {

            }
        }

        /**
         * The edited ID is applied only here, since the model has no setValueAt: the actuator
         * receives the active view, the selected row and the text, and that row is selected again
         * afterwards.
         */
        private class AlarmIDCellEditorListener implements CellEditorListener {

            public void editingStopped(ChangeEvent event) {
                int row = alarmsTable.getSelectedRow();
                String editedAlarmID = ((CellEditor) event.getSource()).getCellEditorValue().toString();
                bacviewViewActuator.setAlarmID((BacviewView) viewDirector.getActiveView(), row, editedAlarmID, this);
                alarmsTable.getSelectionModel().setSelectionInterval(row, row);
            }

            public void editingCanceled(ChangeEvent event) {
            }
        }

        private class DescriptionEditorListener implements CellEditorListener {


            /**
             * Same flow as the alarm ID listener, applied to the description text.
             */
            public void editingStopped(ChangeEvent event) {
                int row = alarmsTable.getSelectedRow();
                String editedDescription = ((CellEditor) event.getSource()).getCellEditorValue().toString();
                bacviewViewActuator.setAlarmDescription((BacviewView) viewDirector.getActiveView(), row, editedDescription, this);
                alarmsTable.getSelectionModel().setSelectionInterval(row, row);
            }

            public void editingCanceled(ChangeEvent event) {
            }
        }

        /**
         * Checkbox editor that, like the text editors, starts only on a double click and centres
         * the box in the cell.
         */
        private class HornCellEditor extends DefaultCellEditor {
            public HornCellEditor() {
                super(new JCheckBox());
                setClickCountToStart(2);
                ((JCheckBox) getComponent()).setHorizontalAlignment(JLabel.CENTER);
            }
        }

        private class HornCellRenderer extends JCheckBox implements TableCellRenderer {

            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                // The value is parsed from its text, so only a case-insensitive "true" shows a
                // ticked box.
                setSelected(new Boolean(value.toString()));
                if (isSelected) {
                    setBackground(table.getSelectionBackground());
                } else if (row % 2 == 0) {
                    setBackground(table.getBackground());
                } else {
                    setBackground(ROW_COLOR);
                }
                setHorizontalAlignment(JLabel.CENTER);
                return this;
            }
        }

        private class HornCellEditorListener implements CellEditorListener {


            /**
             * The checkbox editor's value goes through toString and back to a boolean before the
             * actuator stores it on the selected row.
             */
            public void editingStopped(ChangeEvent event) {
                int row = alarmsTable.getSelectedRow();
                boolean editedUseHorn = Boolean.valueOf(((CellEditor) event.getSource()).getCellEditorValue().toString()).booleanValue();
                bacviewViewActuator.setAlarmUseHorn((BacviewView) viewDirector.getActiveView(), row, editedUseHorn, this);
                alarmsTable.getSelectionModel().setSelectionInterval(row, row);
            }

            public void editingCanceled(ChangeEvent event) {
            }
        }

        private final HornCellEditorListener useHornCellEditorListener = new HornCellEditorListener();


        public Component getDisplay() {
            return alarmsComponent;
        }


        /**
         * Adds an alarm to the loaded view through the actuator, repaints the tool assistant,
         * reloads the table and reports an INSERT event, because AlarmsTable drops the UPDATE
         * event the reload fires. The last row is then selected and scrolled into view.
         */
        private class AddButtonListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {

                bacviewViewActuator.addAlarm(bacviewView, BacviewAlarmToolPropertiesPanel.this);
                toolAssistant.repaint();
                load(bacviewView);
                alarmsTable.tableChanged(new TableModelEvent(alarmsTable.getModel(), alarmsTable.getSelectedRow(), alarmsTable.getSelectedRow(),
                        alarmsTable.getSelectedColumn(), TableModelEvent.INSERT));
                alarmsTable.getSelectionModel().setSelectionInterval(alarmsTable.getRowCount() - 1, alarmsTable.getRowCount() - 1);
                setScrollAreaToVisibleRow();
            }
        }

        /**
         * Scrolls the table so the selected cell is visible; used after an add to bring the last
         * row into view.
         */
        private void setScrollAreaToVisibleRow() {
            alarmsTable.scrollRectToVisible(alarmsTable.getCellRect(alarmsTable.getSelectedRow(), alarmsTable.getSelectedColumn(), true));
        }

        private ActionListener addButtonListener = new AddButtonListener();


        /**
         * Removes the selected alarm through the actuator, reloads, reports a DELETE event and
         * then reselects a row near the deleted one.
         */
        private class DeleteButtonListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                int selectedIndex = alarmsTable.getSelectedRow();
                bacviewViewActuator.removeAlarm(bacviewView, alarmsTable.getSelectedRow(), BacviewAlarmToolPropertiesPanel.this);
                toolAssistant.repaint();
                load(bacviewView);
                alarmsTable.tableChanged(new TableModelEvent(alarmsTable.getModel(), alarmsTable.getSelectedRow(), alarmsTable.getSelectedRow(),
                        alarmsTable.getSelectedColumn(), TableModelEvent.DELETE));
                // With no rows left the selection is not set again.
                if (alarmsTable.getRowCount() > 0) {
                    // Keeps the same index so the next alarm takes the deleted one's place, or
                    // steps back one when the deleted row was last: with 3 rows and row 2 deleted,
                    // 2 rows remain and row 1 is selected; deleting row 0 of 3 leaves row 0
                    // selected.
                    if (alarmsTable.getRowCount() <= selectedIndex) {
                        selectedIndex -= 1;
                    }
                    alarmsTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
                }
            }
        }

        private ActionListener deleteButtonListener = new DeleteButtonListener();

    }

    /**
     * Model indexes of the three columns; the TableColumns, getValueAt, the sorter and the width
     * preference keys all rely on these values.
     */
    private static final int ALARM_ID_COLUMN_INDEX = 0;
    private static final int DESCRIPTION_COLUMN_INDEX = 1;
    private static final int USE_HORN_COLUMN_INDEX = 2;
    /**
     * Background of odd, unselected rows in both renderers.
     */
    private static final Color ROW_COLOR = new Color(240, 240, 240);

    /**
     * Attached to each editor component; when one loses focus during an edit, the edit is stopped
     * and its value committed through the column's listener. It reaches the table through the
     * outer panel's alarmsComponent field.
     */
    private class EditorFocusLostListener implements FocusListener {

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            if (alarmsComponent.alarmsTable.isEditing())
                alarmsComponent.alarmsTable.getCellEditor().stopCellEditing();
        }
    }
}
