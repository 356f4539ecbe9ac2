/*
 * Row change marked with action "added", either built fresh from ids or wrapped around a parsed
 * row element.
 */
package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

public class OperationAdd extends XmlChange
{
    public OperationAdd( Element nodeNode)
    {
        super(nodeNode);
    }
    public OperationAdd(String id, String cloneId)
    {
        super(id, "added", cloneId);
    }
}
