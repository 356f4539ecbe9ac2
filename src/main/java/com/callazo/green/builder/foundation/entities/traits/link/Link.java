/*
 * Wraps a JDOM link element as a trait. Every link attribute (path, scope, action,
 * action-category, facet, instance and type) lives as an attribute on the wrapped element. Getters
 * read those attributes with getAttributeValue, and every setter goes through one private helper
 * that trims the input and removes the attribute on null. The two nested enums map the type
 * attribute's text to Navigation, Source or InteractivePopup, or to AddOn or AddOnPopup, falling
 * back to a default for unknown names. Each constructor sets the same three inherited fields
 * (properties, search arguments and version), so a new constructor must set all three.
 */
package com.callazo.green.builder.foundation.entities.traits.link;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitAbstract;

import org.jdom.Element;

/**
 * Trait holding the attributes of a link (path, scope, action, facet, instance and type).
 */
public class Link extends TraitAbstract
{

    /**
     * Passed to VersionHelper as the current and minimum versions by each constructor.
     */
    private static String LINK_CURRENT_VERSION = "2.5.009";
    private static String LINK_MINIMUM_VERSION_REQUIRED = "2.5";

    public static final String EXTERNAL_LINK = "external";
    public static final String SYSTEM_LINK = "system";

    /**
     * Markup handed to buildElement by the no-argument constructor, giving a link with no
     * attributes set.
     */
    private static final String LINK_DEFINITION = "<link/>";

    /**
     * Type names for ordinary links; LinksDirector.getUniqueLinks keeps only links whose type
     * attribute matches one of these display names.
     */
    public static enum LinkType
    {
        Navigation("navigation"),
        Source("source"),
        InteractivePopup("interactive-popup");

        private String displayName;
        LinkType(String displayName)
        {
            this.displayName = displayName;
        }

        /**
         * Builds a fresh array on each call, so callers may change it without touching the enum.
         * Its order is the order in which the lookups below test the names.
         */
        public static LinkType[] getLinkTypes()
        {
            return new LinkType[]{Navigation, Source, InteractivePopup};
        }

        public String toString()
        {
            return displayName;
        }

        /**
         * Overloads rather than overrides Object.equals. It compares the display name with a
         * string, case-sensitively, and gives false for null, so "Navigation" does not match but
         * "navigation" does.
         */
        public boolean equals(String linkTypeName)
        {
            return displayName.equals(linkTypeName);
        }

        public static LinkType getDefault()
        {
            return Navigation;
        }

