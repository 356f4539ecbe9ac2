package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;

import org.jetbrains.annotations.NotNull;

/**
 * A wildcard is typically used in a scheduling context to represent a simple range of
 * time. In general, they have the form of dates (month, data and year data) but unlike
 * a dated they may be set to a specific "wildcard value" defined by the WildCard subclass
 * (e.g. any or all, even or odd, last week, etc). Wildcards also have no year concept,
 * implying that they are valid for all possible years.
 *
 * @param <T> the specific Wildcard subclass this value is.
 */
@TemplateBit(0x20)
public interface Wildcard<T> extends Dated<T> {

    /**
     * returns the WeekRule used by this wildcard to identify the week of month (or wildcard set for week of month).
     * @return the week rule for this wildcard.
     */
    @NotNull
    WeekRule getWeekRule();

    /**
     * If and only if <code>WeekRule.SPECIFIC_WEEK</code> is valid then this wildcard value is
     * associated with a specific week in the month. In that case, this method returns the
     * week as a value from 0 to 3 (note, the 5th week does not exist), inclusive. The return
     * value is undefined in all other states.
     * <p>
     * NOTE: Will throw <code>UnsupportedOperationException</code> is getWeekRule() does
     * is not a specific week rule. The underlying implementation of this method does not
     * honor Java semantics properly and it is currently BY DESIGN that this method may
     * throw a run-time exception should it be invoked incorrectly.
     * @return the week number for this wildcard as a int value between 0 and 3 inclusive.
     * @throws UnsupportedOperationException if this wildcard does not use a specific week number (anyweek, etc.)
     */
    int getWeekNumber() throws UnsupportedOperationException;

    /**
     * Sets the week number of this wildcard.
     * @param weekNumber the week number to set
     * @throws WritePrivilegeException if the containing value does not have write privilege
     * @throws IllegalArgumentException if weekNumber is not >= 0 and <=3
     */
    void setWeekNumber(int weekNumber) throws WritePrivilegeException;

    /**
     * Sets this wildcard to be the "any week" wildcard
     * @throws WritePrivilegeException if the containing value does not have write privilege
     */
    void setAnyWeek() throws WritePrivilegeException;

    /**
     * Sets the "weekLast" wildcard
     * @throws WritePrivilegeException if the containing value does not have write privilege
     */
    void setLastWeek() throws WritePrivilegeException;

    /**
     * Sets the "weekSecondToLast" wildcard
     * @throws WritePrivilegeException if the containing value does not have write privilege
     */
    void setSecondToLastWeek() throws WritePrivilegeException;

    /**
     * Sets the "weekThirdToLast" wildcard
     * @throws WritePrivilegeException if the containing value does not have write privilege
     */
    void setThirdToLastWeek() throws WritePrivilegeException;

    /**
     * Sets the "weekFourthToLast" wildcard
     * @throws WritePrivilegeException if the containing value does not have write privilege
     */
    void setFourthToLastWeek() throws WritePrivilegeException;

}
