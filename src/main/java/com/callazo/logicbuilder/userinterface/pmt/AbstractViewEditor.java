/*
 * Provides the shared behaviour of table-based view editors: it holds the table view and model, a
 * "show only enabled" check box, text search over cells, clipboard paste, printing, bulk clear,
 * enable and disable of row editors, and file import through a shared TableSerializer. Subclasses
 * assign tableView and tableModel and supply row filtering, the popup menu and closing logic, and
 * many methods here dereference those two fields. Search keeps the last matched cell in
 * currentSearchLocation and walks the table row by row, column by column from it, so each find
 * call continues where the previous one stopped. Bulk row operations finish with update(), which
 * ends cell editing and re-sizes the columns later on the event thread.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.pmt.editors.AbstractProtocolEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.table.TableModel;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 * This is the abstract class for any view editor.  It contains the common methods for that all View editor classes may need.
 */
public abstract class AbstractViewEditor extends AbstractProtocolEditor implements ViewEditor {

    //Used to create a TableModel and TabledUI
    protected Foundation foundation;
    protected ControlProgramUI controlProgramUI;
    /**
     * Taken from the control program UI's view info lord once at construction; this class does not
     * reassign it afterwards.
     */
    protected ControlProgram controlProgram;
    /**
     * Not assigned in this class; getUndoLord returns whatever a subclass stores here, or null if
     * none does.
     */
    protected PMTUndoLord localUndoLord;
    protected InternationalizationLord internationalizationLord;
    protected LanguageInfo languageInfo;
    protected SwingDisplayedFieldUIComponentFactory factory;
    protected TableSerializer tableSerializer;

    /**
     * Both must be set by the subclass before createView, searching, update or any bulk row method
     * runs; the search code uses tableModel for bounds and cell text and tableView for column
     * visibility.
     */
    protected TableView tableView;
    protected TableModel tableModel;

    protected JPanel mainPanel;
    protected JCheckBox showOnlyEnabled;

    protected BlockingParent blockingParent;

    /**
     * Last cell a search stopped on; the next forward or backward search starts one cell past it.
     * Column -1, as set by resetSearchLocation, is a position before the first cell.
     */
    protected CellLocation currentSearchLocation;

    protected GlobalKeyManager globalKeyManager = GlobalKeyManager.getInstance();
    /**
     * This is the value the database object each row uses when construction its numbers.
     * If this value is 100 and we have 30 rows, then the last database number used will be 130
     */
    protected int startingBuildValue;

    /**
     * Constructor used to setup the protocol editor
     *
     * @param foundation                   Reference to the foundation
     * @param controlProgramUI             Reference to the control program UI.
     * @param internationalizationLord     Reference to the language manager
     * @param factory                      Factory used to create the components
     * @param tableSerializer              the typed tableSerializer.
     * @param blockingParent               The blocking parent for the protocol editor.
     */
    protected AbstractViewEditor(Foundation foundation,
                                 ControlProgramUI controlProgramUI,
                                 InternationalizationLord internationalizationLord,
                                 SwingDisplayedFieldUIComponentFactory factory,
                                 TableSerializer tableSerializer,
                                 @Nullable BlockingParent blockingParent) {
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.internationalizationLord = internationalizationLord;
        this.factory = factory;
        this.tableSerializer = tableSerializer;
        this.blockingParent = blockingParent;
        // The language and control program are fetched before init(), because init builds the
        // check box label from languageInfo.
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        controlProgram = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram();

        // init() runs inside this constructor, so an override in a subclass executes before that
        // subclass's own field initializers and constructor body.
        init();
    }

