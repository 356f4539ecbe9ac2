/*
 * Two-valued setting: allow or block unsigned add-ons.
 */
package com.callazo.green.webserver;

public enum UnSignedAddon { allowunsignedaddon, blockunsignedaddon }
