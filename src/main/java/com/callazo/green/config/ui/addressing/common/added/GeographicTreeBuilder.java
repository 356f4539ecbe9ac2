package com.callazo.green.config.ui.addressing.common.added;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Builds a tree of {@link com.callazo.green.config.ui.addressing.common.added.GeographicTreeBuilder.Node} objects.
 * The root is named after the first element of the first device's path ("System" if there is none); the remaining
 * path elements, as returned by the {@code pathGetter}, create the area nodes below it.
 * @param <T> Type of nodes to add to the geographical tree structure
 */
public class GeographicTreeBuilder<T>
{
    private final Function<T, List<String>> pathGetter;

    public static class Node<T>
    {
        private final String name;
        private final List<Node<T>> areaChildren = new ArrayList<>();
        private final List<T> deviceChildren = new ArrayList<>();

        public Node(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public List<Node<T>> getAreaChildren()
        {
            return areaChildren;
        }

        public List<T> getDeviceChildren()
        {
            return deviceChildren;
        }
    }

    /**
     *
     * @param pathGetter A function that returns the path to the source node. The first element names the root,
     *                   the following elements name the areas below it
     */
    public GeographicTreeBuilder(Function<T, List<String>> pathGetter)
    {
        this.pathGetter = pathGetter;
    }

    public Node<T> build(List<T> addedDevices)
    {
        // Every device's first path element is ignored when placing it; only the first device's
        // first element names the root.
        Node<T> root = new Node<>(getSystemName(addedDevices));

        for(T addedDevice : addedDevices)
        {
            List<String> path = pathGetter.apply(addedDevice);
            Node<T> parent = getSourceNode(root, path);
            // A device whose path has fewer than two elements goes directly under the root.
            parent.deviceChildren.add(addedDevice);
        }

        return root;
    }

    private String getSystemName(List<T> devices)
    {
        if(!devices.isEmpty())
        {
            List<String> path = pathGetter.apply(devices.get(0));
            if(!path.isEmpty())
                return path.get(0);
        }

        return "System";
    }

    private Node<T> getSourceNode(Node<T> root, List<String> path)
    {
        if(path.size() < 2)
            return root;

        Node<T> current = root;

        // Starts at 1 because element 0 is the root name; e.g. [Sys, Bldg, Floor2] yields root >
        // Bldg > Floor2.
        for(int index = 1; index < path.size(); index++)
        {
            String displayName = path.get(index);

            // Areas are matched by exact name under the same parent, so equal names in different
            // branches stay separate and repeats merge.
            Optional<Node<T>> optional = current.areaChildren.stream()
                    .filter(n -> n.name.equals(displayName))
                    .findFirst();

            if(optional.isPresent())
            {
                current = optional.get();
            }
            else
            {
                Node<T> newNode = new Node<>(displayName);
                current.areaChildren.add(newNode);
                current = newNode;
            }
        }

        return current;
    }
}
