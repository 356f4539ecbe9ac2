package com.callazo.green.core.proxy;


/**
 * Proxy of an alarm template node (node type 52).
 */
public class ProxyEventTemplateV2 extends ProxyEventTemplate
{
    static final String[] xmlElementNames = { "EVENT-TEMPLATE-V2" };



    /**
     * This is the same tree type as the other event templates, so V1 and V2 templates sort
     * together in paste order.
     */
    @Override
    public int getTreeType()
    {
        return 8;
    }

    @Override
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }
}
