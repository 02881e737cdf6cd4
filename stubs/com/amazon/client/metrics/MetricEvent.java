/*
 * Stand-in for the device's metrics client, which is not available here: one event of a program
 * and source, with its counters.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void incrementCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    @Override
    public String toString() {
        return "MetricEvent{program=" + mProgram + ", source=" + mSource + ", counters=" + mCounters
                + "}";
    }
}
