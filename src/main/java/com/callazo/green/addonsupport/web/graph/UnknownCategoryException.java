package com.callazo.green.addonsupport.web.graph;

/**
 * An exception of this type is thrown if {@link GraphManager#getTrendCategory(com.callazo.green.addonsupport.web.UserContext, String)}
 * is called with a name that does not correspond to any known Category.
 *
 *
 */
public class UnknownCategoryException extends Exception {
    /**
     * Thrown when a category reference name is not known.
     */
    public UnknownCategoryException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying cause of the failed lookup.
     */
    public UnknownCategoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
