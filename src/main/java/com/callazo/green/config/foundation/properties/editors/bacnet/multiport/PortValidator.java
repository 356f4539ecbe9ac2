/*
 * Provides pairwise checks that tell whether two networks, each given as a media type and a port
 * string, clash. Ports are compared with Objects.equals, so two null ports count as equal.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.commbase.api.MediaType;

import java.util.Objects;

public class PortValidator
{
    /**
     * Returns true if two networks have the same port and media type.
     */
    boolean hasSameMediaTypeAndPort(MediaType mediaType1, String portNumber1, MediaType mediaType2, String portNumber2)
    {
        return (mediaType1 == mediaType2) && Objects.equals(portNumber1, portNumber2);
    }

    boolean hasMediaTypeWithSamePhysicalPortAndSamePort(MediaType mediaType1, String portNumber1,
                                                        MediaType mediaType2, String portNumber2)
    {
        // Matches only an ARCNET and MS/TP pair, in either order, on the same port. Two networks
        // of the same type never match here.
        return ((mediaType1 == MediaType.ARCNET && mediaType2 == MediaType.MS_TP) ||
                (mediaType1 == MediaType.MS_TP && mediaType2 == MediaType.ARCNET)) &&
                Objects.equals(portNumber1, portNumber2);
    }

    boolean hasSameUDPPort(MediaType mediaType1, String portNumber1, MediaType mediaType2, String portNumber2)
    {
        if ((mediaType1 == MediaType.BACNET_IP || mediaType1 == MediaType.BACNET_IPV6) && (mediaType2 == MediaType.BACNET_IP || mediaType2 == MediaType.BACNET_IPV6))
        {
            // A "0" on either side means no clash, so ("0", "0") and ("0", "47808") both return
            // false.
            if (bothPortsAreUnused(portNumber1, portNumber2)) return false;
            // An IP and IPv6 pair on the same port returns false, because this check also requires
            // equal media types.
            return hasSameMediaTypeAndPort(mediaType1, portNumber1, mediaType2, portNumber2);
        }
        return false;
    }

    private boolean bothPortsAreUnused(String portNumber1, String portNumber2) {
        return "0".equals(portNumber1) || "0".equals(portNumber2);
    }
}
