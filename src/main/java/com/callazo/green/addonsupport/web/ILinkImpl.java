/*
 * Builds links into the web UI's trees and public URLs for files. For a tree and a location given
 * as a lookup string, a path or a Location, it opens a CoreDataSession, resolves a start node,
 * moves to the matching node in the chosen tree with findInTree, and turns that node into a URL
 * through UrlBean and UrlBuilder. The session is closed in finally and failures during resolution
 * are wrapped in LinkException. Nodes of three node types get an absolute URL to their own server
 * plus fail-over parameters; other nodes get a plain login path. File URLs come from walking a
 * file's parents up to a base directory.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LookupString;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.RefName;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.directaccess.LocationInternal;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class ILinkImpl implements ILink {

    /**
     * Supplies the default path used when the location comes down to "/", one per tree; an enum
     * constant without a case here reaches the exception.
     */
    private String getRootPath(UITree tree) {
        switch (tree) {
            case CFG:
                return "/trees/config/my_settings";
            case GEO:
                return "/trees/geographic";
            case NET:
                return "/trees/network";
            case GRP:
                return "/trees/groups/schedulegroups";
        }

        throw new IllegalArgumentException("Unknown UITree type " + tree);
    }

    /**
     * Resolves the start node: a string that LookupString accepts is looked up directly; anything
     * else is treated as a path from the session root. Example: "trees/network" becomes
     * "/trees/network", while "" or "/" becomes the tree's root path, such as "/trees/geographic"
     * for GEO.
     */
    private CoreNode getStartNode(CoreDataSession session, String location, UITree tree)
                throws UnresolvableException, CoreExpressionException {
        if (LookupString.appearsValid(location)) {
            return LookupString.getNode(location, session);
        }

        String initialPath = location;

        // The length test comes first, so charAt(0) is never called on an empty string; global ref
        // names are left without a leading slash.
        if (location.length() == 0 || (location.charAt(0) != '/' && !RefName.isGlobal(location))) {
            initialPath = "/" + location;
        }

        if (initialPath.equals("/")) {
            initialPath = getRootPath(tree);
        }

        return session.getRoot().evalToNode(initialPath);
    }

    /**
     * Maps each tree to its own argument for CoreNode.findInTree, whose result is the node the
     * link targets; CoreNotFoundException propagates to the caller.
     */
    private CoreNode findInTree(CoreNode node, UITree tree) throws CoreNotFoundException {
        switch (tree) {
            case CFG:
                return node.findInTree(8);
            case GEO:
                return node.findInTree(1);
            case NET:
                return node.findInTree(2);
            case GRP:
                return node.findInTree(4);
        }

        throw new IllegalArgumentException("Unknown UITree type " + tree);
    }
    @Override
    public String buildURL(@NotNull HttpServletRequest req, UITree tree, String location, String action, String category,
                           String instance, String tab) throws LinkException {
        // The session is opened per call and closed in finally, and the URL is built before it
        // closes, so the nodes are only used while it is open.
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();

            CoreNode startNode = getStartNode(session, location, tree);
            CoreNode targetNode = findInTree(startNode, tree);
            return buildURL(req, targetNode, action, category, instance, tab);

        } catch (Exception e) {
            // Any failure inside the try, including an unresolvable location or an unknown tree,
            // is wrapped with the location and tree in the message.
            throw new LinkException("Couldn't evaluate link to '" + location + "' for tree:" + tree, e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public String buildURL(@NotNull HttpServletRequest req, UITree tree, Location location, String action, String category, String instance, String tab) throws LinkException{
        // This cast runs before the try, so a Location of another class fails here without being
        // wrapped; locations with no backing core node are rejected before any session is opened.
        if(!((LocationInternal)location).hasBackingCoreNode()) {
                throw new LinkException("Not a navigable location: '" + location.getGQLPath() + "'");
        }

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();

            // The node is fetched again through the new session, which also requires the location
            // to be a LocationBase.
            CoreNode startNode = ((LocationBase)location).getNode(session);
            CoreNode targetNode = findInTree(startNode, tree);
            return buildURL(req, targetNode, action, category, instance, tab);

        } catch (Exception e) {
            throw new LinkException("Couldn't evaluate link to '" + location + "' for tree:" + tree, e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Builds the link for a node that is already resolved; a CJException from the URL helpers or
     * the encryption propagates unwrapped.
     */
    public String buildURL(@NotNull HttpServletRequest req, CoreNode node, String action, String category, String instance, String tab) throws CJException {
        UrlBean urlbean = new UrlBean(node.getPath(), null, action, category, instance, tab, true);
        // The cast runs on every call, but the principal is only used on the fail-over branch.
        CJPrincipal principal = (CJPrincipal) req.getUserPrincipal();

        short type = node.getNodeType();
        // only these node types are linked through their own server with fail-over credentials
        if (type != 67 &&
            type != 68 && type != 66) {
            return UrlBuilder.getLoginPath(urlbean);
        }

        String serverIP = HSUtil.getServerIP(node);
        // The user name is AES-encrypted here, and the password value comes from
        // getEncryptedPassword; both are URL-encoded before being appended as query parameters.
        String postFix = ("&fail-over-user=" + CJIO.urlQuery (PolicyUtils.AESencrypt(principal.getName())) +
                 "&fail-over=" + CJIO.urlQuery(principal.getOperator().getEncryptedPassword()));
        String preFix = req.getScheme() + "://" + serverIP;
        if (req.getLocalPort() != 80) {
            preFix = preFix + ":" + req.getLocalPort();
        }
        return preFix + UrlBuilder.getLoginPath(urlbean) + postFix; 
    }

    @Override
    public @NotNull String getPublicFileURL(@NotNull File file) {
        // Files under the parent of the system directory are addressed relative to that parent;
        // any other file is taken relative to the webroot, which yields "/__unknown__" if it is
        // not under the webroot either.
        File parent = Core.getSystemDirectory().getParentFile();
        return CJFileUtils.isDescendantOfFile(parent, file) ? getRelativePath(parent, file)
                : getRelativePath(CJProductDirectories.getWebrootDir(), file);
    }

    /**
     * Walks up from the descendant, prepending "/" and each name, until it reaches the ancestor.
     * Example: ancestor /opt/app and file /opt/app/web/a.png give "/web/a.png". Reaching the top
     * without meeting the ancestor gives "/__unknown__". File.equals compares abstract paths, so
     * both files must be given in the same form, for example both absolute.
     */
    private @NotNull String getRelativePath(File ancestor, File descendant) {
        StringBuilder result = new StringBuilder();
        File current = descendant;
        while (!ancestor.equals(current)) {
            result.insert(0, current.getName());
            result.insert(0, "/");
            current = current.getParentFile();
            if (current == null) {
                return "/__unknown__";
            }
        }
        return result.toString();
    }

    /**
     * Resolves the node the same way as the string buildURL, but returns only UrlBuilder's
     * relative URL, with no server address or fail-over parameters.
     */
    @NotNull
    public String getPath(UITree tree, String location, String action, String category, String instance, String tab)
            throws LinkException {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();

            CoreNode startNode = getStartNode(session, location, tree);
            CoreNode targetNode = findInTree(startNode, tree);

            UrlBean urlbean = new UrlBean(targetNode.getPath(), null, action, category, instance, tab, true);
            UrlBuilder builder = new UrlBuilder();
            return builder.getRelativeUrl(urlbean, false);

        } catch (Exception e) {
            throw new LinkException("Couldn't evaluate link to '" + location + "' for tree:" + tree, e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
