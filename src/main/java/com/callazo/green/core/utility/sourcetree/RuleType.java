package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;

/**
 * The kind of microblock that receives the data of a source tree rule.
 * POLLSTER: the parent equipment's input microblocks whose reference names start with the
 * parent pattern (e.g. "in_zone_" for "in_zone_1", "in_zone_2") each poll one child: a free one
 * gets the address of the child's microblock. INTEROP: the child point named by a slash
 * separated path gets the address of the parent equipment; there is no parent microblock.
 */
public enum RuleType
{
    /**
     * Declaration order is the order getRuleTypes offers and the order rules sort in. The type ids
     * are stored with saved rules and in SOURCE_RULES records, so changing one makes existing
     * rules unreadable (they are skipped).
     */
    POLLSTER("pollster", "Pollster", 256),
    INTEROP("interop", "InterOp", 524288);

    private final String typeId;
    private final String displayName;
    private final int protocol;

    RuleType(String typeId, String displayName, int protocol)
    {
        this.typeId = typeId;
        this.displayName = displayName;
        this.protocol = protocol;
    }

    /** @return the id stored with the rule and sent over the wire */
    public String getTypeId()
    {
        return typeId;
    }

    /** @return the display name */
    public String getString()
    {
        return displayName;
    }

    /** @return the protocol flag (as NodeType.getProtocol) of the equipment the rule applies to */
    public int getProtocol()
    {
        return protocol;
    }

    /** @return every rule type, in the order they are offered */
    public static RuleType[] getRuleTypes()
    {
        return values();
    }

    public static RuleType fromId(String typeId) throws CJDataValueException
    {
        for (RuleType type : values())
        {
            // Exact, case-sensitive match. A null id matches nothing and throws.
            if (type.typeId.equals(typeId))
                return type;
        }
        throw new CJDataValueException("Unknown source tree rule type '" + typeId + "'");
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
