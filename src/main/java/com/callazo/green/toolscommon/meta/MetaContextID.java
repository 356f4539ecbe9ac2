package com.callazo.green.toolscommon.meta;

/**
 * The kinds of meta microblocks: the protocol mapping contexts attached to a control program or a
 * microblock (BACnet, N2, Modbus, LonWorks...) and the two meta types of a meta microblock
 * definition. Each has the number written as its context id or meta type in compiled files, the
 * reference name of its definition in the library, and the short name of its context node.
 */
public enum MetaContextID
{
    /**
     * The numbers are written to compiled files and must keep their values. Names and short names
     * must stay unique, because the lookups return the first match.
     */
    META_PROTOCOL_MAPPING(1, "META_PROTOCOL_MAPPING", "protocol_mapping"),
    META_MB_ENHANCEMENT(2, "META_MB_ENHANCEMENT", "mb_enhancement"),
    PM_INDEX_LIST(10, "PMT_pm_index", "pm_index"),
    REINIT(11, "PMT_reinit", "reinit"),
    JUMPER(12, "PMT_jumper", "jumper"),
    BACNET(20, "PMT_bacnet", "bacnet"),
    N2(21, "PMT_n2", "n2"),
    MODBUS(22, "PMT_modbus", "modbus"),
    LON_SNVT(30, "PMT_lon_snvt", "lon_snvt"),
    LON_ELEMENT(31, "PMT_lon_element", "lon_element"),
    LON_PROG_ID(32, "PMT_lon_program_id", "lon_program_id"),
    LON_SELF_DOC_STR(33, "PMT_lon_self_doc_str", "lon_self_doc_str");

    private final long id;
    private final String name;
    private final String shortName;

    MetaContextID(long id, String name, String shortName)
    {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
    }

    public long getId()
    {
        return id;
    }

    /**
     * @return the reference name of the definition of this context in the library
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name of the context node, without the trailing index
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @return the context of that id, or null
     */
    public static MetaContextID get(long id)
    {
        // A linear search over a dozen constants. An unknown id gives null rather than an
        // exception.
        for (MetaContextID contextID : values())
            if (contextID.id == id)
                return contextID;
        return null;
    }

    /**
     * @return the context whose definition has that reference name, or null
     */
    public static MetaContextID get(String name)
    {
        // A null name matches nothing and gives null.
        for (MetaContextID contextID : values())
            if (contextID.name.equals(name))
                return contextID;
        return null;
    }

    /**
     * @return the context of that short name, or null
     */
    public static MetaContextID getByShortName(String shortName)
    {
        for (MetaContextID contextID : values())
            if (contextID.shortName.equals(shortName))
                return contextID;
        return null;
    }

    /**
     * Gives the reference name, so BACNET prints as "PMT_bacnet"; name() still gives "BACNET".
     */
    public String toString()
    {
        return name;
    }
}
