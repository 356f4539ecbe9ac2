/*
 * Number field for a site's site number, loaded from and saved to the SITE_NUMBER attribute.
 * initialize picks the valid range by whether the site has children of type 300, records its
 * sibling sites, and proposes the next number from the session when none is stored. Validation
 * first checks that the text is a number within that range, then that no sibling already holds the
 * same string. save writes only when no error is pending.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * EditorField used to edit and validate the site number of a CoreSiteNode.
 */
public class SiteNumberField extends AbstractNumberEditorCoreNodeField<CoreSiteNode>
{
    public static final int SITE_NUMBER_MAXIMUM_LENGTH = 3;
    public static final int SITE_NUMBER_START_VALID_RANGE = 1;
    public static final int BACNET_SITE_NUMBER_END_VALID_RANGE = Integer.MAX_VALUE;
    /**
     * Upper bound used when the site has CMnet children; otherwise
     * BACNET_SITE_NUMBER_END_VALID_RANGE applies.
     */
    public static final int CMNET_SITE_NUMBER_END_VALID_RANGE = 255;

    /**
     * Chooses both the range check and the error message in validateSiteNumberContent.
     */
    private boolean hasCMnetChildren = false;
    /**
     * Sibling sites captured at initialize; uniqueness is checked against this list, not against
     * the live tree.
     */
    private List<CoreSiteNode> peers;

    public SiteNumberField(boolean isEnabled)
    {
        super(isEnabled);
    }

    public String getFieldName()
    {
        return "Site Number";
    }

    public void initialize(CoreSiteNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        String siteNumber = coreNode.getAttribute(CoreNodeConstants.SITE_NUMBER);
        boolean findUniqueNumber = false;

        // A null or empty attribute both start the field blank and trigger a generated number.
        if (siteNumber == null || siteNumber.length() == 0)
        {
            siteNumber = "";
            findUniqueNumber = true;  //If site number is not assigned create one
        }

        // children of node type 300 are the site's CMnet children
        hasCMnetChildren = !coreNode.getChildrenByType((short) 300).isEmpty();

        peers = getPeers(coreNode);
        // The base initialize gets the stored or blank value first, so a generated number then
        // replaces the blank.
        initialize(siteNumber, propertiesEditor);

        if (findUniqueNumber)
        {
            int nextSiteNumber = CoreSiteNode.getNextSiteNumber(coreNode.getSession());
            setValue(nextSiteNumber);
        }
    }


    public EditorFieldError validate(String value)
    {
        // The argument is not used; validation runs on the field's current value.
        return validateSiteCompletely(getValue());
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        boolean previousHadAnError = error != null;

        // When an error is already set, nothing is written and that error is returned.
        if (error == null)
        {
            try
            {
                saveToNode.setAttribute(CoreNodeConstants.SITE_NUMBER, getValue());
                error = null;
            } catch (CJDataValueException e)
            {
                e.printStackTrace();
                error = new BasicEditorFieldError("Unexpected error. Failed to save site number");
            }
        }

        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }

    private EditorFieldError validateSiteNumberContent(String value)
    {
        // Text that fails the character check or does not parse as an int gets the same range
        // message as an out-of-range number.
        if (!CJIO.doOnlyLegalCharactersExistInString(value, "", false, true, false))
        {
            if (hasCMnetChildren) return new CMnetFieldError();
            else return new BACnetFieldError();
        }

        int siteNumber = -1;
        try
        {
            siteNumber = Integer.parseInt(value);
        } catch (NumberFormatException excp)
        {
            if (hasCMnetChildren) return new CMnetFieldError();
            else return new BACnetFieldError();
        }

        if (hasCMnetChildren)
        {
            // Example: with CMnet children 255 passes and 256 fails; without them, anything from 1
            // to Integer.MAX_VALUE passes, and a larger value already fails at parseInt.
            if (siteNumber < SITE_NUMBER_START_VALID_RANGE || siteNumber > CMNET_SITE_NUMBER_END_VALID_RANGE)
                return new CMnetFieldError();
        }
        else if (siteNumber < SITE_NUMBER_START_VALID_RANGE || siteNumber > BACNET_SITE_NUMBER_END_VALID_RANGE)
            return new BACnetFieldError();

        return null;
    }

    private class CMnetFieldError extends BasicEditorFieldError
    {
        public CMnetFieldError()
        {
            super("The site number is not valid. It must be numeric and between " + SITE_NUMBER_START_VALID_RANGE +
                " and " + CMNET_SITE_NUMBER_END_VALID_RANGE + " inclusive", ErrorLevel.Fatal);
        }
    }

    private class BACnetFieldError extends BasicEditorFieldError
    {
        public BACnetFieldError()
        {
            super("The site number is not valid. It must be numeric and between " + SITE_NUMBER_START_VALID_RANGE +
                    " and " + BACNET_SITE_NUMBER_END_VALID_RANGE + " inclusive", ErrorLevel.Fatal);
        }
    }

    private EditorFieldError validateSiteCompletely(String siteNumber)
    {
            EditorFieldError error = validateSiteNumberContent(siteNumber);

            if (error != null)
                return error;

            return validateUniqueness(siteNumber);
    }

    private EditorFieldError validateUniqueness(String siteNumber)
    {
        for (CoreSiteNode peerCoreSiteNode : peers)
        {
            String peerSiteNumber = peerCoreSiteNode.getAttribute(CoreNodeConstants.SITE_NUMBER);
            // The comparison is on raw strings, so "7" and "007" do not clash, even though both
            // pass the content check.
            if (peerSiteNumber != null && peerSiteNumber.equals(siteNumber))
                return new BasicEditorFieldError("The site number must be unique among its siblings. This site number is already in use.",
                        ErrorLevel.Fatal);
        }

        return null;
    }

    private List<CoreSiteNode> getPeers(CoreSiteNode coreSiteNode)
    {
        // The parent must exist; only children of the same node type are counted, and the site
        // itself is excluded by identity.
        CoreNode parentNode = coreSiteNode.getParent();

        List<CoreNode> children = parentNode.getChildrenByType(coreSiteNode.getNodeType());

        List<CoreSiteNode> peers = new ArrayList<CoreSiteNode>();

        for (CoreNode child : children)
        {
            CoreSiteNode coreNode = (CoreSiteNode) child;
            if (coreNode != coreSiteNode)
                peers.add(coreNode);
        }
        return peers;
    }

    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Grouped with address fields when editor fields are filtered by type.
        return types.contains(CoreEditorFieldTypes.Address);
    }
}
