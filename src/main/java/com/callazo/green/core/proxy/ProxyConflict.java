package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreNode;

/**
 * Receives the conflicts (a value changed to avoid a clash, e.g. a renamed node) and problems
 * (something that could not be done) found while copying or pasting.
 */
public interface ProxyConflict
{
    public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue);

    public void problemFound(ProxyConflictConstant code, CoreNode node, String message);
}
