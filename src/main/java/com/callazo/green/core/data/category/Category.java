package com.callazo.green.core.data.category;

/**
 * Indicates a category of node types.
 * <p>
 * Data is organized by numeric <i>node types</i>, and related node types are grouped into <i>categories</i>.
 * Within this API, a category of node types is represented by this interface.
 * See the categories named in {@link com.callazo.green.core.data.category.TrendCategory}.
 * @see com.callazo.green.core.data.category.TrendCategory
 *
 */
public interface Category
{
    /**
     * Gets an array of all the node types in this category.
     * @return an array of node types
     */
    short[] getNodeTypes();

    /**
     * Does this category contain the given node type?
     * @param nodeType The node type to check
     * @return true if node type is found in the category
     */
    boolean contains(short nodeType);
}
