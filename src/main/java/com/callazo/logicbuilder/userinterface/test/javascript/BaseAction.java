package com.callazo.logicbuilder.userinterface.test.javascript;

import com.callazo.addonsupport.logicbuilder.ActionException;

import org.jetbrains.annotations.NotNull;

/**
 * Hands an item to a harness thread and blocks the calling thread until that harness supplies a
 * result and signals completion.
 */
public class BaseAction<Type> {
    private Type type;
    private Object result;
    private AtomicBooleanAbstraction hasInitialized;
    private WaitAbstraction waitAbstraction;

    public BaseAction(AtomicBooleanAbstraction hasInitialized, WaitAbstraction waitAbstraction) {
        this.hasInitialized = hasInitialized;
        this.waitAbstraction = waitAbstraction;
    }

    /**
     * The harness must call setResult before notifyWorkIsComplete; otherwise the value from any
     * earlier run, or null, is returned.
     */
    public Object execute(@NotNull Type type) throws ActionException {
        // Store the item to work on
        this.type = type;

        // Notify we're ready to receive result
        this.hasInitialized.set(true);

        // Lock and wait for computation
        this.waitForWork();

        // Release the item
        this.type = null;

        // Return result
        return this.result;
    }

    // Test harnesses can either wait on future completion
    // or add this hook to determine when to continue.
    private void waitForWork() {
        // An interrupt is only printed, so execute still returns whatever result is currently
        // stored.
        try {
            this.waitAbstraction.waitOnWork();
        } catch (InterruptedException e ) {
            e.printStackTrace();
        }
    }

    // Test harnesses can use this method to notify that the work is complete
    public void notifyWorkIsComplete() {
        // May come before or after waitOnWork; a completion signalled first is kept, so the wait
        // then returns at once.
        this.waitAbstraction.notifyWorkIsComplete();
    }

    // Test harnesses can use this method wait until the action has been initialized.
    public void waitForInitialization() {
        // Polls every 50 ms with no timeout, so it spins forever if execute is never called. The
        // flag is never reset, so later calls return at once.
        while (this.hasInitialized.get() != true) {
            try {
                this.waitAbstraction.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not synchronized with execute; it must be set before notifyWorkIsComplete is called.
     */
    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Returns null outside an execute call, because the item is cleared once the wait ends.
     */
    Type getType() {
        return this.type;
    }
}
