/*
 * Wraps a parsed row whose action names a change reason.
 */
package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

class OperationChangeReason extends XmlChange
{
    OperationChangeReason( Element rowNode)
    {
        super(rowNode);
    }
}
