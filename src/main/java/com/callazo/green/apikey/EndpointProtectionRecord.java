/*
 * Permissions for one endpoint pattern: which of four HTTP verbs a key may use there.
 */
package com.callazo.green.apikey;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EndpointProtectionRecord {

    public String endpointPattern;
    public boolean allowGet;
    public boolean allowPut;
    public boolean allowPost;
    public boolean allowDelete;
}
