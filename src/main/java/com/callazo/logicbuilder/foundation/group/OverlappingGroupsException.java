package com.callazo.logicbuilder.foundation.group;

/**
 * Indicates that the given operation is trying to group elements that are already grouped.
 */
public class OverlappingGroupsException extends Exception
{
}
