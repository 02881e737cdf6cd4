/*
 * Stand-in for the device's metrics client, which is not available here: records each event by
 * writing it to the log.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "AndroidMetricsFactoryImpl";
    private static final AndroidMetricsFactoryImpl sInstance = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
