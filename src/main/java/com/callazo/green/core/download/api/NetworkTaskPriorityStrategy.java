/*
 * Reorders a list of prioritizable items by moving those with the given ids before or after the
 * item with a reference id. It returns a collection of items and may throw CJException.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

import java.util.Collection;
import java.util.List;

public interface NetworkTaskPriorityStrategy<T extends NetworkTaskPrioritizable> {
	Collection<T> reprioritizeAfter(List<NetworkTaskId> ids, NetworkTaskId after, List<T> list) throws CJException;
	Collection<T> reprioritizeBefore(List<NetworkTaskId> ids, NetworkTaskId before, List<T> list) throws CJException;
}
