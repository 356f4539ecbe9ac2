package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable class corresponding to a BACnet WeekNDay.
 */
public final class BACnetWeekNDay implements BACnetAny {
	
	@NotNull private final MonthRule monthRule;
	@NotNull private final Month month;
	
	@NotNull private final WeekRule weekRule;
	/**
	 * Always in 1..5; it is only meaningful when weekRule is FIXED.
	 */
	private final int weekNum;
	
	@NotNull private final AnyRule dayOfWeekRule;
	/**
	 * The number and enum fields are kept even under non-FIXED rules, but equals, hashCode and
	 * toString ignore them then.
	 */
	@NotNull private final DayOfWeek dayOfWeek;
	
	/**
	 * Constructs a {@code BACnetWeekNDay} with a {@link MonthRule} and/or {@link WeekRule}/{@link AnyRule} rules for 2 of the 3 numbers;
	 * or a {@link Month} and {@link Integer} if the rules of {@link MonthRule#FIXED} / {@link WeekRule#FIXED} / {@link AnyRule#FIXED}
	 * are used for the 3 corresponding inputs.
	 * @param monthRule    The {@link MonthRule} to use for the month of the week.
	 * @param month        The {@link Month} within {@code monthRule}'s year.
	 * @param weekRule     The {@link WeekRule} to use for the week of the month.
	 * @param weekNum      The week of the month, must be between 1 and 5 (inclusive).
	 * @param dayOfWeekRule The {@link AnyRule} to use for what day of the week.
	 * @param dayOfWeek    The {@link DayOfWeek} within the week of the month.
	 */
	public BACnetWeekNDay(
			@NotNull final MonthRule monthRule,
			@NotNull final Month month,
			@NotNull final WeekRule weekRule,
			final int weekNum,
			@NotNull final AnyRule dayOfWeekRule,
			@NotNull final DayOfWeek dayOfWeek
	) {
		// The range is checked whatever weekRule is, so a non-FIXED rule still needs a weekNum
		// between 1 and 5.
		if (weekNum < 1 || weekNum > 5) {
			throw new IllegalArgumentException("Invalid week \"" + weekNum + "\": only weeks between 1 and 5 (inclusive) are supported");
		}
		
		this.monthRule = monthRule;
		this.month = month;
		this.weekRule = weekRule;
		this.weekNum = weekNum;
		this.dayOfWeekRule = dayOfWeekRule;
		this.dayOfWeek = dayOfWeek;
	}
	
	/**
	 * Constructs a {@code BACnetWeekNDay} with a {@link MonthRule} and/or {@link WeekRule}/{@link AnyRule} rules for 2 of the 3 numbers;
	 * or an int {@link Month} and {@link Integer} if the rules of {@link MonthRule#FIXED} / {@link WeekRule#FIXED} / {@link AnyRule#FIXED}
	 * are used for the 3 corresponding inputs.
	 * @param monthRule    The {@link MonthRule} to use for the month of the week.
	 * @param month        The int {@link Month} number within {@code monthRule}'s year.
	 * @param weekRule     The {@link WeekRule} to use for the week of the month.
	 * @param weekNum      The week of the month, must be between 1 and 5 (inclusive).
	 * @param dayOfWeekRule The {@link AnyRule} to use for what day of the week.
	 * @param dayOfWeek    The {@link DayOfWeek} within the week of the month.
	 */
	public BACnetWeekNDay(
			@NotNull final MonthRule monthRule,
			final int month,
			@NotNull final WeekRule weekRule,
			final int weekNum,
			@NotNull final AnyRule dayOfWeekRule,
			@NotNull final DayOfWeek dayOfWeek
	) {
		// The int overloads convert through getForNum and then delegate, so the weekNum check runs
		// in one place.
		this(monthRule, Month.getForNum(month), weekRule, weekNum, dayOfWeekRule, dayOfWeek);
	}
	
