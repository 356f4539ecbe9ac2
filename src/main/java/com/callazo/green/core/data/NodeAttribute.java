package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Attribute descriptor with a static registry. Every constructor takes the next id and registers
 * the instance in the lists, the id cache and the name map. A duplicate id, name or key ends the
 * process with System.exit(1).
 */
public class NodeAttribute
{
    private static final CJTrace trace = new CJTrace(NodeAttribute.class);

    /**
     * Maximum data length (used for fixed-length string validation)
     */
    public static final int DEFAULT_MAX_LENGTH = 1024;
    /* Attribute bit flags */
    /**
     * Name or value field (not an attribute flag).
     * This bit should not be used for attributes that are not name or value fields to ensure that all name/value
     * attributes will be grouped together.
     * @see #isPrimary
     */
    public static final int IS_PRIMARY         =        0x01;
    /** This attribute is not stored. */
    public static final int IS_NOT_STORED      =        0x02;
    /**
     * Attribute can have language extended versions.
     */
    public static final int IS_EXTENSIBLE      =        0x04;
    /**
     * Attribute represents a bit flag.
     * @see #getDbFlagBit
     */
    public static final int IS_FLAG            =        0x08;
    /** This flag indicates that this is an attribute used only in the database - not maintained in memory. */
    public static final int IS_DB              =        0x10;
    /**
     * Tested by isNotAudited. Like the other flags, it is one bit and combines with them.
     */
    public static final int IS_NOT_AUDITED     =        0x20;

    /** handler type index into the handler maps */
    public static final int HANDLER_POST_WRITE = 0;

    /**
     * Length of handlerMap, so handler type indexes must be below it; only HANDLER_POST_WRITE (0)
     * fits.
     */
    private static final int MAX_HANDLER_TYPE = 1;

    private String attrName;
    private String attrKey;
    private int maxLength;
    private int isFlags;
    private int dbFlagBit;
    private short uiType;
    private String langString;
    private NodeAttribute baseAttribute;
    private short attrId;

    /**
     * Growth step for idCache. It must be positive, or the array would not grow when ids reach its
     * length.
     */
    private static final int attrArrayGrowSize = 20; // must be > 0 !!
    private static List all = new ArrayList();
    private static List extensible = new ArrayList();
    private static List core = new ArrayList();
    private static List misc = new ArrayList();
    private static List extendList = new ArrayList();
    private static List flags = new ArrayList();
    /**
     * Indexed by attribute id and grown by attrArrayGrowSize when needed; for example, id 300
     * grows it from 300 to 320 slots.
     */
    private static NodeAttribute idCache[] = new NodeAttribute[300]; // Just a base initial size
    /**
     * Names and keys share this one map. Names and non-flag keys are stored lowercased, and flag
     * keys keep their case.
     */
    private static Map nameMap = new HashMap(600);
    private static Map[] handlerMap = new Map[MAX_HANDLER_TYPE];
    /**
     * Starting at 1 keeps slot 0 of idCache empty, so id 0 never resolves to an attribute.
     */
    private static short nextId = 1;    // attrId = 0 is never a valid id!

    /**
     * Construct an attribute with the default data length (1024).
     *
     * @param newAttrName - Name of this attribute (used case-insensitive)
     * @param newUiType A unique int identifying the type of UI that should render this attribute.
     */
    protected NodeAttribute(String newAttrName, short newUiType)
    {
        this(newAttrName, newAttrName, 0, newUiType, 0);
    }

    protected NodeAttribute(String newAttrName, String refName)
    {
        this(newAttrName, refName, 0, (short) 407, 0);
    }

    /**
     * Construct an attribute with the default data length (1024).
     *
     * @param newAttrName - Name of this attribute (used case-insensitive)
     * @param newUiType A unique int identifying the type of UI that should render this attribute.
     */
    protected NodeAttribute(String newAttrName, String refName, short newUiType)
    {
        this(newAttrName, refName, 0, newUiType, 0);
    }

    protected NodeAttribute(String newAttrName, int newFlags, short newUiType, int newDbFlagBit)
    {
        this(newAttrName, newAttrName, newFlags, newUiType, newDbFlagBit);
    }

    protected NodeAttribute(String newAttrName) {
        this(newAttrName, newAttrName, 0, (short) 407, 0);
    }

