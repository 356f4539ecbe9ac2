package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Each instance runs at most once per schedule, on one shared daemon thread; a slow run() delays
 * every other event.
 */
public abstract class TimedEvent
{
	private static ListenerList<Listener> listeners = new ListenerList<Listener>();

	private boolean shouldRun;
	private Date scheduleExecutionDate;
	private Object lock = new Object();

	public static void addListener(Listener l)
	{
		listeners.addIfNew(l);
	}


	public static void removeListener(Listener l)
	{
		listeners.remove(l);
	}

	/**
	 * Return the short name of the event.
	 *
	 * @return the name
	 */
	public abstract String getName();

	public abstract void run();


	/**
	 * Schedule this event immediately. Equivalent to calling schedule(0).
	 */
	public final void schedule()
	{
		schedule(0);
	}

	/**
	 * Schedule this event to run after the given number of seconds. The number of seconds
	 * in the parameter does not have to be the number of seconds until the event runs in the future.
	 * For example, to schedule an event for 10 seconds in the past just pass -10.
	 *
	 * @param initialDelay the number of seconds from now to schedule this event
	 */
	public final void schedule(int initialDelay)
	{
		// The multiply is done in long so large delays do not overflow int; negative delays run on
		// the next pass.
		scheduleImpl(System.currentTimeMillis() + (initialDelay * 1000L));
	}

	/**
	 * Schedule this event to run at the given future time.
	 *
	 * @param date the time at which to run the event.
	 */
	public final void schedule(Date date)
	{
		scheduleImpl(date.getTime());
	}

	private void scheduleImpl(long time)
	{
		synchronized(lock)
		{
			shouldRun = true;
			scheduleExecutionDate = new Date(time);
			// The date is the queue key; events at the same millisecond share one key, held as a
			// List.
			execThread.addEvent(scheduleExecutionDate, this);
		}

		// Listeners are notified outside the lock so a listener calling back into this event
		// cannot deadlock on it.
		for (Listener listener : listeners)
		{
			listener.schedule(this);
		}
	}

	/**
	 * Reschedule an event (see schedule(int))
	 *
	 * @param seconds The new execution time in seconds (see schedule(int))
	 */
	protected final void reschedule(int seconds)
	{
		rescheduleImpl(System.currentTimeMillis() + (seconds * 1000L));
	}

	/**
	 * Reschedule an event to some specific date
	 *
	 * @param date The date to change the execution time to
	 */
	protected final void reschedule(Date date)
	{
		rescheduleImpl(date.getTime());
	}

	protected final void rescheduleInDays(int numDays)
	{
		Calendar cal = Calendar.getInstance();

		// start from the previous execution date rather than the current time

		cal.setTime(scheduleExecutionDate);
		// Because this adds to the previous run time, a late run does not push later runs later;
		// if scheduleExecutionDate is still null, setTime throws.
		cal.add(Calendar.DAY_OF_YEAR, numDays);

		rescheduleImpl(cal.getTimeInMillis());
	}

	private void rescheduleImpl(long time)
	{
		synchronized(lock)
		{
			// Once unschedule has run, rescheduling does nothing until schedule is called again,
			// though listeners are still told.
			if (shouldRun)
			{
				scheduleExecutionDate = new Date(time);
				// Nothing removes the entry for the old date here, so the event can sit in the
				// queue under more than one date.
				execThread.addEvent(scheduleExecutionDate, this);
			}
		}

		for (Listener listener : listeners)
		{
			listener.reschedule(this);
		}
	}


	/**
	 * Unschedule this event
	 */
	public final void unschedule()
	{
		synchronized(lock)
		{
			shouldRun = false;
			execThread.removeEvent(this);
		}

		for (Listener listener : listeners)
		{
			listener.unschedule(this);
		}
	}

	public boolean isScheduled()
	{
		return execThread.isScheduled(this);
	}


	private static final ExecutionThread execThread = new ExecutionThread();

	public static void stopExecutionThread()
	{
		execThread.stopThread();
	}

