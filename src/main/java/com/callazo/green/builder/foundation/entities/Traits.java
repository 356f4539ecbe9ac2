/*
 * Keeps a set of trait flags packed into one int, where each trait ID is a distinct bit. The XML
 * constructor accepts only a "traits" element and ORs in the bit for each child element name
 * through resolveKey. isActiveTrait, addTrait and removeTrait then test, set and clear bits.
 * Equality, hashing and cloning all go by that int alone.
 */
package com.callazo.green.builder.foundation.entities;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jdom.Element;

public class Traits implements Cloneable
{
    /**
     * Starts with no bits set; being one static instance, it is shared by all code that reads it.
     */
    public static final Traits DEFAULT_EMPTY_TRAITS = new Traits(0);
    public static final String TRAITS_ROOT_KEY = "traits";
    /**
     * Each ID is a single bit, so IDs combine with |; for example SHOW_HIDE (1) | LINK (8) gives
     * 9.
     */
    public static final int SHOW_HIDE_EXPRESSION_TRAIT_ID = 1;
    public static final int VARIABLE_COLOR_EXPRESSION_TRAIT_ID = 2;
    public static final int STYLE_TRAIT_ID = 4;
    public static final int LINK_TRAIT_ID = 8;
    public static final int ENABLE_DISABLE_EXPRESSION_TRAIT_ID = 16;
    public static final int RESIZABLE_TRAIT_ID = 32;
    public static final int IMAGE_ASSOCIATION_TRAIT_ID = 64;
    public static final int ALLOWED_INSIDE_TABLE_ID = 256;

    public static final String SHOW_HIDE_EXPRESSION_TRAIT_KEY = "show-hide";
    public static final String VARIABLE_COLOR_EXPRESSION_TRAIT_KEY = "variable-color";
    public static final String STYLE_TRAIT_KEY = "style";
    public static final String LINK_TRAIT_KEY = "link";
    public static final String ENABLE_DIABLE_EXPRESSION_TRAIT_KEY = "enable-disable";
    public static final String RESIZABLE_TRAIT_KEY = "resizable";
    public static final String IMAGE_ASSOCIATION_TRAIT_KEY = "image-association";
    public static final String ALLOWED_INSIDE_TABLE = "allowed-inside-table";

    private static final int NO_TRAIT_ID = 0;

    /**
     * Matches the element name exactly and case-sensitively. An unknown name yields NO_TRAIT_ID
     * (0), which leaves the mask unchanged when ORed in.
     */
    private static final int resolveKey(String traitKey)
    {
        if (traitKey.equals(SHOW_HIDE_EXPRESSION_TRAIT_KEY))

            return SHOW_HIDE_EXPRESSION_TRAIT_ID;

        if (traitKey.equals(VARIABLE_COLOR_EXPRESSION_TRAIT_KEY))

            return VARIABLE_COLOR_EXPRESSION_TRAIT_ID;

        if (traitKey.equals(STYLE_TRAIT_KEY))

            return STYLE_TRAIT_ID;

        if (traitKey.equals(LINK_TRAIT_KEY))

            return LINK_TRAIT_ID;

        if (traitKey.equals(ENABLE_DIABLE_EXPRESSION_TRAIT_KEY))

            return ENABLE_DISABLE_EXPRESSION_TRAIT_ID;

        if (traitKey.equals(RESIZABLE_TRAIT_KEY))

            return RESIZABLE_TRAIT_ID;

        if (traitKey.equals(IMAGE_ASSOCIATION_TRAIT_KEY))

            return IMAGE_ASSOCIATION_TRAIT_ID;

        if (traitKey.equals(ALLOWED_INSIDE_TABLE))

            return ALLOWED_INSIDE_TABLE_ID;

        return NO_TRAIT_ID;
    }


    private int myTraits = NO_TRAIT_ID;


    public Traits(int traits)
    {
        myTraits = traits;
    }


    /**
     * copy constructor
     */
    private Traits(Traits traits)
    {
        myTraits = traits.myTraits;
    }


    public Traits(Element traitsBranch) throws Exception
    {
        // A null element, or a root named anything but "traits", is rejected before any bit is
        // read.
        if (traitsBranch == null || traitsBranch.getName().equals(TRAITS_ROOT_KEY) == false)

            throw new Exception ("Not a valid xml trait branch!");

        loadTraits(traitsBranch);
    }


    /**
     * Children <show-hide/>, <link/> and <foo/> give 0 | 1 | 8 | 0 = 9; a repeated child sets the
     * same bit again with no effect.
     */
    private void loadTraits(Element traitsBranch)
    {
        List xmlTraits = traitsBranch.getChildren();

        for (int index = 0 ; index < xmlTraits.size() ; index++)
        {
            Element xmlTrait = (Element)xmlTraits.get(index);
            String traitKey = xmlTrait.getName();
            int traitId = resolveKey(traitKey);
            myTraits = myTraits | traitId;
        }
    }


    public boolean isActiveTrait(int traitId)
    {
        // True when any bit of traitId is set: with mask 9, isActiveTrait(8) is 8 > 0, true, and
        // isActiveTrait(4) is 0, false.
        return ((myTraits & traitId) > 0);
    }


    public void removeTrait(int traitId)
    {
        // The guard makes XOR act as a clear for a single-bit ID: with mask 9, removing 8 gives 9
        // ^ 8 = 1. Removing an absent 4 leaves 9 rather than toggling that bit on.
        if (isActiveTrait(traitId))

            myTraits = myTraits ^ traitId;
    }


    public void addTrait(int traitId)
    {
        myTraits = myTraits | traitId;
    }


    public Object clone()
    {
        // Goes through the private copy constructor, so the clone has the same mask and later
        // changes to either one do not reach the other.
        return new Traits(this);
    }


    public boolean equals(Object o)
    {
        if ( (o instanceof Traits) == false)

            return false;

        Traits that = (Traits)o;

        EqualsBuilder builder = new EqualsBuilder();
        builder.append(this.myTraits, that.myTraits);

        return builder.isEquals();
    }


    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.myTraits);

        return builder.hashCode();
    }
}
