/*
 * Accepts AutoCloseable cleanup objects registered against a host server user.
 */
package com.callazo.green.addonsupport.bacnet.api;

public interface HostServerUser {
    void register(AutoCloseable cleanup);
}
