/*
 * Checks that AmazonMetricsUtil drops counts and exceptions recorded before init and logs an error
 * instead. It also checks that, after init, a count reaches the metrics client with the "_test"
 * suffix a debuggable build adds to the name.
 */
package com.amazon.unifiedshare.actionchooser.utils;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Runs in a sandbox of its own (its own instrumented packages), where AmazonMetricsUtil is loaded
 * fresh: not yet initialised, and reading ro.debuggable as this test sets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.unifiedshare.actionchooser.utils")
public class AmazonMetricsUtilTest {

    @Test
    public void dropsCountsAndExceptionsBeforeInitAndTagsThemOnADebuggableBuild() {
        // Set before AmazonMetricsUtil is first used in this sandbox, so the class reads 1 when it
        // loads.
        ShadowSystemProperties.override("ro.debuggable", "1");

        // Before init, neither call may reach the metrics client; each is expected to log "Metric
        // Event is null" as an error.
        AmazonMetricsUtil.recordCountIncrementByOne("Test", AmazonMetricsUtil.MIMETYPE_ALL);
        AmazonMetricsUtil.recordException("Test", new IllegalStateException());
        assertTrue(ShadowLog.getLogsForTag("AmazonMetricsUtil").stream().anyMatch(
                item -> item.type == Log.ERROR && item.msg.equals("Metric Event is null")));
        assertTrue(ShadowLog.getLogsForTag("AndroidMetricsFactoryImpl").isEmpty());

        AmazonMetricsUtil.init(RuntimeEnvironment.getApplication());
        AmazonMetricsUtil.recordCountIncrementByOne("Test", AmazonMetricsUtil.MIMETYPE_ALL);
        // Nothing reached the client before init, so the first entry logged under its tag is this
        // count.
        assertTrue(ShadowLog.getLogsForTag("AndroidMetricsFactoryImpl").get(0).msg
                .contains("MimeTypeAll_test=1.0"));
    }
}
