package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The registry of node types: for each node type number its name (the element name used in the
 * core XML files), its categories (a bit set; the protocol of a node type is one of its category
 * bits) and its merge family (node types that may replace one another when an equipment
 * definition is changed).
 * <p>
 * The table is read once from the class-path resource <code>nodetypes.properties</code> beside
 * this class. Its lines are <code>&lt;number&gt;=&lt;NAME&gt;|&lt;categories&gt;|&lt;merge family&gt;|&lt;other names&gt;</code>
 * (categories, merge family and other names optional, the merge family defaults to the number; the
 * other names, separated by "|", are names the node type is read by too, e.g. the element names of a
 * compiled control program) and
 * <code>category.&lt;NAME&gt;=&lt;bit value&gt;</code> for the category names.
 */
public final class NodeType
{
    /** Category bit of BACnet node types; also the value getProtocol returns for them. */
    public static final int PROTOCOL_BACNET = 256;
    /** Category bit of CMnet node types; also the value getProtocol returns for them. */
    public static final int PROTOCOL_CMNET = 524288;
    /** Category bit of CCN node types; also the value getProtocol returns for them. */
    public static final int PROTOCOL_CCN = 134217728;

    /**
     * getProtocol returns every protocol bit a node type has, so a type with two protocol bits
     * gets both ORed together.
     */
    private static final int PROTOCOL_MASK = PROTOCOL_BACNET | PROTOCOL_CMNET | PROTOCOL_CCN;

    private static final String RESOURCE = "nodetypes.properties";

    /**
     * A TreeMap, so iteration runs in increasing (signed) number order; getNodeTypes and
     * getAllNodeTypes rely on this.
     */
    private static final Map<Short, Entry> byNumber = new TreeMap<Short, Entry>();
    /**
     * Holds the main names and the other names, all upper case, in one namespace.
     */
    private static final Map<String, Entry> byName = new HashMap<String, Entry>();
    private static final Map<String, Integer> categoryByName = new LinkedHashMap<String, Integer>();

    /**
     * A failure here ends class initialisation, so every later use of NodeType fails as well.
     */
    static
    {
        load();
    }

    private NodeType()
    {
    }

    /**
     * Raised for a node type name or number that is not in the table.
     */
    public static class NodeTypeException extends CJException
    {
        public NodeTypeException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Raised for a category name that is not in the table.
     */
    public static class CategoryTypeException extends CJException
    {
        public CategoryTypeException(String msg)
        {
            super(msg);
        }
    }

    private static final class Entry
    {
        final short number;
        final String name;
        final int categories;
        final int mergeFamily;

        Entry(short number, String name, int categories, int mergeFamily)
        {
            this.number = number;
            this.name = name;
            this.categories = categories;
            this.mergeFamily = mergeFamily;
        }
    }

    private static void load()
    {
        Properties props = new Properties();
        // With no leading slash the resource is looked up in this class's package.
        try (InputStream in = NodeType.class.getResourceAsStream(RESOURCE))
        {
            if (in == null)
                throw new CJRuntimeException("Node type table " + RESOURCE + " is missing from the class path");
            props.load(in);
        }
        catch (IOException e)
        {
            throw new CJRuntimeException("Cannot read node type table " + RESOURCE, e);
        }

        // Properties keeps one value per key, so a number given on two lines keeps only one of
        // them.
        for (String key : props.stringPropertyNames())
        {
            String value = props.getProperty(key).trim();
            if (key.startsWith("category."))
            {
                // Integer.decode takes decimal, "0x" or "#" hex, and leading-zero octal; "0x100"
                // gives 256. A malformed value throws and stops loading.
                categoryByName.put(key.substring("category.".length()).toUpperCase(), Integer.decode(value));
                continue;
            }
            // The number must fit a short (-32768 to 32767), or loading stops.
            short number = Short.parseShort(key.trim());
            // The -1 limit keeps trailing empty fields, so "NAME||" has three parts and empty
            // fields take their defaults.
            String[] parts = value.split("\\|", -1);
            String name = parts[0].trim().toUpperCase();
            int categories = (parts.length > 1 && parts[1].trim().length() > 0) ? Integer.decode(parts[1].trim()) : 0;
            // With no merge family given, a node type is its own family.
            int mergeFamily = (parts.length > 2 && parts[2].trim().length() > 0) ? Integer.decode(parts[2].trim()) : number;
            Entry entry = new Entry(number, name, categories, mergeFamily);
            byNumber.put(number, entry);
            // A name may belong to one node type only, whether as its main name or as another
            // name; a clash stops loading.
            if (byName.put(name, entry) != null)
                throw new CJRuntimeException("Node type name " + name + " is used twice in " + RESOURCE);
            for (int i = 3; i < parts.length; i++)
            {
                String other = parts[i].trim().toUpperCase();
                if (other.length() > 0 && byName.put(other, entry) != null)
                    throw new CJRuntimeException("Node type name " + other + " is used twice in " + RESOURCE);
            }
        }
    }

    /**
     * @return the name of a node type, or its number as text when it has no entry
     */
    public static String toString(short nodeType)
    {
        Entry entry = byNumber.get(nodeType);
        // toNodeType does not accept this text back, because a number is only accepted when it has
        // an entry.
        return entry == null ? Short.toString(nodeType) : entry.name;
    }

