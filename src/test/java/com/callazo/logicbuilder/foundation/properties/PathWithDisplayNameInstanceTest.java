package com.callazo.logicbuilder.foundation.properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A path without a display name key equals the same path with a key, from either side.
 */
class PathWithDisplayNameInstanceTest
{
    @Test
    void nullKeyMatchesFromEitherSide()
    {
        PathWithDisplayNameInstance noKey = new PathWithDisplayNameInstance("a/b", "value", null);
        PathWithDisplayNameInstance withKey = new PathWithDisplayNameInstance("a/b", "value", "gain");
        assertEquals(withKey, noKey);
        assertEquals(noKey, withKey);
    }
}
