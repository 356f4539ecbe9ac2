package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.LocationExpressionParser;
import com.callazo.green.semantics.aspect.SemanticAspect;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticValueTag;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Class SemanticsLocationExpressionParser provides parsing functions for tag-based location expressions in user languages.
 *
 */
public class SemanticsLocationExpressionParser extends LocationExpressionParser {

    /**
     * Constructor.
     * @param systemAccess system access
     * @param owningNode owning node
     * @param expression expression to be parsed
     */
    public SemanticsLocationExpressionParser(SystemAccess systemAccess, CoreNode owningNode, String expression) {
        super(systemAccess, owningNode, expression);
    }

    /**
     * If a tag is detected: @tag
     *      If a location is specified: [@tag] OR [#location : @tag]
     *          If that location is the current location, get the children having this tag
     *          Else get the children of the specified location
     *      Else, get the children of the current location
     * @param node current location-related node
     * @param expression the expression to be parsed
     * @return the CoreNode for the given expression, having processed any location hierarchies expressed in LocationExpressions
     * @throws CoreNotFoundException if no match could be found using the expression
     * @throws CoreExpressionException if the expression is invalid
     */
    @Override
    protected CoreNode getCoreNodeForEval(CoreNode node, String expression)
            throws CoreNotFoundException, CoreExpressionException {
        // Only expressions that start with the tag prefix are handled here; everything else goes
        // to the standard location parser.
        if (expression.startsWith(SemanticsLocationHelper.TAG_PREFIX)) {
            // An alternate location left by an earlier step in the same expression takes priority
            // over the node's own location.
            Location loc = locExpInfo.altLocation;

            if (loc == null) {
                loc = getLocationFromNode(node);
            }

            try {
                Location childLoc = new SemanticsLocationHelper().findChildByTag(loc, expression);
                // This cast assumes every location the helper returns is a LocationBase.
                LocationBase childLocationBase = (LocationBase) childLoc;
                CoreNode childCoreNode = childLocationBase.getNode();

                // The alternate location is advanced only when one was already set, so a chained
                // expression continues from the matched child.
                if(locExpInfo.altLocation != null)
                    locExpInfo.altLocation = childLoc;

                return childCoreNode;
            } catch (UnresolvableException e) {
                // An unresolved tag is reported as an expression error, so the caller sees the
                // same exception type the standard parser uses.
                throw new CoreExpressionException(e.getMessage());
            }
        }

        return super.getCoreNodeForEval(node, expression);
    }

    /**
     * If tag is present, set value for tag, otherwise refer to superclass to look up aspect.
     * @param attributeName attribute name
     * @throws CoreExpressionException if cannot obtain aspect and attribute
     */
    @Override
    protected void resolveAttribute(String attributeName) throws CoreExpressionException {
        if(attributeName.startsWith(SemanticsLocationHelper.TAG_PREFIX)){
            setValueForTag(attributeName);
        } else
            super.resolveAttribute(attributeName);
    }

    // Derive value tag name and set value text if present.
    private void setValueForTag(String attributeName) throws CoreExpressionException {
        // For "@setpoint" the name becomes "setpoint". Direction prefixes such as "@up:" are not
        // stripped here.
        String valueTagName = attributeName.substring(SemanticsLocationHelper.TAG_PREFIX.length());

        if(locExpInfo.altLocation == null) {
            // With no prior location step, the value tag is looked up on the location of the
            // expression's own node.
            locExpInfo.altLocation = getLocationFromNode(locExpInfo.expInfo.node);
        }

        try {
            Optional<SemanticTag> tag = findValueTag(valueTagName);

            if(tag.isPresent()) {
                // The matched tag's value becomes the expression's constant, in place of an aspect
                // attribute.
                locExpInfo.constantValue = ((SemanticValueTag)tag.get()).getValue();
            } else {
                throw new CoreExpressionException("'" + attributeName + "' is not a value tag");
            }
        } catch (NoSuchAspectException | SemanticException e) {
            // A missing semantic aspect and a semantics failure both surface with the same
            // message.
            throw new CoreExpressionException("No value tag '" + attributeName + "'");
        }
    }

    // Find value tags that match the given valueTagName.
    @NotNull
    private Optional<SemanticTag> findValueTag(String valueTagName) throws NoSuchAspectException, SemanticException {
        SemanticAspect aspect = locExpInfo.altLocation.getAspect(SemanticAspect.class);
        // Matching is case-insensitive and limited to value tags; the first match in the aspect's
        // iteration order wins.
        return aspect.getTags()
                .stream()
                .filter(semTag -> semTag.getTagType() == SemanticTagType.ValueTag && valueTagName.equalsIgnoreCase(semTag.getTagName()))
                .findFirst();
    }
}
