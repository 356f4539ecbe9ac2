/*
 * Keeps one Calendar as the chosen date and rebuilds the month box, year spinner and day buttons
 * from it on every refresh. User input from the month box, the year spinner or a day button goes
 * through changeDate, which updates the Calendar, refreshes and notifies the ChangeObservers
 * through an ObservableOverlord. setDate, setEnabled and languageInfoChanged refresh without
 * notifying anyone. The updating flag stops the month box and spinner listeners from reacting
 * while refresh itself sets those widgets; otherwise a refresh would feed back into changeDate.
 * The locale only affects the month and weekday names.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * A month calendar to pick a date: a month list and a year spinner above a grid of the days of the
 * month, the chosen day marked. Observers are told when the day changes.
 */
public class SwingCalendar implements InternationalizationObserver
{
    /**
     * Told when the chosen day changes.
     */
    public interface ChangeObserver
    {
        void dayChanged();
    }

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JComboBox<String> monthBox = new JComboBox<String>();
    /**
     * The starting value 2000 is replaced by the date's year at the first refresh; the spinner
     * accepts 1900 to 2999.
     */
    private final JSpinner yearSpinner = new JSpinner(new SpinnerNumberModel(2000, 1900, 2999, 1));
    /**
     * Zero rows lets GridLayout add as many rows as needed for seven columns: a header row of
     * weekday names, then the weeks.
     */
    private final JPanel dayPanel = new JPanel(new GridLayout(0, 7, 2, 2));
    private final ObservableOverlord observers = new ObservableOverlord();
    /**
     * Callers never hold this object: setDate stores a clone and getDate returns one.
     */
    private Calendar date = Calendar.getInstance();
    private Locale locale = Locale.getDefault();
    private boolean enabled = true;
    /**
     * True only while refresh is setting the widgets, so the listeners can ignore the events that
     * refresh causes.
     */
    private boolean updating;

    public SwingCalendar(LanguageInfo languageInfo)
    {
        JPanel top = new JPanel(new BorderLayout(4, 0));
        top.add(monthBox, BorderLayout.CENTER);
        top.add(yearSpinner, BorderLayout.EAST);
        // The "#" pattern shows the year without a thousands separator.
        yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "#"));
        panel.add(top, BorderLayout.NORTH);
        panel.add(dayPanel, BorderLayout.CENTER);
        monthBox.addActionListener(e -> {
            // The index is -1 while the box is empty after removeAllItems; such events are
            // skipped.
            if (!updating && monthBox.getSelectedIndex() >= 0)
                changeDate(Calendar.MONTH, monthBox.getSelectedIndex());
        });
        yearSpinner.addChangeListener(e -> {
            if (!updating)
                changeDate(Calendar.YEAR, (Integer) yearSpinner.getValue());
        });
        // This call also does the first refresh, which fills every widget from the current date.
        languageInfoChanged(languageInfo);
    }

    public JComponent getComponent()
    {
        return panel;
    }

    public void addChangeObserver(ChangeObserver observer, boolean notifyInEventQueue)
    {
        observers.addObserver(observer, notifyInEventQueue);
    }

    public void removeChangeObserver(ChangeObserver observer)
    {
        observers.removeObserver(observer);
    }

    /**
     * @return a copy of the chosen date
     */
    public Calendar getDate()
    {
        return (Calendar) date.clone();
    }

    public void setDate(Calendar newDate)
    {
        // Copied, so later changes to the caller's Calendar do not reach the widgets; observers
        // are not told of this change.
        date = (Calendar) newDate.clone();
        refresh();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        refresh();
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // A null language info, or one without a locale or font, keeps the previous setting, but
        // the widgets are still rebuilt.
        if (languageInfo != null && languageInfo.getLocale() != null)
            locale = languageInfo.getLocale();
        if (languageInfo != null && languageInfo.getFont() != null)
            panel.setFont(languageInfo.getFont());
        refresh();
    }

    /**
     * Sets a field of the date, keeping the day within the new month, and tells the observers.
     */
    private void changeDate(int field, int value)
    {
        // The day is kept aside and set to 1 before the field changes. Without this, 31 with the
        // month moved to April would roll over into the next month.
        int day = field == Calendar.DAY_OF_MONTH ? value : date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(field, value);
        // The kept day is then clamped to the new month's length: 31 becomes 30 for April, and 28
        // or 29 for February.
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        refresh();
        // Observers are told after refresh, so the widgets already show the new day when they run.
        fireChanged();
    }

    private void fireChanged()
    {
        observers.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ChangeObserver) observer).dayChanged();
            }
        });
    }

    private void refresh()
    {
        // Set before any widget changes. The finally block clears it even if a step throws, so
        // later user input is not ignored for good.
        updating = true;
        try
        {
            String[] months = new DateFormatSymbols(locale).getMonths();
            // The month list is rebuilt on every refresh so its names follow the locale; the
            // events this fires are ignored because updating is set.
            monthBox.removeAllItems();
            // Only twelve names are used, matching Calendar.MONTH values 0 to 11.
            for (int i = 0; i < 12; i++)
                monthBox.addItem(months[i]);
            monthBox.setSelectedIndex(date.get(Calendar.MONTH));
            yearSpinner.setValue(date.get(Calendar.YEAR));
            monthBox.setEnabled(enabled);
            yearSpinner.setEnabled(enabled);
            fillDays();
        }
        finally
        {
            updating = false;
        }
        // Revalidation is needed because fillDays replaced every child of the day grid.
        panel.revalidate();
        panel.repaint();
    }

    private void fillDays()
    {
        dayPanel.removeAll();
        // getShortWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7), so a weekday number
        // picks its name directly.
        String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        Calendar first = (Calendar) date.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = first.getFirstDayOfWeek();
        // Headers start at the first day of the week and wrap around: with firstDayOfWeek 2
        // (Monday), i = 6 gives (1 + 6) % 7 + 1 = 1, which is Sunday.
        for (int i = 0; i < 7; i++)
            dayPanel.add(new JLabel(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1], SwingConstants.CENTER));
        // Empty cells before day 1. A month starting on a Wednesday (4) in a Monday-first week (2)
        // gets (4 - 2 + 7) % 7 = 2 blanks. The + 7 keeps the result non-negative: a Sunday start
        // (1) gives 6.
        int blanks = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        for (int i = 0; i < blanks; i++)
            dayPanel.add(new JLabel());
        int chosen = date.get(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= date.getActualMaximum(Calendar.DAY_OF_MONTH); day++)
        {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            final int thisDay = day;
            JButton button = new JButton(Integer.toString(day));
            button.setMargin(new java.awt.Insets(1, 1, 1, 1));
            button.setEnabled(enabled);
            // The chosen day is marked by blue text.
            if (day == chosen)
                button.setForeground(Color.blue);
            // A click goes through changeDate, which rebuilds this grid and notifies the
            // observers.
            button.addActionListener(e -> changeDate(Calendar.DAY_OF_MONTH, thisDay));
            dayPanel.add(button);
        }
    }
}
