/*
 * Table model for the alarms editor. It holds the alarm list and answers each cell from the alarm
 * at that row: column 0 the ID, 1 the description text fetched from the active view, and 2 the
 * horn flag. sort reorders the list in place with TouchViewAlarmSorter, passes the reordered list
 * to the active TouchViewAdapter through updateAlarms, and then notifies table listeners.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAlarm;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TouchViewAlarmTableModel extends AbstractTableModel {

    private static final int ALARM_ID_COLUMN = 0;
    private static final int ALARM_DESCRIPTION_COLUMN = 1;
    private static final int ALARM_USE_HORN_COLUMN = 2;
    // The view director to get the language values
    private ViewDirector viewDirector;
    private List<TouchViewAlarm> alarms = new ArrayList<TouchViewAlarm>();

    public TouchViewAlarmTableModel(ViewDirector viewDirector) {
        this.viewDirector = viewDirector;
    }

    public void setAlarmValues(List<TouchViewAlarm> alarms) {
        // Keeps the caller's list reference without copying it, so a later sort reorders that same
        // list.
        this.alarms = alarms;
        fireTableDataChanged();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case ALARM_ID_COLUMN:
                return getValueAt(rowIndex).getAlarmId();
            case ALARM_DESCRIPTION_COLUMN:
                // Looks up the description through the active view on every call, so the text
                // follows the view's current language values.
                return retrieveLanguageValue(getValueAt(rowIndex).getLanguageValueKey());
            case ALARM_USE_HORN_COLUMN:
                return getValueAt(rowIndex).isUseHorn();
            // Column indexes other than 0 to 2 return null.
            default:
                return null;
        }
    }

    private String retrieveLanguageValue(LanguageValueKey languageValueKey) {
        // Assumes the active view is a TouchViewAdapter that returns a non-null LanguageValue for
        // every alarm key.
        TouchViewAdapter activeView = (TouchViewAdapter) viewDirector.getActiveView();
        LanguageValue languageValue = activeView.retrieveLanguageValue(languageValueKey);
        return languageValue.getValue();
    }

    public TouchViewAlarm getValueAt(int row) {
        // A row outside the list throws IndexOutOfBoundsException from the list.
        return alarms.get(row);
    }

    public void sort(int columnToSortBy, boolean ascending) {
        // Collections.sort is stable, so alarms with equal keys keep their relative order.
        Collections.sort(alarms, new TouchViewAlarmSorter(viewDirector, columnToSortBy, ascending));
        ((TouchViewAdapter)viewDirector.getActiveView()).updateAlarms(alarms);

        // Sent after the view update so listeners repaint with the new order.
        fireTableDataChanged();
    }

    public Class<?> getColumnClass(int columnIndex) {
        return TouchViewAlarm.class;
    }

    public int getRowCount() {
        return alarms.size();
    }

    public int getColumnCount() {
        return 0;
    }

    /**
     * Every cell reports itself as editable, whatever its row or column.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }
}
