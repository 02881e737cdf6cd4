/*
 * Stand-in for the device's metrics client, which is not available here: only the members that
 * AmazonMetricsUtil calls.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
