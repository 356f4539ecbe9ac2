package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an expression into the tokens a regular expression matches, in order, and counts the
 * characters no token covers. With {@link #primitiveExpressionRegEx} the tokens of a page
 * expression are: page-local primitives <code>$$id$$</code>, core references <code>$path$</code>,
 * existence checks <code>??path??</code>, quoted strings, and the script text between them.
 * <p>
 * next() returns the raw token; getCurrent() returns the path or id of a reference or check
 * without its delimiters, and other tokens as they are.
 */
public class ExpressionParser
{
    /**
     * The path or id inside the delimiters of a reference or check.
     */
    public static final String PRIM_REXP = "[^$?]+";

    private static final String PAGE_LOCAL_REXP = "[$]{2}" + PRIM_REXP + "[$]{2}";
    private static final String PRIMITIVE_REXP = "[$]" + PRIM_REXP + "[$]";
    private static final String GQL_CHECKER_REXP = "[?]{2}" + PRIM_REXP + "[?]{2}";

    /**
     * Every token of a page expression; a lone $ is the only text it leaves unmatched.
     */
    public static final String primitiveExpressionRegEx = PAGE_LOCAL_REXP + "|" + PRIMITIVE_REXP + "|" + GQL_CHECKER_REXP
            + "|'[^']*'|\"[^\"]*\"|[?](?![?])|[^$?'\"]+";

    private static final Map<String, Pattern> compiledPatterns = new ConcurrentHashMap<String, Pattern>();

    private static final Pattern GQL_SEGMENT = Pattern.compile("[A-Za-z0-9_.~#:@\\-\\[\\]='\" ,*]+");
    private static final Pattern BACNET_PATH = Pattern.compile(
            "bacnet://(this|[0-9]+|~?[A-Za-z0-9_.\\-]+)(/[A-Za-z0-9\\-_]+:[0-9]+)?/[A-Za-z0-9\\-_]+(\\[[0-9]+\\])?",
            Pattern.CASE_INSENSITIVE);

    private final String expression;
    private final List<String> tokens = new ArrayList<String>();
    private final int missedCharacterCount;
    private int index = -1;

    public ExpressionParser(String expression, String regex)
    {
        this(expression, regexProgramFactory(regex));
    }

    public ExpressionParser(String expression, Pattern pattern)
    {
        this.expression = expression;
        int covered = 0;
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find())
        {
            if (matcher.end() == matcher.start())
                continue;
            tokens.add(matcher.group());
            covered += matcher.end() - matcher.start();
        }
        missedCharacterCount = expression.length() - covered;
    }

    /**
     * @return the compiled pattern of the regular expression; patterns are compiled once
     */
    public static Pattern regexProgramFactory(String regex)
    {
        Pattern pattern = compiledPatterns.get(regex);
        if (pattern == null)
        {
            pattern = Pattern.compile(regex);
            compiledPatterns.put(regex, pattern);
        }
        return pattern;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * @return the number of characters of the expression that no token covers
     */
    public int getMissedCharacterCount()
    {
        return missedCharacterCount;
    }

    public List<String> getMatchedTokens()
    {
        return Collections.unmodifiableList(tokens);
    }

    public boolean hasNext()
    {
        return index + 1 < tokens.size();
    }

    /**
     * Moves to the next token.
     *
     * @return the raw token
     * @throws NoSuchElementException when there are no more tokens
     */
    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        index++;
        return tokens.get(index);
    }

    private String rawCurrent()
    {
        if (index < 0)
            throw new IllegalStateException("next() was not called");
        return tokens.get(index);
    }

    public boolean currentIsPageLocalPrimitive()
    {
        return isPageLocalPrimitive(rawCurrent());
    }

    /**
     * @return whether the current token is a core reference <code>$path$</code>
     */
    public boolean currentIsPrimitive()
    {
        String token = rawCurrent();
        return token.length() > 2 && token.startsWith("$") && token.endsWith("$") && !isPageLocalPrimitive(token);
    }

    public boolean currentIsGqlChecker()
    {
        String token = rawCurrent();
        return token.length() > 4 && token.startsWith("??") && token.endsWith("??");
    }

    private static boolean isPageLocalPrimitive(String token)
    {
        return token.length() > 4 && token.startsWith("$$") && token.endsWith("$$");
    }

    /**
     * @return the path or id of the current reference or check, else the current token
     */
    public String getCurrent()
    {
        String token = rawCurrent();
        if (currentIsPageLocalPrimitive() || currentIsGqlChecker())
            return token.substring(2, token.length() - 2);
        if (currentIsPrimitive())
            return token.substring(1, token.length() - 1);
        return token;
    }

    /**
     * @return whether the whole expression is one page-local primitive <code>$$id$$</code>
     */
    public boolean isSinglePageLocalPrimitive()
    {
        return missedCharacterCount == 0 && tokens.size() == 1 && isPageLocalPrimitive(tokens.get(0));
    }

    /**
     * @return whether the text holds a reference, page-local primitive or check, so that it must
     *         be evaluated rather than shown as it is
     */
    public static boolean doesPathContainExpressions(String text)
    {
        if (text == null)
            return false;
        ExpressionParser parser = new ExpressionParser(text, PAGE_LOCAL_REXP + "|" + PRIMITIVE_REXP + "|" + GQL_CHECKER_REXP);
        return parser.hasNext();
    }

    /**
     * @return whether the whole text is one page-local primitive <code>$$id$$</code>
     */
    public static boolean doesPathContainSinglePageLocalPrimitive(String text)
    {
        return text != null && new ExpressionParser(text, primitiveExpressionRegEx).isSinglePageLocalPrimitive();
    }

    /**
     * A GQL path is one or more segments separated by single slashes, such as
     * <code>~equipment/.display-name</code> or <code>#zone_temp/present_value</code>; a segment holds
     * letters, digits and the marks of names, attributes and filters, with balanced brackets.
     */
    public static boolean isValidGQLExpression(String path)
    {
        if (path == null)
            return false;
        String trimmed = path.trim();
        if (trimmed.isEmpty() || !trimmed.equals(path))
            return false;
        String body = trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
        if (body.isEmpty() || body.endsWith("/"))
            return false;
        int depth = 0;
        for (int i = 0; i < body.length(); i++)
        {
            char c = body.charAt(i);
            if (c == '[')
                depth++;
            else if (c == ']' && --depth < 0)
                return false;
        }
        if (depth != 0)
            return false;
        for (String segment : body.split("/", -1))
        {
            if (segment.isEmpty() || !GQL_SEGMENT.matcher(segment).matches())
                return false;
        }
        return true;
    }

    /**
     * A BACnet path is <code>bacnet://device/type:instance/property</code>, the object part being
     * optional (a property of the device) and an array index in brackets allowed, for example
     * <code>bacnet://481641/bv:1/present-value</code>.
     */
    public static boolean isValidBACnetExpression(String path)
    {
        return path != null && BACNET_PATH.matcher(path).matches();
    }
}
