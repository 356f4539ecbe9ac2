package com.callazo.green.common.foundation.graphics.patterns;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fill patterns are found by the key stored in files; a pattern's tile is drawn in the foreground
 * over the background, and an inverse pattern swaps the two.
 */
class PatternLordTest {

    @Test
    void everyFillPatternHasItsOwnKeyAndIsFoundByIt() {
        // Every pattern is looked up by its key alone, so no two patterns may share one.
        PatternLord lord = PatternLord.getInstance();
        Set<String> keys = new HashSet<>();
        for (FillPattern pattern : lord.getPatterns()) {
            assertTrue(keys.add(pattern.getKey()), "duplicate key " + pattern.getKey());
            assertEquals(pattern, lord.getFillPattern(pattern.getKey()));
        }
        // "29" is the key stored in files for the brick pattern.
        assertEquals(Brick.class, lord.getFillPattern("29").getClass());
    }

    @Test
    void inverseBrickSwapsForegroundAndBackground() {
        PatternLord lord = PatternLord.getInstance();
        // The foreground comes first, the background second.
        BufferedImage brick = lord.getFillPattern("29").getPattern(Color.RED, Color.WHITE);
        // "30" is the inverse brick.
        BufferedImage inverse = lord.getFillPattern("30").getPattern(Color.RED, Color.WHITE);

        // (0,0) lies on the mortar line, (2,2) inside a brick
        assertEquals(Color.RED.getRGB(), brick.getRGB(0, 0));
        assertEquals(Color.WHITE.getRGB(), brick.getRGB(2, 2));
        assertEquals(Color.WHITE.getRGB(), inverse.getRGB(0, 0));
        assertEquals(Color.RED.getRGB(), inverse.getRGB(2, 2));
    }
}
