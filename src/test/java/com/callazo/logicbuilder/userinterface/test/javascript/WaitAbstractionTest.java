package com.callazo.logicbuilder.userinterface.test.javascript;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The handshake between a scripted action and its harness.
 */
class WaitAbstractionTest
{
    @Test
    void workCompletedBeforeTheWaitEndsTheWait()
    {
        WaitAbstraction waitAbstraction = new WaitAbstraction();

        // the harness may finish before the action thread reaches its wait
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            waitAbstraction.notifyWorkIsComplete();
            waitAbstraction.waitOnWork();
        });
    }
}
