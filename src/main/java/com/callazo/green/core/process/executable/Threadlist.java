/*
 * Implements a console command that lists the JVM's threads, or by option dumps stacks, changes
 * priority, suspends, resumes, interrupts or stops one thread, or toggles per-thread timings.
 * commandMain reads the first argument and dispatches to one private handler per option; anything
 * else falls through to the listing, which ThreadInformation prints. The handlers that change a
 * thread first call checkIsDeveloper, whose NotDeveloperException unwinds back to commandMain and
 * becomes a licence message with result 1. Thread ids are typed in hexadecimal and resolved to a
 * live Thread by getThread.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.diagnostics.ThreadInformation;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

public class Threadlist extends CoreCommandBase
{
	/**
	 * Help and permission metadata, filled once by the static block below and handed out by
	 * getProcInfo.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
    
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.description = "Lists threads in the server.";
		info.usage = 
			"threadlist ........................Lists threads in this thread group.\r\n" +
			"           -all....................Lists all threads in all groups.\r\n" +
			"           -cpu....................Include CPU timings if available.\r\n" +
			"           -cm.....................Include contention monitoring stats if avail\r\n" +
			"threadlist -priority <id> <value>..Sets priority for the given thread.\r\n" +
			"threadlist -suspend <id>...........Suspends the given thread (for 2 minutes.)\r\n" +
			"threadlist -resume <id>............Resumes the given thread.\r\n" +
			"threadlist -interrupt <id>.........Interrupts the given thread.\r\n" +
			"threadlist -stop <id>..............Stops the given thread.\r\n" +
			"threadlist -stack [id].............Prints the stackdump of the given thread.\r\n" +
			"threadlist -timings <on/off>.......Turns per-thread CPU timings on/off.\r\n" ;
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Dispatch compares the first argument case-insensitively against each operation flag in turn;
	 * an empty or unmatched argument falls through to the thread listing.
	 */
	public int commandMain()
	{
		try
		{
			// Handles the dump stack request
			String option = nextStringArg("");
			if ( option.equalsIgnoreCase("-stack") )
			{
				return dumpStacks();
			}
			// Handles suspend thread request
			if ( option.equalsIgnoreCase("-suspend") )
			{
				return suspendThread();
			}
			// Handles resume thread request
			if ( option.equalsIgnoreCase("-resume") )
			{
				return resumeThread();
			}
			// Handles stop thread request
			if ( option.equalsIgnoreCase("-stop") )
			{
				return stopThread();
			}
			// Handles interrupt thread request
			if ( option.equalsIgnoreCase("-interrupt") )
			{
				return interruptThread();
			}
			// Handles set priority request
			if ( option.equalsIgnoreCase("-priority") )
			{
				return setPriority();
			}
			// Enable thread timings
			if ( option.equalsIgnoreCase("-timings") )
			{
				return threadTimings();
			}
			
			// default case ... simply print thread list.
			ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
			// -all sets the group filter to null and reads one more argument, so "threadlist -all
			// -cpu" lists every group with CPU timings; only that single following option is
			// examined.
			if ( option.equalsIgnoreCase("-all") )
			{
				currentGroup = null;
				option = nextStringArg("");
			}
			boolean cpuTimings = option.equalsIgnoreCase("-cpu");
			boolean contentionMonitoring = option.equalsIgnoreCase("-cm");
			if ( contentionMonitoring ) cpuTimings = true;	// implied by -cm
			// A missing capability ends the command with result 1 before anything is listed, and
			// the message points at -timings, which enables CPU time and, where supported,
			// contention monitoring together.
			if ( cpuTimings )
			{
				ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
				if ( !threadBean.isThreadCpuTimeSupported() )
				{
					stdout.println("JVM does not support per-thread CPU time measurement");
					return 1;
				}
				if ( !threadBean.isThreadCpuTimeEnabled() )
				{
					stdout.println("Per-thread CPU timings not enabled.  Use \"threadlist -timings on\" to enable.");
					return 1;
				}
			}
			
			if ( contentionMonitoring )
			{
				ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
				if ( !threadBean.isThreadContentionMonitoringSupported() )
				{
					stdout.println("JVM does not support per-thread contention monitoring");
					return 1;
				}
				if ( !threadBean.isThreadContentionMonitoringEnabled() )
				{
					stdout.println("Per-thread contention monitoring not enabled.  Use \"threadlist -timings on\" to enable.");
					return 1;
				}
			}
			
			// currentGroup is the caller's own thread group unless -all replaced it with null.
			ThreadInformation.printThreadInfo(stdout, currentGroup, cpuTimings, contentionMonitoring, false);
			stdout.println("");
			return 0;
		}
		catch (NotDeveloperException e)
		{
			stderr.println("This function requires a developer license.");

			return 1;
		}
	}

	/**
	 * Throws instead of returning a flag so each handler aborts with a single call; it runs before
	 * argument parsing, so non-developers are refused even when their arguments are malformed.
	 */
	private void checkIsDeveloper()
	{
		if (!CoreProduct.isDeveloper())
		{
			throw new NotDeveloperException();
		}
	}

	private static class NotDeveloperException  extends RuntimeException
	{
	}

	private int dumpStacks()
	{
		// Ids are read in base 16, so "-stack 1f" looks up thread 31; the default "0" means no id
		// and dumps every live thread. A non-hex argument throws NumberFormatException, which
		// commandMain does not catch.
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			// getAllStackTraces takes one snapshot pairing each live thread with its trace; a
			// blank line separates the dumps.
			Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
			for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet())
			{
				ThreadInformation.writeThreadStackDump(stdout, entry.getKey(), entry.getValue());
				stdout.println();
			}
		}
		else
		{
			Thread thread = getThread(threadId);
			if ( thread==null )
			{
				stdout.println("Thread with given thread id does not exist");
				return 1;
			}
			ThreadInformation.writeThreadStackDump(stdout, thread, thread.getStackTrace());
			stdout.println();
		}
		
		return 0;
	}
	
	/**
	 * Result 2 means no id was given, 1 that no live thread has that id, and 0 that resume was
	 * called.
	 */
	private int resumeThread()
	{
		checkIsDeveloper();
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			stdout.println("Thread Id is required to resume a thread");
			return 2;
		}

		Thread thread = getThread(threadId);
		if ( thread==null )
		{
			stdout.println("Thread with given thread id does not exist");
			return 1;
		}

		thread.resume();
		return 0;
	}
	
	private int suspendThread()
	{
		checkIsDeveloper();
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			stdout.println("Thread Id is required to suspend a thread");
			return 2;
		}
		
		// Declared final so the anonymous work thread below can capture it.
		final Thread thread = getThread(threadId);
		if ( thread != null )
		{
			// The suspension runs on a separate thread so the command returns at once; that thread
			// suspends the target, sleeps 120000 ms, and its finally resumes the target whether
			// the sleep completes or is interrupted. A missing thread only prints a message, and 0
			// is returned either way.
			Thread workThread = new Thread()
			{
				public void run()
				{
					thread.suspend();
					try
					{
						sleep(120000);		// 2 minutes
					}
					catch (InterruptedException e)
					{
						stdout.println("Work thread that suspended " + thread.getId() + " was interrupted");
					}finally
					{
						thread.resume();
					}
				}
			};
			workThread.start();
		}else
		{
			stdout.println("Thread with given thread id does not exist");
		}

		return 0;
	}

	// Returns the thread with the given thread id.
	private Thread getThread(int threadId)
	{
		// Scans the threads from ThreadInformation.getThreads with a null group, the same null
		// that -all passes for the listing, comparing each long id against the widened int id; the
		// first match wins and null means none matched.
		Thread threads[] = ThreadInformation.getThreads(null);
		for ( Thread thread : threads )
		{
			if ( thread.getId() == threadId )
			{
				return thread;
			}
		}
		return null;
	}

	private int setPriority()
	{
		checkIsDeveloper();
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			stdout.println("Thread Id is required to stop a thread");
			return 2;
		}

		// The priority follows the id and must lie within Thread.MIN_PRIORITY..MAX_PRIORITY
		// (1..10); the default 0 fails that check, so a missing value yields result 2 before any
		// thread lookup.
		int priority = nextIntArg(0);
		if ( (priority < Thread.MIN_PRIORITY) || (priority > Thread.MAX_PRIORITY))
		{
			stdout.println("Required priority value should be between " + Thread.MIN_PRIORITY + " and " + Thread.MAX_PRIORITY);
			return 2;
		}
		
		Thread thread = getThread(threadId);
		// An unknown id prints a message but still returns 0.
		if ( thread != null )
		{
			thread.setPriority(priority);
		}else
		{
			stdout.println("Thread with given thread id does not exist");
		}

		return 0;
	}

	/**
	 * Same sequence as resumeThread: developer check, hex id, 2 for a missing id, 1 for an unknown
	 * thread, 0 once stop is called.
	 */
	private int stopThread()
	{
		checkIsDeveloper();
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			stdout.println("Thread Id is required to stop a thread");
			return 2;
		}
		
		Thread thread = getThread(threadId);
		if ( thread==null )
		{
			stdout.println("Thread with given thread id does not exist");
			return 1;
		}

		thread.stop();
		return 0;
	}

	private int interruptThread()
	{
		checkIsDeveloper();
		int threadId = Integer.parseInt(nextStringArg("0"), 16);
		if (threadId == 0)
		{
			stdout.println("Thread Id is required to interrupt a thread");
			return 2;
		}
		
		Thread thread = getThread(threadId);
		if ( thread==null )
		{
			stdout.println("Thread with given thread id does not exist");
			return 1;
		}

		thread.interrupt();
		return 0;
	}

	/**
	 * Accepts exactly "on" or "off", compared case-sensitively unlike the option flags; anything
	 * else, including no argument, returns 1.
	 */
	private int threadTimings()
	{
		String arg = nextStringArg("");
		boolean enable;
		if ( arg.equals("on") )
		{
			enable = true;
		}else if (arg.equals("off"))
		{
			enable = false;
		}else
		{
			stdout.println("Invalid option " + arg);
			return 1;
		}
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		// Without CPU-time support nothing is changed and 2 is returned; contention monitoring is
		// switched only if the JVM supports it, and its absence is printed but still ends with 0.
		if ( !threadBean.isThreadCpuTimeSupported() )
		{
			stdout.println("JVM does not support per-thread CPU time measurement");
			return 2;
		}
		threadBean.setThreadCpuTimeEnabled(enable);
		if ( threadBean.isThreadContentionMonitoringSupported() )
		{
			threadBean.setThreadContentionMonitoringEnabled(enable);
		}else
		{
			stdout.println("JVM does not support per-thread contention monitoring");
		}
		
		return 0;
	}
	
}
