/*
 * Creates progress reporters: one global reporter for the whole upgrade, which is also returned by
 * the getter, and one per Tid. All results are declared non-null.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.trendframework.retrieval.api.Tid;

import org.jetbrains.annotations.NotNull;

public interface TrendUpgradeProgressReporterFactory {

    @NotNull TrendUpgradeProgressReporter createGlobalUpgradeProgressReporter();

    @NotNull TrendUpgradeProgressReporter createTidProgressReporter(Tid tid);

    @NotNull TrendUpgradeProgressReporter getGlobalUpgradeProgressReporter();
}
