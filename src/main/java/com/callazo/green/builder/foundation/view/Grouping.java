/*
 * Declares how a view adds, optionally names, removes and lists groups, and how it tracks the
 * selected ones.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.entities.Group;

import java.util.Iterator;
import java.util.List;

public interface Grouping
{
	public void addGroup(Group group);
	public void addGroup(Group group, String name);
	public void removeGroup(Group group);
	public Iterator<Group> getGroupsIterator();
	public List getSelectedGroups();
	public void refreshSelectedGroups();
}
