package com.callazo.green.core.proxy;


/**
 * Proxy of an alarm template kept as a category node in a template folder (older form).
 */
public class ProxyEventTemplateV1 extends ProxyEventTemplate
{
    static final String[] xmlElementNames = { "EVENT-TEMPLATE" };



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
