/*
 * Represents a schedule as a category paired with a template, and delegates priority, description
 * and view queries to the template. The second constructor builds the template from a core node
 * through the template factory, passing in this schedule. The lookup string is taken from the node
 * behind the template's strategy, so it can later be resolved back to that node.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.SchedulePrecedence;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.ScheduleView;
import com.callazo.green.addonsupport.access.schedule.template.impl.CoreNodeStrategy;
import com.callazo.green.core.data.CoreNode;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ScheduleImpl<T> implements Schedule<T>
{
	private Context						context;
	private ScheduleCategoryImpl<T>		category;
	private ScheduleTemplateImpl<T>     template;

	public ScheduleImpl(Context context, ScheduleCategoryImpl<T> category, ScheduleTemplateImpl<T> template)
	{
		this.context = context;
		this.category = category;
		this.template = template;
	}

	public ScheduleImpl(Context context, ScheduleCategoryImpl<T> category, CoreNode node)
	{
		this.context = context;
		this.category = category;
		// The factory receives this schedule while its template field is still unset.
		this.template = ScheduleTemplateFactoryImpl.createFromNode(context, this, node);
	}

	@NotNull
	public ScheduleCategory<T> getCategory()
	{
		return category;
	}

	@NotNull
	public SchedulePriority<T> getPriority()
	{
		return template.getPriority();
	}

	@NotNull
	public String getDescription()
	{
		return template.getDescription();
	}

	@NotNull
	public String getDescription(@NotNull final Locale locale)
	{
		return template.getDescription(locale);
	}

	@NotNull
	public ScheduleTemplate<T> getTemplate()
	{
		return template;
	}

	@NotNull
	public CoreNodeStrategy<T> getTemplateStrategy()
	{
		// Assumes the template's strategy is a CoreNodeStrategy; any other strategy throws
		// ClassCastException here.
		return (CoreNodeStrategy<T>) template.getStrategy();
	}

	@NotNull
	public ScheduleView<T> getView(@NotNull final Date dateTime)
	{
		return template.getView(dateTime);
	}

	@NotNull
	public SchedulePrecedence precedence()
	{
		// Returns a new precedence object on each call, bound to this schedule.
		return new SchedulePrecedenceImpl(this);
	}

	@NotNull
	public String getLookupString()
	{
		// Uses the dbid of the strategy's node, giving a key such as "SCH:1:42" that
		// LookupString.getNode can resolve back to that node.
		return LookupString.getString(getTemplateStrategy().getNode());
	}
}
