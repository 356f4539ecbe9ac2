/*
 * Keeps network task groups in a list and in a map by id, both guarded by the list's monitor.
 * getGroups sorts the list with NetworkTaskGroup.compareTo and returns a read-only copy.
 * getTaskById searches each group in list order.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTaskId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains a list of the active network groups, looked up by their id.
 */
public class NetworkTaskGroupList
{
    private List<NetworkTaskGroup> groups = new ArrayList<NetworkTaskGroup>();
    private Map<NetworkTaskId, NetworkTaskGroup> groupsById = new HashMap<NetworkTaskId, NetworkTaskGroup>();

    public List<NetworkTaskGroup> getGroups() {
        synchronized (groups) {
            // This sorts the stored list in place, so list order, and with it getTaskById search
            // order, follows group priority.
            Collections.sort(groups);
            return Collections.unmodifiableList(new ArrayList<NetworkTaskGroup>(groups));
        }
    }

    public NetworkTaskGroup getGroupById(NetworkTaskId id) throws CJException {
        synchronized (groups) {
            NetworkTaskGroup group = groupsById.get(id);
            if (null == group) {
                throw new CJException("No active network with id " + id);
            }

            return group;
        }
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        synchronized (groups) {
            // The first group that holds the id wins. Each group's not-found exception is caught
            // so the search can continue.
            for (NetworkTaskGroup group : groups) {
                try {
                    return group.getTaskById(id);
                } catch (CJException e) {
                    // Just don't return the task and go to the next group
                }
            }

            // This is reached on an empty list or when no group holds the id.
            throw new CJException("Failed to find task with id " + id + " in any group");
        }
    }

    public NetworkTaskGroupList addGroup(NetworkTaskGroup group) {
        synchronized (groups) {
            groups.add(group);
            groupsById.put(group.getId(), group);
        }
        return this;
    }

    public NetworkTaskGroupList removeGroup(NetworkTaskGroup group) {
        synchronized (groups) {
            groups.remove(group);
            groupsById.remove(group.getId());
        }

        return this;
    }
}
