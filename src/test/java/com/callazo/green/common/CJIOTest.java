package com.callazo.green.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Escaping text for web pages: markup characters and characters above 127 become entities, one
 * numeric entity a character, also for one outside the basic plane.
 */
class CJIOTest {

    @Test
    void htmlEscapesEachCharacterOnce() {
        // The emoji is a surrogate pair of two chars but becomes a single entity, 128512, not one
        // entity per char.
        assertEquals("&lt;b&gt; &#233; &#128512;", CJIO.html("<b> \u00e9 \ud83d\ude00"));
    }
}