        /**
         * Exact-name membership test; null or an unknown name such as "popup" gives false.
         */
        public static boolean isLinkType(String linkTypeName)
        {
            LinkType[] linkTypes = LinkType.getLinkTypes();
            for (LinkType linkType : linkTypes)
            {
                if (linkType.equals(linkTypeName))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike isLinkType, this never reports a miss: an unknown or null name resolves to
         * Navigation. Check isLinkType first when a miss must be told apart.
         */
        public static LinkType getLinkType(String linkTypeName)
        {
            LinkType[] addonLinkTypes = LinkType.getLinkTypes();
            for (LinkType linkType : addonLinkTypes)
            {
                if (linkType.equals(linkTypeName))
                {
                    return linkType;
                }
            }
            return getDefault();
        }

    }

    /**
     * Same scheme as LinkType, for add-on links, and LinksDirector.getUniqueAddOnLinks filters on
     * these names. No display name belongs to both enums, so a link lands in at most one of the
     * director's two lists.
     */
    public static enum AddOnLinkType
    {
        AddOn("add-on"),
        AddOnPopup("add-on-popup");

        private String displayName;
        AddOnLinkType(String displayName)
        {
            this.displayName = displayName;
        }

        public static AddOnLinkType[] getAddOnLinkTypes()
        {
            return new AddOnLinkType[]{AddOn, AddOnPopup};
        }

        public String toString()
        {
            return displayName;
        }

        public boolean equals(String linkTypeName)
        {
            return displayName.equals(linkTypeName);
        }

        public static AddOnLinkType getDefault()
        {
            return AddOn;
        }

        public static boolean isAddOnLinkType(String linkTypeName)
        {
            AddOnLinkType[] addonLinkTypes = AddOnLinkType.getAddOnLinkTypes();
            for (AddOnLinkType addOnLinkType : addonLinkTypes)
            {
                if (addOnLinkType.equals(linkTypeName))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unknown or null names fall back to AddOn: "add-on-popup" gives AddOnPopup, but "source"
         * gives AddOn.
         */
        public static AddOnLinkType getAddOnLinkType(String linkTypeName)
        {
            AddOnLinkType[] addonLinkTypes = AddOnLinkType.getAddOnLinkTypes();
            for (AddOnLinkType addOnLinkType : addonLinkTypes)
            {
                if (addOnLinkType.equals(linkTypeName))
                {
                    return addOnLinkType;
                }
            }
            return getDefault();
        }

    }

    @Override
    public Trait copy()
    {
        return new Link(this);
    }

    /**
     * Name of the attribute that refers to a link by id; LinksDirector passes the same string to
     * its superclass.
     */
    @Override
    public String getIdAttributeName()
    {
        return "link-idref";
    }

    /**
     * Starts from an empty link element. The two arrays given to TraitSearchArguments are
     * parallel: the attribute at each index pairs with the key at that index (path with
     * link.link), so both need the same length and order.
     */
    public Link()
    {
        super.properties = buildElement(LINK_DEFINITION);
        super.traitSearchArguments = new TraitSearchArguments(
                this.getClass(),
                new String[]{"path", "action", "action-category", "facet", "instance"},
                new String[]{"link.link", "link.action", "link.action-category", "link.facet", "link.instance"});
        version = new VersionHelper(LINK_CURRENT_VERSION, LINK_MINIMUM_VERSION_REQUIRED);
    }

    private Link(Link trait)
    {
        // Clones the source element, so later setter calls on the copy leave the original
        // untouched. The search arguments and version are built anew rather than shared.
        super.properties = (Element) trait.properties.clone();
        super.traitSearchArguments = new TraitSearchArguments(
                trait.getClass(),
                new String[]{"path", "action", "action-category", "facet", "instance"},
                new String[]{"link.link", "link.action", "link.action-category", "link.facet", "link.instance"});
        version = new VersionHelper(LINK_CURRENT_VERSION, LINK_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * Wraps the given element without copying it, so setters write straight into the caller's
     * element tree.
     */
    public Link(Element aStyle)
    {
        super.properties = aStyle;
        super.traitSearchArguments = new TraitSearchArguments(
                this.getClass(),
                new String[]{"path", "action", "action-category", "facet", "instance"},
                new String[]{"link.link", "link.action", "link.action-category", "link.facet", "link.instance"});
        version = new VersionHelper(LINK_CURRENT_VERSION, LINK_MINIMUM_VERSION_REQUIRED);
    }

    /**
     * Only another Link can be equal, so a Style or null gives false. Comparing the attribute
     * contents is left to attributesEqual in the superclass.
     */
    public boolean equals(Object isItEqual)
    {
        boolean isequal = false;

        //if both are links then compare contents.
        if (isItEqual instanceof Link)
        {
            isequal = super.attributesEqual(isItEqual);
        }

        return isequal;

    }

    /**
     * Shows the path attribute, which is null when no path is set.
     */
    public String toString()
    {
        return getLinkValue();
    }
	/**
	 * @return path attribute value
	 */
	public String getLinkValue() 
    {
		return getProperties().getAttributeValue("path");
	}
	/**
	 * @param value set path attribute value
	 */
	public void setLinkValue(String value) 
    {
		setAttribute("path", value);
	}

	/**
	 * @return scope attribute value
	 */
	public String getScopeValue()
    {
		return getProperties().getAttributeValue("scope");
	}
	/**
	 * @param value set scope attribute value
	 */
	public void setScopeValue(String value)
    {
		setAttribute("scope", value);
	}

    /**
     * @return action attribute value
     */
    public String getActionValue()
    {
        return getProperties().getAttributeValue("action");
    }

    /**
     * @param value set action attribute value
     */
    public void setActionValue(String value)
    {
        setAttribute("action", value);
    }

    /**
     * @return action-category attribute value
     */
    public String getActionCategoryValue()
    {
        return getProperties().getAttributeValue("action-category");
    }

    /**
     * @param value set action-category attribute value
     */
    public void setActionCategoryValue(String value)
    {
        setAttribute("action-category", value);
    }

    /**
     * @return facet attribute value
     */
    public String getFacetValue()
    {
        return getProperties().getAttributeValue("facet");
    }

    /**
     * @param value set facet attribute value
     */
    public void setFacetValue(String value)
    {
        setAttribute("facet", value);
    }

    /**
     * @return instance attribute value
     */
    public String getInstanceValue()
    {
        return getProperties().getAttributeValue("instance");
    }

    /**
     * @param value set instance attribute value
     */
    public void setInstanceValue(String value)
    {
        setAttribute("instance", value);
    }

    /**
     * @return Link Type
     */
    public String getTypeValue()
    {
        // Raw type text, possibly null or a name matching neither enum; pass it through LinkType
        // or AddOnLinkType to interpret it.
        String type = getProperties().getAttributeValue("type");
        return type;
    }

    /**
     * @param value set the Link Type
     */
    public void setTypeValue(String value)
    {
        setAttribute("type", value);
    }

    /**
     * Shared by every setter. Null removes the attribute; otherwise the value is trimmed and
     * stored, so "  /home " becomes "/home". A value that is empty after trimming is ignored,
     * leaving any earlier value in place rather than clearing it.
     */
    private void setAttribute(String attributeName, String value)
    {
        if (value != null)
        {
            value = value.trim();
            if (value.length() > 0)
            {
                getProperties().setAttribute(attributeName, value);
            }
        } else
        {
            getProperties().removeAttribute(attributeName);
        }
    }

    public String getResourceKey()
    {
        return "trait.link";
    }
}
