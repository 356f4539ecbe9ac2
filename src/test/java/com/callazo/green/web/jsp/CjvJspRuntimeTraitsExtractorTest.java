package com.callazo.green.web.jsp;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Conditionals of a page whose targets overlap: a target is put under the combined expression that
 * holds exactly when both of its conditionals apply to it.
 */
class CjvJspRuntimeTraitsExtractorTest
{
    @Test
    void sharedFalseTargetAppliesWhenBothAreFalse()
    {
        CjvJspRuntimeTraitsExtractor page = new CjvJspRuntimeTraitsExtractor();
        // The last two arguments are the target for true and the target for false.
        page.addConditional(null, null, null, null, "$$a$$ > 1", "heat", "idle");
        page.addConditional(null, null, null, null, "$$b$$ > 1", "heat", "idle");
        // "heat" is the true target of both, so it goes under the conjunction of both expressions,
        // each in parentheses.
        assertEquals(List.of("heat"), page.getConditional("($$a$$ > 1) && ($$b$$ > 1)").getTrueTargets());
        assertTrue(page.getConditional("($$a$$ > 1) && ($$b$$ > 1)").getFalseTargets().isEmpty());
        // "idle" is the false target of both, so it becomes the true target of the conjunction of
        // both negations.
        assertEquals(List.of("idle"), page.getConditional("!($$a$$ > 1) && !($$b$$ > 1)").getTrueTargets());
    }

    @Test
    void negatedExpressionKeepsItsSense()
    {
        CjvJspRuntimeTraitsExtractor page = new CjvJspRuntimeTraitsExtractor();
        page.addConditional(null, null, null, null, "!$$a$$", "alarm", null);
        page.addConditional(null, null, null, null, "$$b$$", null, "alarm");
        // The negated expression is kept inside its parentheses. The expression whose false target
        // is shared is negated.
        assertEquals(List.of("alarm"), page.getConditional("(!$$a$$) && !($$b$$)").getTrueTargets());
    }
}
