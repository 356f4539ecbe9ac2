package com.callazo.green.core.data.category;

/**
 * The categories of trend system trends.
 * Trend Categories are {@link com.callazo.green.core.data.category.Category} instances, and as such represent a
 * group of related node types.
 * <p>
 * Convenience methods to test node types against categories of interest:
 * <ul>
 *     <li>{@link #isTrend(short)}</li>
 *     <li>{@link #isBACnetTrend(short)}</li>
 *     <li>{@link #isCMnetTrend(short)}</li>
 *     <li>{@link #isDatabaseTrend(short)}</li>
 * </ul>
 * @see com.callazo.green.core.data.category.Category
 */
public abstract class TrendCategory
{
    /**
     * Passed as the lookup argument for the "trendCategory" bean, so these strings must match what
     * that bean accepts.
     */
    static final String ALL_CATEGORY_NAME = "all";
    static final String BACNET_CATEGORY_NAME = "bacnet";
    static final String CMNET_CATEGORY_NAME = "cmnet";
    static final String DATABASE_CATEGORY_NAME = "database";

    /**
     * All EMS trends.
     */
    public static final Category ALL = new DelegatingTrendCategory(ALL_CATEGORY_NAME);

    /**
     * EMS BACnet trends
     */
    public static final Category BACNET = new DelegatingTrendCategory(BACNET_CATEGORY_NAME);

    /**
     * EMS CMnet trends
     */
    public static final Category CMNET = new DelegatingTrendCategory(CMNET_CATEGORY_NAME);

    /**
     * EMS Database trends
     */
    public static final Category DATABASE = new DelegatingTrendCategory(DATABASE_CATEGORY_NAME);

    /**
     * @param nodeType
     * @return True if the given node type is one of the EMS trends.
     */
    public static boolean isTrend(short nodeType)
    {
        return ALL.contains(nodeType);
    }

    /**
     * @param nodeType
     * @return True if the given node type is one of the EMS BACnet trends.
     */
    public static boolean isBACnetTrend(short nodeType)
    {
        return BACNET.contains(nodeType);
    }

    /**
     * @param nodeType
     * @return True if the given node type is one of the EMS CMnet trends.
     */
    public static boolean isCMnetTrend(short nodeType)
    {
        return CMNET.contains(nodeType);
    }

    /**
     * @param nodeType
     * @return True if the given node type is one of the EMS Database trends.
     */
    public static boolean isDatabaseTrend(short nodeType)
    {
        return DATABASE.contains(nodeType);
    }
}
