package com.callazo.green.web.cjx.xml;

/**
 * Common type of the templates, holding the bind type values.
 */
public interface Templatable
{
    /**
     * Values accepted in a template's 'bindtype' attribute.
     */
    String UNBOUND = "none";
    String NODE_BOUND = "node";
    String DELAYED_NODE_BOUND = "delayed" ;
}
