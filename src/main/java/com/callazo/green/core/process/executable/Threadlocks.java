/*
 * Implements a command that reports Java lock state through the platform ThreadMXBean: with -d it
 * lists the threads caught in a deadlock, with -l it prints what each thread is waiting on.
 * builtinMain parses the arguments with commons-cli and stores the parsed line and the bean in
 * fields that showThreadLocks and chainDeadlocks read later, so those helpers can only run after
 * that setup. With -s the command first builds a real three-thread deadlock through a
 * DeadlockSimulator, reports it, then interrupts those threads. DeadLockable holds the per-thread
 * locking steps for both ReentrantLock and monitor cycles.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Threadlocks extends CoreBuiltinBase
{
	/**
	 * Option table and help metadata; the single-letter names registered here are what builtinMain
	 * and showThreadLocks test with hasOption.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.cliOptions = new Options();
		info.cliOptions.addOption("d", "deadlocks", false, "... Shows if the system is in deadlock and displays the deadlocked threads.");
		info.cliOptions.addOption("v", "verbose" , false, "...................Display verbose output.");
		info.cliOptions.addOption("s", "simulate" , false, "....... Simulate a deadlock to see output.");
		info.cliOptions.addOption("l", "locks" , false, "....... Display lock information for threads.");

		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.description = "Displays system information about java locks and deadlocked threads.";
		info.commandNames = "threadlocks";
	}

	public static CoreProcInfo getProcInfo() {
		return info;
	}

	/**
	 * Both fields are assigned at the start of builtinMain and read by the helper methods, which
	 * depend on builtinMain having set them first.
	 */
	ThreadMXBean threadBean;
	CommandLine cmdLine;

	@Override
	public int builtinMain()
	{
		try
		{
			cmdLine = info.parser.parse(info.cliOptions, getArgs());
			threadBean = ManagementFactory.getThreadMXBean();

			// -d is checked first, so it wins when -l is also given; -s has an effect only
			// together with -d, and -v only inside the deadlock listing.
			if(cmdLine.hasOption('d'))
			{
				DeadlockSimulator dlSim = null;
				boolean simulate = cmdLine.hasOption('s');
				if(simulate)
				{
					// The deadlock is created before detection so the same run can report it;
					// forceDeadlock returns only once at least one thread has blocked.
					dlSim = new OwnedDeadlockSimulator();
					dlSim.forceDeadlock();
				}
				// findDeadlockedThreads returns null rather than an empty array when no deadlock
				// exists, hence the null check for the count; showThreadLocks accepts null as
				// well.
				long deadlockedThreadIds[] = threadBean.findDeadlockedThreads();
				stdout.println((deadlockedThreadIds == null ? 0 : deadlockedThreadIds.length) + " deadlocked threads detected." );
				showThreadLocks(deadlockedThreadIds);
				// endDeadlock interrupts the three threads, which the ReentrantLock variant
				// answers because it blocks in lockInterruptibly.
				if(simulate) dlSim.endDeadlock();
			}
			else if(cmdLine.hasOption('l'))
			{
				// dumpAllThreads(true, true) includes locked monitors and synchronizers;
				// getLockInfo is non-null only for a thread blocked or waiting on an object, so
				// other threads are skipped.
				ThreadInfo threadInfoArray[] = threadBean.dumpAllThreads(true, true);
				for(ThreadInfo threadInfo : threadInfoArray)
				{
					if(threadInfo.getLockInfo() != null)
					{
						stdout.println("Lock info for thread: " + threadInfo.getThreadName());
						stdout.println("   " + threadInfo.getLockInfo() + " ");
						stdout.println(threadInfo.getThreadName() + "   " + threadInfo.getLockInfo().getClassName());
						stdout.println(threadInfo.getThreadName() + "   " + threadInfo.getLockInfo().getClassName());
						stdout.println(threadInfo.getThreadName() + "   " + threadInfo.getLockInfo().getClassName());
						stdout.println(threadInfo.getThreadName() + "   " + threadInfo.getLockInfo().getClassName());
					}

				}
			}
			return 0;
		}
		catch (Exception e)
		{
			stdout.println(info.getCliUsage());
			return 2;
		}
	}

	/**
	 * Walks the wait-for chain from one thread: prints the lock it is blocked on, then repeatedly
	 * moves to the owner of that lock until the walk returns to the start. With A waiting on B, B
	 * on C and C on A, it prints A, B and C with their locks, then A with <end of cycle>. Any
	 * exception during the walk, such as looking up the owner of a thread that is not blocked, is
	 * reported as a broken cycle instead of ending the command.
	 */
	private void chainDeadlocks(long startingThreadId)
	{
		try
		{
			ThreadInfo nextThreadInfo = threadBean.getThreadInfo(startingThreadId);
			if(nextThreadInfo != null)
			{
				stdout.println("   Thread: id=" + nextThreadInfo.getThreadId() + 
						" blocked on: " + getThreadInfoString(nextThreadInfo, true));

				do
				{
					nextThreadInfo = threadBean.getThreadInfo(nextThreadInfo.getLockOwnerId());
					if(nextThreadInfo.getThreadId() == startingThreadId)
					{
						stdout.println("   Thread: id=" + nextThreadInfo.getThreadId() + " <end of cycle>");
					}
					else
					{
						stdout.println("   Thread: id=" + nextThreadInfo.getThreadId() + 
								" blocked on: " + getThreadInfoString(nextThreadInfo, true));
					}
				}
				while(nextThreadInfo.getThreadId() != startingThreadId);
			}
		}
		catch(Exception e)
		{
			stdout.println("   Error: Unexpected end of cycle. Thread [" + startingThreadId + "] probably not deadlocked.");
		}
	}

	/**
	 * With lock true, describes the lock a thread waits for by its owner's id and the lock name;
	 * with false, describes the thread itself by id and name.
	 */
	private String getThreadInfoString(ThreadInfo threadInfo, boolean lock)
	{
		if(lock)
		{
			return "id=" + threadInfo.getLockOwnerId() + ", name=" + threadInfo.getLockName();
		}
		else
		{
			return "id=" + threadInfo.getThreadId() + ", name=" + threadInfo.getThreadName();
		}
	}

	private void showThreadLocks(long[] threadIds)
	{
		// Null or empty input prints nothing; the count line in builtinMain has already reported
		// zero.
		if(threadIds != null && threadIds.length > 0)
		{
			for(long threadId : threadIds)
			{
				ThreadInfo threadInfo = threadBean.getThreadInfo(threadId);
				stdout.println(threadInfo.toString());

				if(cmdLine.hasOption('v')) // if verbose output wanted
				{
					stdout.println("Thread    : " + getThreadInfoString(threadInfo, false)); 
					stdout.println("State     : " + threadInfo.getThreadState().name());
					stdout.println("Locked on : " + getThreadInfoString(threadInfo, true));
	
					stdout.println("Blocks    : " + threadInfo.getBlockedCount());
					stdout.println("Deadchain : ");
					// The walk runs for every deadlocked thread, so a three-thread cycle is
					// printed three times, once from each starting point.
					chainDeadlocks(threadInfo.getThreadId());
					MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
					for (MonitorInfo monitorInfo : lockedMonitors)
					{
						stdout.println(monitorInfo.getClassName());
					}
					LockInfo[] lockedSynchronizers = threadInfo.getLockedSynchronizers();
					for (LockInfo lockInfo : lockedSynchronizers)
					{
						stdout.println(lockInfo.getClassName());
					}
				}
			}
		}
	}

	/**
	 * Runnable for one simulated thread: it takes its first lock, waits until a neighbour holds
	 * its second lock, then blocks trying to take that second lock. The constructor used decides
	 * through ownedLock whether ReentrantLock or monitor locking applies.
	 */
	private class DeadLockable implements Runnable
	{
		ReentrantLock firstLockToAcquire;
		ReentrantLock secondLockToAcquire;
		AtomicBoolean firstObjectLockToAcquire;
		AtomicBoolean secondObjectLockToAcquire;
		boolean isDeadlocked = false;
		boolean ownedLock;

		private DeadLockable(ReentrantLock firstLockToAcquire, ReentrantLock secondLockToAcquire)
		{
			this.firstLockToAcquire = firstLockToAcquire;
			this.secondLockToAcquire = secondLockToAcquire;
			ownedLock = true;
		}

		private DeadLockable(AtomicBoolean firstObjectLockToAcquire, AtomicBoolean secondObjectLockToAcquire)
		{
			this.firstObjectLockToAcquire = firstObjectLockToAcquire;
			this.secondObjectLockToAcquire = secondObjectLockToAcquire;
			ownedLock = false;
		}

		@Override
		public void run()
		{
			if(ownedLock)
				ownedLockDeadlock();
			else
				objectLockDeadlock();
			stderr.println("Thread[" + Thread.currentThread().getId() + "] exited.");
		}

		private void ownedLockDeadlock()
		{
			try
			{
				// The first lock stays held for the whole method and is released in finally, which
				// runs once an interrupt ends the blocking wait below.
				firstLockToAcquire.lock();
				// wait until another thread holds the second lock
				while(secondLockToAcquire.tryLock())
				{
					// tryLock succeeded, so nobody holds the second lock yet; it is given back at
					// once so the neighbour can take it, and the check repeats every 100 ms.
					// Interrupts during this wait are ignored.
					secondLockToAcquire.unlock();

					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ignored)
					{

					}
				}

				// Set before blocking, because lockInterruptibly does not return while the cycle
				// stands; isDeadlocked also requires that the second lock is really held.
				isDeadlocked = true;
				secondLockToAcquire.lockInterruptibly();
			}
			catch (InterruptedException ignored)
			{

			}
			finally
			{
				firstLockToAcquire.unlock();
			}
		}

		private void objectLockDeadlock()
		{
			synchronized(firstObjectLockToAcquire)
			{
				// The flag tells the neighbouring thread that this monitor is now held, since a
				// monitor cannot be probed the way tryLock probes a ReentrantLock.
				firstObjectLockToAcquire.set(true);
				while(!secondObjectLockToAcquire.get())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ignored)
					{

					}
				}

				isDeadlocked = true;
				stdout.println(Thread.currentThread().getName() + " deadlocked");
				// Entering a monitor held by another thread blocks without responding to
				// interrupts, which is why the monitor variant is ended with Thread.stop rather
				// than interrupt.
				synchronized(secondObjectLockToAcquire)
				{

				}
			}
		}

		public boolean isDeadlocked()
		{
			// The ReentrantLock variant needs both the flag and secondLockToAcquire.isLocked();
			// the monitor variant has no second ReentrantLock and relies on the flag alone.
			return (secondLockToAcquire == null ? isDeadlocked : isDeadlocked && secondLockToAcquire.isLocked());
		}
	}

	/**
	 * Keeps the three threads of one simulation so endDeadlock can reach the threads that
	 * forceDeadlock started.
	 */
	private abstract class DeadlockSimulator
	{
		Thread thread1;
		Thread thread2;
		Thread thread3;
		public abstract void forceDeadlock();
		public abstract void endDeadlock();
	}

	private class OwnedDeadlockSimulator extends DeadlockSimulator
	{
		@Override
		public void forceDeadlock()
		{
			// Each thread takes one lock and wants the next, 1→2, 2→3, 3→1, a cycle in which none
			// of the three can proceed.
			ReentrantLock lock1 = new ReentrantLock();
			ReentrantLock lock2 = new ReentrantLock();
			ReentrantLock lock3 = new ReentrantLock();

			DeadLockable dlSim1 = new DeadLockable(lock1, lock2);
			DeadLockable dlSim2 = new DeadLockable(lock2, lock3);
			DeadLockable dlSim3 = new DeadLockable(lock3, lock1);

			thread1 = new Thread(dlSim1);
			thread2 = new Thread(dlSim2);
			thread3 = new Thread(dlSim3);

			thread1.start();
			thread2.start();
			thread3.start();

			// Polls every 100 ms until any one thread reaches its blocking call, then waits
			// another second so the other two can block as well before detection runs.
			while(!(dlSim1.isDeadlocked() || dlSim2.isDeadlocked() || dlSim3.isDeadlocked()))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ignored)
				{

				}
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ignored)
			{

			}
		}

		@Override
		public void endDeadlock()
		{
			thread1.interrupt();
			thread2.interrupt();
			thread3.interrupt();
		}
	}

	private class ObjectDeadlockSimulator extends DeadlockSimulator
	{
		@Override
		public void forceDeadlock()
		{
			// The same three-way cycle built on the monitors of AtomicBoolean objects, whose value
			// doubles as the monitor-held flag.
			AtomicBoolean lock1 = new AtomicBoolean(false);
			AtomicBoolean lock2 = new AtomicBoolean(false);
			AtomicBoolean lock3 = new AtomicBoolean(false);

			DeadLockable dlSim1 = new DeadLockable(lock1, lock2);
			DeadLockable dlSim2 = new DeadLockable(lock2, lock3);
			DeadLockable dlSim3 = new DeadLockable(lock3, lock1);
			thread1 = new Thread(dlSim1);
			thread2 = new Thread(dlSim2);
			thread3 = new Thread(dlSim3);

			thread1.start();
			thread2.start();
			thread3.start();

			while(!(dlSim1.isDeadlocked() || dlSim2.isDeadlocked() || dlSim3.isDeadlocked()))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ignored)
				{

				}
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ignored)
			{

			}
		}

		@Override
		public void endDeadlock()
		{
			// stop is used because threads blocked entering a monitor do not respond to interrupt.
			thread1.stop();
			thread2.stop();
			thread3.stop();
		}
	}

}
