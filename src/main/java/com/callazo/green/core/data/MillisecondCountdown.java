/*
 * Fixes a deadline from the wall clock at construction; getMillisRemaining returns the
 * milliseconds left, clamped to zero once the deadline passes.
 */
package com.callazo.green.core.data;

import java.util.concurrent.TimeUnit;

public class MillisecondCountdown {
    long endTime;

    public MillisecondCountdown(long time, TimeUnit unit){
        endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(time, unit);
    }

    public long getMillisRemaining(){
        long delta = endTime - System.currentTimeMillis();
        return Long.max(delta, 0);
    }
}
