package com.callazo.green.core.field;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locate Gen5 tree items: Gen5 group, and Gen5 property
 *
 * Given a named object, it tries to locate
 *  <ul>
 *    <li>Tree item as Gen5 node group. We are generally looking for a group where Gen5 object properties reside.
 *    <li>Tree item that points to a Gen5 object property, which in turn identifies the group where Gen5 object
 *      properties reside.
 *  </ul>
 */
public class Gen5NodeLocator {
    private static final CJTrace trace = new CJTrace(Gen5NodeLocator.class);
    /**
     * Returns null rather than throwing when nothing matches, because the CoreNotFoundException
     * from either lookup is swallowed here.
     */
    public Gen5Node findPropertyNode(CoreNode group, Gen5PropertyId propId ) {
        Gen5Node propertyNode = null;
        try {
            // Check direct children first.
            if(propId.getType() == Gen5Type.String) {
                propertyNode = findPropertyNodeByName(group, propId.getStringId());
            } else {
                propertyNode = findPropertyNodeById(group, propId.getNumericId());
            }
        } catch (CoreNotFoundException e) {
            // ignore
        }
        return propertyNode;
    }

    private Gen5Node findPropertyNodeById(CoreNode group, final int id) throws CoreNotFoundException {
        try {
            // Numeric ids are matched against the child's ACCESS attribute, which has the form
            // "g5prop,<id>;gen5". For id 12, that is "g5prop,12;gen5".
            CoreNode child = group.getChildByAttribute(CoreNode.ACCESS, "g5prop,"+ id + ";gen5");
            if (!isGen5Property(child)) {
                throw new CoreNotFoundException("Child " + child + " is not a gen5 node");
            }
            return new Gen5Node(child);
        } catch (CoreNotFoundException e) {
            // When no child carries the numeric id, a few ids map onto attributes of the group
            // itself instead of onto a child node; any other id falls through to the group check
            // below.
            if (id == 2059) {
                return new Gen5Node(group, CoreNode.REFERENCE_NAME);
            }
            else if (id == 1646) {
                return new Gen5Node(group, CoreNode.PGID);
            }
            else if (id == 2153) {
                return new Gen5Node(group, CoreNode.WIDTH);
            }
            else if (id == 2207) {
                return new Gen5Node(group, CoreNode.VALUE);
            }
            // Check if current group (access=g5prop) is property/group.
            else if(group.hasAttribute(CoreNode.PGID) && group.getAttribute(CoreNode.ACCESS,"").contains(AccessType.ACCESS_TYPE_G5PROP.toString()))
                return new Gen5Node(group);
            if (trace.general) {
                trace.error("Failed to find property for " + id + " in " + group);
            }
            throw e;
        }
    }

    /**
     * Throws CoreNotFoundException only after the child lookup, the attribute-name aliases and the
     * group-is-itself-a-property check have all failed.
     */
    public Gen5Node findPropertyNodeByName(CoreNode group, final String name) throws CoreNotFoundException {
        try {
            CoreNode child = group.getChild(name);
            if (!isGen5Property(child)) {
                throw new CoreNotFoundException("Child " + child + " is not a gen5 node");
            }
            return new Gen5Node(child);
        } catch (CoreNotFoundException e) {
            // Check if, despite refname, it identifies property by some other reference properties.
            if(name.equals("reference_name")) return new Gen5Node(group, CoreNode.REFERENCE_NAME);
            if(name.equals("id")) return new Gen5Node(group, CoreNode.PGID);
            if(name.equals("size")) return new Gen5Node(group, CoreNode.WIDTH);
            // Check if current group (access=g5prop) is property/group.
            if(group.hasAttribute(CoreNode.PGID) && group.getAttribute(CoreNode.ACCESS,"").contains(AccessType.ACCESS_TYPE_G5PROP.toString()))
                return new Gen5Node(group);
            if(trace.detail) {
                trace.error("Failed to find property for " + name + " in " +group) ;
            }
            throw e;
        }
    }

