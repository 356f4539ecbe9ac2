package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;

/**
 * One source tree rule: a rule type, the parent microblock reference name (pattern) and the
 * child microblock reference name (or, for InterOp, a slash separated path).
 * Stored as the token "typeId:parentRef:childRef".
 */
public class Rule
{
    /**
     * Also splits the fields when parsing, so a reference name containing ':' gives a token that
     * fromToken rejects.
     */
    static final char SEPARATOR = ':';

    private final RuleType type;
    private final String parentRef;
    private final String childRef;

    public Rule(RuleType type, String parentRef, String childRef)
    {
        this.type = type;
        // Null becomes "" so that toToken, equals and hashCode never see null.
        this.parentRef = parentRef == null ? "" : parentRef;
        this.childRef = childRef == null ? "" : childRef;
    }

    public RuleType getType()
    {
        return type;
    }

    public String getParentRef()
    {
        return parentRef;
    }

    public String getChildRef()
    {
        return childRef;
    }

    /** @return the token this rule is stored as */
    public String toToken()
    {
        return type.getTypeId() + SEPARATOR + parentRef + SEPARATOR + childRef;
    }

    /** Parses a token written by toToken. */
    public static Rule fromToken(String token) throws CJDataValueException
    {
        // The limit -1 keeps trailing empty fields. "pollster:in_zone_:" gives three parts with an
        // empty child; without the limit it would give two and be rejected.
        String[] parts = token.trim().split(String.valueOf(SEPARATOR), -1);
        if (parts.length != 3)
            throw new CJDataValueException("Invalid source tree rule '" + token + "'");
        return new Rule(RuleType.fromId(parts[0]), parts[1], parts[2]);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Rule))
            return false;
        Rule other = (Rule) obj;
        return type == other.type && parentRef.equals(other.parentRef) && childRef.equals(other.childRef);
    }

    @Override
    public int hashCode()
    {
        // Equal rules give equal tokens, since each type has its own id, so this agrees with
        // equals.
        return toToken().hashCode();
    }

    @Override
    public String toString()
    {
        return toToken();
    }
}
