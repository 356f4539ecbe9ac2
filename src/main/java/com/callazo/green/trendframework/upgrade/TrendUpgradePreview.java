/*
 * Estimates upgrade throughput in samples per second. initiateUpgradePreview records the start
 * time and starts a thread that sleeps 45 s (100 ms in test cancel mode) and then divides the
 * count held in previewReportCount by the whole seconds elapsed. The first positive rate is stored
 * in samplePerSec and sets previewCompleted, which ends the thread's loop.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJTrace;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class TrendUpgradePreview {

    private static final CJTrace trace = new CJTrace(TrendUpgradePreview.class);

    private final AtomicLong samplePerSec = new AtomicLong(0L);
    private final AtomicBoolean previewCompleted = new AtomicBoolean(false);
    private final AtomicLong previewReportCount= new AtomicLong(0L);
    private final AtomicBoolean testCancelMode = new AtomicBoolean(false);

    private long upgradeStartTime;

    public Boolean isTestModeOnly() { return testCancelMode.get(); }
    public void setTestCancelMode(Boolean testCancelMode) { this.testCancelMode.set(testCancelMode); }
    AtomicLong getPreviewReportCount() { return previewReportCount; }
    AtomicLong getSamplePerSec() { return samplePerSec; }
    AtomicBoolean isPreviewCompleted() { return previewCompleted; }

    long getUpgradeStartTime() { return upgradeStartTime; }

    public void initiateUpgradePreview() {
        // The time is set before start(), so the new thread is guaranteed to see it.
        upgradeStartTime = System.currentTimeMillis();
        new PreviewThread().start();
    }

    private void calcSamplesPerSec() {
        // Elapsed time is clamped to at least 1000 ms so that the divisor is never 0. Integer
        // division makes, for example, 90,500 ms count as 90 s, and 4,500 samples then give 50/s.
        long tmpcalc = ((System.currentTimeMillis() - upgradeStartTime) < 1000) ? 1000 :  (System.currentTimeMillis() - upgradeStartTime);
        long samplePerSec = this.previewReportCount.get() / (tmpcalc / 1000);
        if (samplePerSec > 0) {
            getSamplePerSec().set(samplePerSec);
            this.previewCompleted.set(true);
        }
    }

    private class PreviewThread extends Thread {
        public void run() {
            while(!isPreviewCompleted().get()){
                try {
                    if (isTestModeOnly())
                        sleep(100);
                    else {
                        sleep(45000);
                    }
                    calcSamplesPerSec();

                } catch (InterruptedException e) {
                    // An interrupt is only traced, and the loop keeps running until a positive
                    // rate is found.
                    if (trace.general)
                        trace.error("Upgrade preview calculation process failed.");
                }
            }
        }
    }
}
