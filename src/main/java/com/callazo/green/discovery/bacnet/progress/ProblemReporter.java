/*
 * Receives discovery problems and informational messages from a discovery worker.
 */
package com.callazo.green.discovery.bacnet.progress;

public interface ProblemReporter
{
    void report(DiscoveryProblem problem);
    void reportInfo(DiscoveryInfo problem);
}
