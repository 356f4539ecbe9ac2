package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.commbase.api.CommException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * A base class used for implementing various unconfirmed results. This
 * class extends {@link BaseResult} to package a {@link Timer} that can
 * be used to auto-fail if the task is not successful.
 */
public abstract class BaseUnconfirmedResult<P> extends BaseResult<P>
{
    /**
     * One daemon timer is shared by all instances, so pending auto-fail tasks do not keep the JVM
     * running.
     */
    private static final Timer defaultAutoFailTimer = new Timer("Autofail timer", true);
    private final Timer autoFailTimer;
    private volatile TimerTask autoFailTask;
    /**
     * Handles both orders of completion and arming. If done() runs first, doneCalled stops the
     * next autoFailAfter from scheduling a task and is then reset. If the task was armed first,
     * done() cancels it.
     */
    private boolean doneCalled = false;
    private boolean autoFailCalled = false;
    final Object lockme = new Object(); //make unique object for synchronized

    public BaseUnconfirmedResult()
    {
        this(defaultAutoFailTimer);
    }

    /**
     * Supports unit testing only. Do not call.
     * @param autoFailTimer timer for autofail test
     */
    BaseUnconfirmedResult(Timer autoFailTimer)
    {
        this.autoFailTimer = autoFailTimer;
    }

    protected void autoFailAfter(long timeout, TimeUnit unit, final String message)
    {
        synchronized(lockme)
        {
            if (!doneCalled)
            {
                autoFailTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // If the result is already complete, this setException has no effect on
                        // the stored outcome.
                        setException(new CommException(message, 0xFF));
                    }
                };
                autoFailTimer.schedule(autoFailTask, unit.toMillis(timeout));
                autoFailCalled = true;
            }
            else
            {
                doneCalled = false;
            }
        }
    }

    @Override
    protected void done()
    {
        // Handlers run before the auto-fail task is cancelled, so the timer may still fire, but it
        // cannot change the result once it is set.
        super.done();
        synchronized(lockme)
        {
            if (autoFailCalled)
            {
                autoFailTask.cancel();
                autoFailCalled = false;
            }
            else
            {
                doneCalled = true;
            }
        }
    }
}