    public CoreNode findGroupNode(CoreNode myEquipment, Gen5PropertyGroupPath propertyGroupPath) throws CoreNotFoundException {
        if (propertyGroupPath.getType() == Gen5Type.String) {
            String path = propertyGroupPath.getStringPath();

            // find and return
            return findForGen5StringPath(myEquipment, path);
        }
        // Numeric
        List<Integer> path = propertyGroupPath.getNumericPath();

        // Find and return
        return findForGen5BinaryPath(myEquipment, path);
    }


    /**
     * Path parts are joined into a growing "a/b/c" PGID key until some node matches that key. The
     * parts are then reset, and the search continues from the matched node. An unmatched part is
     * carried forward into the next key, and the method throws only when the final key still does
     * not match. An empty path returns myEquipment.
     */
    public CoreNode findForGen5BinaryPath(CoreNode myEquipment, final List<Integer> path) throws CoreNotFoundException {
        List<Integer> remainingParts = new ArrayList<>(path);
        CoreNode current = myEquipment;
        List<Integer> workingParts = new ArrayList<>();
        while(!remainingParts.isEmpty()) {
            Integer part = remainingParts.remove(0);
            workingParts.add(part);
            String id = convertIdsToPgidPath(workingParts);
            CoreNode found = findChildWithPgid(current, id);
            // Under a G5LIST node, a part that does not match any PGID is treated as a sorted
            // child index instead. Note that the single part is used here, not the joined key.
            if(found == null && current.getAccess().getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST) {
                found = findPrimitiveListItemBySortedIndex(current, part);
            }
            if(found != null) {
                // we found the group! continue from here
                workingParts.clear();
                current = found;
            } else {
                // Last element was not found.  Throw exception.
                if(remainingParts.isEmpty()) {
                    String errorPath = workingParts.stream().map(Object::toString).collect(Collectors.joining("/"));
                    throw new CoreNotFoundException("Failed to find child with PG ID '" + errorPath + "' under " + current
                            + " (full path " + path +" starting at "+ myEquipment+")");
                }
            }
        }
        return current;
    }

    /**
     * Find a primitive property of a List of properties with a given sorted index
     * @param current The parent list
     * @param part The sorted index
     * @return The child if it is not a group.  Otherwise, null.
     * @throws CoreNotFoundException if no child can be read at the given index
     */
    private CoreNode findPrimitiveListItemBySortedIndex(CoreNode current, Integer part) throws CoreNotFoundException {
        try {
            // For primitive properties, we have to look up by sorted index.
            CoreNode coreNode = current.getSortedChildren().get(part);
            if(coreNode.hasAttribute(CoreNode.PGID)) {
                return null;
            }
            return coreNode;
        } catch (Exception e) {
            throw new CoreNotFoundException("Failed to find list child at index " + part + " under " + current);
        }
    }

    @NotNull
    private String convertIdsToPgidPath(List<Integer> workingParts) {
        return workingParts.stream().map(Object::toString).collect(Collectors.joining("/"));
    }

    /**
     * Only one leading slash is stripped. Empty segments, for example those produced by "a//b",
     * are still looked up by name. Each segment must resolve, or the method throws.
     */
    public CoreNode findForGen5StringPath(CoreNode myEquipment, String path) throws CoreNotFoundException {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String[] parts = path.split("/");

        CoreNode current = myEquipment;

        for (String name : parts) {

            CoreNode found = findChildWithName(current, name);
            if (found != null) {
                // we found the group! continue from here
                current = found;
            } else {
                // Element was not found.  Throw exception.
                throw new CoreNotFoundException("Failed to find child with name '" + name + "' under " + current);
            }
        }
        return current;
    }



    @Nullable
    private CoreNode findChildWithPgid(CoreNode current, String pgid) {
        try {
            // Attempt to find child by pgid (effectively covers direct parent/child case)
            CoreNode child = current.getChildByAttribute(CoreNode.PGID, pgid);
            // if the child is invisible, don't use it.
            if(child.getIsInvisible()) {
                // it's invisible -- return null instead of the child
                return null;
            }
            return child;
        } catch (CoreNotFoundException e) {
            // Search deeper
            for (CoreNode child : current.getChildren()) {

                // Skip Gen5 groups.
                if (isGen5Group(child)) {
                    continue;
                }

                // Search for the pgid down the tree.
                CoreNode found = findChildWithPgid(child, pgid);
                if (found != null) {
                    return found;
                }
            }

            return null; // Not found
        }

    }

