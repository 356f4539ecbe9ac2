package com.callazo.salamander.api.view;

/**
 * Requested size of a rendered graphic: small (room for the navigation tree), large (without it)
 * or custom (explicit width and height).
 */
public enum ViewSize
{
    small,
    large,
    /**
     * This is the only size that takes an explicit width and height.
     */
    custom
}
