package com.callazo.green.addonsupport.web;

import com.callazo.green.common.CJIO;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This object holds the base (path), document, and query information in a URL for
 * use in an {@link AddOnPage} annotation. This class is used by {@link AddOnPageProvider}
 * as the return class for {@link AddOnPageProvider#getURL}.
 * The class uses the fluent programming style, so instances
 * can be built by code in a "connect-the-dots" fashion. For example, the
 * description URL {@code /ui/foo/bar.html?src=abc&num=123} could be generated
 * by the following code:
 *
 * <pre>
 *    URLBase url = new URLBase("/ui/foo/bar.html").addQuery("src","abc").addQuery("num","123");
 * </pre>
 *
 * The value of query parameters will be converted to a format escaped for use in a URL/URI.
 * This object is used to access the components of a URL within an AddOnPageProvider
 * extension point.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class URLBase
{
    private String base;
    // Holds the query already escaped and without a leading '?'; an empty builder means the URL
    // has no query.
    private StringBuilder query = new StringBuilder();

    /**
     * Initializes this object with the document and query elements from the
     * provided object.
     *
     * @param url another URLBase object
     */
    public URLBase(@NotNull URLBase url)
    {
        base = url.getBase();
        // Copies the text of the other object's query, so adding to one later does not change the
        // other.
        query.append(url.getQuery());
    }

    /**
     * Initializes this object with the document and query elements from a
     * pre-formatted string that includes document and query elements of the URL.
     * The input string is simply parsed to extract the document
     * and query portions and converted to strings in this object. For example
     * passing the string {@code "/ui/foo/bar.html?src=abc&num=123"} will
     * create an object with the document element {@code "/ui/foo/bar.html"}
     * and the query element {@code "src=abc&num=123"}. The only processing done
     * on the incoming string is to extract the query element.
     *
     * @param urlString URI String (path and query elements only)
     */
    public URLBase(@NotNull String urlString)
    {
        final int queryStartIndex = urlString.indexOf("?");
        // The check is greater than 0, not 0 or more, so "?a=1" keeps the whole string as base and
        // has no query.
        if (queryStartIndex > 0)
        {
            base = urlString.substring(0, queryStartIndex);
            // This text is kept exactly as given, so a query passed in here is not escaped the way
            // addQuery escapes one.
            query.append(urlString.substring(queryStartIndex+1));
        }
        else
            base = urlString;
    }

    /**
     * Add a query pair to the object. This routine may be called
     * multiple times to build the query string. The {@code field} and
     * {@code value} arguments should not be escaped when passing them
     * to this routine.
     *
     * @param field the name of the query parametter
     * @param value the value of the query parametter
     * @return this object, updated by the addQuery operation.
     */
    @NotNull
    public URLBase addQuery(@NotNull String field, @NotNull String value)
    {
        if (query.length() != 0)
            query.append('&');
        // Both field and value are escaped, e.g. addQuery("a b","x&y") adds the escaped form of
        // each, so getParameterValue must be given the escaped name.
        query.append(CJIO.urlQuery(field)).append('=').append(CJIO.urlQuery(value));
        return this;
    }

    /**
     * Return the list of parameter names in the query element of the URL contained within this object.
     *
     * @return the list of parameter names in the query element
     *
     */
    @NotNull
    public List<String> getParameterNames()
    {
        final String queryString = query.toString();
        // An empty query splits into a single empty part, which has no '=' and so gives an empty
        // list.
        final String[] parts = queryString.split("&");
        List<String> names = new ArrayList<String>(parts.length);
        for (String part : parts)
        {
            final int nameEndIdx = part.indexOf('=');
            // Parts with no '=' or with an empty name are skipped.
            if (nameEndIdx > 0)
                names.add(part.substring(0, nameEndIdx));
        }
        return names;
    }

    /**
     * Return the value of the specified parameter. If the parameter does not exist, null is returned.
     *
     * @param name the name of the parameter for which the value is desired
     *
     * @return the value of the parameter or null if the specified parameter is not set.
     */
    @Nullable
    public String getParameterValue(@NotNull String name)
    {
        final String queryString = query.toString();
        final String namePlusEquals = name + "=";
        final String[] parts = queryString.split("&");
        for (String part : parts)
        {
            // Compares the name as given against the escaped text and returns the first match; for
            // "a=1&a=2" it returns "1".
            if (part.startsWith(namePlusEquals))
                return CJIO.urlQueryToString(part.substring(namePlusEquals.length()));
        }
        return null;
    }

    @Override
    public String toString()
    {
        String result = base;
        if (query.length() > 0)
            result += "?" + query.toString();
        return result;
    }

    /**
     * Returns the document component of the URL.  The {@code path}
     * component is a URL path without the query parametters.
     *
     * @return the document component of the URL
     */
    public String getBase()
    {
        return base;
    }


    /**
     * Returns the query component of the URL without a leading
     * '?' character.
     *
     * @return the query component of the URL
     */
    public String getQuery()
    {
        return query.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        URLBase urlBase = (URLBase) o;

        if (base != null ? !base.equals(urlBase.base) : urlBase.base != null) return false;
        //noinspection RedundantIfStatement
        if (query != null ? (urlBase.query == null || !query.toString().equals(urlBase.query.toString())) : urlBase.query != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = base != null ? base.hashCode() : 0;
        result = 31 * result + (query != null ? query.toString().hashCode() : 0);
        return result;
    }
}
