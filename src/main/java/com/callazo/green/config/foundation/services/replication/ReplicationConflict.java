/*
 * Holds one replication conflict: its conflict code, the node involved, and the old and new
 * values. Fields are set once by the package-private constructor, so only code in the replication
 * package creates instances, and they are read through getters.
 */
package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

public final class ReplicationConflict {
    private ProxyConflictConstant code;
    private CoreNode node;
    private String oldValue;
    private String newValue;

    ReplicationConflict(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
        this.code = code;
        this.node = node;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ProxyConflictConstant getCode() {
        return code;
    }

    public CoreNode getNode() {
        return node;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
