/*
 * Keeps conditional traits in the inherited traitList, keyed by id, and serializes them to and
 * from XML. On write, conditionals that share an expression are paired under one element with a
 * freshly numbered id; its true and false children each carry the trait's own id. On read, each
 * child becomes a separate trait through createConditional, which subclasses override to produce
 * their own type. Subclass constructors supply the tag names and the id prefix.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

import com.callazo.green.builder.foundation.entities.traits.TraitDirectorAbstract;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class ConditionalsDirectorBase extends TraitDirectorAbstract
{
    /**
     * A counter is appended to this prefix per written branch, for example "conditional_root1",
     * then "conditional_root2".
     */
    private String idBase;

    private String trueElementTagName;
    private String falseElementTagName;


    public ConditionalsDirectorBase(String idref_attribute_name,
                                    String reference_trait_element_name,
                                    String idBase,
                                    String trueElementTagName,
                                    String falseElementTagName)

    {
        super(idref_attribute_name,reference_trait_element_name);
        this.idBase = idBase;
        this.trueElementTagName = trueElementTagName;
        this.falseElementTagName = falseElementTagName;
    }

    /**
     * Keeps the first conditional for each expression in traitList order. Example: A(x,true),
     * B(x,false), C(y,true) gives [A, C], because B finds A with the same expression in the result
     * list.
     */
    public List<Conditional> getUniqueConditionals()
    {
        List<Conditional> uniqueConditionals = new Vector<Conditional>();
        for (Iterator iterator = traitList.values().iterator(); iterator.hasNext();)
        {
            Conditional conditional = (Conditional) iterator.next();
            if (findSimilarConditional(conditional, uniqueConditionals) == null)
            {
                uniqueConditionals.add(conditional);
            }
        }
        return uniqueConditionals;
    }

    /**
     * Returns the first conditional in the map, other than the sought one (compared by identity),
     * whose expression is equal; otherwise null. The loop ends as soon as a match is kept.
     */
    protected static Conditional findSimilarConditional(Conditional soughtConditional, LinkedHashMap traitList)
    {
        Conditional equivalent = null;
        Iterator iterator = traitList.values().iterator();
        while (iterator.hasNext() && equivalent == null)
        {
            equivalent = (Conditional) iterator.next();
            if (equivalent != soughtConditional &&
                equivalent.getExpression().equals(soughtConditional.getExpression()))
            {
                // got a match
            }
            else
            {
                equivalent = null; // not a match
            }
        }
        return equivalent;
    }

    /**
     * The same search as the map version, over a list.
     */
    protected Conditional findSimilarConditional(Conditional soughtConditional, List conditionalList)
    {
        Conditional equivalent = null;
        Iterator iterator = conditionalList.iterator();
        while (iterator.hasNext() && equivalent == null)
        {
            equivalent = (Conditional) iterator.next();
            if (equivalent != soughtConditional &&
                equivalent.getExpression().equals(soughtConditional.getExpression()))
            {
                // got a match
            }
            else
            {
                equivalent = null; // not a match
            }
        }

        return equivalent;
    }

    /**
     * Go through all the conditionals and write them out to the file
     * @param branchRootElement The root element that will hold the
     * conditionals in the file.
     *
     * Conditionals sharing an expression are written into a single
     * conditional element, the shown-when-true one first.
     */
    public void serializeOut(Element branchRootElement, OutSerializer serializer, SerializationDirector.SerializeOutInteraction interaction)
    {
        LinkedHashMap traits = traitList;
        // Cleanup starts from the parent of the branch root and may return a reduced map, which is
        // then written in place of the full list.
        if ( interaction.shouldCleanupUnusedTraits())
        {
            traits = cleanupUnusedTraits((Element)branchRootElement.getParent());
        }

        // Branch ids are renumbered from 1 on every call, so they do not depend on the trait ids.
        int idCounter = 1;
        List alreadyWritten = new Vector();
        for (Iterator traitsIterator = traits.values().iterator(); traitsIterator.hasNext();)
        {
            Conditional conditional = (Conditional)traitsIterator.next();
            // Skips a conditional that was already written as the partner of an earlier one.
            if (alreadyWritten.contains(conditional))
                continue;

            Element conditionElement = new Element(trait_element_name , CJVSerializer.XMLNS);
            // Only the first other conditional with the same expression is paired, and it is found
            // even if it was already written in an earlier pair.
            Conditional similar = findSimilarConditional(conditional, traits);
            // When the current conditional is the false side, the two are swapped so the partner
            // is written first. Example: B(x,false) is met before A(x,true), so A's "true" child
            // precedes B's "false" child.
            if (similar != null &&
                !conditional.isShownWhenTrue())
            {
                Conditional temp = similar;
                similar = conditional;
                conditional = temp;
            }


            branchRootElement.addContent(conditionElement);
            String id = idBase + (idCounter++);
            conditionElement.setAttribute("id", id);
            // Both members of a pair share the expression, so one attribute on the branch element
            // serves both.
            conditionElement.setAttribute("expression", conditional.getExpression());

            writeOutConditionElement(conditionElement, conditional);
            alreadyWritten.add(conditional);
            if (similar != null)
            {
                writeOutConditionElement(conditionElement, similar);
                alreadyWritten.add(similar);
            }
            // These are called once per written branch with the same version pair.
            serializer.setVersionSupportingAllFeatures(conditional.getVersion().getVersion());
            serializer.setMinimumRequiredVersion(conditional.getVersion().getMinimumRequiredVersion());
        }
    }

    /**
     * The child tag depends on the side. Its id attribute keeps the trait's own id, which is
     * separate from the branch element's generated id.
     */
    private void writeOutConditionElement(Element parent, Conditional conditional)
    {
        String name;
        if (conditional.isShownWhenTrue())
            name = trueElementTagName;
        else
            name = falseElementTagName;
        Element element = new Element(name, CJVSerializer.XMLNS );
        element.setAttribute("id", conditional.getId());
        parent.addContent(element);
    }


    /**
     * Only children with the configured trait element name in the serializer's namespace are read;
     * other children are ignored.
     */
    public void serializeIn(Element traitsElement)
    {
        List branches = traitsElement.getChildren(trait_element_name,CJVSerializer.XMLNS);
        for (Iterator iterator = branches.iterator(); iterator.hasNext();)
        {
            Element conditionalElement = (Element) iterator.next();
            readInConditional(conditionalElement);
        }
    }

    /**
     * Both sides take the expression from the shared parent attribute. A side whose child element
     * is absent is skipped.
     */
    private void readInConditional(Element conditionalElement)
    {
        Element trueSide = conditionalElement.getChild(trueElementTagName, CJVSerializer.XMLNS);
        Element falseSide = conditionalElement.getChild(falseElementTagName, CJVSerializer.XMLNS);
        String expression = conditionalElement.getAttributeValue("expression");

        readInConditionalSide(trueSide, expression,true );
        readInConditionalSide(falseSide, expression,false);
    }

    private void readInConditionalSide(Element conditionSideElement, String expression, boolean isTrueSide)
    {
        if (conditionSideElement == null)
            return;
        String id = conditionSideElement.getAttributeValue("id");
        Conditional condition = createConditional(id, expression, isTrueSide);
        // The list is keyed by trait id, so a repeated id replaces the earlier entry.
        traitList.put(condition.getId(),condition);
    }

    /**
     * Factory hook used by serializeIn; subclasses override it to create their own conditional
     * type.
     */
    public Conditional createConditional(String id, String expression, boolean isTrueSide)
    {
        return new Conditional(id, expression, isTrueSide);
    }

}
