/*
 * A trait that stores one side of a conditional branch as an XML element whose "expression"
 * attribute holds the condition. Which side it is lives in the isShownWhenTrue field, not in the
 * element. Constructors either build the element from the fixed definition or take one as given,
 * then set the search arguments for "expression" and the version pair. Equality requires the same
 * side and equal attributes as judged by the base class.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitAbstract;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.jdom.Element;

/**
 * Holds a generic conditional branch XML that is part of the conditional trait
 */
public class Conditional extends TraitAbstract
{
    private static String CONDITIONAL_CURRENT_VERSION = "2.5.009";
    private static String CONDITIONAL_MINIMUM_VERSION_REQUIRED = "2.5";

    public Trait copy() 
    {
        return new Conditional(this);
    }

    public String getIdAttributeName()
    {
        return "conditional-idref";
    }

    private static final String CONDITIONAL_DEFINITION = "<conditional><true/><false/></conditional>";

    private boolean isShownWhenTrue;

    /**
     * The element is cloned so that editing the copy's expression does not change the original.
     * trait.getClass() keeps a subclass's class in the search arguments when a subclass copies
     * itself.
     */
    protected Conditional(Conditional trait)
    {
        isShownWhenTrue = trait.isShownWhenTrue;
        properties = (Element)trait.getProperties().clone();
        properties.setNamespace(CJVSerializer.XMLNS);

        traitSearchArguments = new TraitSearchArguments(trait.getClass(), new String[]{"expression"}, new String[]{"Expression"});
        version = new VersionHelper(CONDITIONAL_CURRENT_VERSION,CONDITIONAL_MINIMUM_VERSION_REQUIRED);
    }

    public Conditional(boolean isShownWhenTrue)
    {
        this.isShownWhenTrue = isShownWhenTrue;
        this.properties = buildElement(getElementDefinition());
        this.properties.setNamespace(CJVSerializer.XMLNS);
        traitSearchArguments = new TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
        version = new VersionHelper(CONDITIONAL_CURRENT_VERSION,CONDITIONAL_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * The given element is kept as is. The namespace and search arguments are not set, and
     * isShownWhenTrue stays at Java's default of false.
     */
    public Conditional(Element aStyle)
    {
        properties = aStyle;
        version = new VersionHelper(CONDITIONAL_CURRENT_VERSION,CONDITIONAL_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * Chaining to the boolean constructor first makes sure the element exists with its namespace
     * before setId and setExpression write into it.
     */
    public Conditional(String id, String expression, boolean isShownWhenTrue)
    {
        this(isShownWhenTrue);
        setId(id);
        setExpression(expression);
        version = new VersionHelper(CONDITIONAL_CURRENT_VERSION,CONDITIONAL_MINIMUM_VERSION_REQUIRED);
    }

    protected String getElementDefinition()
    {
        return CONDITIONAL_DEFINITION;
    }

    /**
     * Conditionals with the same expression but opposite sides are never equal. The director's
     * already-written check relies on this through List.contains.
     */
    public boolean equals(Object isItEqual) {
        if  (! (isItEqual instanceof Conditional))
            return false;
        if (! (this.isShownWhenTrue == ((Conditional)isItEqual).isShownWhenTrue) )
            return false;

        return super.attributesEqual(isItEqual);
    }

    /**
     * Returns the expression attribute, which is null when it has never been set.
     */
    public String toString()
    {
        return getExpression();
    }

    public String getExpression()
    {
        return getProperties().getAttributeValue("expression");
    }

    public void setExpression(String value)
    {
        getProperties().setAttribute("expression", value);
    }

    public boolean isShownWhenTrue()
    {
        return isShownWhenTrue;
    }

    public String getResourceKey()
    {
        return "trait.show-conditional";
    }

}
