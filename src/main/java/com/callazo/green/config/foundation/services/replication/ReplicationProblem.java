/*
 * Holds one replication problem: a conflict code, the node involved, a message, and whether it is
 * critical. Fields are set once by the package-private constructor, so instances come only from
 * the replication package, and they are read through getters.
 */
package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

public final class ReplicationProblem {
    private ProxyConflictConstant code;
    private CoreNode node;
    private String message;
    private boolean isCritical;

    ReplicationProblem(ProxyConflictConstant code, CoreNode node, String message, boolean isCritical) {
        this.code = code;
        this.node = node;
        this.message = message;
        this.isCritical = isCritical;
    }

    public ProxyConflictConstant getCode() {
        return code;
    }

    public CoreNode getNode() {
        return node;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCritical() {
        return isCritical;
    }
}