    /**
     * construct an attribute with the given flag bits and the default maximum data length.
     * 
     * @param newAttrName Name of this attribute (used case-insensitive)
     * @param newFlags one or more of the attribute flag bits defined in public static final int in this class.
     * @param newUiType A unique int identifying the type of UI that should render this attribute.
     * @param newDbFlagBit for flag values only!! else zero/
     */
    protected NodeAttribute(String newAttrName, String refName, int newFlags, short newUiType, int newDbFlagBit)
    {
        if(trace.verbose)
            trace.info("new attribute: " + newAttrName);
        attrName = newAttrName;
        attrKey = refName;

        isFlags = newFlags;
        dbFlagBit = newDbFlagBit;
        uiType = newUiType;
        baseAttribute = null;  // base has no base

        // Ids follow construction order, so the order attributes are created decides their ids.
        attrId = nextId++;
        maxLength = DEFAULT_MAX_LENGTH;

        langString = null;
        // Must come last, because registration reads the flags, id, name and key set above.
        init(isPrimary());
    }

    /**
     * construct a variable-length (max-len stored) attribute with the given flag bit and given the maximum data length.
     * 
     * @param newAttrName Name of this attribute (used case-insensitive)
     * @param maxLength maximum length of the attribute data
     * @param newFlags one or more of the attribute flag bits defined in public static final int in this class.
     * @param newUiType A unique int identifying the type of UI that should render this attribute.
     * @param newDbFlagBit for flag values only!! else zero/
     */

	protected NodeAttribute(String newAttrName, String refName, int newFlags, short newUiType, int newDbFlagBit, int maxLength)
	{
        this(newAttrName, refName, newFlags, newUiType, newDbFlagBit);
        this.maxLength = maxLength;
    }

    protected NodeAttribute(String newAttrName, String refName, NodeAttribute handledNa, int handledType) {
        this(newAttrName, refName, 0, (short) 407, 0);
        if(handlerMap[handledType] == null) {
            // Orders by id, so each attribute is its own key. The difference of two shorts cannot
            // overflow an int.
            handlerMap[handledType] = new TreeMap(new Comparator() { // attribute ID is basically a safe hash
                @Override
                public int compare(Object o1, Object o2) {
                    return ((NodeAttribute)o1).getId() - ((NodeAttribute)o2).getId();
                }
            });
        }
        // create handler map info
        handlerMap[handledType].put(handledNa, this);
    }

    protected NodeAttribute(NodeAttribute template, String language)
    {
        attrName = template.attrName + "_" + language;
        attrKey = template.attrKey + "_" + language;

        // Only IS_NOT_STORED carries over. Extended attributes are never primary, extensible or
        // flags, and keep UI type 0 and db flag bit 0.
        isFlags = template.isFlags & IS_NOT_STORED;
        baseAttribute = template;

        attrId = nextId++;
        maxLength = DEFAULT_MAX_LENGTH;

        if(trace.verbose)
            trace.info("new extended attribute: " + attrName);
    
        // Listed in extendList so lookups by base and language can find it.
        extendList.add(this);

        langString = language;
        init(false); // can not be primary -- or ...
    }

    private void init(boolean isPrimary) {   
        if (isPrimary)
            core.add(this);
        else
            misc.add(this);

        if ((isFlags & IS_EXTENSIBLE) != 0)
            extensible.add(this);
        all.add(this);
        boolean attrIsFlag = (isFlags & IS_FLAG) != 0;
        if (attrIsFlag)
            flags.add(this);

        // One growth step is enough, because ids rise by one at a time.
        if(attrId >= idCache.length) {
            NodeAttribute[] tmpIdCache = new NodeAttribute[idCache.length + attrArrayGrowSize];
            System.arraycopy(idCache, 0, tmpIdCache, 0, idCache.length);
            idCache = tmpIdCache;
        }
        // check for uniqueness
        if(idCache[attrId] != null) {
            System.err.println("**************** duplicate attr id " + attrId + " ************* ");
            System.exit(1);
        }
        // Add to the cache and the hash map	
        idCache[attrId] = this;
        // Names must be unique ignoring case.
        Object dupName = nameMap.put(attrName.toLowerCase(), this);
        if (dupName != null) {
            System.err.println("**************** duplicate attr name " + attrName + " ************* ");
            System.exit(1);
        }
        Object dupKey = null;
        if(attrIsFlag)
            dupKey = nameMap.put(attrKey, this); // Flags have case-sensitive keys
        else
            dupKey = nameMap.put(attrKey.toLowerCase(), this); // non-flag keys are case-insensitive

        //don't report duplicate if key is * or the same as the name.
        if (dupKey != null && dupKey != this && !attrKey.equals("*") && !attrKey.equals(attrName)) {
            System.err.println("**************** duplicate attr key " + attrKey + " ************* ");
            System.exit(1);
        }
    }

    /**
     * Returns the size of the attribute ID table.
     * @return the total number of possible assigned attribute IDs.
     */
    public static int getMaxAttributeNumber() {
        // Includes empty slots, so this is capacity, not the number of registered attributes.
        return idCache.length;
    }

