/*
 * Network task with display details (name, model, icon, protocol), a mine flag and a link to its
 * owning NetworkTaskGroup. It overrides setWaitState and setPriority so the group's state counters
 * and cached priority follow each change.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkTaskImpl;

public class NetworkTaskItem extends NetworkTaskImpl  {

    /**
     * Starts at NULL_GROUP, so calls into the group work before addTask links a real one.
     */
    protected NetworkTaskGroup group = NetworkTaskGroup.NULL_GROUP;

    protected String name;
    protected String model;
    protected String icon;
    protected String protocol;
    /**
     * Defaults to true. A false value keeps this item out of its group's counters.
     */
    protected boolean mine = true;

    public NetworkTaskItem(NetworkTaskId id) {
        super(id);
        model = "";
        name = "";
        protocol = "";
    }

    @Override
    public NetworkTask setTaskSet(TaskSet task) {
        return super.setTaskSet(task);
    }

    public boolean isMine() {
        return mine;
    }

    public NetworkTaskItem setMine(boolean mine) {
        this.mine = mine;
        return this;
    }

    public boolean isActive() {
        return getWaitState().isActive();
    }

    public String getModel() {
        return model;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIcon() {
        return icon;
    }

    public NetworkTaskItem setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public NetworkTaskItem setModel(String model) {
        this.model = model;
        return this;
    }

    public NetworkTaskItem setProtocol(String type) {
        this.protocol = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public NetworkTaskItem setName(String name) {
        this.name = name;
        return this;
    }

    public NetworkTaskGroup getGroup() {
        return group;
    }

    public NetworkTaskItem setGroup(NetworkTaskGroup group) {
        // A null argument is replaced with NULL_GROUP.
        if (group == null)
            group = NetworkTaskGroup.NULL_GROUP;
        this.group = group;
        return this;
    }

    @Override
    public NetworkTask setWaitState(NetworkWaitState state) {
        // This runs before super updates waitState, so the inherited field still holds the
        // previous state when the group moves its count.
        if (group != null && isMine())
            group.updateCount(waitState, state);
        return super.setWaitState(state);
    }

    @Override
    public NetworkTask setPriority(int priority) {
        // The group only sets a stale flag here, and re-sorting waits for the next read, which
        // sees the new priority.
        if (group != null)
            group.updatePriority(priority);
        return super.setPriority(priority);
    }
}
