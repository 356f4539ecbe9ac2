package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Font;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table containing all of the layers in the GreenBuilder project.
 * <p>
 * This class sets up and configures the table responsible for showing all of the layers. Included in this set up are
 * column models and cell renderers.
 */
public class LayersTable extends JTable
{
    private LayersTableModel tableModel;
    private LanguageInfo languageInfo;
    private List<LayersTableListener> listenerList = new Vector<LayersTableListener>();

    /**
     * Layers table constructor, creates a layers table from a table model.
     *
     * @param tableModel the table model that holds the data inserted into each cell of the table.
     * @param languageInfo provides language based text.
    */
    public LayersTable(LayersTableModel tableModel, LanguageInfo languageInfo)
    {
        super(tableModel);
        this.tableModel = tableModel;
        this.languageInfo = languageInfo;
        // Layers are reordered through the move up and move down actions, so dragging a header is
        // blocked to keep on-screen column order fixed.
        getTableHeader().setReorderingAllowed(false);
    }

    public void setActiveView(final GraphicView view)
    {
        tableModel.setActiveView(view);
    }

    public LayersTableModel getLayersTableModel()
    {
        return tableModel;
    }

    public void addLayersTableListener(LayersTableListener listener)
    {
        listenerList.add(listener);
    }

    public void removeLayersTableListener(LayersTableListener listener)
    {
        listenerList.remove(listener);
    }

    public List<LayersTableListener> getListeners()
    {
        return listenerList;
    }

    /**
     * Table configuration method where cell rendering is set up, column widths are determined, the mouse click behavior
     * is defined, and other operations required to work with the table model are carried out.
     */
    public void setupTable()
    {
        // Without this property a pending name edit would be lost when focus leaves the table, and
        // the new name would never reach the model.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // The column model replaces the one JTable built automatically in the constructor, and the
        // model column indexes are bound to each TableColumn here.
        setColumnModel(createColumnModel());
        // The row height follows the language font, so a font of size 12 gives rows 22 pixels
        // high, leaving room for the 20 pixel icons.
        setRowHeight(languageInfo.getFont().getSize() + 10);
        setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        setShowGrid(false);
        // Every click is routed to the model through this adapter, which is how visibility, lock
        // and expand toggles are applied.
        addMouseListener(new LayersTableMouseAdapter(this));
    }

    /**
     * Creates the column model for the table.  This allows each column to be configured according to the data in that
     * column.  Example include rendering, widths, titles, editors, etc.
     * @return a TableColumnModel
     */
    private TableColumnModel createColumnModel()
    {
        TableColumnModel tableColumnModel = new DefaultTableColumnModel();
        tableColumnModel.addColumn(createControlsColumn());
        tableColumnModel.addColumn(createNameColumn());
        tableColumnModel.addColumn(createVisibleColumn());
        tableColumnModel.addColumn(createLockColumn());
        tableColumnModel.addColumn(createConditionColumn());
        // This must stay off once the custom columns are installed, or a later structure change
        // from the model would rebuild default columns and drop the headers, widths and editors.
        setAutoCreateColumnsFromModel(false);
        return tableColumnModel;
    }

    /**
     * Column for the Component that hides and shows a layers controls.
     *
     * @return a table column
     */
    private TableColumn createControlsColumn()
    {
        TableColumn visibleColumn = new TableColumn(LayersTableModel.LAYERS_CONTROLS_COLUMN_INDEX);
        visibleColumn.setHeaderValue(" ");
        // Minimum, maximum and preferred width are all pinned to 20, so the arrow column never
        // resizes when the table is resized.
        int arrowSize = 20;
        visibleColumn.setWidth(arrowSize);
        visibleColumn.setPreferredWidth(arrowSize);
        visibleColumn.setMaxWidth(arrowSize);
        visibleColumn.setMinWidth(arrowSize);
        return visibleColumn;
    }

    /**
     * Defines the layer name column, including title and cell renderers.
     *
     * @return a table column
     */
    private TableColumn createNameColumn()
    {
        TableColumn nameColumn = new TableColumn(LayersTableModel.LAYERS_NAME_COLUMN_INDEX);
        nameColumn.setHeaderValue(languageInfo.getText("layers-name-column-header"));

        JTextField nameTextField = new JTextField();
        nameTextField.setFont(languageInfo.getFont());
        nameColumn.setPreferredWidth(175);
        DefaultCellEditor nameCellEditor = new DefaultCellEditor(nameTextField) ;
        // A double click is needed to start a rename, because a single click on the name cell
        // already makes the layer active or selects the control.
        nameCellEditor.setClickCountToStart(2);
        nameCellEditor.addCellEditorListener(new LayersTableNameCellEditorListener(this));
        nameColumn.setCellEditor(nameCellEditor);

        nameColumn.setCellRenderer(new ActiveLayerTableCellRenderer(this));
        return nameColumn;
    }

    /**
     * Defines the visible column, including the header title.
     *
     * @return a table column.
     */
    private TableColumn createVisibleColumn()
    {
        TableColumn visibleColumn = new TableColumn(LayersTableModel.LAYERS_VISIBLE_COLUMN_INDEX);
        visibleColumn.setHeaderValue(languageInfo.getText("layers-visible-column-header"));
        return visibleColumn;
    }

    /**
     * Defines the lock column, including the header title.
     *
     * @return a table column.
     */
    private TableColumn createLockColumn()
    {
        TableColumn lockColumn = new TableColumn(LayersTableModel.LAYERS_LOCK_COLUMN_INDEX);
        lockColumn.setHeaderValue(languageInfo.getText("layers-lock-column-header"));
        return lockColumn;
    }

    /**
     * Defines the condition column and the associated header
     *
     * @return a table column.
     */
    private TableColumn createConditionColumn()
    {
        TableColumn conditionalColumn = new TableColumn(LayersTableModel.LAYERS_CONDITION_COLUMN_INDEX);
        conditionalColumn.setHeaderValue(" ");
        // The width is pinned to 20 pixels like the controls column, so only the name and the text
        // columns absorb any resizing.
        int iconSize = 20;
        conditionalColumn.setWidth(iconSize);
        conditionalColumn.setPreferredWidth(iconSize);
        conditionalColumn.setMaxWidth(iconSize);
        conditionalColumn.setMinWidth(iconSize);
        return conditionalColumn;
    }

    /**
     * Cell rendering class for showing the active layer in bold
     */
    private class ActiveLayerTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final String ACTIVE_SUFFIX = " (active)";
        private final LayersTable layersTable;

        public ActiveLayerTableCellRenderer(LayersTable layersTable)
        {
            this.layersTable = layersTable;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected,
                                                       boolean hasFocus, int row,
                                                       int column)
        {
            // The default renderer reuses a single label, so the bold font and the suffix are set
            // per call and are replaced on the next render.
            JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // This check uses the view row index as a model row index, which only holds because
            // sorting is never enabled on this table.
            if (layersTable.getLayersTableModel().isActiveLayer(row))
            {
                component.setText(component.getText() + ACTIVE_SUFFIX);
                component.setFont( component.getFont().deriveFont(Font.BOLD));
            }
            return component;
        }
    }

    /**
     * Marks the active entity as being selected.
     */
    public void selectActiveEntity()
    {
        // Returns -1 when there is no view, or when nothing in the rows matches the focused
        // control or the active layer; the selection is then left as it is.
        int activeIndex = tableModel.getAppropriateSelectionsIndex();
        if(activeIndex != -1)
        {
            setRowSelectionInterval(activeIndex, activeIndex);
        }
    }
}
