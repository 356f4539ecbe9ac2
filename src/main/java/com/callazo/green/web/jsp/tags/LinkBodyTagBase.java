/*
 * Turns a tree path plus optional action, category, instance and facet into a JavaScript href.
 * createLink first checks the path against the session's current location and builds a
 * jumpToTreeLocation call. If the path cannot be evaluated, checkForRemoteLink walks it segment by
 * segment and may build a jumpToRemoteLocation call, setting isRemote. Other failures surface as a
 * CJException whose message is the subclass's createErrorLink markup.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.util.SemanticTagEvalToNode;

/**
 * An abstract base class that all body tags that also need to create links should extend from.
 */
public abstract class LinkBodyTagBase extends BodyTagBase {
    /**
     * Set only when checkForRemoteLink builds a remote href, and cleared only by doRelease.
     */
    protected boolean isRemote = false;

    /**
     * Only a path that fails to evaluate falls back to the remote check; an
     * InvalidLocationException, such as missing view privilege, yields the error link with a null
     * message.
     */
    protected String createLink (String pathString, String actionString, String style, String actioncatString, String instanceString, String facetString) throws CJException {

        String hrefInfo = null;
        try {
            hrefInfo = buildStandardHref(processNodeString(pathString), actionString, actioncatString, instanceString, facetString);
        } catch (CoreExpressionException cee) {
            hrefInfo = checkForRemoteLink(pathString, actionString, actioncatString, instanceString, facetString);
            if (hrefInfo == null) {
                String errorString = "Could not create a link to \"" + pathString + "\", the path is invalid";
                throw new CJException(createErrorLink(errorString), cee);
           }
        } catch (InvalidLocationException ilex) {
            throw new CJException(createErrorLink(null), ilex);
        }
        return hrefInfo;
    }

    protected abstract String createErrorLink(String errorMessage);

    /**
     * Returns pathString unchanged; the node lookup only checks that the path evaluates, following
     * a link node to its target, and that the user may view the result.
     */
    protected String processNodeString(String pathString) throws CoreExpressionException, InvalidLocationException {
        CoreNode newLocation;
        String newPath         =  pathString;
        newLocation = SemanticTagEvalToNode.evalToNodeWithTags(getUserSession().getCurrentLocation(), pathString);

        // link nodes are followed to their target
        if (newLocation.isInCategory(268435456)) {
            newLocation = newLocation.evalToNode(newLocation.getAttribute(CoreNode.TARGET));
        }

        if (!newLocation.hasViewPriv()){
            throw new InvalidLocationException("User does not have permission to view " + pathString);
        }

        return newPath;
    }

    /**
     * Null optional arguments become JavaScript null and the others are single-quoted. Example:
     * "/a/b" with action "edit" and the rest null gives
     * JavaScript:main.jumpToTreeLocation('/a/b','edit',null,null,null).
     */
    private String buildStandardHref(String path, String actionString, String actioncatString, String instanceString, String facetString) {

        StringBuffer hrefText = new StringBuffer();
        hrefText.append("JavaScript:main.jumpToTreeLocation('");
        hrefText.append(path == null ? "" : path);
        hrefText.append("',");

        if (actionString == null) {
            hrefText.append("null,");

        } else {
            hrefText.append("'");
            hrefText.append(actionString);
            hrefText.append("',");
        }

        if (actioncatString == null) {
            hrefText.append("null,");
        } else {
            hrefText.append("'").append(actioncatString).append("',");
        }

        if (instanceString == null) {
            hrefText.append("null,");
        } else {
            hrefText.append("'").append(instanceString).append("',");
        }

        if (facetString == null) {
            hrefText.append("null)");
        } else {
            hrefText.append("'").append(facetString).append("')");
        }

        return hrefText.toString();
    }

    private String checkForRemoteLink(String pathString, String actionString, String actioncatString, String instanceString, String facetString) {
        String[] pathParts;
        int i;
        CoreNode parent;

        if ((pathString == null) || (pathString.length() == 0) || "/".equals(pathString)) {
            return null;
        }

        // One leading and one trailing slash are stripped, so "/x/y/" splits into [x, y]. The
        // leading slash is remembered so that the first segment is evaluated as an absolute path.
        boolean leadingSlash = pathString.startsWith("/");
        if (leadingSlash){
            pathString =  pathString.substring(1);
        }
        if (pathString.endsWith("/")){
            pathString = pathString.substring(0,pathString.length() - 1);
        }

        pathParts = pathString.split("/");

        if (pathParts.length == 1) {
            return null;
        }

        parent = getUserSession().getCurrentLocation();
        i = 0;

        while (i < pathParts.length) {

            try {
                if (pathParts[i].length() == 0) {
                    return null;  // bad string //
                }

                CoreNode child;
                if ((i == 0) && leadingSlash) {
                    child = SemanticTagEvalToNode.evalToNodeWithTags(parent, "/" + pathParts[i]);
                } else {
                    child = parent.getChild(pathParts[i]);
                }
                parent = child;
                i++;
            } catch (CJException cjex) {
                // i stays at the failing segment and parent holds the last node that resolved, or
                // the current location if the first segment failed.
                break;
            }
        }

        // If every segment resolved locally, the failure came from evaluating the path itself
        // (for example a link target), so there is no remote remainder to link to.
        if (i == pathParts.length) {
            return null;
        }

        // Only these node types give a remote link. The unresolved segments from i onward are
        // appended to the node's full path, so "/r" plus the remaining "z" gives '/r/z'.
        if ((parent.getNodeType() == 68) ||
                (parent.getNodeType() == 67) ||
                (parent.getNodeType() == 66)) {
            isRemote = true;

            StringBuffer buffer = new StringBuffer("JavaScript:main.jumpToRemoteLocation(");
            buffer.append (parent.getDbid());
            buffer.append (",'").append(parent.getFullPath());
            while (i < pathParts.length) {
                buffer.append("/").append(pathParts[i++]);
            }
            buffer.append("','");
            // Each query parameter is added only when all earlier ones are present, so a category
            // without an action is dropped; values are URL-encoded.
            if (actionString != null) {
                buffer.append("&pageaction=").append(CJIO.urlQuery(actionString));
                if (actioncatString != null) {
                    buffer.append("&pagecategory=").append(CJIO.urlQuery(actioncatString));
                    if (instanceString != null){
                        buffer.append("&pageinstance=").append(CJIO.urlQuery(instanceString));
                        if (facetString != null){
                            buffer.append("&pagefacet=").append(CJIO.urlQuery(facetString));
                        }
                    }
                }
            }
            buffer.append("')");
            return buffer.toString();
        } else {
            return null;
        }

    }

    public void doRelease(){
        // Lets a reused tag instance start with isRemote false.
        isRemote = false;
    }
}
