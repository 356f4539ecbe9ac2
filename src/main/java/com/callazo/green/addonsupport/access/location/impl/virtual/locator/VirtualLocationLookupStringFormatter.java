package com.callazo.green.addonsupport.access.location.impl.virtual.locator;

/**
 * Helper class to create virtual lookup strings and extract the information from these lookup strings
 */
public class VirtualLocationLookupStringFormatter {
    // A lookup string for a virtual location will be of the form 'PROVIDED:<version>:MyProvider@Virtual.Node.Path'

    private static final String LOOKUP_TYPE_IDENTIFIER = "PROVIDED";
    private static final String VERSION = "1";
    private static final String MAIN_SEPARATOR = ":";
    private static final String PROVIDER_NAME_SEPARATOR = "@";
    public static final String PREFIX = LOOKUP_TYPE_IDENTIFIER + MAIN_SEPARATOR;

    /**
     * Converts a provider name and a gql to a lookup string
     * @param providerName the name of the provider
     * @param gql the gql path to locate in the virtual tree. E.g. Virtual/Location/To/Find/Path/To/Location
     * @return The lookup string
     */
    public String convertLocationToLookupString(String providerName, String gql) {
        return PREFIX + VERSION + MAIN_SEPARATOR + providerName + PROVIDER_NAME_SEPARATOR + gql.replace('/', '.');
    }

    /**
     * Extracts the name and gql path from the lookup string.
     * @param lookupString the lookup string previously created by this class
     * @return a tuple containing the provider name and path to find
     * @throws RuntimeException if not valid
     */
    public NameAndPath extractNameAndPath(String lookupString) {
        String providerAndName = extractProviderAndName(lookupString);
        int indexOfSeparator = providerAndName.indexOf(PROVIDER_NAME_SEPARATOR);
        if (indexOfSeparator == -1) {
            throw new RuntimeException("Invalid location lookup string '" + lookupString + "'. Missing provider prefix.");
        }

        // The first '@' ends the provider name, so a name containing '@' cannot round-trip.
        String name = providerAndName.substring(0, indexOfSeparator);
        String path = providerAndName.substring(indexOfSeparator + 1);
        path = convertLookupStringRemainderToGql(path);
        return new NameAndPath(name, path);
    }

    private String extractProviderAndName(String lookupString) {
        if (!lookupString.startsWith(PREFIX)) {
            throw new RuntimeException("Invalid lookup string: '" + lookupString + "' for virtual locations.");
        }
        // Split on every colon, so only the text between the second and third colon is kept;
        // anything after a third colon is dropped.
        String[] split = lookupString.split(MAIN_SEPARATOR);
        // At least type, version and body are needed; "PROVIDED:1" splits into two parts and is
        // rejected.
        if (split.length < 3) {
            throw new RuntimeException("Invalid lookup string: '" + lookupString + "' for virtual locations (too small)");
        }
        if (!VERSION.equals(split[1])) {
            throw new RuntimeException("Invalid lookup string version: '" + lookupString + "'");
        }

        return split[2];
    }


    private String convertLookupStringRemainderToGql(String id) {
        // Every dot becomes a slash, so a path segment that held a dot comes back split in two.
        return id.replace(".", "/");
    }

}
