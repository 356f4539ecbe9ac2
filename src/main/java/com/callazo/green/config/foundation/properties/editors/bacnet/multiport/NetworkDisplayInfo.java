/*
 * A mutable holder of a network's display name, network number and media type, shared by reference
 * with the router-network editor that updates its number and media type. Equality and hash code
 * are computed by reflection over every field, so they change whenever the network number or media
 * type changes.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.commbase.api.MediaType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class NetworkDisplayInfo {
    private String displayName;
    private int networkNumber;
    private MediaType mediaType;

    public NetworkDisplayInfo(String displayName, int networkNumber, MediaType mediaType) {
        this.displayName = displayName;
        this.networkNumber = networkNumber;
        this.mediaType = mediaType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setNetworkNumber(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    /**
     * Only MS/TP and ARCNET media have a MAC address to edit.
     */
    public boolean isMACEnabled(){
        return mediaType == MediaType.MS_TP || mediaType == MediaType.ARCNET;
    }

    @Override
    public boolean equals(Object o) {
        // reflectionEquals compares all non-transient fields, including the ones with setters. An
        // instance kept in a hash-based collection can no longer be found there after either
        // setter runs.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public boolean isMSTP() {
        return mediaType == MediaType.MS_TP;

    }

    public boolean isBACnetIP() {
        return mediaType == MediaType.BACNET_IP;
    }
}
