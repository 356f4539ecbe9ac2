/*
 * A node in a tree of progress counters. Each step has its own total and completed count and adds
 * those of its child steps, recomputed on every call.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.discovery.bacnet.progress.SimpleProgress;

import java.util.ArrayList;
import java.util.List;

public class StepProgress implements SimpleProgress
{
	private int totalSteps = 0;
	private int completedSteps = 0;
	private List<StepProgress> steps = new ArrayList<StepProgress>();
	private String name; 

	public StepProgress(int totalSteps, String name)
	{
		this.name = name;
		this.totalSteps = totalSteps;
	}

	public int getTotalSteps()
	{
		int includedTotalSteps = 0;
		for (StepProgress step : steps)
		{
			includedTotalSteps +=step.getTotalSteps();
		}
		// Example: an own total of 2 with two children of 1 step each gives 4.
		return includedTotalSteps + totalSteps;
	}
	
	public int getCompletedSteps()
	{
		int myCompletedSteps = 0;
		for (StepProgress step : steps)
		{
			myCompletedSteps += step.getCompletedSteps();
		}
		return  myCompletedSteps + completedSteps;
	}

	public void incrementCompletedSteps()
	{
		completedSteps++;
	}

	public void addStep(StepProgress step)
	{
		steps.add(step);
	}

	public void addSteps(List<StepProgress> moreSteps)
	{
		steps.addAll(moreSteps);
	}

	/**
	 * Completes the whole subtree: children first, then its own count is set to its own total.
	 */
	public void fastForward()
	{
		for (StepProgress step : steps)
		{
			step.fastForward();
		}
		completedSteps = totalSteps;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String value)
	{
		name = value;
	}
}
