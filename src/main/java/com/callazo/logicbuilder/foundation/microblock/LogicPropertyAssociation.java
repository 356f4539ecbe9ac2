/*
 * Combines a list of link conditions with And or Or, and returns a one-element list holding either
 * the true link or the false link. It does this when one of the watched paths changes, or when
 * fields are set up. Each condition holds when the evaluator's text for the link's path equals the
 * link's value under the given value set. The true and false links are built from the same path
 * and attribute and differ only in value, so both outcomes point at the same property.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicPropertyAssociation implements PropertyAssociation
{
    public enum Type
    {
        And,
        Or
    }

    private PropertyAssociationLink trueLink;
    private PropertyAssociationLink falseLink;
    private List<PropertyAssociationLink> associations;
    private Type type;

    public LogicPropertyAssociation(Type type, String path, String attribute,
                                    String trueValue, String falseValue, List<PropertyAssociationLink> associations)
    {
        this.type = type;
        // The list is kept by reference, so later changes by the caller change both which paths
        // trigger activate and which conditions are tested.
        this.associations = associations;

        trueLink = new PropertyAssociationLink(path, attribute, trueValue, true);
        falseLink = new PropertyAssociationLink(path, attribute, falseValue, true);
    }

    public String getTrueValue()
    {
        return trueLink.getValue();
    }

    public String getFalseValue()
    {
        return falseLink.getValue();
    }

    public Path getPath()
    {
        return trueLink.getPath();
    }

    public Type getType()
    {
        return type;
    }

    public List<PropertyAssociationLink> getAssociations()
    {
        return associations;
    }

    @Override
    public List<PropertyAssociationLink> activate(Path changedPath, String newValue, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier,
                                                  boolean newProperty, String oldValue)
    {
        // The search stops at the first link whose path equals the changed path. The new value
        // itself is not used afterwards, because every condition is re-read through the evaluator.
        boolean isOurAssociation = false;
        Iterator<PropertyAssociationLink> itr = associations.iterator();

        while (itr.hasNext() && !isOurAssociation)
        {
            PropertyAssociationLink eachLink = itr.next();
            isOurAssociation = eachLink.getPath().equals(changedPath);
        }

        if (isOurAssociation)
        {
            List<PropertyAssociationLink> results = new ArrayList<PropertyAssociationLink>();

            if (handleLogic(evaluator, valueSetIdentifier))
            {
                results.add(trueLink);
            }
            else
                results.add(falseLink);

            return results;
        }

        // Returning null rather than an empty list marks a change that does not concern any
        // watched path.
        return null;
    }

    private boolean handleLogic(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        boolean result = false;

        // Any type other than And, a null type included, takes the Or branch.
        if (type == Type.And)
            result = handleAndLogic(evaluator, valueSetIdentifier);
        else
            result = handleOrLogic(evaluator, valueSetIdentifier);

        return result;
    }

    private boolean handleAndLogic(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        Iterator<PropertyAssociationLink> itr = associations.iterator();
        // Starts true, so an empty association list yields true. The loop stops on the first
        // mismatch: with links A=1 and B=2, if A evaluates to 0 the loop ends after A and returns
        // false.
        boolean allLinksTrue = true;

        while (itr.hasNext() && allLinksTrue)
        {
            PropertyAssociationLink eachLink = itr.next();
            String eachLinkResult = evaluator.evaluateTextValue(eachLink.getPath(), valueSetIdentifier);
            allLinksTrue = eachLink.getValue().equals(eachLinkResult);
        }

        return allLinksTrue;
    }

    private boolean handleOrLogic(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        // Starts false, so an empty list yields false.
        boolean result = false;

        Iterator<PropertyAssociationLink> itr = associations.iterator();

        while (itr.hasNext())
        {
            PropertyAssociationLink eachLink = itr.next();
            String linkResult = evaluator.evaluateTextValue(eachLink.getPath(), valueSetIdentifier);

            // A null evaluated text never matches, since String.equals(null) is false; the first
            // match ends the loop.
            if (eachLink.getValue().equals(linkResult))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        // Unlike activate, there is no path check here, so exactly one link is returned on every
        // call.
        List<PropertyAssociationLink> results = new ArrayList<PropertyAssociationLink>();

        if (handleLogic(evaluator, valueSetIdentifier))
        {
            results.add(trueLink);
        }
        else
            results.add(falseLink);

        return results;
    }
}
