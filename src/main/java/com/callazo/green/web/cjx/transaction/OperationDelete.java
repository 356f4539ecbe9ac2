/*
 * Row change marked with action "deleted", either built fresh from ids or wrapped around a parsed
 * row element.
 */
package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

public class OperationDelete extends XmlChange
{
    public OperationDelete( Element nodeNode)
    {
        super(nodeNode);
    }
    public OperationDelete(String id, String cloneId)
    {
        super(id, "deleted", cloneId);
    }
}