    public static String toString(int nodeType)
    {
        // The int is cut to a short, so 65537 is looked up as 1.
        return toString((short) nodeType);
    }

    /**
     * @param name a node type name (any case) or number
     * @return the node type number
     */
    public static short toNodeType(String name) throws NodeTypeException
    {
        if (name == null)
            throw new NodeTypeException("No node type given");
        String key = name.trim().toUpperCase();
        Entry entry = byName.get(key);
        // The retry only turns underscores into hyphens, so "A_B" also finds "A-B"; hyphens are
        // never turned into underscores.
        if (entry == null)
            entry = byName.get(key.replace('_', '-'));
        if (entry != null)
            return entry.number;
        try
        {
            short number = Short.parseShort(key);
            if (byNumber.containsKey(number))
                return number;
        }
        catch (NumberFormatException e)
        {
            // not a number either
        }
        throw new NodeTypeException("Unknown node type \"" + name + "\"");
    }

    /**
     * @return true for a node type in the table
     */
    public static boolean isValid(short nodeType)
    {
        return byNumber.containsKey(nodeType);
    }

    /**
     * @return the category bits of a node type; 0 when it has no entry
     */
    public static int getCategories(short nodeType)
    {
        Entry entry = byNumber.get(nodeType);
        return entry == null ? 0 : entry.categories;
    }

    /**
     * @param category one or more category bits
     * @return true when the node type has every bit of the category
     */
    public static boolean isInCategory(short nodeType, int category)
    {
        // Category 0 is true for every node type, unknown ones included. 0x101 needs both bit 256
        // and bit 1.
        return (getCategories(nodeType) & category) == category;
    }

    public static boolean isInCategory(int nodeType, int category)
    {
        return isInCategory((short) nodeType, category);
    }

    /**
     * @return the protocol category bit of a node type (BACnet 256, CMnet 524288, CCN 134217728),
     *         0 for a node type of no protocol
     */
    public static int getProtocol(short nodeType)
    {
        return getCategories(nodeType) & PROTOCOL_MASK;
    }

    /**
     * @return the merge family of a node type; node types of one family may replace one another
     */
    public static int getMergeFamily(short nodeType)
    {
        Entry entry = byNumber.get(nodeType);
        // An unknown node type is its own family.
        return entry == null ? nodeType : entry.mergeFamily;
    }

    /**
     * @param name a category name (any case) or a number
     * @return the category bits
     */
    public static int toCategory(String name) throws CategoryTypeException
    {
        if (name == null)
            throw new CategoryTypeException("No category given");
        String key = name.trim().toUpperCase();
        Integer bits = categoryByName.get(key);
        if (bits == null)
            bits = categoryByName.get(key.replace('_', '-'));
        if (bits != null)
            return bits;
        try
        {
            // A number is accepted without checking the table, so "0x100" gives 256 even if no
            // category name has that value.
            return Integer.decode(key);
        }
        catch (NumberFormatException e)
        {
            throw new CategoryTypeException("Unknown category \"" + name + "\"");
        }
    }

    /**
     * @return the node types that have every bit of the category, in increasing order
     */
    public static short[] getNodeTypes(int category)
    {
        return getNodeTypes(new int[] { category });
    }

    /**
     * @return the node types that have every bit of one of the categories of the array
     */
    public static short[] getNodeTypes(int[] categories)
    {
        List<Short> result = new ArrayList<Short>();
        for (Entry entry : byNumber.values())
        {
            for (int category : categories)
            {
                // All bits are needed within one array element; across elements one match is
                // enough, and break lists each node type once.
                if ((entry.categories & category) == category)
                {
                    result.add(entry.number);
                    break;
                }
            }
        }
        short[] types = new short[result.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = result.get(i);
        return types;
    }

    /**
     * @return every node type number in the table, in increasing order
     */
    public static List<Short> getAllNodeTypes()
    {
        return Collections.unmodifiableList(new ArrayList<Short>(byNumber.keySet()));
    }

    /**
     * Names the category bits of a category value, for debugging displays, e.g.
     * "8448 (EQUIPMENT, BACNET)"; bits without a name are shown as numbers.
     */
    public static String getCategoriesForDebugPurposes(int categories)
    {
        StringBuilder buf = new StringBuilder();
        int named = 0;
        for (Map.Entry<String, Integer> entry : categoryByName.entrySet())
        {
            int bits = entry.getValue();
            // Only single-bit names are used, so a name covering several bits cannot repeat bits
            // already named.
            if (Integer.bitCount(bits) == 1 && (categories & bits) != 0)
            {
                if (buf.length() > 0)
                    buf.append(", ");
                buf.append(entry.getKey());
                named |= bits;
            }
        }
        int rest = categories & ~named;
        for (int bit = 0; bit < 32; bit++)
        {
            if ((rest & (1 << bit)) != 0)
            {
                if (buf.length() > 0)
                    buf.append(", ");
                // Unnamed bits print as their value; bit 31 prints as -2147483648.
                buf.append(1 << bit);
            }
        }
        return categories + " (" + buf + ")";
    }
}
