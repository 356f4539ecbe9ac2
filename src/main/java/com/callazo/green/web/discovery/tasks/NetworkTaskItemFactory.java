/*
 * Creates or returns NetworkTaskItems held in a NetworkTaskGroupList, making groups on first use.
 * With a session, the task id path is resolved to a node, a group node is found by walking up to a
 * site, device details are filled in, and the item is marked mine when its device lies under the
 * location. Without a session, existing tasks are looked up, and new items go into groups derived
 * from a device number in the id. Group ids are a node path plus ".group".
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkTaskItemFactory implements NetworkTaskFactory {

    /**
     * Session and location stay null with the group-list constructor, which selects the no-session
     * branch in getNetworkTask.
     */
    CoreDataSession session;
    CoreNode location;
    NetworkTaskGroupList groupList;

    /**
     * build from a group list. This list will wrap an
     * existing group list that contains existing tasks.
     * @param groupList
     */
    public NetworkTaskItemFactory(NetworkTaskGroupList groupList) {
        this.groupList = groupList;
    }

    /**
     * build with a new group list.  The location is the node whose
     * descendants' tasks are counted as this factory's own.
     * @param location node to be used as the location
     */
    public NetworkTaskItemFactory(CoreNode location) {

        groupList = new NetworkTaskGroupList();
        session = location.getSession();
        this.location = location;
    }

    /**
     * @return network task group list
     */
    public NetworkTaskGroupList getGroupList() {
        return groupList;
    }

    @Override
    public NetworkTaskItem getNetworkTask(NetworkTaskId taskId, NetworkTask base) {
        // An existing task is returned first. Otherwise a new item with fixed details is added to
        // a group built from the id.
        if (session == null) {
            try { return groupList.getTaskById(taskId); } catch (CJException e1) {
            }

            NetworkTaskGroup group = getOrCreateTaskGroup(taskId);
            NetworkTaskItem task = new NetworkTaskItem(taskId);
            if (base != null) {
                task.setTaskSet(base.getTaskSet());
            }
            task.setModel("Model1");
            task.setProtocol("execb");
            task.setName("Device X");
            task.setIcon("imageurl.gif");
            group.addTask(task);
            return task;
        }

        try {
            // Throws CoreExpressionException when the path does not resolve. That case is handled
            // at the end of the method.
            CoreNode taskNode = session.getRoot().evalToNode(taskId.getPath());
            NetworkTaskGroup group = getOrCreateTaskGroup(taskNode);
            try {
                // An existing task is reused as is, so base is ignored on repeat calls.
                return group.getTaskById(taskId);
            } catch (CJException e) {

                NetworkTaskItem task = new NetworkTaskItem(taskId);
                if (base != null) {
                    task.setTaskSet(base.getTaskSet());
                    // The item's group is still NULL_GROUP here, so this count is dropped. addTask
                    // later counts the move from initial to this state.
                    task.setWaitState(base.getWaitState());
                    task.setFailure(base.getFailureType(), base.getFailureDetails());

                }

                try {
                    // Throws CoreNotFoundException when the node has no device, which falls back
                    // to the node's own details.
                    CoreHWDevice device = (CoreHWDevice) taskNode.findMyDevice();
                    task.setIcon(Icon.getIconUrl(taskNode));
                    DeviceDefinition definition = device.getDeviceDefinition();

                    String model = definition.getNode(taskNode.getSession()).getDisplayName();
                    task.setModel(model);

                    String type = definition.getProtocol().toString();
                    task.setProtocol(type);
                    task.setMine(isMyTask(device));
                    String name = getDisplayPathToNetworkRoot(device);
                    // Trims the group's path from the name. With group "Site / Net" and path "Site
                    // / Net / Router", the name becomes " / Router". An exact match uses the
                    // device name instead.
                    if (name.equals(group.getDisplayPath())) {
                        name = device.getDisplayName();
                    } else if (name.startsWith(group.getDisplayPath())) {
                        name = name.substring(group.getDisplayPath().length());
                    }

                    // For nodes in these categories, the node's own name is appended after the
                    // device part.
                    if (taskNode.isInCategory(8192) ||
                            taskNode.isInCategory(1048576)) {
                        name += " / " + taskNode.getDisplayName();
                    }

                    task.setName(name);
                } catch (CoreNotFoundException e1) {
                    task.setName(taskNode.getDisplayName());
                    task.setIcon(Icon.getIconUrl(taskNode));
                    // Without a device, the item is mine only when the location path is
                    // "/trees/network".
                    task.setMine(location.getPath().equals("/trees/network"));
                    task.setModel("");
                    task.setModel("");
                }

                group.addTask(task);
                return task;
            }
        } catch (CoreExpressionException e) {
            // unable to find the node
            NetworkTaskItem task = new NetworkTaskItem(taskId);
            if (base != null) {
                task.setTaskSet(base.getTaskSet());
                task.setWaitState(base.getWaitState());
                task.setFailure(base.getFailureType(), base.getFailureDetails());
            }
            return task;
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroup(CoreNode taskNode) {

        try {
            // Node type 68 always uses the single "/trees/network.group" group. If no group node
            // is found, NULL_GROUP is used, and its addTask does not store the item.
            if (taskNode.getNodeType() == 68)
                return getOrCreateTaskGroupForHS(taskNode);

            return getOrCreateTaskGroupForNetTree(taskNode);
        } catch (CoreNotFoundException e) {
            // fall back to the null group
            return NetworkTaskGroup.NULL_GROUP;
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroupForHS(CoreNode hsNode) {
        NetworkTaskId groupId = new NetworkTaskId("/trees/network.group");
        try {
            return groupList.getGroupById(groupId);
        } catch (CJException e) {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            // The display path is set only when the group is first created, from the first node
            // that reaches it.
            group.setDisplayPath(hsNode.getDisplayPath());
            groupList.addGroup(group);

            return group;
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroupForNetTree(CoreNode node) throws CoreNotFoundException {
        CoreNode groupNode = getGroupNode(node);

        // Every node that maps to the same group node shares this id.
        NetworkTaskId groupId = new NetworkTaskId(groupNode.getPath() + ".group");
        try {
            return groupList.getGroupById(groupId);
        } catch (CJException e) {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            group.setDisplayPath(getDisplayPathToNetworkRoot(groupNode));
            groupList.addGroup(group);

            return group;
        }
    }

    /**
     * A tree root gives its own name. Otherwise names below the root are joined, so root > A > B
     * gives " / A / B" with a leading separator.
     */
    private String getDisplayPathToNetworkRoot(CoreNode node) {
        if (TreeType.isTreeRoot(node)) {
            return node.getDisplayName();
        }
        StringBuilder builder = new StringBuilder();
        buildDisplayNamePath(node, builder);
        return builder.toString();
    }

    private void buildDisplayNamePath(CoreNode node, StringBuilder buf) {
        boolean appendMyName = !(node.isRootNode() || TreeType.isTreeRoot(node));

        if (appendMyName) {
            buildDisplayNamePath(node.getParent(), buf);
            buf.append(" / ");
            String name = node.getAttribute(CoreNode.DISPLAY_NAME);
            // Falls back to the reference name when the display name attribute is absent.
            if (name == null) {
                name = node.getReferenceName();
            }
            buf.append(name);
        }
    }

    // Builds a fake group, used only when generating fake data
    // (no session available).
    private NetworkTaskGroup getOrCreateTaskGroup(NetworkTaskId id) {
        // The greedy prefix takes the digits after the last "device", and integer division buckets
        // them by thousand: "device2345" gives 2, id "group2000" and "Network 2". A path without
        // such digits makes match.group throw IllegalStateException.
        final Pattern DEV_NUM = Pattern.compile(".*device([0-9]+)");
        Matcher match = DEV_NUM.matcher(id.getPath());
        match.find();
        String num = match.group(1);
        int number = Integer.parseInt(num);
        number /= 1000;
        NetworkTaskId groupId = new NetworkTaskId("group" + number + "000");
        try {
            return groupList.getGroupById(groupId);
        } catch (CJException e) {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            group.setDisplayPath("Fake / Path / Network " + number);
            groupList.addGroup(group);

            return group;
        }
    }

    /**
     * Starts from the device for these categories, then walks up the parents until the first site
     * node. Because each match overwrites, router and network end up as the matches closest to the
     * site. Choice order is router, then the /trees/network node when SimpleNetTree is supported,
     * then network, then the site.
     */
    private CoreNode getGroupNode(CoreNode node) throws CoreNotFoundException {
        CoreNode group = node;
        if (node.isInCategory(8192) ||
                node.isInCategory(1048576)) {
            group = node.findMyDevice();
        }

        CoreNode router = null;
        CoreNode network = null;

        while (!isSite(group)) {
            if (isRouter(group))
                router = group;

            if (isNetwork(group))
                network = group;

            group = group.getParent();
        }

        if (router != null)
            return router;

        if (Feature.SimpleNetTree.isSupported()) {
            return node.getSession().getRoot()
                       .getChild("trees")
                       .getChild("network");
        }

        if (network != null)
            return network;

        // site
        return group;
    }

    private boolean isNetwork(CoreNode node) {
        return node.getNodeType() == 202 || node.getNodeType() == 300;
    }

    private boolean isSite(CoreNode node) {
        return node.getNodeType() == 105;
    }

    private boolean isRouter(CoreNode node) {
        // Type 233 counts as a router unless ConditionCheck.isUniDevice says otherwise. Nodes in
        // category 1048576 take their parent's result.
        if (node.getNodeType() == 233)
            return !ConditionCheck.isUniDevice(node);

        if (node.isInCategory(1048576))
            return isRouter(node.getParent());

        return node.getNodeType() == 231 || node.getNodeType() == 305;
    }

    private boolean isMyTask(CoreNode taskNode) {
        // true if the taskNode is the location or one of its descendants
        return ((Object) location).equals(taskNode) || location.isAncestorOf(taskNode);
    }
}