	/**
	 * Constructs a {@code BACnetWeekNDay} with a {@link MonthRule} and/or {@link WeekRule}/{@link AnyRule} rules for 2 of the 3 numbers;
	 * or a {@link Month} and {@link Integer} if the rules of {@link MonthRule#FIXED} / {@link WeekRule#FIXED} / {@link AnyRule#FIXED}
	 * are used for the 3 corresponding inputs.
	 * @param monthRule     The {@link MonthRule} to use for the month of the week.
	 * @param month         The {@link Month} within {@code monthRule}'s year.
	 * @param weekRule      The {@link WeekRule} to use for the week of the month.
	 * @param weekNum       The week of the month, must be between 1 and 5 (inclusive).
	 * @param dayOfWeekRule The {@link AnyRule} to use for what day of the week.
	 * @param dayOfWeek     The int {@link DayOfWeek} number within the week of the month.
	 */
	public BACnetWeekNDay(
			@NotNull final MonthRule monthRule,
			@NotNull final Month month,
			@NotNull final WeekRule weekRule,
			final int weekNum,
			@NotNull final AnyRule dayOfWeekRule,
			final int dayOfWeek
	) {
		this(monthRule, month, weekRule, weekNum, dayOfWeekRule, DayOfWeek.getForNum(dayOfWeek));
	}
	
	/**
	 * Constructs a {@code BACnetWeekNDay} with a {@link MonthRule} and/or {@link WeekRule}/{@link AnyRule} rules for 2 of the 3 numbers;
	 * or an int {@link Month} and {@link Integer} if the rules of {@link MonthRule#FIXED} / {@link WeekRule#FIXED} / {@link AnyRule#FIXED}
	 * are used for the 3 corresponding inputs.
	 * @param monthRule     The {@link MonthRule} to use for the month of the week.
	 * @param month         The int {@link Month} number within {@code monthRule}'s year.
	 * @param weekRule      The {@link WeekRule} to use for the week of the month.
	 * @param weekNum       The week of the month, must be between 1 and 5 (inclusive).
	 * @param dayOfWeekRule The {@link AnyRule} to use for what day of the week.
	 * @param dayOfWeek     The int {@link DayOfWeek} number within the week of the month.
	 */
	public BACnetWeekNDay(
			@NotNull final MonthRule monthRule,
			final int month,
			@NotNull final WeekRule weekRule,
			final int weekNum,
			@NotNull final AnyRule dayOfWeekRule,
			final int dayOfWeek
	) {
		this(monthRule, Month.getForNum(month), weekRule, weekNum, dayOfWeekRule, DayOfWeek.getForNum(dayOfWeek));
	}
	
	
	/**
	 * Gets the {@link MonthRule} used for the {@link Month} of this week.
	 * @return The {@link MonthRule} used for the {@link Month} of this week.
	 */
	@NotNull
	public MonthRule getMonthRule() {
		return monthRule;
	}
	
	/**
	 * Gets the {@link Month} of this week (when {@link #getMonthRule()} is {@link MonthRule#FIXED})
	 * @return The {@link Month} of this week (when {@link #getMonthRule()} is {@link MonthRule#FIXED})
	 * @throws UnsupportedOperationException if the {@link MonthRule} is not {@link MonthRule#FIXED}.
	 */
	@NotNull
	public Month getMonth() throws UnsupportedOperationException {
		// The month is stored whatever the rule, but it is exposed only when the rule is FIXED.
		if (monthRule != MonthRule.FIXED) {
			throw new UnsupportedOperationException("Cannot call getMonth if month has a rule other than FIXED");
		}
		return month;
	}
	
	/**
	 * Gets the (int) {@link Month} number of this week (when {@link #getMonthRule()} is {@link MonthRule#FIXED})
	 * @return The (int) {@link Month} number of this week (when {@link #getMonthRule()} is {@link MonthRule#FIXED})
	 * @throws UnsupportedOperationException if the {@link MonthRule} is not {@link MonthRule#FIXED}.
	 */
	public int getMonthNumber() throws UnsupportedOperationException {
		if (monthRule != MonthRule.FIXED) {
			throw new UnsupportedOperationException("Cannot call getMonthNumber if month has a rule other than FIXED");
		}
		return month.getNum();
	}
	
	/**
	 * Gets the {@link WeekRule} used for the {@link #getWeekNumber()} of this week.
	 * @return The {@link WeekRule} used for the {@link #getWeekNumber()} of this week.
	 */
	@NotNull
	public WeekRule getWeekRule() {
		return weekRule;
	}
	