    @Nullable
    private CoreNode findChildWithName(CoreNode current, String name) {
        try {
            // first, check if name matches prop name
            if(isNameInPgStr(name, current)) {
                return current;
            }
            CoreNode child = current.getChild(name);

            // In this case, only use Gen5 group
            if (!isGen5Group(child)) {
                return null;
            }

            return child;

        } catch (CoreNotFoundException e) {
            // Search deeper
            for (CoreNode child : current.getChildren()) {

                // Does it match the property name?
                if(isNameInPgStr(name, child)) {
                    // use the property
                    return child;
                }

                // Skip Gen5 groups and object properties.
                if (isGen5Group(child) || isGen5Property(child)) {
                    continue;
                }

                // Search for the name down the tree.
                CoreNode found = findChildWithName(child, name);
                if (found != null) {
                    return found;
                }
            }

            return null; // Not found
        }
    }


    /**
     * This is a segment match, so the name "a" matches only a PGSTR that contains a slash and
     * has a segment equal to "a".
     */
    private boolean isNameInPgStr(String name, CoreNode node) {
        String pgPath = node.getAttribute(CoreNode.PGSTR, "");
        return pgPath.contains("/") && Arrays.asList(pgPath.split("/")).contains(name);

    }

    private boolean isIdInPgId(String id, CoreNode node) {
        String pgPath = node.getAttribute(CoreNode.PGID, "");
        return pgPath.contains("/") && pgPath.contains(id);
    }

    /**
     * Visibility is required for both the group and the property tests, so invisible nodes are
     * never classified as Gen5 groups or Gen5 properties.
     */
    public boolean isGen5Group(CoreNode child) {
        return !child.getIsInvisible() && child.hasAttribute(CoreNode.PGID);
    }
    public boolean isGen5Property(CoreNode child) {
        return !child.getIsInvisible() && child.getAttribute(CoreNodeConstants.ACCESS, "").endsWith("gen5");
    }

    /**
     * Given a Gen5 property tree node, build path that does not include driver type or equipment,
     * but stops at "driver" and includes ancestors going up to top group.
     *
     * @param node source Gen5 node
     * @return String representing a path to Gen5 node.
     */
    public String getPathForGen5Node(CoreNode node) {

        // Returns the part of the path after the first "/driver/", or "" when the path contains no
        // driver segment.
        String path = node.getPath();
        int index = path.indexOf("/driver/");
        if(index>=0) {
            return path.substring(index + "/driver/".length());
        }

        return "";

    }

    /**
     * Walks upward to the "driver" ancestor and prepends a segment for each Gen5 group along the
     * way. Non-group levels add nothing. A PGSTR that starts with "/" is taken as already
     * absolute, so the walk stops there without adding the "/driver" prefix.
     */
    public String getDefinitionForGen5Node(CoreNode groupNode) {
        StringBuilder path = new StringBuilder();
        boolean first = true;
        CoreNode parent = groupNode;
        // Reaching a null parent without finding "driver" still yields a "/driver"-prefixed path.
        while(parent != null && !parent.getReferenceName().equals("driver")) {
            if(isGen5Group(parent)) {
                String name = parent.getReferenceName();
                if(parent.hasAttribute(CoreNode.PGSTR)) {
                    String altPath = parent.getAttribute(CoreNode.PGSTR, "");
                        path.insert(0, altPath);
                        if(altPath.startsWith("/")) {
                            return path.toString();
                        }
                        path.insert(0, "/");
                } else {
                    // Look for list definition
                    if(parent.getParent().getAccessString().startsWith("g5list")) {
                        name = getMemberDefinitionName(parent);
                    }
                    // Ancestor group name
                    path.insert(0, name);
                    path.insert(0, "/");
                }
            }
            parent = parent.getParent();
        }

        path.insert(0, "/driver");

        return path.toString();
    }

    public String getMemberDefinitionName(CoreNode member) {
        // Attempt to get member name based on the definition
        try {
            return member.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
        } catch (CoreNotFoundException e) {
            // can't locate "definition" -- fall back to the member's reference name
            return member.getReferenceName();
        }
    }
}
