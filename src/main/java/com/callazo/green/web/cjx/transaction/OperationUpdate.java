/*
 * Row change marked with action "updated", either built fresh from ids or wrapped around a parsed
 * row element.
 */
package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

public class OperationUpdate extends XmlChange
{
    public OperationUpdate( Element nodeNode)
    {
        super(nodeNode);
    }
    public OperationUpdate(String id, String cloneId)
    {
        super(id, "updated", cloneId);
    }
}
