/*
 * Decides for each request whether it may continue down the filter chain or is answered with 403
 * Forbidden, judged by the decoded, normalized request path. The directory allow lists are built
 * once, on the first doFilter call, from comma-separated Core properties merged with fixed
 * defaults, and are held in static fields shared by every instance. Checks run in order: a bare
 * slash, tilde paths, help pages, image extensions outside login-only directories, then the first
 * path segment against the root list and the second against the system lists, some of which need a
 * logged-in principal. Requests that are not HTTP pass through.
 */
package com.callazo.green.web.filters;

import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestBlockFilter implements Filter {

    /**
     * Matched against the first path segment, so /_common/x passes without login.
     */
    private static final List<String> DEFAULT_ALLOWED_ROOT_DIRS = Arrays.asList("_common", "javax.faces.resource");
    /**
     * Matched against the second path segment, so /app/webapp_public/x passes without login.
     */
    private static final List<String> DEFAULT_ALLOWED_SYSTEM_DIRS = Arrays.asList("webapp_public");
    /**
     * Second-segment names that pass only with a user principal; images under them also need
     * login.
     */
    private static final List<String> DEFAULT_ALLOWED_SYSTEM_DIRS_REQUIRING_LOGIN = Arrays.asList("generated", "graphics", "properties", "logic", "parameters",
                                                                                                  "status", "linked_resources");

    /**
     * Property names read through Core.getProperty, each holding a comma-separated list of extra
     * directory names.
     */
    private static final String PROPERTY_ALLOWED_ROOT_DIRS = "allowedRootDirs";
    private static final String PROPERTY_ALLOWED_SYSTEM_DIRS = "allowedSystemDirs";
    private static final String PROPERTY_ALLOWED_SYSTEM_DIRS_REQUIRING_LOGIN = "allowedPrivateDirs";

    /**
     * Replaced whole by the build methods; empty until the first doFilter call builds them.
     */
    private static List<String> allowedSystemDirs = new ArrayList<String>();
    private static List<String> allowedSystemDirsRequiringLogin = new ArrayList<String>();
    private static List<String> allowedRootDirs = new ArrayList<String>();
    /**
     * Suffixes are compared case-sensitively, so "logo.PNG" does not match.
     */
    private static final String[] allowedExtensions = {".png",".jpg",".gif"};

    /**
     * Static, so the lists are built once per loaded class rather than once per filter instance.
     */
    private static boolean built = false;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Checks the flag again inside the lock so concurrent first requests build the lists only
     * once; later calls skip the lock.
     */
    private void initializeDirectoryLists() {

        if (!built) {
            synchronized (this) {
                if (!built) {
                    buildDirectoryLists();
                    built = true;
                }
            }
        }

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Builds the directory lists from the configured properties on the first call
        initializeDirectoryLists();

        // Starts as blocked; each branch that allows the request must set this to true.
        boolean match = false;

        try {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String uri = URLDecoder.decode(request.getRequestURI(), "UTF-8"); // this should undo any extra encoding, turning, for example, %2f in to a slash
            // Resolves dot segments, so /x/../_common/a becomes /_common/a and the directory
            // checks see the effective path.
            if (uri.contains("..")) uri = URI.create(uri).normalize().toString();
            // Empty paths and paths without a leading slash leave match false and get 403.
            if (uri.length() > 0 && uri.charAt(0) == '/') {
                if (uri.length() == 1) {
                    // always allow for just "slash" as this is a hint that the container knows how to handle
                    match = true;
                } else {
                    // remove any extraneous slashes
                    if(uri.contains("//")) uri = removeDuplicateSlashes(uri);
                    // Any path whose first character after the slash is a tilde, such as /~x,
                    // passes without further checks.
                    if (uri.charAt(1) == '~') {
                        // allow request for "dynamic URLs" (system)
                        match = true;
                    } else if (uri.replaceAll(";[^/]*", "").startsWith("/_common/lvl5/help/")) {
                        // Help pages require a login.
                        match = isUserLoggedIn(servletRequest);
                    } else if(hasAllowedExtension(uri) && !isInDirectoryRequiringLogin(uri)) {
                        // all allowed extensions of widely used browser files (images). Fonts, etc... will need to be added if used in the features
                        match = true;
                    } else {
                        // Slash that ends the first segment; for /_common/img it is 7, giving
                        // firstDir "_common".
                        int index = uri.indexOf('/',1);
                        if(index > 1) {
                            String firstDir = uri.substring(1, index);
                            if (isDirectoryInList(allowedRootDirs, firstDir)) match = true;
                            // If the root is not allowed, check the sub-dir against allowed directory lists
                            if (!match && uri.length() > index) {
                                // For /app/generated/x, index is 4 and nextIndex is 14, so
                                // secondDir is "generated"; /app/generated with no trailing slash
                                // gives -1 and is blocked.
                                int nextIndex = uri.indexOf('/', index + 1);
                                if (nextIndex > index + 1) {
                                    String secondDir = uri.substring(index + 1, nextIndex);
                                    if (isDirectoryInList(allowedSystemDirs, secondDir)) match = true;
                                    // Public names are checked first, so a name in both lists
                                    // passes without login.
                                    if (!match && isDirectoryInList(allowedSystemDirsRequiringLogin, secondDir)) {
                                        match = isUserLoggedIn(servletRequest);
                                    }
                                }
                            }

                        } else {
                            // A single-segment path such as /index.html passes; /app/ has an empty
                            // second segment and is blocked above.
                            match = index == -1; // No 2nd-level folder specified
                        }
                    }
                }
            }

        } catch (ClassCastException ex) {
            // not a http request
            match = true;
        }

        if (match) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // A response that is not HTTP cannot carry a status, so the request ends with nothing
            // written and the chain not called.
            try {
                HttpServletResponse response = (HttpServletResponse) servletResponse;
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            } catch (ClassCastException ignore) {
            }
        }
    }



    // Collapses each run of consecutive slashes into a single slash
    protected String removeDuplicateSlashes(String in) {

        StringBuilder result = new StringBuilder();
        int len = in.length();
        boolean prevSlash = false;
        for (int i = 0; i < len; i++) {
            char nextChar = in.charAt(i);
            // Appends a character unless it is a slash right after a slash, e.g. a//b///c becomes
            // a/b/c.
            if (!prevSlash || nextChar != '/') {
                result.append(nextChar);
            }
            prevSlash = (nextChar == '/');
        }
        return result.toString();
    }

    protected boolean isUserLoggedIn(ServletRequest servletRequest) {
        boolean isUserLoggedIn = false;

        // doFilter calls this only after its own HttpServletRequest cast has succeeded.
        Principal principal = ((HttpServletRequest) servletRequest).getUserPrincipal();
        if (principal != null) {
            isUserLoggedIn = true;
        }

        return isUserLoggedIn;
    }

    private boolean isDirectoryInList(List<String> directoryList, String directory) {
        return directoryList.contains(directory);
    }

    private boolean hasAllowedExtension(String uri) {
        // Keeps the last segment and drops any ;parameters, so /x/logo.png;jsessionid=1 checks
        // "logo.png".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int paramIndex = name.indexOf(';');
        if (paramIndex >= 0) name = name.substring(0, paramIndex);
        return endsWithStringArray(allowedExtensions, name);
    }

    /**
     * Uses the same second-segment extraction as doFilter, so /app/graphics/a.png still needs a
     * login.
     */
    private boolean isInDirectoryRequiringLogin(String uri) {
        int index = uri.indexOf('/', 1);
        if (index > 1) {
            int nextIndex = uri.indexOf('/', index + 1);
            if (nextIndex > index + 1) {
                return isDirectoryInList(allowedSystemDirsRequiringLogin, uri.substring(index + 1, nextIndex));
            }
        }
        return false;
    }

    private boolean endsWithStringArray(String[] sArray, String value) {
        if (value == null) { return false; }

        for(int i = 0; i < sArray.length; i++) {
            if(value.endsWith(sArray[i])) {
                return true;
            }
        }
        return false;
    }

    public void destroy() {
    }

    private void buildDirectoryLists() {
        buildAllowedRootDirsList();
        buildAllowedSystemDirsList();
        buildAllowedSystemDirsRequiringLoginList();
    }

    /**
     * An empty property gives an empty list; tokens are not trimmed, so " logic" does not match
     * "logic".
     */
    private List<String> getUserAddedDirectories(String propertyName) {
        List<String> directoryList = new ArrayList<String>();
        String path = Core.getProperty(propertyName, "");
        StringTokenizer tokenizer = new StringTokenizer(path, ",");
        while (tokenizer.hasMoreElements()) {
            directoryList.add(tokenizer.nextToken());
        }
        return directoryList;
    }

    private void buildAllowedRootDirsList() {
        List<String> directoryList;
        // initialize list to all user-added
        directoryList = getUserAddedDirectories(PROPERTY_ALLOWED_ROOT_DIRS);
        // The default lists are not removable by the user, so add them in
        directoryList.addAll(DEFAULT_ALLOWED_ROOT_DIRS);
        // The field is assigned only after the list is complete.
        allowedRootDirs = directoryList;
    }

    private void buildAllowedSystemDirsList() {
        List<String> directoryList;
        // initialize list to all user-added
        directoryList = getUserAddedDirectories(PROPERTY_ALLOWED_SYSTEM_DIRS);
        // The default lists are not removable by the user, so add them in
        directoryList.addAll(DEFAULT_ALLOWED_SYSTEM_DIRS);
        allowedSystemDirs = directoryList;
    }

    private void buildAllowedSystemDirsRequiringLoginList() {
        List<String> directoryList;
        // initialize list to all user-added
        directoryList = getUserAddedDirectories(PROPERTY_ALLOWED_SYSTEM_DIRS_REQUIRING_LOGIN);
        // The default lists are not removable by the user, so add them in
        directoryList.addAll(DEFAULT_ALLOWED_SYSTEM_DIRS_REQUIRING_LOGIN);
        allowedSystemDirsRequiringLogin = directoryList;
    }

}
