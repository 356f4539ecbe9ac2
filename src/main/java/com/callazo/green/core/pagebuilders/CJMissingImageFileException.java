package com.callazo.green.core.pagebuilders;

/**
 * An image a page needs (e.g. the logic background) cannot be found.
 */
public class CJMissingImageFileException extends InvalidGCPNodeException
{
    /**
     * An InvalidGCPNodeException subtype, which page builders already declare.
     */
    public CJMissingImageFileException(String message)
    {
        super(message);
    }
}
