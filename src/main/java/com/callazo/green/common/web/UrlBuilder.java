/*
 * Builds relative URLs from a UrlBean. The path is either a "/~dbid" chain of numeric ids or a
 * "/~abspath" or "/~relpath" prefix followed by the escaped path. After it come the fixed action
 * and facet query parameters and then the bean's free-form parameters. addQueryParam threads a
 * "first" flag through the calls so that "&" separators land only between parameters. getLoginPath
 * nests such a URL, query-escaped, inside the login servlet path.
 */
package com.callazo.green.common.web;

import com.callazo.green.common.CJIO;

import java.util.Iterator;
import java.util.Map;

/**
 * Utility class that constructs red urls from a @UrlBean
 */
public class UrlBuilder
{

    public static final String REL_PATH_PREFIX = "/~relpath";
    public static final String ABS_PATH_PREFIX = "/~abspath";

    public static final String DBID_PREFIX = "/~dbid";

    public static final String GQL_PARAM = "g";
    public static final String ACT_SET_PARAM = "as";
    public static final String ACTION_PARAM = "a";
    public static final String ACTION_CATEGORY_PARAM = "c";
    public static final String ACTION_INSTANCE_PARAM = "i";
    public static final String FACET_PARAM = "f";

    public static final String LOGIN_SERVLET_PREFIX = "/~index?path=";

    /**
     * A null value writes nothing and returns the flag unchanged. Otherwise it writes "name=value"
     * and returns false. For example, with first true it writes "a=" plus the escaped value, and a
     * later call then writes "&" before its pair.
     */
    private boolean addQueryParam(String name, String value, boolean first, StringBuffer resultUri)
    {
        if (value != null)
        {
            if (!first)
                resultUri.append("&");
            else
                first = false;
            resultUri.append(name);
            resultUri.append("=");
            resultUri.append(CJIO.urlQuery(value));

        }
        return first;
    }

    public String getRelativeUrl(UrlBean urlBean)
    {
        return getRelativeUrl(urlBean, true);
    }


    public String getRelativeUrl(UrlBean urlBean, boolean escapePath)
    {
        StringBuffer resultUri = new StringBuffer();

        // A path starting with "#" also counts as absolute, even though the next step still
        // inserts a leading "/" before it.
        boolean isAbsolute = urlBean.getGqlPath() != null && (urlBean.getGqlPath().startsWith("/") || urlBean.getGqlPath().startsWith("#"));
        // Ids take priority over the path; when ids are present the path is never read.
        boolean isDbidPath = urlBean.hasDbids();

        if (isDbidPath)
            resultUri.append(DBID_PREFIX);
        else
            resultUri.append(isAbsolute ? ABS_PATH_PREFIX : REL_PATH_PREFIX);

        if (isDbidPath)
        {
            Long[] dbids = urlBean.getDbids();
            convertDbidsToPath(dbids, resultUri);
        }
        else
        {
            // The path must be non-null here, because the dbid branch is the only one that
            // tolerates a missing path.
            if (!urlBean.getGqlPath().startsWith("/"))
                resultUri.append("/");
            String path = urlBean.getGqlPath();
            if (escapePath)
                path = CJIO.urlPath(path);
            resultUri.append(path);
            // The check looks at the unescaped path, but removes the last character that was
            // actually appended.
            if (urlBean.getGqlPath().endsWith("/"))  //drop a trailing slash from the path
                resultUri.replace(resultUri.length() - 1, resultUri.length(), "");
        }
        // The "?" is appended even when no parameter follows; ids {5, 12} with nothing else give
        // "/~dbid/5/12?".
        resultUri.append("?");

        // addQueryParam returns true while no query parameter has been written yet
        boolean first = addQueryParam(ACT_SET_PARAM, urlBean.getActionSet(), true, resultUri);
        first = addQueryParam(ACTION_PARAM, urlBean.getAction(), first, resultUri);
        first = addQueryParam(ACTION_CATEGORY_PARAM, urlBean.getActionCategory(), first, resultUri);
        first = addQueryParam(ACTION_INSTANCE_PARAM, urlBean.getActionInstance(), first, resultUri);
        first = addQueryParam(FACET_PARAM, urlBean.getFacet(), first, resultUri);
        boolean hasParam = !first;

        // getParameters must not return null. Keys are appended unescaped, values go through
        // String.valueOf (so a null value becomes "null"), and their order follows the map's
        // iteration order.
        if (urlBean.getParameters().size() > 0)
        {
            Map parameters = urlBean.getParameters();
            Iterator params = parameters.keySet().iterator();
            while (params.hasNext())
            {
                String param = (String) params.next();
                if (hasParam)
                    resultUri.append("&");
                else
                    hasParam = true;
                resultUri.append(param);
                resultUri.append("=");
                resultUri.append(CJIO.urlQuery(String.valueOf(parameters.get(param))));
            }
        }

        return resultUri.toString();
    }

    
    /**
     * The path is left unescaped here because the whole URL is query-escaped once below, so the
     * path is not escaped twice.
     */
    public static String getLoginPath(UrlBean bean)
    {
        StringBuilder result = new StringBuilder();
        UrlBuilder builder = new UrlBuilder(  );

        result.append(LOGIN_SERVLET_PREFIX);
        result.append(CJIO.urlQuery(builder.getRelativeUrl(bean, false)));

        return result.toString();
    }

    /**
     * Each id is appended after its own slash, so {5, 12} becomes "/5/12", and an empty array adds
     * nothing.
     */
    public static void convertDbidsToPath(Long[] dbids, StringBuffer resultUri)
    {
        for (Long dbid : dbids)
        {
            resultUri.append("/");
            resultUri.append(dbid);
        }
    }
}
