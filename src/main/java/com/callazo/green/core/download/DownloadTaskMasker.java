/*
 * Holds a set of download tasks as bits of one int and keeps them consistent. Every constructor,
 * markTaskFlags and clearTaskFlags run applyRules, which adds tasks implied by others and drops
 * tasks that conflict. Masks can be built from Task values, a raw int, a TaskSet or a string of
 * task characters, and are turned back into a character string through TaskSet. augmentWith, init
 * and clearAllTaskFlags change the bits without applying the rules.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.download.api.TaskSet;

/**
 * Use on our bitmask to plot out additional tasks to complete a download.
 */
public class DownloadTaskMasker
{
	/**
	 * These shared instances can be changed through augmentWith, init and the flag methods, and
	 * any such change is seen by every user. new DownloadTaskMasker().init(constant) gives an
	 * independent copy.
	 */
	public static final DownloadTaskMasker None = new DownloadTaskMasker();
	public static final DownloadTaskMasker Memory = new DownloadTaskMasker(Task.DO_MEMORY);
	public static final DownloadTaskMasker MemoryParam = new DownloadTaskMasker(Task.DO_MEMORY, Task.DO_PARAMETERS);
	public static final DownloadTaskMasker MemoryBbmd = new DownloadTaskMasker(Task.DO_MEMORY, Task.DO_BBMD);

	public static final DownloadTaskMasker ParamDown = new DownloadTaskMasker(Task.DO_PARAMETERS);
	public static final DownloadTaskMasker ParamUp = new DownloadTaskMasker(Task.DO_UPLOAD);
	public static final DownloadTaskMasker ParamMismatch = new DownloadTaskMasker(Task.DO_VERSION);
	public static final DownloadTaskMasker Schedules = new DownloadTaskMasker(Task.DO_SCHEDULES);
	public static final DownloadTaskMasker Bbmd = new DownloadTaskMasker(Task.DO_BBMD);
	public static final DownloadTaskMasker Files = new DownloadTaskMasker(Task.DO_FILES);
	public static final DownloadTaskMasker Install = new DownloadTaskMasker(Task.DO_INSTALL);

	int taskBitMask = 0;

	public DownloadTaskMasker()
	{
	}

	public DownloadTaskMasker(int taskBitMask)
	{
		this.taskBitMask = taskBitMask;
		applyRules();
	}

	public DownloadTaskMasker(TaskSet taskSet)
	{
		this.taskBitMask = taskSet.getBits();
		applyRules();
	}

	public DownloadTaskMasker(Task... downloadTaskArgs)
	{
		markTaskFlags(downloadTaskArgs);
		applyRules();
	}

	/**
	 * Matching ignores case because the input is upper-cased before each Task's character is
	 * searched for. A null string selects memory, parameters, schedules and BBMD, which applyRules
	 * then completes.
	 */
	public DownloadTaskMasker(String taskCharMask)
	{
		if (null != taskCharMask)
		{
			String tasks = taskCharMask.toUpperCase();
			for (Task task : Task.values())
				if (-1 != tasks.indexOf(task.getTaskChar()))
					markTask(task);
		}
		else // backward compatible
		{
			markTask(Task.DO_MEMORY);
			markTask(Task.DO_PARAMETERS);
			markTask(Task.DO_SCHEDULES);
			markTask(Task.DO_BBMD);
		}
		applyRules();
	}


	/**
	 * The rules run in a fixed order, and that order settles conflicts: files removes install, and
	 * memory adds parameters and schedules. The parameters rule runs before the upload rule, so a
	 * mask asking for both parameters and upload keeps parameters and loses upload.
	 */
	private void applyRules()
	{
		//doing files excludes install
		if (Task.DO_FILES.isSet(taskBitMask))
			clearTask(Task.DO_INSTALL);

		//memory includes parameters and schedules
		if (Task.DO_MEMORY.isSet(taskBitMask))
		{
			markTask(Task.DO_PARAMETERS);
			markTask(Task.DO_SCHEDULES);
		}

		//if doing parameters, upload and mismatch are not applicable
		if (Task.DO_PARAMETERS.isSet(taskBitMask))
		{
			clearTask(Task.DO_UPLOAD);
			clearTask(Task.DO_VERSION);
		}

		//if doing upload, mismatch and paramiters are not applicable
		if (Task.DO_UPLOAD.isSet(taskBitMask))
		{
			clearTask(Task.DO_PARAMETERS);
			clearTask(Task.DO_VERSION);
		}

	}
	
	public boolean hasTaskFlag(Task taskFlag)
	{
		return taskFlag.isSet(taskBitMask);
	}

	public String getTaskCharMask()
	{
		return toTaskSet().toString();
	}

	public int getTaskBitMask()
	{
		return taskBitMask;
	}

	/**
	 * ORs the other mask into this one and returns this for chaining. The rules are not reapplied,
	 * so the result can hold combinations the constructors would remove, such as upload together
	 * with parameters.
	 */
	public DownloadTaskMasker augmentWith(DownloadTaskMasker taskMask)
	{
		taskBitMask |= taskMask.taskBitMask;
		return this;
	}

	public DownloadTaskMasker init(DownloadTaskMasker taskMask)
	{
		taskBitMask = taskMask.taskBitMask;
		return this;
	}

	public boolean anyTaskToDo()
	{
		return taskBitMask != 0;
	}

	@Override
	public String toString()
	{
		return getTaskCharMask();
	}

	//check to see if anything in the collection in set
	public boolean anyTaskSet(Task... downloadTaskArgs)
	{
		for (int i = 0; i < downloadTaskArgs.length; i++)
			if (hasTaskFlag(downloadTaskArgs[i]))
				return true;
		return false;
	}

	/**
	 * True when the mask has no bit other than the given task's bit, so an empty mask also returns
	 * true.
	 */
	public boolean onlyTaskSet(Task downloadTask)
	{
		return (downloadTask.getTaskBit() | getTaskBitMask()) == downloadTask.getTaskBit();
	}

	private void clearTask(Task downloadTask)
	{
		taskBitMask = taskBitMask & (downloadTask.getTaskBit() ^ 0xFF);
	}

	private void markTask(Task downloadTask)
	{
		taskBitMask = taskBitMask | downloadTask.getTaskBit();
	}

	//clear everything in the collection
	public void clearTaskFlags(Task... downloadTaskArgs)
	{
		// Rules are reapplied after clearing, so clearing DO_PARAMETERS while DO_MEMORY is still
		// set puts DO_PARAMETERS back.
		for (int i = 0; i < downloadTaskArgs.length; i++)
			clearTask(downloadTaskArgs[i]);
		applyRules();
	}

	public void markTaskFlags(Task... downloadTaskArgs)
	{
		for (int i = 0; i < downloadTaskArgs.length; i++)
			markTask(downloadTaskArgs[i]);
		applyRules();
	}


	/**
	 * Sets the mask directly to DO_NOTHING's bit and skips applyRules.
	 */
	public void clearAllTaskFlags()
	{
		taskBitMask = Task.DO_NOTHING.getTaskBit();
	}

	public TaskSet toTaskSet()
	{
		return new TaskSet(this);
	}

}
