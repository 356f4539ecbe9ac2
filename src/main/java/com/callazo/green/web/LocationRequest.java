package com.callazo.green.web;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates a location request in the form of a URI.
 * These URIs are collectively called "Portal URIs".
 * <p/>
 * A sample URI might look like this:
 * "/~abspath/building/floor?as=default&a=details&c=list&f=value"
 * <p/>
 * The URI starts with a prefix that must be one of the following:
 * <ul>
 * <li>/~abspath   - An absolute (or canonical) portal uri will contain the full Gql path
 * <li>/~relpath   - A relative portal location uri will contain a partial gql path.
 * <li>/~dbid      - A dbid portal uri will contain a sequence of dbids separated by "/"
 * </ul>
 * <p/>
 * After the prefix comes the path.  The minimum (blank) value of this path is "/".
 * <p/>
 * The last portion of the URI starts with the "?" character followed by "&"-separated key=value pairs
 * (as, a, c, i, f) used by the portal.
 */
public class LocationRequest {
    private static final CJTrace trace = new CJTrace(LocationRequest.class);

    public static final String DEFAULT_ACTION_SET_ATTRIB = "action-set";

    private int locationCount = -1;

    public int getLocationCount() {
        return locationCount;
    }

    private UrlBean urlBean = new UrlBean();
    private boolean absolute;

    public boolean isAbsolute() {
        return absolute;
    }

    @Override
    public String toString() {
        return "path=" + urlBean.getGqlPath() +
                ";actset=" + urlBean.getActionSet() +
                ";action=" + urlBean.getAction() +
                ";cat=" + urlBean.getActionCategory() +
                ";inst=" + urlBean.getActionInstance() +
                ";facet=" + urlBean.getFacet() +
                ": findfirst=" + urlBean.isFindFirst();
    }

    /**
     * A null bean keeps the freshly created empty UrlBean. A null GQL path is normalised to "" so
     * later string operations do not fail.
     */
    public LocationRequest(UrlBean url) {
        if (url != null) {
            urlBean = url;
        }

        if (urlBean.getGqlPath() == null) {
            urlBean.setGqlPath("");
        }
        absolute = urlBean.isAbsolute();

    }


    public LocationRequest(String gqlExpression, String actSetType) {
        urlBean.setActionSet(actSetType);

        if (gqlExpression != null) {
            urlBean.setGqlPath(gqlExpression);
            // Only a leading "/" marks the expression as absolute; null is treated as an empty
            // relative path.
            absolute = gqlExpression.startsWith("/");
        } else {
            absolute = false;
            urlBean.setGqlPath("");
        }
    }

