/*
 * A schedule template whose dates are a list of date rules. The constructor chooses one of two
 * backing strategies. One reads and writes an existing core schedule list node through
 * DatedListStrategyHelper. The other keeps rules in memory for a template that has not been stored
 * yet. Every public accessor forwards to getStrategy(), and makeScheduleForAdd turns the current
 * rules into a new ScheduleDateList. The dispatch methods hand this object to handlers so they can
 * act on the dated-list case.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.DatedList;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleDateList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DatedListImpl<T> extends ScheduleTemplateImpl<T> implements DatedList<T> {
	/**
	 * Wraps a schedule node that already exists; every later read or write goes straight to that
	 * node rather than to a cached copy.
	 */
	public DatedListImpl(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode coreNode) {
		super(new DatedListCoreNodeStrategy<T>(context, parent, coreNode));
	}

	/**
	 * Builds a template under a priority whose rules live only in memory until makeScheduleForAdd
	 * copies them into a schedule.
	 */
	public DatedListImpl(@NotNull SchedulePriorityImpl<T> parent) {
		super(new DatedListEditableStrategy<T>(parent));
	}

	@NotNull
	@Override
	public DatedList<T> getStrategy() {
		// The cast holds because both constructors pass a strategy that also implements DatedList.
		return (DatedList<T>) super.getStrategy();
	}

	/**
	 * Double dispatch: the handler's dated-list method is chosen by this concrete type, and args
	 * pass through unchanged.
	 */
	public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
		handler.handleDatedList(this, args);
	}

	public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
		return handler.handleDatedList(this, args);
	}

	@NotNull
	@Override
	public Schedule makeScheduleForAdd(String name, int weight) {
		final ScheduleDateList sched = new ScheduleDateList(name, weight);
		final List<DateRule> dateList = getDateRuleList();

		// At least one date element is required to create a schedule
		if (dateList.isEmpty())
			throw new UnsupportedOperationException("No date rules defined in the list");

		// Rules are copied in list order, so rules A then B give a schedule holding A's date and
		// then B's date.
		for (DateRule date : dateList) {
			sched.addDate(DateUtil.toCJDateContent(date));
		}
		return sched;
	}

	@NotNull
	@Override
	public List<DateRule> getDateRuleList() {
		// With the core-node strategy, the list is rebuilt from the node on each call and wrapped
		// read-only, so changes must go through addDateRule or clearDateRuleList.
		return getStrategy().getDateRuleList();
	}

	@Override
	public void clearDateRuleList() throws WritePrivilegeException {
		getStrategy().clearDateRuleList();
	}

	@Override
	public void addDateRule(@NotNull DateRule date) throws WritePrivilegeException {
		getStrategy().addDateRule(date);
	}

	/**
	 * Strategy over a stored list node. It holds no date state of its own, so each call sees the
	 * node's current dates.
	 */
	private static class DatedListCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements DatedList<T> {
		private DatedListCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode coreNode) {
			super(context, parent, coreNode);
		}

		@Override
		public CoreScheduleListNode getNode() {
			return (CoreScheduleListNode) super.getNode();
		}

		@Override
		public CoreScheduleListNode getNodeForWrite() throws WritePrivilegeException {
			return (CoreScheduleListNode) super.getNodeForWrite();
		}

		@Override
		protected boolean updateToNextDay(Calendar cal, boolean forward) {
			// Moves cal to the nearest day matched by any rule in the node's list, in the
			// direction given.
			return DatedListStrategyHelper.updateToNextDay(getNode(), forward, cal);
		}

		@NotNull
		@Override
		public List<DateRule> getDateRuleList() {
			return Collections.unmodifiableList(DatedListStrategyHelper.getDateList(getNode()));
		}

		@Override
		public void clearDateRuleList() throws WritePrivilegeException {
			// Writes an empty date array to the node through the write-checked node.
			DatedListStrategyHelper.clearDateList(getNodeForWrite());
		}

		@Override
		public void addDateRule(@NotNull DateRule date) throws WritePrivilegeException {
			// The helper rebuilds the node's whole date array with the new rule appended and
			// writes it back.
			DatedListStrategyHelper.addDate(getNodeForWrite(), date);
		}
	}

	/**
	 * In-memory strategy for a template that is not yet stored. Read and write access are checked
	 * on the shared context before the list is touched.
	 */
	private static class DatedListEditableStrategy<T> extends EditableStrategy<T> implements DatedList<T> {
		/**
		 * Rules in insertion order; duplicates are kept. It starts empty, so makeScheduleForAdd
		 * throws until at least one rule is added.
		 */
		@NotNull
		private List<DateRule> dateList = new ArrayList<DateRule>();

		private DatedListEditableStrategy(@NotNull SchedulePriorityImpl<T> parent) {
			super(parent);
		}

		@NotNull
		@Override
		public List<DateRule> getDateRuleList() {
			context.ensureRead();

			// The read-only wrapper is a view, so later adds or a clear show up through a list the
			// caller already holds.
			return Collections.unmodifiableList(dateList);
		}

		@Override
		public void clearDateRuleList() {
			context.ensureWrite();

			dateList.clear();
		}

		@Override
		public void addDateRule(@NotNull DateRule date) {
			context.ensureWrite();

			dateList.add(date);
		}
	}
}
