/*
 * A trait that holds a color expression as the "expression" attribute of a variable-color element.
 * It has no side flag, and equality relies only on the base attribute comparison. Its constructors
 * create an empty element, clone another trait's element, or wrap a given one; each sets the
 * search arguments and version pair.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitAbstract;

import org.jdom.Element;

public class VariableColor extends TraitAbstract
{ 
    private static String VARIABLE_COLOR_CURRENT_VERSION = "2.5.009";
    private static String VARIABLE_COLOR_MINIMUM_VERSION_REQUIRED = "2.5";

    public Trait copy()
    {
        return new VariableColor(this);
    }

    public String getIdAttributeName()
    {
        return "variable-color-idref";
    }



    /**
     * This instance field is initialized before the constructor body runs, so the no-argument
     * constructor can build its element from it.
     */
    private String branchStarter = "<variable-color/>";

    public VariableColor()
    {
        this.properties = buildElement(branchStarter);
        traitSearchArguments = new
                TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
        version = new VersionHelper(VARIABLE_COLOR_CURRENT_VERSION,VARIABLE_COLOR_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * The element is cloned so that copies do not share attribute changes.
     */
    private VariableColor(VariableColor trait)
    {
        this.properties = (Element)trait.properties.clone();
        traitSearchArguments =
            new TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
        version = new VersionHelper(VARIABLE_COLOR_CURRENT_VERSION,VARIABLE_COLOR_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * The caller's element is kept by reference, so setExpression writes straight into that
     * element tree.
     */
    public VariableColor(Element aStyle)
    {
        properties = aStyle;
        traitSearchArguments =
            new TraitSearchArguments(this.getClass(), new String[]{"expression"}, new String[]{"Expression"});
        version = new VersionHelper(VARIABLE_COLOR_CURRENT_VERSION,VARIABLE_COLOR_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * Returns false for anything that is not a VariableColor, including null.
     */
    public boolean equals(Object isItEqual) {
    boolean isequal = false;
    if (isItEqual instanceof VariableColor)
        isequal = super.attributesEqual(isItEqual) ;
    return isequal;

    }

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

    public String getResourceKey()
    {
        return "trait.variable-color";
    }

}
