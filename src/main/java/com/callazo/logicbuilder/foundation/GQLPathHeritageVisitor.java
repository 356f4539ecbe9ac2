package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

/**
 * The <code>GQLPathHeritageVisitor</code> class is used to generate a GQL path
 * and returns it as a <code>String</code>. This syntax is as follows:
 * <br>
 * <i>node1/node2/node3.attribute</i>
 * <br>
 * The path is built from the reference names of the visited properties, up to
 * (but not including) the "structure" node.
 * <p/>
 * The {@link GQLExpressionParser} class is used to evaluate these expressions.
 *
 * @see GQLExpressionParser
 */
public class GQLPathHeritageVisitor implements ImmutableProperty.HeritageVisitor {

    /**
     * Reused across visits; starting clears it.
     */
    private StringBuffer buffer = new StringBuffer();
    private boolean reachedStructureNode = false;

    public void starting() {
        reachedStructureNode = false;
        buffer.delete(0, buffer.length());
    }


    /**
     * Visits go upward from the starting property. Returning false at the "structure" node stops
     * the walk before that name is added.
     */
    public boolean visitedProperty(Hierarchy startingProperty,
                                   boolean startingPoint) {
        String referenceName = startingProperty.getAttribute("reference-name");
        if (referenceName != null && referenceName.equals("structure")) {
            reachedStructureNode = true;
            return false;
        }

        // If the buffer has a length then we are coming in from another heritage
        // node in the tree, so a path separator is needed in the chain.
        if (buffer.length() != 0) {
            buffer.insert(0, '/');
        }

        // Prepend the name, since the visit goes from the child up to its parents.
        buffer.insert(0, referenceName);

        return true;
    }

    /** Returns the validity of the generated string.  In the case of
     * there being no structure name, the string is not valid.
     *
     * @return boolean that says whether the generated string is valid.
     */
    public boolean isValid() {
        return reachedStructureNode;
    }

    /** This is the absolute path to the provided attribute.
     *
     * @param attributeName for which the absolute GQL formated path is being requested.
     * @return String the absolute GQL path, or an empty string if the structure node was not reached.
     */
    public String getGQLPath(final String attributeName) {
        // A path is only valid when it ends at the structure node, so a partial path is never
        // handed out.
        if (!reachedStructureNode) {
            return "";
        }

        // "value" in any case maps to the node's value, which has no attribute part, matching what
        // getPropertyValue returns for a bare path.
        if (attributeName.equalsIgnoreCase("value")) {
            return buffer.toString();
        } else {
            return buffer.toString() + '.' + attributeName;
        }
    }
}
