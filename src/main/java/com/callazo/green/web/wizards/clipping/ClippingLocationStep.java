/*
 * Handles the location step of the clipping import. start creates one LocationInfo for each
 * fragment whose proxy exists in the paste context, resolves its stored path from the session root
 * and records whether that node may take the fragment as a child. The location datasource shows
 * and edits these entries. finish passes each fragment proxy and its parent node to the paste
 * context rules as a top-level proxy, then clears the table. If an error was already recorded,
 * start moves straight on, and displayed and finish do nothing.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LocationInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.util.Enumeration;
import java.util.List;

public class ClippingLocationStep extends WebWizardStep
{
    ClippingImportWebWizard clippingWizard;

    public ClippingLocationStep(WebWizard wiz) {
        super(wiz);
        clippingWizard = (ClippingImportWebWizard)wizard;
        titleKey = "Location_Step";
    }

    @Override
    //@return true if this step succeeded, else false if something fails
    public boolean start() {

        // want calls within this step to always be done as me, not someone from wrapper above
        wizard.getWbs().navigated();

        LibraryInfo libraryContainer = clippingWizard.libraryContainer;

        // An earlier error means no fragments are built; the step advances at once so the error
        // carries forward.
        if(libraryContainer.hasErrorOccurred())
        {
            clippingWizard.getStepManager().goNext();
            return true;
        }

        if(libraryContainer.getZipLibrary() == null)
        {
            libraryContainer.setError("no zip library loaded");
            clippingWizard.getStepManager().goNext();
            return true;
        }

        List<ZipLibrary.FragmentInfo> fragmentInfos = libraryContainer.getZipLibraryEntry().getFragments();
        for (ZipLibrary.FragmentInfo fragmentInfo : fragmentInfos)
        {
            ProxyObject po = libraryContainer.getPasteContext().getProxyHandle().findProxyWithId(fragmentInfo.id);
            // Fragments with no matching proxy are skipped without notice; a bad node type prints
            // a stack trace and skips that fragment.
            if (po != null)
            {
                try {
                    addFragment(NodeType.toNodeType(fragmentInfo.nodeType), fragmentInfo.dispName,
                                (ProxyBaseNode)po, fragmentInfo.path);
                } catch (NodeType.NodeTypeException e) {
                    e.printStackTrace();
                }
            }
        }

        clippingWizard.showPreviousButton(true);
        clippingWizard.enablePreviousButton(true);

        return true;
    }

    private void addFragment(short fragmentNodeType, String dispName, ProxyBaseNode proxy, String locationPath) {

        CoreDataSession session = clippingWizard.getWbs().getCurrentLocation().getSession();

        LocationInfo info = new LocationInfo();
        info.setFragmentProxy(proxy);
        info.setFragmentNodeType(fragmentNodeType);
        info.setFragmentDisplayName(dispName);
        setParentPath(info, locationPath, session);
        // Keyed by proxy id, so a repeated id replaces the earlier entry.
        clippingWizard.getLocationsToServe().put(proxy.getProxyId(), info);
    }


    /**
     * Resolves from the session root, unlike the datasource, which resolves from the current
     * location. On failure the node is null, the type is 0, the name is "[invalid path]" and the
     * path is invalid.
     */
    private void setParentPath(LocationInfo info, String parentPath, CoreDataSession session) {
        info.setParentPath(parentPath);

        CoreNode locNode;
        try {
            locNode= session.getRoot().evalToNode(parentPath);
            info.setParentNode(locNode);
            info.setParentNodeType(locNode.getNodeType());
            info.setParentDisplayName(locNode.getDisplayName());
            info.setValidPath(NodeChildrenRules.canAddChild(info.getFragmentNodeType(), locNode));
        } catch (CoreExpressionException e) {
            info.setParentNode(null);
            info.setParentNodeType((short)0);
            info.setParentDisplayName("[invalid path]");
            info.setValidPath(false);
        }
    }

    @Override
    public boolean displayed() {
        //abort panel load and move on to next
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            return true;

        return super.displayed();
    }

    @Override
    //@return true if this step succeeded, else false if something fails
    public boolean finish() {

        //if error occurs before this point, just noop changes and move on
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            return true;

        // for simplicity, just apply all changes at this point
        Enumeration<String> keyEnum = clippingWizard.getLocationsToServe().keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextElement();
            LocationInfo info = clippingWizard.getLocationsToServe().get(key);
            // The parent node passed here is null for any path that never resolved.
            clippingWizard.libraryContainer.getPasteContext().getRules().addTopLevelProxy(info.getFragmentProxy(),
                    info.getParentNode());
        }
        // Clearing after applying means a later start builds a fresh table.
        clippingWizard.getLocationsToServe().clear();

        return true;
    }

    @Override
    //@return true if this step succeeded, else false if something fails
    public boolean cancel() {
        // clean up before exiting
        clippingWizard.getLocationsToServe().clear();

        // The result comes from the upload step's cancel.
        return(clippingWizard.uploadStep.cancel());
    }

    @Override
    public Object getUI() {
        // Builds the location page URL with the browser session id and the current page count.
        StringBuffer buff = new StringBuffer(ClippingImportWebWizard.JSP_PATH_BASE);
        buff.append("location.jsp?wbs=");
        buff.append(wizard.getWbs().getId());
        buff.append("&pageCount=");
        buff.append(wizard.getWbs().get("com.callazo.pageCount"));

        return buff.toString();
    }

    @Override
    public boolean previous() {
        return(false);
    }

    @Override
    public String getHelpID()
    {
        return("import_clipping_location");
    }

    /**
     * Called from the wizard's close; this clears the shared table before dropping the wizard
     * reference.
     */
    @Override
    public void close() {
        clippingWizard.getLocationsToServe().clear();
        clippingWizard = null;

        super.closeStep();
    }
}
