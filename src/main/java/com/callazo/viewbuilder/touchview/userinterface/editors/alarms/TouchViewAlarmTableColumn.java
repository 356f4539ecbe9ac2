package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.foundation.ViewDirector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Each column in the table can have it's own type of editors/renderers */
public class TouchViewAlarmTableColumn extends TableColumn {

    /** Creates a text area column with wrapped text. */
    public static TouchViewAlarmTableColumn createAlarmIdColumn(Integer columnId, String displayName, CellEditorListener cellEditorListener, EditorFocusLostListener focusListener, TextAreaCellListener cellListener, Font font) {
        // The alarm ID column reuses the wrapped text editor, with the font fixed when it is
        // created.
        return new TouchViewAlarmTableColumn(columnId, displayName,
            new TextAreaCellEditor(cellEditorListener, cellListener, focusListener, font),
            new TextAreaCellRenderer());
    }

    /** Creates a column that uses an {@link AlarmDescriptionCellEditor} and {@link AlarmDescriptionCellRenderer} for editing. */
    public static TouchViewAlarmTableColumn createAlarmDescriptionColumn(Integer columnId, String displayName, CellEditorListener cellEditorListener, EditorFocusLostListener focusListener, TextAreaCellListener cellListener, Font font, ViewDirector viewDirector) {
        // Description cells take their font from the active view on each use instead of the font
        // passed here.
        return new TouchViewAlarmTableColumn(columnId, displayName,
                new AlarmDescriptionCellEditor(cellEditorListener, cellListener, focusListener, font, viewDirector),
                new AlarmDescriptionCellRenderer(viewDirector));
    }

    /** Creates a column that uses a {@link HornCellEditor} and {@link HornCellRenderer} for editing. */
    public static TouchViewAlarmTableColumn createUseHornColumn(Integer columnId, String displayName, CellEditorListener cellEditorListener, EditorFocusLostListener focusListener) {
        // The horn column edits a boolean with a centred check box.
        return new TouchViewAlarmTableColumn(columnId, displayName, new HornCellEditor(cellEditorListener, focusListener), new HornCellRenderer());
    }

    /** Columns are normally created through the create methods. */
    public TouchViewAlarmTableColumn(Integer columnId, String displayName, final DefaultCellEditor cellEditor, final TableCellRenderer cellRenderer) {
        // The column ID is the model index, which must match the model's fixed column numbers 0 to
        // 2.
        super(columnId);

        setHeaderValue(displayName);
        setCellEditor(cellEditor);
        setCellRenderer(cellRenderer);

    }

    /** Selectively drawn the background for the horn cell renderer. */
    private static class HornCellRenderer extends JCheckBox implements TableCellRenderer {

        /**
         * The value's string form is parsed, so a null value throws and any text other than "true"
         * shows as unchecked.
         */
        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean sel, final boolean focus, final int row, final int column) {
            // Format the horn value
            setSelected(Boolean.parseBoolean(value.toString()));

            // Determine the background color for the cell
            if (sel) setBackground(table.getSelectionBackground());
            else if (row % 2 == 0) setBackground(table.getBackground());
            else setBackground(new Color(240, 240, 240));

            // Always make sure it is centered
            setHorizontalAlignment(JCheckBox.CENTER);
            return this;
        }
    }

    private static class HornCellEditor extends DefaultCellEditor {
        public HornCellEditor(CellEditorListener editorListener, FocusListener focusListener) {
            super(new JCheckBox());
            // A single click toggles the horn, unlike text cells, which need two.
            super.setClickCountToStart(1);
            ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
            addCellEditorListener(editorListener);
            getComponent().addFocusListener(focusListener);
        }
    }

}
