/*
 * Records, per schedule category, which location nodes had schedule changes during a context's
 * session, then downloads the affected schedules when the context commits. A single
 * ScheduleCommittable is found or registered on the context, and every registration and query goes
 * through it. Each category's list of location dbids is kept minimal: a location that is already
 * covered by itself or an ancestor is skipped, and adding a location removes any listed
 * descendants. At commit, each listed node that still exists is used to download the schedules
 * affected in its category.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.CommitException;
import com.callazo.green.addonsupport.access.impl.Committable;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CommitHandler
{
	public static void registerScheduleChange(final Context context, final CoreNode locationNode, final String catId)
	{
		ScheduleCommittable committable = getOrRegisterScheduleCommittable(context);
		committable.addLocation(locationNode, catId);
	}

	public static Map<String, List<Long>> getRegisteredScheduleChanges(final Context context)
	{
		ScheduleCommittable committable = getOrRegisterScheduleCommittable(context);
		// Calling this registers a committable if none exists yet. Only the map is read-only; the
		// per-category lists inside it are the live lists that addLocation modifies.
		return Collections.unmodifiableMap(committable.changedLocationsByCategory);
	}

	private static ScheduleCommittable getOrRegisterScheduleCommittable(final Context context)
	{
		// Reuses the first registered committable that is a ScheduleCommittable, and creates one
		// bound to this context only when none matches.
		return (ScheduleCommittable) context.findOrRegisterCommittable(new Committable.MatchOrCreate()
		{
			@Override
			public boolean isMatch(Committable committable)
			{
				return committable instanceof ScheduleCommittable;
			}

			@Override
			public Committable create()
			{
				return new ScheduleCommittable(context);
			}
		});
	}

	public static class ScheduleCommittable implements Committable
	{
		private final Context context;
		/**
		 * Category id mapped to the dbids of changed locations. A location is never listed
		 * together with one of its ancestors.
		 */
		private final Map<String, List<Long>> changedLocationsByCategory = new HashMap<String, List<Long>>();

		public ScheduleCommittable(Context context)
		{
			this.context = context;
		}

		/**
		 * Creates and stores an empty list for an unseen category, so even a lookup adds a map
		 * entry.
		 */
		public List<Long> getChangedLocationsForCategory(String catId)
		{
			List<Long> list = changedLocationsByCategory.get(catId);
			if (list == null)
			{
				list = new ArrayList<Long>();
				changedLocationsByCategory.put(catId, list);
			}
			return list;
		}

		public void addLocation(final CoreNode locationNode, final String catId)
		{
			List<Long> changedLocations = getChangedLocationsForCategory(catId);

			// Example: with [A] listed and A an ancestor of B, adding B returns early and leaves
			// [A]. With [B] listed, adding A removes B and ends with [A].
			if (!changedLocations.isEmpty()) // skip everything if the list is empty - its a fast path
			{
				final CoreDataSession cds = locationNode.getSession();

				for (Long dbid : changedLocations)
				{
					CoreNode node = getNode(cds, dbid);
					// Dbids whose nodes no longer resolve are ignored instead of blocking the new
					// location.
					if ((node != null) && (dbid.equals(locationNode.getDbidObject()) || node.isAncestorOf(locationNode)))
					{
						// previous locations take precedence; just stop here
						return;
					}
				}

				// no previous location covers this one; drop the previous locations that this one covers
				Iterator<Long> iterator = changedLocations.iterator();
				while (iterator.hasNext())
				{
					CoreNode node = getNode(cds, iterator.next());

					if ((node != null) && locationNode.isAncestorOf(node))
						iterator.remove();
				}
			}

			// Reached when the list was empty or no listed location covers the new one.
			changedLocations.add(locationNode.getDbidObject());
		}

		@Nullable
		protected CoreNode getNode(final CoreDataSession cds, final long dbid)
		{
			try
			{
				return cds.getNode(dbid);
			}
			catch (CoreNotFoundException e)
			{
				return null;
			}
		}

		@Override
		public void commit(final CoreDataSession cds) throws CommitException
		{
			// Whether schedules are also downloaded to the field depends on field access being
			// enabled for this context.
			final boolean download = context.getFieldAccess().isEnabled();
			final UserSession us = context.getUserSession();

			for (Map.Entry<String, List<Long>> entry : changedLocationsByCategory.entrySet())
			{
				String catId = entry.getKey();
				List<Long> changedLocations = entry.getValue();
				for (Long dbid : changedLocations)
				{
					// Nodes deleted since registration are skipped.
					CoreNode node = getNode(cds, dbid);
					if (node != null)
						ScheduleUtility.downloadAffectedSchedules(node.getPath(), catId, download, us);
				}
			}
		}
	}
}
