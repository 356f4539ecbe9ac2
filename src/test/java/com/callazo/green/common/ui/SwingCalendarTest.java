/*
 * Drives the calendar as a user would: it sets a date, finds a day button by its label in the
 * component tree, clicks it, and checks the new day and the unchanged month.
 */
package com.callazo.green.common.ui;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SwingCalendarTest {
    @Test
    void clickingADayChoosesIt() {
        SwingCalendar calendar = new SwingCalendar(null);
        calendar.setDate(new GregorianCalendar(2024, Calendar.MARCH, 10));
        dayButton(calendar.getComponent(), "20").doClick();
        assertEquals(20, calendar.getDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, calendar.getDate().get(Calendar.MONTH));
    }

    /**
     * Searches the children depth first and returns the first button whose text equals the day, or
     * null if no button in the tree matches.
     */
    private static JButton dayButton(Container container, String day) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && day.equals(((JButton) component).getText()))
                return (JButton) component;
            if (component instanceof Container) {
                JButton button = dayButton((Container) component, day);
                if (button != null)
                    return button;
            }
        }
        return null;
    }
}
