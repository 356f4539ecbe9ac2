/*
 * Callbacks for the outcome of cancelling the creation of a system.
 */
package com.callazo.green.core.main;

public interface SystemCreationCancel
{
    void systemCreationCancelled();

    void failedToDestroySystem();
}
