/*
 * Comparator that orders alarms by a single table column: column 0 by alarm ID, 1 by description
 * text looked up in the active view, and 2 by the horn flag. compare pulls a key from each alarm,
 * with an empty ID or description becoming null. doComparison then puts null keys last in either
 * direction and reverses the natural order when ascending is false.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAlarm;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

import java.util.Comparator;

public class TouchViewAlarmSorter implements Comparator<TouchViewAlarm> {

    private ViewDirector viewDirector;
    private int colIndex;
    private boolean ascending;

    public TouchViewAlarmSorter(ViewDirector viewDirector, int colIndex, boolean ascending) {
        this.viewDirector = viewDirector;
        this.colIndex = colIndex;
        this.ascending = ascending;
    }

    @Override
    public int compare(TouchViewAlarm o1, TouchViewAlarm o2) {
        // When only one alarm is null, its key becomes null (false for the horn column) and is
        // ordered by doComparison.
        if (o1 == null && o2 == null)
            return 0;

        Object p1 = null;
        Object p2 = null;

        // A column index outside 0 to 2 leaves both keys null, so every pair compares equal and a
        // stable sort keeps the list order.
        switch (colIndex) {
            case 0:
                p1 = getAlarmID(o1);
                p2 = getAlarmID(o2);
                break;
            case 1:
                p1 = getDescription(o1);
                p2 = getDescription(o2);
                break;
            case 2:
                p1 = getUseHorn(o1);
                p2 = getUseHorn(o2);
                break;
        }

        return doComparison(p1, p2);
    }

    private String getAlarmID(TouchViewAlarm o1) {
        String ret = null;
        if (o1 != null) {
            ret = o1.getAlarmId();
            if (ret != null) {
                if (ret.length() == 0) ret = null;
            }
        }

        return ret;
    }

    private String getDescription(TouchViewAlarm o1) {
        String ret = null;
        if (o1 != null) {
            ret = retrieveLanguageValue(o1.getLanguageValueKey());
            if (ret != null)
                if (ret.length() == 0) ret = null;
        }

        return ret;
    }

    private String retrieveLanguageValue(LanguageValueKey languageValueKey) {
        // Runs on every description comparison, so a sort reads the active view many times; it
        // assumes a TouchViewAdapter and a non-null LanguageValue.
        TouchViewAdapter activeView = (TouchViewAdapter) viewDirector.getActiveView();
        LanguageValue languageValue = activeView.retrieveLanguageValue(languageValueKey);
        return languageValue.getValue();
    }

    /**
     * A null alarm yields false rather than null, so it sorts as an ordinary false flag instead of
     * going last.
     */
    private Boolean getUseHorn(TouchViewAlarm o1) {
        Boolean ret = false;
        if (o1 != null) {
            ret = o1.isUseHorn();
        }

        return ret;
    }

    /**
     * Example: with pp1 null and pp2 "A3", the result is 1 whether ascending or not, so null keys
     * always go after non-null ones.
     */
    private int doComparison(Object pp1, Object pp2) {
        if (pp1 == null && pp2 == null) {
            return 0;
        } else if (pp1 == null) {
            return 1;
        } else if (pp2 == null) {
            return -1;
        }

        // String and Boolean keys take this branch; descending order swaps the operands rather
        // than negating the result, and Boolean ranks false before true.
        if (pp1 instanceof Comparable) {
            if (ascending) {
                return ((Comparable) pp1).compareTo(pp2);
            } else {
                return ((Comparable) pp2).compareTo(pp1);
            }
        } else {
            if (ascending) {
                return pp1.toString().compareTo(pp2.toString());
            } else {
                return pp2.toString().compareTo(pp1.toString());
            }
        }
    }
}