    @Override
    public final String toString()
    {
        return attrName;
    }

    @Override
    public final int hashCode()
    {
        // Ids are unique among live attributes. equals(Object) is not overridden, so map lookups
        // go by identity.
        return attrId;
    }

    public final short getId()
    {
        return attrId;
    }

    public final int getMaxLength()
    {
        return maxLength;
    }

    public final String getKey()
    {
        return attrKey;
    }

    /**
     * Check if this attribute has the given attribute name (case insensitive)  *
     */
    public final boolean equals(String testAttr)
    {
        return testAttr.equalsIgnoreCase(attrName);
    }

    public final boolean isPrimary()
    {
        return (isFlags & IS_PRIMARY) != 0;
    }

    public final boolean isStored() {
        return (isFlags & IS_NOT_STORED) == 0;
    }

    /**
     * @return true if this attribute can have language extended versions.
     */
    public final boolean isExtensible() {
        return (isFlags & IS_EXTENSIBLE) != 0;
    }

    public final boolean isFlag()
    {
        return (isFlags & IS_FLAG) != 0;
    }

    public final boolean isDb()
    {
        return  (isFlags & IS_DB) != 0;
    }

    public final boolean isNotAudited() {
        return (isFlags & IS_NOT_AUDITED) != 0;
    }

    public final boolean isExtendedInstance() {
        return baseAttribute != null;
    }

    public final short getUiType() {
        return uiType;
    }

    /**
     * Get the bit number of the flags bit field that corresponds to the flag bit for this attribute.
     * @return the bit number.
     */
    public final int getDbFlagBit()
    {
        return dbFlagBit;
    }

    public final NodeAttribute getBaseAttribute()
    {
        return baseAttribute;
    }

    public final String getLanguage() {
        return langString;
    }

    public static List  getCoreAttributes()  {
        return core;
    }

    /**
     * These are the non-primary attributes, including the language extended ones.
     * @return the non-primary attributes.
     */
    public static List  getMiscAttributes()  {
        return misc;
    }

    public static List  getAllAttributes() {
        return all;
    }

    public static List getAllFlags() {
        return flags;
    }

    /**
     * Attribute ID lookup - null if attribute has been removed!
     */
    public static NodeAttribute lookup(short id)
    {
        // Negative or out-of-range ids give null instead of throwing.
        if(id >= 0 && id < idCache.length)
            return idCache[id];
        else
            return null;
    }

    /**
     * Case insensitive attribute names are inserted in-lower-case, case sensitive keys are left as-is. This
     * enables flags to be case sensitive, and attribute names to be case insensitive.
     */
    public static NodeAttribute lookup(String attrName) {
        return lookup(attrName, false);
    }

    public static NodeAttribute lookup(String attrName, boolean ignoreActiveLangs)
    {
        // The exact match comes first, which is how case-sensitive flag keys are found. The
        // lowercase retry then finds names and other keys.
        NodeAttribute na = (NodeAttribute) nameMap.get(attrName);
        if (na == null && attrName != null)    // else look it up as case-insensitive
            na = (NodeAttribute) nameMap.get(attrName.toLowerCase());
        if(na == null && ignoreActiveLangs) {
            int idx;
            // Splits at the first underscore. For example, "name_fr_CA" gives base "name" and
            // language "fr_CA".
            if((idx = attrName.indexOf('_')) != -1) {
                // attempt to find extension
                NodeAttribute baseNA = lookup(attrName.substring(0, idx));
                if(baseNA != null) {
                    String lang = attrName.substring(idx+1);
                    return lookup(baseNA, lang, true);
                }
            }
        }
        return na;
    }

    /**
     * Look up the localized, language extended, version of an extensible, base attribute. Looks up only extensions
     * for an active language.
     *
     * @param base The base version of the attribute to lookup
     * @param loc identifies the language to use
     * @return attribute or NULL if the attribute does not exist or the base is not extensible
     */
    public static NodeAttribute lookup(NodeAttribute base, Locale loc) {
        return lookup(base, loc.toString());
    }

    /**
     * Look up the localized, language extended, version of an extensible, base attribute. Looks up only extensions
     * for an active language.
     *
     * @param base The base version of the attribute to lookup
     * @param lang identifies the language to use
     * @return attribute or NULL if the attribute does not exist or the base is not extensible
     */
    public static NodeAttribute lookup(NodeAttribute base, String lang)
    {
        return lookup(base, lang, false);
    }

