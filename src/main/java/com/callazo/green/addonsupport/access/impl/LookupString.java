/*
 * Encodes a core node as a colon-separated lookup string and resolves such strings back to nodes.
 * There are two forms, both at version 1. The DBID form holds the node's dbid, or, for a node
 * inside equipment, the equipment's dbid plus the node's path relative to it. The ABSPATH form
 * holds the node's full path, which is evaluated from the session root. getString picks the form
 * from the relocatable flag. appearsValid and getNode make the same prefix and version checks, but
 * only getNode uses the session.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class LookupString {
    private static final String PROT_DBID="DBID";
    private static final String PROT_PATH="ABSPATH";
    private static final String VERSION_1 = "1";

    private static final String SEPARATOR = ":";

    private LookupString() {
    }

    public static String getString(boolean relocatable, CoreNode node) {
        return (relocatable ? getDbidRelativeString(node) : getAbsolutePathString(node));
    }

    public static boolean appearsValid(String lookupString) {
        String[] parts = lookupString.split(SEPARATOR);

        // Check the length and the the fixed parts
        if (parts.length<3) {
            return false;
        }

        // Only the first two parts are checked and the payload is not parsed, so a string can pass
        // here and still fail in getNode.
        if (PROT_DBID.equals(parts[0])) {
            if (VERSION_1.equals(parts[1])) {
                return true;
            }
        }
        else if (PROT_PATH.equals(parts[0])) {
            if (VERSION_1.equals(parts[1])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pick apart the lookup string and resolve it to a node reference
     * Everything should be resolved to an actual reference of CoreNode type, a name wouldn't be resolvable,
     * the lookup string has to make proper substitutions.
     * @param lookupString The input string encoding the path
     * @param session the session used to resolve the node
     * @return the resolved node
     * @throws UnresolvableException if the lookup string is invalid or can't be resolved
     */
    public static CoreNode getNode(String lookupString, CoreDataSession session) throws UnresolvableException {

        String[] parts = lookupString.split(SEPARATOR);

        // Check the length and the the fixed parts
        if (parts.length<3) {
            throw new UnresolvableException("Invalid lookup string: "+lookupString);
        }

        // A CJException raised while resolving, such as a missing node or a bad path expression,
        // is reported as UnresolvableException with the full lookup string in its message.
        try {
            if (PROT_DBID.equals(parts[0])) {
                if (VERSION_1.equals(parts[1])) {
                    return getNodeFromDbidRelativeString(parts,session);
                } else {
                    throw new UnresolvableException("Invalid lookup string version of " + parts[1]+ " for "+lookupString);
                }
            } else if (PROT_PATH.equals(parts[0])) {
                if (VERSION_1.equals(parts[1])) {
                    return getNodeFromAbsolutePathString(parts,session);
                } else {
                    throw new UnresolvableException("Invalid lookup string version of " + parts[1]+ " for " + lookupString);
                }
            } else {
                throw new UnresolvableException("Invalid lookup string prefix for: " + lookupString);
            }
        } catch (CJException e) {
            throw new UnresolvableException("Can't resolve location from lookupString of :"+lookupString);
        }
    }

    private static String getDbidRelativeString(CoreNode node)  {
        StringBuilder result = new StringBuilder();
        result.append(PROT_DBID);
        result.append(SEPARATOR);
        result.append(VERSION_1);
        result.append(SEPARATOR);
        // A node outside equipment encodes only its own dbid, e.g. "DBID:1:42". A node inside
        // equipment encodes its equipment's dbid and then its path relative to that equipment, so
        // it is located through the equipment rather than by its own dbid.
        if (!node.isInEquipment()) {
            result.append(node.getDbid());
        } else {
            try {
                CoreNode eqNode = node.findMyEquipment();
                result.append(eqNode.getDbid());
                result.append(SEPARATOR);
                result.append(node.getRelativePath(eqNode));
            } catch (CoreNotFoundException e) {
                // An in-equipment node whose equipment cannot be found counts as a data integrity
                // failure and is thrown unchecked.
                throw new CoreIntegrityException("Can't find equipment node for a child of an equipment:"+node);
            }
        }
        return result.toString();
    }

    // Resolves the dbid part, then the optional path relative to that node
    private static CoreNode getNodeFromDbidRelativeString(String[] stringParts, CoreDataSession session) throws CoreNotFoundException, CoreExpressionException {
        long dbid;
        try {
            // The third part must be a decimal long. Otherwise an IllegalArgumentException is
            // thrown, not an UnresolvableException.
            dbid = Long.parseLong(stringParts[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid lookup string dbid: " + stringParts[2]);
        }

        CoreNode node = session.getNode(dbid);
        // A fourth part is the relative path written by getDbidRelativeString and is evaluated
        // from the dbid node. With three parts, or with more than four, the dbid node itself is
        // returned.
        if (stringParts.length==4) {
            node = node.evalToNode(stringParts[3]);
        }
        return node;
    }

    private static String getAbsolutePathString(CoreNode node)  {
        return getAbsolutePathLookupStringFromGQL(node.getPath());
    }

    /**
     * Public, so a caller holding only a path string can build the ABSPATH form without a node.
     * The path is appended unchanged.
     */
    public static String getAbsolutePathLookupStringFromGQL(String gqlPath) {
        StringBuilder result = new StringBuilder();
        result.append(PROT_PATH);
        result.append(SEPARATOR);
        result.append(VERSION_1);
        result.append(SEPARATOR);
        result.append(gqlPath);
        return result.toString();
    }

    private static CoreNode getNodeFromAbsolutePathString(String[] stringParts, CoreDataSession session) throws CoreExpressionException {
        // Evaluates the third part from the session root, the reverse of getAbsolutePathString.
        return session.getRoot().evalToNode(stringParts[2]);
    }
}