	/**
	 * Gets the week number of this week (when {@link #getWeekRule()} is {@link WeekRule#FIXED}).
	 * @return The week number of this week (when {@link #getWeekRule()} is {@link WeekRule#FIXED}).
	 * @throws UnsupportedOperationException if the {@link WeekRule} is not {@link WeekRule#FIXED}.
	 */
	public int getWeekNumber() throws UnsupportedOperationException {
		if (weekRule != WeekRule.FIXED) {
			throw new UnsupportedOperationException("Cannot call getWeekNumber if week has a rule other than FIXED");
		}
		return weekNum;
	}
	
	/**
	 * Gets the {@link AnyRule} to use for what day-of-week.
	 * @return The {@link AnyRule} to use for what day-of-week.
	 */
	@NotNull
	public AnyRule getDayOfWeekRule() {
		return dayOfWeekRule;
	}
	
	/**
	 * Gets the {@link DayOfWeek} within the week of the month.
	 * @return The {@link DayOfWeek} within the week of the month.
	 * @throws UnsupportedOperationException if the {@link AnyRule} is not {@link AnyRule#FIXED}.
	 */
	@NotNull
	public DayOfWeek getDayOfWeek() throws UnsupportedOperationException {
		if (dayOfWeekRule != AnyRule.FIXED) {
			throw new UnsupportedOperationException("Cannot call getDayOfWeek if dayOfWeek has a rule other than FIXED");
		}
		return dayOfWeek;
	}
	
	/**
	 * Gets the (int) {@link DayOfWeek} within the week of the month.
	 * @return The {@link DayOfWeek} within the week of the month.
	 * @throws UnsupportedOperationException if the {@link AnyRule} is not {@link AnyRule#FIXED}.
	 */
	public int getDayOfWeekNumber() throws UnsupportedOperationException {
		if (dayOfWeekRule != AnyRule.FIXED) {
			throw new UnsupportedOperationException("Cannot call getDayOfWeekNumber if dayOfWeek has a rule other than FIXED");
		}
		// Gives the number through DayOfWeek.getNum, the counterpart of the getForNum used in the
		// constructors.
		return dayOfWeek.getNum();
	}
	
	
	@Override
	public String toString() {
		// Each part shows the fixed value when its rule is FIXED, and otherwise the rule itself.
		return "BACnetWeekNDay{" +
				"month=" + (monthRule == MonthRule.FIXED ? month : monthRule) +
				", week=" + (weekRule == WeekRule.FIXED ? weekNum : weekRule) +
				", dayOfWeek=" + (dayOfWeekRule == AnyRule.FIXED ? dayOfWeek : dayOfWeekRule) +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		final BACnetWeekNDay weekNDay = (BACnetWeekNDay) o;
		
		if (monthRule != weekNDay.monthRule)
			return false;
		// A field counts only under FIXED, so two objects with the same non-FIXED rule are equal
		// even if their stored numbers differ.
		if (monthRule == MonthRule.FIXED && month != weekNDay.month)
			return false;
		if (weekRule != weekNDay.weekRule)
			return false;
		if (weekRule == WeekRule.FIXED && weekNum != weekNDay.weekNum)
			return false;
		if (dayOfWeekRule != weekNDay.dayOfWeekRule)
			return false;
		// Enums are compared with == because each constant is a single instance.
		return dayOfWeekRule != AnyRule.FIXED || dayOfWeek == weekNDay.dayOfWeek;
	}
	
	@Override
	public int hashCode() {
		// Mixes in a field only when its rule is FIXED, just as equals does; hashing an ignored
		// field would give equal objects different hashes.
		int result = monthRule.hashCode();
		if (monthRule == MonthRule.FIXED) {
			result = 31 * result + month.hashCode();
		}
		result = 31 * result + weekRule.hashCode();
		if (weekRule == WeekRule.FIXED) {
			result = 31 * result + weekNum;
		}
		result = 31 * result + dayOfWeekRule.hashCode();
		if (dayOfWeekRule == AnyRule.FIXED) {
			result = 31 * result + dayOfWeek.hashCode();
		}
		return result;
	}
}