    protected void init() {
        resetSearchLocation();
        showOnlyEnabled = new JCheckBox(languageInfo.getText("show_only_enabled"));

        // Editing is stopped first so a value being typed is finished before rows are hidden or
        // shown; then the filter is applied and the table redrawn. tableView is read only when the
        // box is clicked, so it may still be unset while init runs.
        showOnlyEnabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // stop cell editing
                tableView.stopCellEditing();
                // set only visible rows
                showOnlyEnabled(showOnlyEnabled.isSelected());
                // update the table
                tableView.update();
            }
        });
    }

    /**
     * Shows only the enabled rows or all rows.
     *
     * @param showOnlyEnabledRows true if only enabled rows are to be visible
     */
    protected abstract void showOnlyEnabled(boolean showOnlyEnabledRows);

    public PMTUndoLord getUndoLord() {
        return localUndoLord;
    }

    /**
     * Needs tableView already built. It creates mainPanel, which createShowOnlyPanel then adds to,
     * so createView must be called first.
     */
    protected void createView() {
        mainPanel = new JPanel(new BorderLayout());
        // create table scroll pane
        JScrollPane scrollPane = new JScrollPane(tableView.getTable());
        mainPanel.add(scrollPane, BorderLayout.CENTER);
    }

    protected void createShowOnlyPanel() {
        JPanel showOnlyPanel = new JPanel();
        showOnlyPanel.setLayout(new BoxLayout(showOnlyPanel, BoxLayout.X_AXIS));
        showOnlyPanel.add(showOnlyEnabled);
        showOnlyPanel.add(Box.createHorizontalGlue());
        showOnlyPanel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
        mainPanel.add(showOnlyPanel, BorderLayout.NORTH);
    }

    public JPanel getView() {
        return mainPanel;
    }

    public CellLocation getCurrentSearchLocation() {
        return currentSearchLocation;
    }

    public void setCurrentSearchLocation(CellLocation currentSearchLocation) {
        this.currentSearchLocation = currentSearchLocation;
    }

    public void resetSearchLocation() {
        // The search starts one past this cell, so starting just before (0,0) lets a forward
        // search test cell (0,0) first.
        currentSearchLocation = new CellLocation(0, -1);
    }

    /**
     * Steps one cell back in row-major order: with 4 real columns, (2,0) becomes (1,3). Returns
     * null once the step leaves the table, for example from (0,0) to (-1,3).
     */
    protected CellLocation getPreviousCell(CellLocation currentCell) {
        int column = currentCell.getColumn();
        int row = currentCell.getRow();

        if (column != 0)
            column--;
        else {
            row--;
            column = tableModel.getRealColumnCount() - 1;
        }

        CellLocation nextCell = new CellLocation(row, column);
        if (!locationWithinBounds(nextCell))
            return null;

        return nextCell;
    }

    /**
     * Steps one cell forward in row-major order: with 4 real columns, (1,3) becomes (2,0) and the
     * reset position (0,-1) becomes (0,0). Past the last cell the new row equals getRowCount(), so
     * null is returned and the search loop ends.
     */
    private CellLocation getNextCell(CellLocation currentCell) {
        int column = currentCell.getColumn();
        int row = currentCell.getRow();

        if (column != (tableModel.getRealColumnCount() - 1))
            column++;
        else {
            row++;
            column = 0;
        }

        CellLocation nextCell = new CellLocation(row, column);

        if (!locationWithinBounds(nextCell))
            return null;

        return nextCell;
    }

    /**
     * Columns are bounded by getRealColumnCount(), not by what is visible; hidden columns are
     * skipped later by the find methods, not here.
     */
    private boolean locationWithinBounds(CellLocation cellLocation) {
        return !((cellLocation.getColumn() < 0) ||
                (cellLocation.getRow() < 0) ||
                (cellLocation.getColumn() >= tableModel.getRealColumnCount()) ||
                (cellLocation.getRow() >= tableModel.getRowCount()));
    }

    /**
     * Returns null for null or empty text or when no earlier cell matches. Each match is stored as
     * the new search location even if its column is hidden; in that case the method calls itself
     * to continue backward from there, so only a match in a visible column is returned.
     */
    public CellLocation findPreviousOccurrence(String searchText) {
        if (searchText == null || "".equals(searchText))
            return null;

        CellLocation cellLocation = getCurrentSearchLocation();
        while ((cellLocation = getPreviousCell(cellLocation)) != null) {
            if (cellValuesSimilar(searchText, cellLocation)) {
                setCurrentSearchLocation(cellLocation);
                if (!tableView.isColumnVisible(cellLocation.getColumn())) {
                    return findPreviousOccurrence(searchText);
                }
                return cellLocation;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring test on the model's string value: searching "temp" matches a cell
     * holding "Zone Temp 1".
     */
    private boolean cellValuesSimilar(String searchText, CellLocation cellLocation) {
        String value = tableModel.getStringValueAt(cellLocation.getRow(), cellLocation.getColumn());
        return value.toLowerCase().contains(searchText.toLowerCase());
    }

    public CellLocation findNextOccurrenceFromBeginning(String searchText) {
        resetSearchLocation();
        return findNextOccurrence(searchText);
    }

    /**
     * With 5 rows and 4 real columns the start is (4,4); getPreviousCell turns it into (4,3), the
     * bottom-right cell.
     */
    public CellLocation findPreviousOccurrenceFromEnd(String searchText) {
        // The start is set just past the last cell, and because the search steps back before
        // testing, the last cell is tested first.
        currentSearchLocation = new CellLocation(tableModel.getRowCount() - 1, tableModel.getRealColumnCount());
        return findPreviousOccurrence(searchText);
    }

    /**
     * Forward mirror of findPreviousOccurrence: scans from the cell after currentSearchLocation,
     * records each match as the new location, recurses past matches in hidden columns, and returns
     * null at the end of the table. The location is not reset when nothing is found, so a later
     * call resumes after the last match.
     */
    public CellLocation findNextOccurrence(String searchText) {
        if (searchText == null || "".equals(searchText))
            return null;

        CellLocation cellLocation = getCurrentSearchLocation();
        while ((cellLocation = getNextCell(cellLocation)) != null) {
            if (cellValuesSimilar(searchText, cellLocation)) {
                setCurrentSearchLocation(cellLocation);
                if (!tableView.isColumnVisible(cellLocation.getColumn())) {
                    return findNextOccurrence(searchText);
                }
                return cellLocation;
            }
        }

        return null;
    }

    // pastes tab-delimited clipboard text into the table on Ctrl+V
    public class MyKeyListener extends KeyAdapter {
        /**
         * This TableData is what the paste reads into and then updates; the name shadows the
         * enclosing editor's TableView field.
         */
        private TableData tableView;

        public MyKeyListener(TableData tableView) {
            this.tableView = tableView;
        }

        public void keyPressed(KeyEvent e) {
            super.keyPressed(e);
            // The Control state comes from the shared GlobalKeyManager rather than from this
            // event's modifiers.
            if (globalKeyManager.isControlKeyPressed() && e.getKeyCode() == KeyEvent.VK_V) {
                try {
                    String info = ClipboardAssistant.getStringFromClipboard();

                    // The delimiter is set on the editor's shared serializer and stays tab
                    // afterwards, so later reads such as serializeIn use it as well.
                    tableSerializer.setDelimiter('\t');
                    tableSerializer.read(info, tableView);
                    tableView.update();

                } catch (Exception ex) {
                    // Any failure while reading or parsing the clipboard is caught and printed to
                    // standard error; no message reaches the user and tableView.update() is
                    // skipped.
                    ex.printStackTrace();
                }
            }
        }
    }

    protected abstract JPopupMenu createPopUpMenu();

    @Override
    public TableView getPMTTable() {
        return tableView;
    }

    @Override
    public TableData getTableData() {
        return tableModel;
    }

    @Override
    public JCheckBox getShowOnlyEnabledComponent() {
        return showOnlyEnabled;
    }

    @Override
    public void stopCellEditing() {
        tableView.stopCellEditing();
    }

    @Override
    public void update() {
        // end any cell editing
        stopCellEditing();
        // set the table after using invokeLater.  This will make sure last update is painted before
        // starting another update.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //prepare the table columns widths .. look through the table and see which columns
                // need  given the largest space and the amount of space each column can use
                TableUtility.sizeTableColumnsToFitLargestValues(tableView.getTable());
            }
        });

    }


    @Override
    public void printTable(MessageFormat headerMessageFormat) throws PrinterException {
        // FIT_WIDTH scales the table down to the page width when needed; the given format is
        // printed as the header and there is no footer.
        tableView.getTable().print(JTable.PrintMode.FIT_WIDTH, headerMessageFormat, null);
    }

    /**
     * Clears the current selection first, so afterwards exactly the given editors' rows are
     * selected; each is added as a one-row interval at its index in the model.
     */
    public void selectRows(List<AbstractDisplayedFieldUIEditor> rowEditors) {
        tableView.clearSelection();

        for(AbstractDisplayedFieldUIEditor row : rowEditors){
            int rowIndex = tableModel.getRowIndex(row);
            tableView.addRowSelectionInterval(rowIndex, rowIndex);
        }
    }


    /**
     * Calls clear() on each editor, then a single update() for the whole batch rather than one per
     * row.
     */
    protected void clearRows(List<AbstractDisplayedFieldUIEditor> rowEditors) {
        // clear all values for that property
        for (AbstractDisplayedFieldUIEditor property : rowEditors) {
            property.clear();
        }
        update();
    }

    @Override
    public void setStartingValue(int startingValue) {
        startingBuildValue = startingValue;
    }

    @Override
    public int getStartingValue() {
        return startingBuildValue;
    }

    @Override
    public void filterVisible() {
        showOnlyEnabled(getShowOnlyEnabledComponent().isSelected());
    }

    @Override
    public void clearAll() {
        clearRows(tableModel.getViewProperties());
    }

    @Override
    public void enableAll() {
        for (AbstractDisplayedFieldUIEditor displayedFieldEditor : tableModel.getViewProperties()) {
            displayedFieldEditor.setEnabled(true);
        }
    }

    @Override
    public void disableAll() {
        for (AbstractDisplayedFieldUIEditor displayedFieldEditor : tableModel.getViewProperties()) {
            displayedFieldEditor.setEnabled(false);
        }
    }

    /**
     * Each selected index is used directly as a position in getViewProperties(), so the indices
     * must follow that list's order; for example [0,2] clears the first and third editors.
     */
    protected void clearRows(int[] selectedRows) {
        List<AbstractDisplayedFieldUIEditor> viewProperties = tableModel.getViewProperties();

        for (int selectedRow : selectedRows) {
            viewProperties.get(selectedRow).clear();
        }
        update();
    }

    @Override
    public void refresh() {
        tableView.refresh();
    }

    /**
     * Left empty here, so the list is ignored unless a subclass overrides this method.
     */
    @Override
    public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> bacnetEditorProperties) {
    }

    @Override
    public TableSerializer getSerializer() {
        return tableSerializer;
    }

    /**
     * Reads the file into the model and returns the count the serializer reports; rows it could
     * not import are then available from getRowsThatFailedToImport, in the list-of-rows form
     * ImportConflictDialog displays.
     */
    @Override
    public int serializeIn(File selectedFile) throws IOException, ImportFailureException {
        tableSerializer.read(selectedFile, tableModel);
        return tableSerializer.getNumberOfImportedRows();
    }

    @Override
    public List<List<String>> getRowsThatFailedToImport() {
        return tableSerializer.getRowsThatFailedToImport();
    }

    @Override
    public void updateUI() {
        tableSerializer.updateUI(tableModel);
    }

    public abstract void closing();

    /**
     * Always allows quitting; no unsaved-state check is made here.
     */
    @Override
    public boolean aboutToQuit() {
        return true;
    }
}