    public LocationRequest(String uri) throws InvalidLocationException {
        // If the "/" character is encoded as "%2F" the decoding it is important.
        // Otherwise, we will not be able to correctly parse the path
        boolean isDbid = false;
        try {
            // Decoding happens before the prefix and "?" are located, so an encoded "?" or "&"
            // inside the path will also split the string.
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported by all java environments, so just leave it unchanged.
        }

        String relativeUri;
        if (uri.startsWith("/~abspath")) {
            absolute = true;
            relativeUri = uri.substring("/~abspath".length());
        } else if (uri.startsWith("/~relpath")) {
            absolute = false;
            relativeUri = uri.substring("/~relpath".length());
        } else if (uri.startsWith("/~dbid")) {
            absolute = true;
            isDbid = true;
            relativeUri = uri.substring("/~dbid".length());
        } else {
            throw new InvalidLocationException("URI doesn't start with the correct prefix.");
        }

        String path = null;
        String params = null;

        // Only the first "?" separates path from parameters; any later "?" stays in the parameter
        // text.
        if (relativeUri.indexOf("?") > -1) {
            path = relativeUri.substring(0, relativeUri.indexOf("?"));
            params = relativeUri.substring(relativeUri.indexOf("?") + 1);
        } else {
            path = relativeUri;
        }

        if (!absolute || isDbid) {
            // Relative and dbid paths drop the leading "/"; a bare "/" becomes "." so the empty
            // path still names the starting node. For example "/~relpath/a/b" yields "a/b", while
            // "/~relpath/" yields ".". Absolute paths keep the slash unchanged.
            path = path.equals("/") ? "." : (path.startsWith("/") ? path.substring(1) : path);
        }

        if (isDbid) {
            // Each "/"-separated piece must parse as a long, or NumberFormatException escapes this
            // constructor. For example "/~dbid/12/34" yields {12, 34}. A path "." from the
            // bare-prefix case fails here.
            String split[] = path.split("/");
            Long dbids[] = new Long[split.length];
            for (int i = 0; i < split.length; ++i) {
                dbids[i] = new Long(split[i]);
            }
            urlBean.setDbids(dbids);
        } else {
            urlBean.setGqlPath(path);
        }

        if (params != null) {
            // Once any query string is present, earlier action-set values are cleared, so only the
            // parameters given here apply. The action instance is not cleared by this call.
            clearActionSetInformation();

            // StringTokenizer skips empty tokens, so "a=x&&c=y" is read as two pairs. Unknown keys
            // are ignored without error.
            StringTokenizer toker = new StringTokenizer(params, "&");
            while (toker.hasMoreTokens()) {

                String token = toker.nextToken();

                int equalIndex = token.indexOf('=');

                if (equalIndex == -1) {
                    throw new InvalidLocationException("Invalid path segment parameter for segment:" + token);
                }
                // A key with an empty value such as "a=" is rejected rather than being stored as
                // an empty string.
                if (equalIndex == token.length() - 1) {
                    throw new InvalidLocationException("Missing segment parameter in segment=" + token);
                }

                // Only the first "=" splits key from value, so "f=x=y" gives facet "x=y".
                String segment = token.substring(equalIndex + 1);
                String param = token.substring(0, equalIndex);

                if (param.equals("as")) {
                    urlBean.setActionSet(segment);

                } else if (param.equals("a")) {
                    urlBean.setAction(segment);

                } else if (param.equals("c")) {
                    urlBean.setActionCategory(segment);

                } else if (param.equals("i")) {
                    urlBean.setActionInstance(segment);

                } else if (param.equals("f")) {
                    urlBean.setFacet(segment);

                }
            }
        }
    }

    private void clearActionSetInformation() {
        urlBean.setActionSet(null);
        urlBean.setAction(null);
        urlBean.setActionCategory(null);
        urlBean.setFacet(null);
    }

