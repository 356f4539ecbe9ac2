/*
 * Carries one UI category between a repository node, an XML element and a target session. copy
 * reads the category's reference name, display names, three flags and optional privilege from its
 * repository node. toXmlElement and fromXmlElement write and read the same fields as XML. paste
 * recreates the category under the container for its type, replacing a non-system category of the
 * same name while keeping its sort position. The type short picks both the XML element name and
 * the paste container.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Represents a single UI Category for trends, graphics or other types.
 * This is slightly simplified in that it doesn't follow the type of structure
 * expected.
 *
 */
@SuppressWarnings({"unchecked"})
public class ProxyUICategory extends ProxyObject {
    // These values double as indexes into xmlElementNames, so their order must match that array.
    public static final short TYPE_GRAPHIC = 0;
    public static final short TYPE_PROPERTY = 1;
    public static final short TYPE_TREND = 2;
    public static final short TYPE_REPORT = 3;

    private short type;
    private String referenceName;
    protected DisplayNames dispNames;
    private boolean systemCategory, promoteInstances, showSingleInstances;
    // -1 marks that no privilege is set; paste and toXmlElement skip the privilege child while it
    // stays -1.
    private int privilege = -1;

    // The type is not checked here; a value outside 0..3 fails later, in paste with a
    // PasteException and in getXmlElementName with an array index error.
    public ProxyUICategory(short type) {
        this.type = type;
    }

    // Matching ignores case, so "graphic-category" gives TYPE_GRAPHIC.
    public ProxyUICategory(String xmlElementName) {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_GRAPHIC;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_PROPERTY;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2]))
            type = TYPE_TREND;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[3]))
            type = TYPE_REPORT;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

	@Override
	public int getTreeType() {
		return 8;
	}

	/**
     * Copies a single category.
     *
     * @param context CopyContext for temporary storage to help with the copy operation.
     * @param target  Element for this category from the repository.
     */
    @Override
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        referenceName = target.getReferenceName();
        dispNames = DisplayNames.copy(context, target);

        // Each flag child must exist, or the copy ends with a CopyException. A privilege child
        // whose value string is null leaves privilege at -1.
        try {
            systemCategory = target.getChild("system_category").getBooleanAttribute(CoreNode.VALUE);
            promoteInstances = target.getChild("promote_instances").getBooleanAttribute(CoreNode.VALUE);
            showSingleInstances = target.getChild("show_single_instances").getBooleanAttribute(CoreNode.VALUE);

            String privStr = target.getChild("privilege").getValueString();
            if (privStr != null)
                privilege = Integer.parseInt(privStr);
        }
        catch (CoreNotFoundException e) {
            throw new CopyException("Category does not have required structure.", e);
        }
    }

    /**
     * Pastes a single category.
     *
     * @param context PasteContext for temporary storage to help with the paste operation.
     * @param parent  Element to paste this category to.
     */
    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        String catRefName;

        switch (type) {
            case TYPE_GRAPHIC:
                catRefName = "#graphicscategories";
                break;
            case TYPE_PROPERTY:
                catRefName = "#propertiescategories";
                break;
            case TYPE_TREND:
                catRefName = "#trendcategories";
                break;
            case TYPE_REPORT:
                catRefName = "#reportcategories";
                break;
            default:
                throw new PasteException("Unknown type of UI Category");
        }

        // The passed parent serves only to reach the session; the category is always created under
        // the container node for its type, e.g. a trend category goes under "#trendcategories".
        parent = parent.getSession().getExpectedNode(catRefName);

        int oldSort = -1;

        // A system category that already exists in the target is left untouched and nothing more
        // is pasted. Any other same-named category is deleted and its sort kept, so if the old one
        // had sort 5 the new one is set to 5.
        if (parent.hasChild(referenceName)) {
            // Ignore any pre-existing system category
            if (systemCategory)
                return;

            // We already have one.  Delete it.
            // TODO: Should we try again under a different name instead?
            try {
                CoreNode old = parent.getChild(referenceName);
                oldSort = old.getSort();
                old.delete();
            } catch (CoreDatabaseException e) {
                throw new PasteException(e.getMessage(), e);
            }
        }

        CoreNode cat;
        try {
            cat = parent.createNewChild(referenceName);
            // oldSort stays -1 when nothing was replaced, leaving the new child's sort as created.
            if (oldSort != -1)
                cat.setSort(oldSort);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Error creating new category:  " + e.getMessage(), e);
        }

        // Needs dispNames set by copy or fromXmlElement before paste is called.
        dispNames.paste(context, cat);

        try {
            // Flags are stored as "true" or "false" strings; the new child must already have these
            // children, otherwise a PasteException is thrown.
            cat.getChild("system_category").setValueString(String.valueOf(systemCategory));
            cat.getChild("promote_instances").setValueString(String.valueOf(promoteInstances));
            cat.getChild("show_single_instances").setValueString(String.valueOf(showSingleInstances));

            if (privilege != -1)
                cat.getChild("privilege").setValueString(String.valueOf(privilege));
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("New category does not have required structure.", e);
        }
    }

    final static String[] xmlElementNames = {"GRAPHIC-CATEGORY", "PROPERTY-CATEGORY", "TREND-CATEGORY", "REPORT-CATEGORY"};

	@Override
	protected String getXmlElementName() {
        // type is the array index directly, e.g. TYPE_REPORT (3) gives "REPORT-CATEGORY".
        return xmlElementNames[type];
	}

	@Override
	protected void toXmlElement(Element elem) {
		super.toXmlElement(elem);
		elem.setAttribute("reference-name", referenceName);
		dispNames.toXmlElement(elem);

		JDomHelper.addChildWithText(elem, "SYSTEM-CATEGORY", String.valueOf(systemCategory));
		JDomHelper.addChildWithText(elem, "PROMOTE-INSTANCES", String.valueOf(promoteInstances));
		JDomHelper.addChildWithText(elem, "SHOW-SINGLE-INSTANCES", String.valueOf(showSingleInstances));

		if (privilege != -1)
			JDomHelper.addChildWithText(elem, "PRIVILEGE", String.valueOf(privilege));
	}

	@Override
	protected void fromXmlElement(Element elem) throws XMLInputException {
		super.fromXmlElement(elem);
		referenceName = elem.getAttributeValue("reference-name");
		dispNames = DisplayNames.fromXmlElement(elem);

		// Boolean.valueOf gives false for a missing element or any text other than "true" in any
		// case.
		systemCategory = Boolean.valueOf(elem.getChildTextTrim("SYSTEM-CATEGORY"));
		promoteInstances = Boolean.valueOf(elem.getChildTextTrim("PROMOTE-INSTANCES"));
		showSingleInstances = Boolean.valueOf(elem.getChildTextTrim("SHOW-SINGLE-INSTANCES"));

		// An absent PRIVILEGE leaves privilege at -1, matching toXmlElement, which omits it for
		// -1.
		String privStr = elem.getChildTextTrim("PRIVILEGE");
		if (privStr != null)
			privilege = Integer.parseInt(privStr);
	}
}