	/**
	 * The map is returned as-is; callers must synchronise on it as this class does.
	 */
	public static SortedMap getPriorityQueue()
	{
		return execThread.getPriorityQueue();
	}


	private static final class ExecutionThread extends Thread
	{
		private TreeMap priorityQueue;
		private volatile boolean running;

		private ExecutionThread()
		{
			super("Timed Event Thread");
			setDaemon(true);
			priorityQueue = new TreeMap();
			running = true;
			// The thread starts in the constructor, so it is already running by the time the
			// static field is set.
			start();
		}

		private void stopThread()
		{
			running = false;
			interrupt();
			try
			{
				join();
			}
			catch (InterruptedException ignored)
			{
			}
		}

		private SortedMap getPriorityQueue()
		{
			return priorityQueue;
		}

		private boolean isScheduled(TimedEvent event)
		{
			synchronized(priorityQueue)
			{
				return priorityQueue.containsValue(event);
			}
		}

		private void addEvent(Date time, TimedEvent event)
		{
			synchronized(priorityQueue)
			{
				Object oldval = priorityQueue.put(time, event);
				if (oldval != null)		// If the given key is already mapped to an event, we must create or add to a list
				{
					if (oldval instanceof List)
					{
						((List)oldval).add(event);
						priorityQueue.put(time, oldval);
					}
					else
					{
						List newlist = new ArrayList(2);
						newlist.add(oldval);
						newlist.add(event);
						priorityQueue.put(time, newlist);
					}
				}
				// Wakes run() so it waits again against what may now be an earlier first key.
				priorityQueue.notify();
			}
		}

		private boolean removeEvent(TimedEvent event)
		{
			synchronized(priorityQueue)
			{
				Iterator iter = priorityQueue.values().iterator();
				while(iter.hasNext())
				{
					Object item = iter.next();
					if (item instanceof List)
					{
						List mylist = (List)item;
						if (mylist.remove(event))
						{
							if (mylist.isEmpty())
							{
								iter.remove();
								priorityQueue.notify();		// not really necessary
							}
							// Only the first match is removed; an event queued under several dates
							// needs one call per date.
							return true;
						}
					}
					else if (item.equals(event))
					{
						iter.remove();
						priorityQueue.notify();		// not really necessary
						return true;
					}
				}
				return false;
			}
		}

		public void run()
		{
			while(running)
			{
				Object item = null;
				synchronized(priorityQueue)
				{
					try
					{
						while(priorityQueue.isEmpty())
							priorityQueue.wait();

						Date firstDate = (Date)priorityQueue.firstKey();
						long eventtime = firstDate.getTime();
						long waittime = eventtime - System.currentTimeMillis();
						// After a timed wait or a notify the loop goes round again and rechecks
						// the head, since a new earlier event may have arrived.
						if (waittime > 0)
							priorityQueue.wait(waittime);
						else
							item = priorityQueue.remove(firstDate);
					}
					catch (InterruptedException e)
					{
						// ignore
					}
				}
				// Events run outside the queue lock so run() may schedule or unschedule without
				// blocking the thread.
				if (item != null)
				{
					if (item instanceof List)
					{
						List mylist = (List)item;
						Iterator iter = mylist.iterator();
						while(iter.hasNext())
						{
							TimedEvent event = (TimedEvent)iter.next();
							executeEvent(event);
						}
					}
					else
					{
						executeEvent((TimedEvent)item);
					}
				}
			}
		}

		private void executeEvent(TimedEvent event)
		{
			for (Listener listener : listeners)
			{
				listener.preExecute(event);
			}
			// postExecute is skipped when run() throws; the exception is logged and the thread
			// keeps going.
			try
			{
				event.run();
				for (Listener listener : listeners)
				{
					listener.postExecute(event);
				}
			}
			catch (Exception e)
			{
				CJProduct.logFault("Timed Event \"" + event.getName() + "\" threw unexpected exception: ", e);
			}
		}
	}


	public interface Listener
	{
		void schedule(TimedEvent event);
		void reschedule(TimedEvent event);
		void unschedule(TimedEvent event);
		void preExecute(TimedEvent event);
		void postExecute(TimedEvent event);

	}
}