    public LocationRequest(HttpServletRequest request) throws InvalidLocationException {
        // Get the Location request from the "pathInfo" instead of the "getRequestURI".
        // Additionally, it is important to UrlDecode the "pathInfo" and not the "RequestUri".
        // This is because we encode the gql "/"
        // as "%2F" and need to decode it
        // after stripping off the servlet context and deployment information.
        String pathInfo = request.getPathInfo();
        String uri = request.getRequestURI();

        String locationCountString = request.getParameter("lcount");
        // A malformed lcount is only logged, and locationCount stays -1.
        if (locationCountString != null) try {
            locationCount = Integer.parseInt(locationCountString);
        } catch (NumberFormatException e) {
            trace.error("Bad format for location count string:" + locationCountString);
        }


        // If either decode fails, uri may already be decoded while pathInfo is not.
        try {
            uri = URLDecoder.decode(uri, "UTF-8");
            // getPathInfo returns null when the request has no extra path, so there is no
            // location to read.
            if (pathInfo == null) {
                throw new InvalidLocationException("Request has no location path.");
            }
            pathInfo = URLDecoder.decode(pathInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported by all java environments, so just leave it unchanged.
        }

        // The prefix is tested on the full request URI, but the GQL path comes from pathInfo. This
        // only matches when the servlet is mapped at the context root.
        if (uri.startsWith("/~abspath")) {
            absolute = true;
            // Absolute paths are stored with their leading "/" intact.
            urlBean.setGqlPath(pathInfo);
        } else if (uri.startsWith("/~relpath")) {
            absolute = false;
            urlBean.setGqlPath( pathInfo.equals("/") ? "." : (pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo));
        } else if (uri.startsWith("/~dbid")) {
            absolute = true;
            // Unlike the String constructor, a bare "/" is not turned into "." here. It becomes
            // "", which fails to parse as a long.
            String path = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
            String split[] = path.split("/");
            Long dbids[] = new Long[split.length];
            for (int i = 0; i < split.length; ++i)
                dbids[i] = new Long(split[i]);
            urlBean.setDbids(dbids);

        } else {
            throw new InvalidLocationException("URI doesn't start with the correct prefix.");
        }

        // Missing parameters set null, so every field is overwritten on each request.
        urlBean.setActionSet(request.getParameter("as"));
        urlBean.setAction(request.getParameter("a"));
        urlBean.setActionCategory(request.getParameter("c"));
        urlBean.setActionInstance(request.getParameter("i"));
        urlBean.setFacet(request.getParameter("f"));
    }

    /**
     * Encodes the location request into a URI which can be used by the client in the servlet or
     * context.
     *
     * @return The location URI which contains all the relevent information of the location request.
     */
    public String getLocationUri() {

        return encodeLocationUri(urlBean);
    }


    public void makeGqlPathAbsolute(CoreNode node) throws CoreExpressionException {
        // Resolves the current path against node, then stores the node's full path.
        urlBean.setGqlPath(node.evalToNode(urlBean.getGqlPath()).getPath());
        absolute = true;
    }

    /**
     * The absolute flag is left unchanged here.
     */
    public void makeGqlPathRelative(CoreNode node) throws CoreExpressionException {
    	CoreNode myNode = node.evalToNode(urlBean.getGqlPath());
        urlBean.setGqlPath(myNode.getRelativePath(node));
    }

    public static String encodeLocationUri(CoreNode node) {
        return encodeLocationUri(node, null, null, null, null, null);
    }
    
    public static String encodeLocationDbidUri(String gqlPath, Long[] linkPath) {
        UrlBean urlBean = new UrlBean(gqlPath, null, null, null, null, null, false);
        urlBean.setDbids(linkPath);
        return encodeLocationUri(urlBean);
    }
    
    public static String encodeRelativeLocationUri(CoreNode referenceNode, CoreNode targetNode, String actionset, String action, String actionCategory,
                                           String actionInstance, String facet){
        UrlBean urlBean = new UrlBean(targetNode.getRelativePath(referenceNode), actionset, action, actionCategory, actionInstance, facet, false);
        return encodeLocationUri(urlBean);
    }

    public static String encodeLocationUri(CoreNode node, String actionset, String action, String actionCategory,
                                           String actionInstance, String facet) {
        UrlBean urlBean = new UrlBean(node.getPath(), actionset, action, actionCategory, actionInstance, facet, false);
        return encodeLocationUri(urlBean);
    }

    public static String encodeLocationUri(String gqlPath, String actionset, String action, String actionCategory,
                                           String actionInstance, String facet) {
        UrlBean urlBean = new UrlBean(gqlPath, actionset, action, actionCategory, actionInstance, facet, false);
        return encodeLocationUri(urlBean);
    }

    public static String encodeLocationUri(UrlBean urlBean) {
        UrlBuilder builder = new UrlBuilder();
        return builder.getRelativeUrl(urlBean);
    }


    /**
     * Walks up from the facet to its action set to fill every URI field from one object.
     */
    public static String encodeLocationUri(Facet facet) {

        ActionInstance actionInstance = facet.getParentActionInstance();
        ActionCategory actionCategory = actionInstance.getParentActionCategory();
        Action action = actionCategory.getParentAction();
        ActionSet actionSet = action.getParentActionSet();

        return encodeLocationUri(actionSet.getLocationPath(),
                actionSet.getType(),
                action.getName(),
                actionCategory.getName(),
                actionInstance.getName(),
                facet.getName());
    }
    
    public static String encodeLocationUri(Location loc) {
        try {
            return encodeLocationUri(loc.getCurrentFacet());
        } catch (InvalidLocationException e) {
            // Logging depends on the trace flag, but the exception is thrown either way.
            if (trace.general) {
                trace.error("Error encoding URI from Actionset - Invalid Location!", e);
            }
            throw new LocationEncodingException("Error encoding URI from Actionset - Invalid Location!");
        }
    }

    public UrlBean getUrlBean() {
        return urlBean;
    }

    public static class LocationEncodingException extends CJRuntimeException {
        public LocationEncodingException(String msg) {
            super(msg);
        }

        public LocationEncodingException(String msg, Throwable t) {
            super(msg, t);
        }
    }
}