    public static NodeAttribute lookup(NodeAttribute base, String lang, boolean ignoreActiveLangs) {
        if((base.isFlags & IS_EXTENSIBLE) == 0) // Is this extensible
            return null;

        // Locale.UK is "en_GB", which is looked up as "en_INT".
        final String useLang = lang.equals(Locale.UK.toString()) ? "en_INT" : lang;

        // Unless ignoreActiveLangs is set, only English, "default" and active languages are
        // returned.
        if(!ignoreActiveLangs                                                    // if true the behavior is to do whatever it takes to find an extended attribute
                && !useLang.equals(LanguageManager.ENGLISH_LANG_INFO.getLangExt())     // if this is the english language this version is always available
                && !useLang.equalsIgnoreCase("default")
                && !CoreLanguageManager.getCoreLanguageManager().isActiveLanguage(useLang))    // only support active languages
            return null;

        NodeAttribute attribute = null;
        final int size = extendList.size();
        // slow search for this instance! Think of something better later
        for (int i = 0; i < size; i++) {
            NodeAttribute curAttr = (NodeAttribute) extendList.get(i);
            if (curAttr.baseAttribute == base && useLang.equalsIgnoreCase(curAttr.langString)) {
                attribute = curAttr;
                break;
            }
        }

        if(attribute == null && ignoreActiveLangs) {     // did not find it but allow any language.. we need to create it
            if(trace.general)
                trace.info("Creating new language extended attributes for language " + useLang);
            createLanguageAttributes(useLang);
            if(base == CoreNode.DISPLAY_NAME)
                return lookup(base, useLang, true);  // now that the attr exists go get it
        }

        return attribute;
    }


    public static NodeAttribute findHandlerForAttribute(NodeAttribute na, int handlerType) {
        Map map = handlerMap[handlerType];
        if(map == null) {
            return null;
        }
        NodeAttribute handlerNa = (NodeAttribute) map.get(na);
        // Extended instances fall back to the handler registered for their base.
        if(handlerNa == null && na.isExtendedInstance()) {
            handlerNa = (NodeAttribute) map.get(na.getBaseAttribute());
        }
        return handlerNa;
    }

    public static List findAllExtensions(NodeAttribute base)
    {
        // create the empty list
        final List list = new ArrayList();
        // slow search for these instances!
        final int size = extendList.size();
        for (int i = 0; i < size; i++)  {
            NodeAttribute n = (NodeAttribute) extendList.get(i);
            if (n.baseAttribute == base)
                list.add(n);
        }
        return list;
    }

    public static NodeAttribute[] expandListByExtensions(NodeAttribute[] set)
    {
        final List list = new ArrayList(set.length + extensible.size());
        // add the set to the list
        for(int i = 0; i < set.length; i++) {
            // Extensible entries are replaced by their extensions, not kept beside them. One with
            // no extensions drops out of the result.
            if (set[i].isExtensible())
                list.addAll(findAllExtensions(set[i]));
            else
                list.add(set[i]);
        }
        // copy the list to a new array
        final int size = list.size();
        final NodeAttribute[] rval = new NodeAttribute[size];
        for(int i = 0; i < size; i++)
            rval[i] = (NodeAttribute) list.get(i);
        // Done
        return rval;
    }

    /**
     * Creates the set of extensible attribute for the specified language. Does nothing if
     * it already exists.
     *
     * @param language The language to add.
     */
    public static void createLanguageAttributes(String language) {
        final int size = extendList.size();
        // slow search for this instance!
        for (int i = 0; i < size; i++) {
            NodeAttribute curAttr = (NodeAttribute) extendList.get(i);
            // Only DISPLAY_NAME gets an extension here, and its presence marks the language as
            // already created.
            if(curAttr.baseAttribute == CoreNode.DISPLAY_NAME && language.equalsIgnoreCase(curAttr.langString))
                return; // Already exists - ignore.
        }
        if(language.equals("zh_tw")) { // special cases
            language = "zh_TW";
        }

        new NodeAttribute(CoreNode.DISPLAY_NAME, language);
    }



    static void removeLanguageAttributes() {
        if(!all.isEmpty()) {
            Iterator it = all.iterator();
            while(it.hasNext()) {
                NodeAttribute attribute = (NodeAttribute) it.next();
                // Extensions for "default" survive. All others are removed from every registry so
                // their ids can be reused.
                if(attribute.isExtendedInstance() && !attribute.getLanguage().equals("default")) {
                    it.remove();
                    misc.remove(attribute);
                    extendList.remove(attribute);
                    idCache[attribute.getId()] = null;
                    nameMap.remove(attribute.attrName.toLowerCase());
                    nameMap.remove(attribute.attrKey.toLowerCase());
                }
            }
            // Now trim nextId to account for removed extended attributes
            while(idCache[nextId - 1] == null) {
                nextId--;
            }
        }
    }

}
