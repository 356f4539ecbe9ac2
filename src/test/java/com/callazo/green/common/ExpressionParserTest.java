/*
 * Checks how ExpressionParser splits a page expression into tokens: $x$ references, ??x?? checks,
 * $$x$$ page-local references, and the plain script text between them. Tokens are read one at a
 * time with next and inspected through getCurrent and the currentIs methods. The file also covers
 * the count of characters the pattern could not place, and the static validators for GQL and
 * BACnet paths.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpressionParserTest {
    @Test
    void splitsPageExpressionIntoReferencesChecksAndScript() {
        // For this expression the tokens come as a reference, the script text " > 70 && ", a
        // check, more script text and a page-local reference. getCurrent returns each token
        // without its delimiters.
        ExpressionParser parser = new ExpressionParser("$zone/temp$ > 70 && ??zone/fan?? ? 'on' : $$local$$", ExpressionParser.primitiveExpressionRegEx);
        assertEquals(0, parser.getMissedCharacterCount());

        // next has to be called before the first getCurrent.
        parser.next();
        assertTrue(parser.currentIsPrimitive());
        assertEquals("zone/temp", parser.getCurrent());
        parser.next();
        assertEquals(" > 70 && ", parser.getCurrent());
        parser.next();
        assertTrue(parser.currentIsGqlChecker());
        assertEquals("zone/fan", parser.getCurrent());
        // Advances to the last token, which here is the page-local $$local$$.
        while (parser.hasNext())
            parser.next();
        assertTrue(parser.currentIsPageLocalPrimitive());
        assertEquals("local", parser.getCurrent());
    }

    @Test
    void loneDollarIsMissedAndSinglePageLocalIsRecognised() {
        // A lone $ with no closing partner cannot form a token, so it counts as one missed
        // character.
        assertEquals(1, new ExpressionParser("a $ b", ExpressionParser.primitiveExpressionRegEx).getMissedCharacterCount());
        assertTrue(new ExpressionParser("$$abc$$", ExpressionParser.primitiveExpressionRegEx).isSinglePageLocalPrimitive());
        // $abc$ uses single dollars, so it is a plain reference and not page-local.
        assertFalse(new ExpressionParser("$abc$", ExpressionParser.primitiveExpressionRegEx).isSinglePageLocalPrimitive());
    }

    @Test
    void validatesGqlAndBacnetPaths() {
        assertTrue(ExpressionParser.isValidGQLExpression("~equipment/.display-name"));
        // An empty segment between two slashes makes a path invalid, and so does an unclosed
        // bracket on the next line.
        assertFalse(ExpressionParser.isValidGQLExpression("zone//temp"));
        assertFalse(ExpressionParser.isValidGQLExpression("zone[1"));
        assertTrue(ExpressionParser.isValidBACnetExpression("bacnet://481641/bv:1/present-value"));
        // The object part needs an instance number after a colon, as bv:1 has and bv lacks.
        assertFalse(ExpressionParser.isValidBACnetExpression("bacnet://481641/bv/present-value"));
    }
}
