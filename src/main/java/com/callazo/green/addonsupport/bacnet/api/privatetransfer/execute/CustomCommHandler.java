/*
 * Declares a lookup that returns a list of strings for an object URI.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import java.util.List;

public interface CustomCommHandler
{
    List<String> getProperties(String objectURI);
}
