/*
 * A schedule template covering a start-to-end date range, built the same way as the list variant.
 * The constructor picks either a strategy over a stored core range node or an in-memory editable
 * strategy, and the public accessors forward to it. makeScheduleForAdd builds a ScheduleDateRange
 * from both dates, so on the editable strategy both must be set first or the getters throw
 * UnsupportedOperationException. Next-day search over a stored node accepts every weekday inside
 * the range.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.DatedRange;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleDateRange;

import java.util.Calendar;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatedRangeImpl<T> extends ScheduleTemplateImpl<T> implements DatedRange<T> {
	public DatedRangeImpl(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode coreNode) {
		super(new DatedRangeCoreNodeStrategy<T>(context, parent, coreNode));
	}

	public DatedRangeImpl(@NotNull SchedulePriorityImpl<T> parent) {
		super(new DatedRangeEditableStrategy<T>(parent));
	}

	@NotNull
	@Override
	public DatedRange getStrategy() {
		// The cast holds because both constructors supply a strategy that also implements
		// DatedRange.
		return (DatedRange) super.getStrategy();
	}

	/**
	 * Double dispatch to the handler's date-range method; args are passed through unchanged.
	 */
	public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
		handler.handleDatedRange(this, args);
	}

	public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
		return handler.handleDatedRange(this, args);
	}

	@NotNull
	@Override
	public Schedule makeScheduleForAdd(String name, int weight) {
		final ScheduleDateRange sched = new ScheduleDateRange(name, weight);
		// The start date is read first, so when neither date is set the start-date error is the
		// one raised.
		sched.setStartDate(DateUtil.toCJDateContent(getStartDate()));
		sched.setEndDate(DateUtil.toCJDateContent(getEndDate()));
		return sched;
	}

	@NotNull
	@Override
	public SimpleDate getStartDate() {
		return getStrategy().getStartDate();
	}

	@NotNull
	@Override
	public SimpleDate getEndDate() {
		return getStrategy().getEndDate();
	}

	@Override
	public void setStartDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException {
		getStrategy().setStartDate(simpleDate);
	}

	@Override
	public void setEndDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException {
		getStrategy().setEndDate(simpleDate);
	}

	/**
	 * Strategy over a stored range node; all values are read from or written to the node on each
	 * call.
	 */
	private static class DatedRangeCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements DatedRange<T> {
		private DatedRangeCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode coreNode) {
			super(context, parent, coreNode);
		}

		@Override
		public CoreScheduleRangeNode getNode() {
			return (CoreScheduleRangeNode) super.getNode();
		}

		@Override
		public CoreScheduleRangeNode getNodeForWrite() throws WritePrivilegeException {
			return (CoreScheduleRangeNode) super.getNodeForWrite();
		}

		@Override
		protected boolean updateToNextDay(Calendar cal, boolean forward) {
			// With all weekdays allowed, the helper steps at most one day inside the range.
			// Example: going forward from a day before the end gives the next day, if that day
			// does not pass the end.
			return DatedRangeStrategyHelper.updateToNextDay(getNode(), EnumSet.allOf(DayOfWeek.class), forward, cal);
		}

		@NotNull
		public SimpleDate getStartDate() {
			return DatedRangeStrategyHelper.getStartDate(getNode());
		}

		@NotNull
		public SimpleDate getEndDate() {
			return DatedRangeStrategyHelper.getEndDate(getNode());
		}

		public void setStartDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException {
			// SimpleDate is passed where the helper takes a DateRule, which compiles only because
			// SimpleDate is a DateRule.
			DatedRangeStrategyHelper.setStartDate(getNodeForWrite(), simpleDate);
		}

		public void setEndDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException {
			DatedRangeStrategyHelper.setEndDate(getNodeForWrite(), simpleDate);
		}
	}

	static class DatedRangeEditableStrategy<T> extends EditableStrategy<T> implements DatedRange<T> {
		/**
		 * Null means not yet set; the getters throw rather than return null.
		 */
		@Nullable
		private SimpleDate startDate;
		@Nullable
		private SimpleDate endDate;

		DatedRangeEditableStrategy(@NotNull SchedulePriorityImpl<T> parent) {
			super(parent);
		}

		@NotNull
		@Override
		public SimpleDate getStartDate() {
			context.ensureRead();

			// Guards against reading a start date that was never assigned.
			if (startDate == null)
				throw new UnsupportedOperationException("Start date has not been set");
			return startDate;
		}

		@NotNull
		@Override
		public SimpleDate getEndDate() {
			context.ensureRead();

			if (endDate == null)
				throw new UnsupportedOperationException("End date has not been set");
			return endDate;
		}

		@Override
		public void setStartDate(@NotNull SimpleDate simpleDate) {
			// The write check runs before the assignment, so a failed check leaves the old value
			// in place.
			context.ensureWrite();

			startDate = simpleDate;
		}

		@Override
		public void setEndDate(@NotNull SimpleDate simpleDate) {
			context.ensureWrite();

			endDate = simpleDate;
		}
	}
}
