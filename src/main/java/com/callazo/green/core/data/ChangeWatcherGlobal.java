/*
 * Extends ChangeWatcher with a node-added callback keyed by dbid and two ownership queries for
 * node and property changes.
 */
package com.callazo.green.core.data;

import java.util.List;
import java.util.Set;

public interface ChangeWatcherGlobal extends ChangeWatcher
{
	void nodeAdd(Long dbid);

	boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> attributes);

	boolean isChangePropertyMine(CoreNode node, Set<ChangeProperty> properties);
}
