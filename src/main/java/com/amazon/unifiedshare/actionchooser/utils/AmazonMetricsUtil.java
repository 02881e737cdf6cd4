/*
 * Wraps one process-wide metrics factory so callers can emit counters under the fixed program
 * name. init must run first to create the factory from a Context. createMetric then builds an
 * event per source, recordCount and recordException add one counter to it, and record hands it to
 * the factory. Before init, createMetric returns null and those counters are logged and dropped.
 */
package com.amazon.unifiedshare.actionchooser.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * Metrics util for unified share
 *
 */
public class AmazonMetricsUtil {
    private static final String TAG = AmazonMetricsUtil.class.getSimpleName();
    // Suffix appended to metric names on debuggable builds.
    private static final String TEST_METRIC_NAME_TAG = "_test";

    /**
     * Read once at class load; a value of 1 in ro.debuggable turns on the test suffix for the
     * whole process.
     */
    private static final boolean sUseTestMetrics = (SystemProperties.getInt("ro.debuggable", 0) == 1);

    final static String program = "UnifiedShare";

    public static final String UNIFIEDSHARE_OPEN_COUNT = "UnifiedShareActionChooserOpenCount";
    public static final String FAVORITE_ITEM_CLICK_COUNT = "FavoriteItemClickCount";
    public static final String OTHER_ITEM_CLICK_COUNT = "OtherItemClickCount";
    public static final String MIMETYPE_TEXT_COUNT = "MimeTypeTextCount";
    public static final String MIMETYPE_ALL = "MimeTypeAll";
    public static final String MIMETYPE_IMAGE_COUNT = "MimeTypeImageCount";
    public static final String MIMETYPE_AUDIO_COUNT = "MimeTypeAudioCount";
    public static final String MIMETYPE_VIDEO_COUNT = "MimeTypeVideoCount";
    public static final String MIMETYPE_OTHER_COUNT = "MimeTypeOtherCount";

    private static MetricsFactory mMetricFactory;
    private static Context mContext;

    /**
     * Only the first call, while the factory is still null, creates it; later calls replace
     * mContext but keep that first factory.
     */
    public static void init(Context context) {
        mContext = context;
        if (mMetricFactory == null) {
            Log.d(TAG, "init Context=" + context + ", program=" + program);
            mMetricFactory = AndroidMetricsFactoryImpl.getInstance(context);
        }
    }

    public static void recordCountIncrementByOne(String source, String metric) { recordCount(source, metric, 1); }
    /**
     * One event is created and recorded per call, so each call is reported separately with the
     * given source under program.
     */
    public static void recordCount(String source, String metric, int count) {
        MetricEvent me = createMetric(source);
        if (me == null) {
            Log.e(TAG, "Metric Event is null");
        } else {
            // On a debuggable build, "FavoriteItemClickCount" with count 3 is recorded as
            // "FavoriteItemClickCount_test" incremented by 3.
            me.incrementCounter(appendTestTag(metric), count);
            record(me);
        }
    }

    public static void record(MetricEvent me) {
        Log.d(TAG, "recorded " + me);
        mMetricFactory.record(me);
    }

    /**
     * The counter is named after the throwable's simple class name, with an increment of 1. Before
     * init, it is logged as an error and dropped, as in recordCount.
     */
    public static void recordException(String source, final Throwable throwable) {
        MetricEvent me = createMetric(source);
        if (me == null) {
            Log.e(TAG, "Metric Event is null");
        } else {
            me.incrementCounter(appendTestTag(throwable.getClass().getSimpleName()), 1.0);
            record(me);
        }
    }

    /**
     * Returns null rather than throwing when init has not set the factory yet, which recordCount
     * and recordException check for.
     */
    public static MetricEvent createMetric(String source) {
        Log.d(TAG, "createMetric program:" + program + " source:" + source);
        MetricEvent me = null;
        if (mMetricFactory == null) {
            Log.d(TAG, "Null metric factory!");
        } else {
            me = mMetricFactory.createMetricEvent(program, source);
            Log.d(TAG, "created MetricEvent: " + me);
        }
        return me;
    }

    /**
     * The suffix is added only to counter names, never to program or source.
     */
    private static String appendTestTag(String metricName) {
        return sUseTestMetrics ? metricName + TEST_METRIC_NAME_TAG : metricName;
    }
}
