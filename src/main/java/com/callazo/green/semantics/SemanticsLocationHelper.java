package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Match;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.util.Acceptors;
import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.common.CJProduct;
import com.callazo.green.semantics.aspect.SemanticAspect;

import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * SemanticsLocationHelper provides list of children filtered by criteria based on semantic tags.
 * Convenience methods are provided to obtain the child and to obtain an {@link AspectAcceptor} for found tags.
 *
 */
public class SemanticsLocationHelper {

    public static final String TAG_PREFIX = "@";
    public static final String TAG_UP_PREFIX = TAG_PREFIX + "up:";
    public static final String TAG_DOWN_PREFIX = TAG_PREFIX + "down:";

    /**
     * Find a child location having the tags specified by the provided tagString.
     * @param location the Location from which the search will commence.
     * @param tagString the string describing one or more tags to find.
     * @return the matching location.
     * @throws UnresolvableException if an aspect cannot be instantiated or if no match can be found according to the search criteria.
     */
    public Location findChildByTag(@NotNull Location location, @NotNull String tagString) throws UnresolvableException{
        FindDirection findDirection = null;
        String tags;

        // Direction prefixes must be checked before the bare prefix, because both start with "@".
        if(tagString.startsWith(TAG_UP_PREFIX)) {
            findDirection = FindDirection.UP;
            tags = tagString.substring(TAG_UP_PREFIX.length());
        } else  if(tagString.startsWith(TAG_DOWN_PREFIX)) {
            findDirection = FindDirection.DOWN;
            tags = tagString.substring(TAG_DOWN_PREFIX.length());
        } else {
            // With no direction, only immediate children are searched, for example "@ahu" → "ahu".
            tags = tagString.substring(TAG_PREFIX.length());
        }

        AspectAcceptor<Aspect> acceptor = getAcceptorForTags(tags);
        if(findDirection != null){
            // A directional search returns the location of the first aspect found.
            Optional<SemanticAspect> optional = location.find(SemanticAspect.class, acceptor, findDirection)
                    .stream()
                    .findFirst();
            if(optional.isPresent()) {
                return optional.get().getLocation();
            }
        } else {
            // Children are tried in natural sort order, so the first tagged child in that order
            // wins.
            Optional<Location> match = location.getChildren(LocationSort.NATURAL)
                    .stream()
                    .filter(loc -> lookForTag(acceptor, loc))
                    .findFirst();
            if(match.isPresent()) {
                return match.get();
            }
        }
        throw new UnresolvableException("No match for tag(s) '" + tags + "'");
    }

    /**
     * Make an AspectAcceptor out of the set of tags.
     * @param tags the set of tags
     * @return the new AspectAcceptor.
     */
    @NotNull
    public AspectAcceptor<Aspect> getAcceptorForTags(String tags) {
        // Any "&" makes the whole list an AND. "a & b | c" splits into "a" and "b | c", so the two
        // forms cannot be mixed.
        boolean isAnd = tags.contains("&");
        com.callazo.green.addonsupport.access.Match match = isAnd ? Match.All : Match.Any;
        // Both split patterns are regular expressions, so "|" must be escaped or it would match
        // the empty string.
        String splitter = isAnd ? "\\&" : "\\|";
        // Each name is trimmed, so "a | b" and "a|b" give the same acceptor. Empty pieces are
        // kept.
        String[] tagList =  Arrays.stream(tags.split(splitter)).map(String::trim).toArray(String[]::new);
        AspectAcceptor<Aspect> acceptor = makeAcceptor(match, tagList);
        return acceptor;
    }

    @NotNull
    private AspectAcceptor<Aspect> makeAcceptor(com.callazo.green.addonsupport.access.Match match, String[] tags){
        try {
            return Acceptors.aspectByTagName(SemanticAspect.class, match, tags);
        } catch (Exception e) {
            // A failure is logged and rethrown unchecked without its cause, so callers of
            // findChildByTag see a RuntimeException instead of UnresolvableException.
            String msg = "Cannot make acceptor";
            CJProduct.logFault(msg, e);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Find the aspect for this class from the given location and
     * determine if the acceptor accepts it.
     * @param aspectAcceptor represents the match criteria for a tag.
     * @param location the location of the aspect.
     * @return true if the acceptor accepts the given aspect.
     */
    public boolean lookForTag(@NotNull AspectAcceptor<Aspect> aspectAcceptor, @NotNull Location location) {
        try {
            SemanticAspect aspect = location.getAspect(SemanticAspect.class);
            return aspectAcceptor.accept(aspect);
        } catch (Exception e) {
            return false;
        }
    }
}
