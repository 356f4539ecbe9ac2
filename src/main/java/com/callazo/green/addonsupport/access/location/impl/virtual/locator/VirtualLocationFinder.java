package com.callazo.green.addonsupport.access.location.impl.virtual.locator;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a virtual (provided) location from its lookup string: the nearest ancestor that the
 * system resolves by GQL path, then the provided children down the rest of the path.
 */
public class VirtualLocationFinder {
    @NotNull
    private final VirtualLocationLookupStringFormatter formatter;

    public VirtualLocationFinder(@NotNull VirtualLocationLookupStringFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * @param lookup a lookup string
     * @return true if it is the lookup string of a virtual location
     */
    public static boolean isLookupStringForVirtualLocation(@Nullable String lookup) {
        // A null lookup is not virtual, rather than an error.
        return lookup != null && lookup.startsWith(VirtualLocationLookupStringFormatter.PREFIX);
    }

    /**
     * @param access the system access to resolve in
     * @param lookup the lookup string of a virtual location
     * @return the location
     * @throws UnresolvableException if the lookup string is invalid or names no location
     */
    @NotNull
    public Location findLocationFromLookupString(@NotNull SystemAccess access, @NotNull String lookup) throws UnresolvableException {
        NameAndPath nameAndPath;
        try {
            nameAndPath = formatter.extractNameAndPath(lookup);
        } catch (RuntimeException e) {
            // Any runtime failure while parsing becomes the one checked exception callers already
            // handle.
            throw new UnresolvableException(e.getMessage(), e);
        }
        // For example, "a/b/c" gives three segments. String.split drops trailing empty strings, so
        // "a/b/" gives two.
        String[] segments = nameAndPath.getPath().split("/");
        // The longest prefix of the path that the system resolves is the closest real ancestor.
        for (int resolved = segments.length; resolved > 0; resolved--) {
            Location location;
            try {
                // Tries "a/b/c", then "a/b", then "a". The first one that resolves is used.
                location = access.resolveGQLPath(join(segments, resolved));
            } catch (UnresolvableException e) {
                continue;
            }
            for (int i = resolved; i < segments.length; i++) {
                // The rest of the path is walked as children. If only "a" resolves, the result is
                // a.getChild("b").getChild("c"). A failure here propagates and is not retried with
                // a shorter prefix.
                location = location.getChild(segments[i]);
            }
            return location;
        }
        // Reached when not even the first segment resolves, or when the path splits into no
        // segments, as "/" does.
        throw new UnresolvableException("Cannot resolve virtual location '" + lookup + "'");
    }

    @NotNull
    private static String join(@NotNull String[] segments, int count) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(segments[i]);
        }
        return path.toString();
    }
}
