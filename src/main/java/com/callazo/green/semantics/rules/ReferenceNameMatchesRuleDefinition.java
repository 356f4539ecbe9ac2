/*
 * Rule definition that matches any location whose reference name fits the rule's Refname
 * parameter, with comma-separated alternatives allowed. A pattern that contains a slash after its
 * first character may also match a path built from the location's and its ancestors' reference
 * names joined by slashes, with as many segments as the pattern has.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.semantics.SemanticsUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class ReferenceNameMatchesRuleDefinition extends SemanticRuleDefinitionBase {

    static final String KEY_REFNAME = "Refname";
    private static final String SEPARATOR = ",";

    public ReferenceNameMatchesRuleDefinition() {
        super("Reference_Name_Matches", "Reference_Name_Matches_desc", new HashSet<>(Collections.singletonList(KEY_REFNAME)));
    }

    @Override
    public boolean doesApply(@NotNull SemanticRule rule, @NotNull Location location) {
        String refnameParameter = rule.getRuleParameters().getParameters().get(KEY_REFNAME);
        // Without the parameter the rule never applies; with A,B the location matches if either
        // pattern does.
        if (refnameParameter == null) {
            return false;
        } else if (refnameParameter.contains(SEPARATOR)) {
            return Arrays.stream(refnameParameter.split(SEPARATOR)).anyMatch(s -> doesNameMatch(location, s));
        } else {
            return doesNameMatch(location, refnameParameter);
        }
    }

    private boolean doesNameMatch(@NotNull Location location, String refnameParameter) {
        boolean match = SemanticsUtility.doesMatchCommonPattern(refnameParameter, location.getReferenceName());
        // a pattern containing '/' may also match the path built from the parent reference names
        if (!match && refnameParameter.indexOf('/') > 0 ) {
            // The number of segments is the number of slashes plus one, so a/b/c gives 3.
            long count = refnameParameter.chars().filter(ch -> ch == '/').count() + 1;
            String longPath = deepRefPath(location, count);
            match = SemanticsUtility.doesMatchCommonPattern(refnameParameter, longPath);
        }
        return match;
    }

    private String deepRefPath(Location location, long depth)
    {
        StringBuffer buf = new StringBuffer(100);
        try {
            deepPathHelper(location, depth, buf);
        } catch (UnresolvableException e) {
            // If an ancestor cannot be resolved, the pattern is matched against an empty path
            // instead.
            return "";
        }
        return buf.toString();
    }

    private static void deepPathHelper(Location location, long depth, StringBuffer buf) throws UnresolvableException {
        // With depth 3 the call recurses to the parent with 2 and to the grandparent with 1, which
        // appends only its own name; unwinding then appends /parent and /location, giving
        // grandparent/parent/location. Recursing before appending is what puts ancestors first.
        depth -= 1;
        boolean recurse = depth > 0;
        if (recurse)
            deepPathHelper(location.getParent(), depth, buf);
        if (recurse)
            buf.append("/");
        buf.append(location.getReferenceName());
    }
}
