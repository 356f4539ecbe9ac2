/*
 * Turns definitions into Facets in two ways: from a facet definition CoreNode together with an
 * ActionInfo, or from an add-on Page through PageFacetCreator. When the file manager has no
 * ActionInfo, ActionSetFactory first calls createActionInfo. That method loads the file named by
 * the node's value under the web root, takes its first ActionInfo and overwrites its placement and
 * flags. createFacet then adds hover text, view privilege and Time Machine hiding, and fills the
 * base URL from the node when the info has none.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.addons.facetcreators.PageFacetCreator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

public class GeneralFacetFactory {

    PageFacetCreator pageFacetCreator = new PageFacetCreator();

    public Facet createFacet(ActionInfo info, CoreNode facetDefNode) {
        //Create a facet from the definition, file data, or both
        String displayName = facetDefNode.getDisplayName();
        // Stays empty when the node has no hover-text key attribute or the key is null.
        String hovertext = "";
        if (facetDefNode.hasAttribute(CoreNode.HOVER_TEXT_KEY)) {
            PropertyResource pr = new PropertyResource(facetDefNode.getSession().getOperator().getUserLocale(), "HoverText");
            String key = facetDefNode.getAttribute(CoreNode.HOVER_TEXT_KEY);
            if (key != null)
                hovertext = pr.lookup(key);
        }

        String name = facetDefNode.getReferenceName();//name that might have been overridden
        // Writes into the shared ActionInfo. A facet already hidden stays hidden, and Time Machine
        // can only add hiding.
        info.setHidden(isHiddenForTimeMachine(facetDefNode, info.isHidden()));
        int viewPriv = facetDefNode.getIntAttribute(CoreNode.PRIV_VIEW);
        // A URL already supplied by the file info is kept; the node's value is only a fallback.
        if (info.getBaseUrl() == null) {
            info.setBaseUrl(facetDefNode.getValueString());
        }
        // Must come after the base URL is filled in, because the Facet constructor reads it to
        // decide whether the page is built in.
        Facet facet = new Facet(name, displayName, hovertext, info);
        facet.setViewPriv(viewPriv);
        return facet;
    }

    public ActionInfo createActionInfo(ActionInstance instance, CoreNode facetDefNode) {
        String facetName = facetDefNode.getReferenceName();
        String baseUrl = facetDefNode.getValueString();
        boolean isServlet = facetDefNode.getBooleanAttribute(CoreNodeConstants.IS_SERVLET);
        boolean isDisabled = facetDefNode.getBooleanAttribute(CoreNodeConstants.DISABLED);
        boolean isHidden = facetDefNode.getBooleanAttribute(CoreNodeConstants.HIDDEN);
        try {
            String jspFilePath = baseUrl;
            // A null node value becomes an empty path, so the web root directory itself is looked
            // up.
            if (jspFilePath == null) {
                jspFilePath = "";
            }
            ActionSetFileInfo jspFileInfo = ActionSetFileInfo.getFileInfo(new File(CJProductDirectories.getWebrootDir(), jspFilePath), isServlet);
            // Only the first ActionInfo of that file is reused; its action, category, instance,
            // facet, URL and flags are all replaced from the node and instance.
            ActionInfo info = jspFileInfo.getActionInfo().get(0);
            info.setAction(instance.getParentActionCategory().getParentAction().getName());
            info.setActionCategory(instance.getParentActionCategory().getName());
            info.setActionInstance(instance.getName());
            info.setFacet(facetName);
            info.setBaseUrl(baseUrl);
            info.setDisabled(isDisabled);
            info.setHidden(isHidden);
            return info;
        } catch (CJInvalidFileException e) {
            // With a null base URL, the resulting Facet reports disabled, and the hidden flag also
            // makes it not viewable.
            ActionInfo info = new JspActionInfo(null, null, null, null, null, false, "lvl5");
            info.setHidden(true);//Hide the info
            return info;
        }
    }

    /**
     * When Time Machine is active, a facet is hidden unless its SHOW_IN_MODE attribute contains "tm".
     *
     * @param isAlreadyHidden If the facet def node is already hidden no use checking
     * @return  true to make a hidden facet
     */
    private boolean isHiddenForTimeMachine(CoreNode facetDefNode, boolean isAlreadyHidden) {
        // Example: with Time Machine running, SHOW_IN_MODE "tm,live" contains "tm", so the result
        // is false. A missing attribute defaults to "", so the result is true and the facet is
        // hidden.
        if (!isAlreadyHidden && isTimeMachineActive(facetDefNode.getSession().getUserSession())) {
            //Check for attribute allowing
            boolean showInTimeMachineMode = facetDefNode.getAttribute(CoreNodeConstants.SHOW_IN_MODE, "").contains("tm");
            return isAlreadyHidden || !showInTimeMachineMode;
        } else
            return isAlreadyHidden;
    }

    /**
     * Return if Time Machine is Active
     *
     * @return true if Time Machine is Active
     */
    private boolean isTimeMachineActive(UserSession us) {
        // Any session that is not a WebBrowserSession is treated as having Time Machine off.
        if (us instanceof WebBrowserSession) {
            return ((WebBrowserSession) us).isTimeMachineStarted();
        }
        return false;
    }

    public Facet createFacet(Page page, String instanceName, ActionCategory actionCategory, boolean isTimeMachineActive) {
        PagePlacement placement = pageFacetCreator.createPlacement(page, instanceName, actionCategory);
        // The page's URL string serves as the facet's base.
        Facet facet = pageFacetCreator.createFacet(page.getURL().toString(), placement);
        facet.setViewPriv(page.getViewPrivilege());
        // Only applied while Time Machine is active; pages not allowed in timelapse become hidden.
        // Otherwise the hidden flag is left as the creator set it.
        if (isTimeMachineActive)
            facet.getActionInfo().setHidden(!page.isAllowedInTimelapse());
        return facet;
    }

}
