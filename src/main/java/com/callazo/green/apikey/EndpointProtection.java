/*
 * Turns a compact permission string into endpoint records and checks a request's verb and path
 * against those records. Access is granted as soon as any one record allows it.
 */
package com.callazo.green.apikey;

import java.util.ArrayList;
import java.util.List;

public class EndpointProtection {

    public static List<EndpointProtectionRecord> parseProtectionRecords(final String licenseValue) {

        final ArrayList<EndpointProtectionRecord> result = new ArrayList<>();
        // Entries are comma-separated "pattern:letters". For example,
        // "/api/orders*:RU,/api/users:CRUD" gives two records, and the first allows only GET and
        // PUT.
        final String[] parts = licenseValue.split(",");
        for (final String part : parts) {
            final int pos = part.indexOf(':');
            // An entry with no colon, or with the colon first (an empty pattern), is skipped
            // without error.
            if (pos > 0) {
                final EndpointProtectionRecord rec = new EndpointProtectionRecord();
                rec.endpointPattern = part.substring(0, pos);
                final String verbs = part.substring(pos + 1);
                // R maps to GET, U to PUT, C to POST and D to DELETE; other letters are ignored
                // and case matters.
                rec.allowGet = verbs.contains("R");
                rec.allowPut = verbs.contains("U");
                rec.allowPost = verbs.contains("C");
                rec.allowDelete = verbs.contains("D");
                result.add(rec);
            }
        }
        return result;
    }

    public static boolean validateEndpoint(final String httpVerb, final String path, final List<EndpointProtectionRecord> endpoints) {
        for (final EndpointProtectionRecord endpoint : endpoints) {
            String pattern = endpoint.endpointPattern;
            final boolean wildcard = pattern.endsWith("*");
            if (wildcard) {
                pattern = pattern.substring(0, pattern.length() - 1);
            }
            if (verbMatches(httpVerb, endpoint)) {
                if (wildcard) {
                    if (path.startsWith(pattern)) return true;
                }
                else {
                    if (path.equals(pattern)) return true;
                }
            }
        }
        // Also the result for an empty list.
        return false;
    }

    private static boolean verbMatches(final String httpVerb, final EndpointProtectionRecord endpoint) {
        switch (httpVerb) {
            case "GET":
                return endpoint.allowGet;
            case "PUT":
                return endpoint.allowPut;
            case "POST":
                return endpoint.allowPost;
            case "DELETE":
                return endpoint.allowDelete;
            // Verbs are compared case-sensitively, so "get", HEAD and PATCH are never allowed.
            default:
                return false;
        }
    }
}
