package com.callazo.green.web.ajax.payload;

/**
 * This interface is used when the client is warping una copia of a 
 * a standard delivery payload type but due to the number of diviations
 * from the normal flow they cannot implement the extenders of the default
 * payloads that supply specific behaviors.  Instead they will supply 
 * this marker interface to tell the system that they definitely have 
 * not strayed from the safe zone, they are providing well-formed
 * XML in their message body.  It may be any string.  It must be parseable
 * into XML if it is used as input to an application component or it may be
 * just returned as-is if they are return a fragment of markup such as a 
 * snippet of new jscript of even a block of HTML.
 * <br>
 * If they implement this interface when they have a simple payload, it is important
 * to realize it is un-typed.  But the response handler may know that they insert their known
 * value (i.e. jscript fragment) into a pre-existing script or it may know that
 * it will be replacing there own specific div with the string.  That is the beauty
 * of this interface, it says "look ma no types".
 * 
 *
 */

public interface MessagePayloadableXmlStringInterface {
    /**
     * The string is parsed as XML when used as a request payload, so it must contain exactly one
     * root element there; returned fragments may be any text.
     */
    public String asXml();
}
