/*
 * An enable/disable form of Conditional. It reports its own idref attribute name and resource key,
 * and each public constructor sets search arguments for its own class. EnableConditionalsDirector
 * creates it when reading files.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

import com.callazo.green.builder.foundation.entities.traits.Trait;

import org.jdom.Element;

public class EnableConditional extends Conditional
{
    public String getIdAttributeName()
    {
        return "enable-disable-idref";
    }

    private static final String CONDITIONAL_DEFINITION = "<enable-disable><true/><false/></enable-disable>";

    public EnableConditional(boolean isShownWhenTrue)
    {
        super(isShownWhenTrue);
        traitSearchArguments = new
                TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
    }

    /**
     * Unlike the base element constructor, this one also sets the search arguments.
     */
    public EnableConditional(Element aStyle)
    {
        super(aStyle);
        traitSearchArguments =  new
                TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
    }

    public EnableConditional(String id, String expression, boolean isShownWhenTrue)
    {
        super(id, expression, isShownWhenTrue);
        traitSearchArguments = new
                TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
    }

    /**
     * The base copy constructor already builds the search arguments from this object's class and
     * clones the element, so no further setup is needed here.
     */
    private EnableConditional(Conditional conditional)
    {
        super(conditional);
    }

    public Trait copy()
    {
        return new EnableConditional(this);
    }

    protected String getElementDefinition()
    {
        return super.getElementDefinition();
    }

    public String getResourceKey()
    {
        return "trait.enable-conditional";
    }

}
