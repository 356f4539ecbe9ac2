/*
 * Holds CoreNodes chosen for cut or copy, with the operation and the node type of the first node.
 * Each add replaces the contents. Observers register through an ObservableOverlord and receive
 * clipboardContentsChanged after a non-empty add and after every purge.
 */
package com.callazo.green.config.controller;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

public class CoreNodeClipboard
{
	public static enum ClipboardOperation {None, Cut, Copy}

	private List<CoreNode> workingNodes = new ArrayList<CoreNode>();
	private ClipboardOperation operation = ClipboardOperation.None;
	// node type reported while the clipboard is empty
	private short nodeType = 400;
	private ObservableOverlord observableOverlord = new ObservableOverlord();
	private ContentsChangedObserverNotification contentsChangedObserverNotification = new ContentsChangedObserverNotification();

	public CoreNodeClipboard()
	{
		observableOverlord.notifyObservers(contentsChangedObserverNotification);
	}

	public ClipboardOperation getLastClipboardOperation()
	{
		return operation;
	}

	/**
	 * Returns the live internal list, so a caller's changes alter the clipboard without any
	 * notification.
	 */
	public List<CoreNode> getClipboardContents()
	{
		return workingNodes;
	}

	public short getNodeType()
	{
		return nodeType;
	}

	/**
	 * Contents are cleared first. With an empty list, operation and nodeType keep their earlier
	 * values and no notification is sent.
	 */
	public void addToClipboard(List<CoreNode> nodes, ClipboardOperation operation)
	{
		workingNodes.clear();
		if (nodes.isEmpty()) return;

		// addAll copies the references, so later changes to the caller's list do not reach the
		// clipboard.
		workingNodes.addAll(nodes);
		this.operation = operation;
		// Only the first node decides the type: adding nodes of types A then B reports A.
		nodeType = workingNodes.get(0).getNodeType();

		observableOverlord.notifyObservers(contentsChangedObserverNotification);
	}
	
	/**
	 * Returns to the state of a new clipboard: empty, None, type 400, and then notifies observers.
	 */
	public void purgeClipboard()
	{
		workingNodes.clear();
		operation = ClipboardOperation.None;
		nodeType = 400;

		observableOverlord.notifyObservers(contentsChangedObserverNotification);
	}

	/**
	 * The cast holds because observers reach the private overlord only through
	 * addClipboardObserver, which accepts only ClipboardObserver.
	 */
	private class ContentsChangedObserverNotification implements ObserverNotification
	{
		public void notify(Object observer)
		{
			((ClipboardObserver)observer).clipboardContentsChanged();
		}
	}
	
	public boolean isEmpty()
	{
		return workingNodes.isEmpty();
	}
	
	public CoreNode getFirstNode()
	{
		if (isEmpty()) return null;

		return workingNodes.get(0);
	}
	

	public interface ClipboardObserver
	{
		public void clipboardContentsChanged();
	}

	public void addClipboardObserver(ClipboardObserver observer, boolean inEventQueue)
	{
		observableOverlord.addObserver(observer, inEventQueue);
	}

	public void removeClipboardObserver(ClipboardObserver observer)
	{
		observableOverlord.removeObserver(observer);
	}

	
	/**
	 * True only when the last operation was Cut and the list holds the node, found through equals
	 * via contains.
	 */
	public boolean isCut(CoreNode node)
	{
		if (workingNodes.isEmpty()) return false;

		if (operation != ClipboardOperation.Cut) return false;

		return workingNodes.contains(node);
	}
	
}
