package com.callazo.green.addonsupport.access.network;

/**
 * The network address of a network point.
 */
public interface NetworkIOAddress {
}
