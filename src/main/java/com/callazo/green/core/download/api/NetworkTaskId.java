package com.callazo.green.core.download.api;

import com.callazo.green.core.data.CoreNode;

import java.io.Serializable;

/**
 * Identifies a network task by the database path of the node it works on (a device, equipment,
 * driver or network group). Two ids are equal when their paths are equal, so an id made from a
 * node finds the task made from the same node's path.
 */
public class NetworkTaskId implements Serializable, Comparable<NetworkTaskId> {
	private final String path;

	public NetworkTaskId(final String path) {
		// A null path is refused here, so equals, hashCode and compareTo never meet a null.
		if (path == null)
			throw new IllegalArgumentException("Network task path must not be null");
		this.path = path;
	}

	public NetworkTaskId(final CoreNode node) {
		this(node.getPath());
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NetworkTaskId && path.equals(((NetworkTaskId) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * Orders by the path string; the result is 0 exactly when equals is true.
	 */
	public int compareTo(NetworkTaskId other) {
		return path.compareTo(other.path);
	}

	@Override
	public String toString() {
		return path;
	}
}
