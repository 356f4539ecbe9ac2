package com.callazo.green.common.foundation.permissions;

/**
 * The tool, or kind of file, a permissions marker is made for.
 */
public enum ProcessIdentity
{
    General,
    Equipment,
    Views
}
