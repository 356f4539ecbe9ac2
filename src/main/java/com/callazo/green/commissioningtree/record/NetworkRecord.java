/*
 * Holds the editable network properties: names, notations, network number, media type and port
 * identifier. It also has flags for auto-generation, with the media types it allows, and for proxy
 * IP.
 */
package com.callazo.green.commissioningtree.record;

import java.util.List;

public class NetworkRecord {
    public String refName;
    public String displayName;
    public String notations;
    public Integer networkNumber;
    public String mediaType;
    public Integer portIdentifier;
    public Boolean autoGen;
    public Boolean allowProxyIp;
    public List<String> autoGenMediaTypes;
}
