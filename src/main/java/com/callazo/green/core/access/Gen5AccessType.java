/*
 * Works out where a Gen5 point lives: its property id and the property-group path leading to it,
 * as integers (Binary) or names (String). fromString parses the single property number that the
 * Binary id uses. Both getters keep the first result they compute and return it on every later
 * call, whatever node or type is passed then. Paths are built by walking from the point up through
 * its parents until a node in category 8192 or 1048576, putting each group or property ahead of
 * what was collected below it. Nodes with the cache-access attribute skip the walk and resolve to
 * the equipment's program group.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Gen5AccessType extends NullAccessTypeImpl {
	
	public static final int PROGRAM_PGID = 0;
    private Gen5PropertyGroupPath cachedPropertyGroupPath;
    private Gen5PropertyId cachedPropertyId;

    private int property = -1;

	public Gen5AccessType() {
		super(AccessType.ACCESS_TYPE_G5PROP);
	}

    public Gen5AccessType(AccessType type) {
        super(type);
    }

    @Override
    public int getOptional(){
        return -1;
    }

    @Override
    public int getProperty() {
        return property;
    }

    @Override
    public Gen5PropertyId getGen5PropertyId(CoreNode coreNode, Gen5Type type) {
        if (cachedPropertyId != null ) {
            return cachedPropertyId;
        }
        if (type == Gen5Type.Binary) {
            cachedPropertyId = new Gen5PropertyId(getProperty());
        }
        else if (coreNode.hasAttribute(CoreNode.CACHE_ACCESS)){
            String cacheaccess = coreNode.getAttribute(CoreNode.CACHE_ACCESS, "unknown");
            if (cacheaccess.startsWith("rprime")) {
                cacheaccess = "prime";
            }
            cachedPropertyId = new Gen5PropertyId(cacheaccess);
        }
        else {
            cachedPropertyId = new Gen5PropertyId(getPropstrOrRef(coreNode, CoreNode.PSTR));
        }
        return cachedPropertyId;
    }

    private String getPropstrOrRef(CoreNode coreNode, NodeAttribute attr) {
        String name;
        if (coreNode.hasAttribute(attr)) {
            name = coreNode.getAttribute(attr);
        } else {
            name = coreNode.getReferenceName();
        }
        return name;
    }

    /**
	 * Initialize this objects internal fields based on the
	 * specified input string.
	 * 
	 * @param toks tokens to create this instance from
	 * 
	 * @throws com.callazo.green.core.access.InvalidAccessSpecifierException
	 *         Thrown when the input string is invalid.
	 */
	@Override
	public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException {
        // The type token must already be consumed, so "g5prop,12" leaves exactly "12" and sets
        // property to 12.
        if (toks.countTokens() != 1) {
            throw new InvalidAccessSpecifierException("Invalid format for property type. " +
                "Should be 'g5prop,<property>'. Was " + toks.toString());
        }
        try {
            property = Integer.parseInt(toks.nextToken());
        } catch (Throwable t) {
            // Puts property back to -1 so a failed parse leaves it unset rather than holding an
            // old value.
            property = -1;
            throw new InvalidAccessSpecifierException("Invalid format for property type. " +
                "Should be 'g5prop,<property>'. Was " + toks.toString());
        }
	}

    @Override
    public Gen5PropertyGroupPath getPropertyGroupPath(CoreNode coreNode, Gen5Type type) {
        if (cachedPropertyGroupPath != null) {
            return cachedPropertyGroupPath;
        }
        // The type is only checked when nothing is cached yet; anything other than Binary or
        // String throws.
        if (type == Gen5Type.Binary) {
            cachedPropertyGroupPath = getPropertyGroupPath(coreNode);
        }
        else if (type == Gen5Type.String) {
            cachedPropertyGroupPath = getStringPropertyGroupPath(coreNode);
        }
        else {
            throw new IllegalArgumentException("Illegal type - " + type);
        }
        return cachedPropertyGroupPath;
    }

    /**
     * A non-group point is not added to the path itself. Its parent is used instead, and a g5list
     * parent first contributes the point's index among its sorted children. Example: a point at
     * index 2 of a list with PGID "5/1", whose ancestor is a g5prop with property 7, gives [2],
     * then [5,1,2], then [7,5,1,2].
     */
    private Gen5PropertyGroupPath getPropertyGroupPath(CoreNode coreNode) {
        List<Integer> path = new ArrayList<Integer>();
        if (coreNode.hasAttribute(CoreNode.CACHE_ACCESS)) {
            path.add(PROGRAM_PGID);
        }
        else {
            //need to get the parent at this point
            if (!isPropertyGroup(coreNode)) {
                CoreNode parent = coreNode.getParent();
                if (isGen5List(parent)) {
                    int index = parent.getSortedChildren().indexOf(coreNode);
                    path.add(0, index);
                }
                coreNode = parent;
            }
            while (!coreNode.isInCategory(8192) &&
                   !coreNode.isInCategory(1048576)) {
                AccessSpecifier access = coreNode.getAccess();
                if (isPropertyGroup(coreNode)) {
                    addToPath(coreNode, path);
                }
                else if (isGen5Property(access)) {
                    path.add(0, access.getProperty());
                }
                coreNode = coreNode.getParent();
            }
        }
        return new Gen5PropertyGroupPath(path);
    }

    private boolean isGen5List(CoreNode node) {
        return isPropertyGroup(node) && node.getAccess().getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST;
    }

    private boolean isPropertyGroup(CoreNode coreNode) {
        return coreNode.hasAttribute(CoreNode.PGID);
    }

    private boolean isGen5Property(AccessSpecifier access) {
        return access != null && access.isGen5AccessType();
    }

    /**
     * Segments are inserted at positions 0..n-1, so a multi-part id such as "5/1" keeps its order
     * in front of the deeper entries. A non-numeric segment throws NumberFormatException.
     */
    private void addToPath(CoreNode coreNode, List<Integer> path) {
        String pgid = coreNode.getAttribute(CoreNode.PGID);
        String[] tokens = pgid.split("/");
        for(int i=0;i<tokens.length;i++) {
            path.add(i, Integer.parseInt(tokens[i]));
        }
    }

    @Override
    public CoreNode getPropertyGroupOwner(CoreNode coreNode) {
        if (coreNode.hasAttribute(CoreNode.CACHE_ACCESS)) {
            try {
                return coreNode.findMyEquipment().getExpectedChild("program");
            } catch (CoreNotFoundException e) {
                return null;
            }
        }
        CoreNode currentNode = coreNode;
        while (!currentNode.isInCategory(8192) &&
               !currentNode.isInCategory(1048576)) {
            if (isPropertyGroup(currentNode)) {
                return currentNode;
            }
            currentNode = currentNode.getParent();
        }
        return null;
    }

    /**
     * Mirrors the integer walk but collects names: a list member contributes its reference name,
     * not its index. The names are joined with '/', so a cache-access point yields "program".
     */
    private Gen5PropertyGroupPath getStringPropertyGroupPath(CoreNode coreNode) {
        List<String> path = new ArrayList<String>();
        if (coreNode.hasAttribute(CoreNode.CACHE_ACCESS)){
            path.add(0, "program");
        }
        else {
            //need to get the parent at this point
            if (!isPropertyGroup(coreNode)) {
                CoreNode parent = coreNode.getParent();
                if (isGen5List(parent)) {
                   path.add(0, coreNode.getReferenceName());
                }
                coreNode = parent;
            }
            while (!coreNode.isInCategory(8192) &&
                   !coreNode.isInCategory(1048576)) {
                AccessSpecifier access = coreNode.getAccess();
                if (isPropertyGroup(coreNode)) {
                    addToStringPath(coreNode, path);
                }
                else if (isGen5Property(access)) {
                    path.add(0, coreNode.getReferenceName());
                }
                coreNode = coreNode.getParent();
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < path.size(); i++){
            if (i!=0)
                builder.append('/');
            builder.append(path.get(i));
        }
        return new Gen5PropertyGroupPath(builder.toString());
    }

    private void addToStringPath(CoreNode coreNode, List<String> path) {
        String refName = coreNode.getReferenceName();
        // A group without PGSTR contributes its reference name. Otherwise every "?" in PGSTR is
        // replaced by that name, e.g. "zone?" with name "3" gives "zone3".
        String pgstr = coreNode.getAttribute(CoreNode.PGSTR);
        String pathToAdd;
        if (pgstr == null) {
            pathToAdd = refName;
        }
        else {
            pathToAdd = pgstr.replaceAll("\\?", refName);
        }
        path.add(0, pathToAdd);
    }

    @Override
	public int getContext(){
		return -1;
	}
	
	/**
	 * Create a string representation of this object.
	 * 
	 * @return string representation of this object.
	 */
	@Override
	public String toString() {
		// Prints the type followed by a comma and the property number, which shows -1 when
		// fromString never succeeded.
		StringBuilder result = new StringBuilder();
		
		result.append(getType());
		result.append(",");
		result.append(property);
		
		return result.toString();
	}
}
