/*
 * Collects the conflicts and problems reported through the ProxyConflict callbacks into two lists,
 * which callers can test and read once reporting is done. Each problem is marked critical unless
 * its code is VIEW_NOT_ATTACHED.
 */
package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.util.ArrayList;
import java.util.List;

public class ReplicationProxyConflictHandler implements ProxyConflict
{
	/**
	 * Both lists are package-visible, and the getters return these same instances, so a caller
	 * sees and can change exactly what the callbacks appended.
	 */
	List<ReplicationProblem> problems = new ArrayList<>();
	List<ReplicationConflict> conflicts = new ArrayList<>();

	public ReplicationProxyConflictHandler()
	{
	}

	@Override
	public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue)
	{
		conflicts.add(new ReplicationConflict(code, node, oldValue, newValue));
	}

	@Override
	public void problemFound(ProxyConflictConstant code, CoreNode node, String message)
	{
		problems.add(new ReplicationProblem(code, node, message, isCritical(code)));
	}

	public boolean hasProblems()
	{
		return !problems.isEmpty();
	}

	public boolean hasConflicts()
	{
		return !conflicts.isEmpty();
	}

	public List<ReplicationProblem> getProblems()
	{
		return problems;
	}

	public List<ReplicationConflict> getConflicts()
	{
		return conflicts;
	}

	/**
	 * Only VIEW_NOT_ATTACHED gives false; every other code marks the problem critical.
	 */
	private boolean isCritical(ProxyConflictConstant code)
	{
		// In most cases the incompatibility should not go unnoticed
		// This determines which messages are to be flagged as warnings
		return code != ProxyConflictConstant.VIEW_NOT_ATTACHED;
	}
}
