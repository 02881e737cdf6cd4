/*
 * Launches the chooser activity through Robolectric, with share targets registered by
 * ChooserTestCase. Each test then checks the chooser's rows, what tapping or long-pressing a row
 * starts, the result it sends back, when it finishes, or what it records through the metrics
 * client, whose log lines metrics() reads. ShadowCallerUid sets the uid the activity manager
 * reports for the caller, and ShadowDeniedStart makes every activity start throw; each applies
 * only to tests that name it in @Config. Tests call startProcess again to imitate a restart that
 * keeps the history file.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.unifiedshare.actionchooser.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class AmazonResolverActivityTest extends ChooserTestCase {

    /** The host reports this uid as the chooser's caller. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowCallerUid {
        /**
         * Set by each test before it launches, and read on every getLaunchedFromUid call.
         */
        static int sUid;

        @Implementation
        protected static IActivityManager getDefault() {
            // Every other method gets null, which Proxy turns into a NullPointerException for any
            // method whose return type is primitive.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class},
                    (proxy, method, args) -> "getLaunchedFromUid".equals(method.getName()) ? sUid : null);
        }
    }

    /** The system refuses every start. */
    @Implements(Instrumentation.class)
    public static class ShadowDeniedStart extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
                IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            // Thrown by the start itself, as the system refuses a start the caller may not make.
            throw new SecurityException("Permission Denial: starting " + intent);
        }
    }

    /**
     * 10123 lies in Android's range of ordinary app uids; for such a caller the exported targets
     * are expected to be listed, while the unexported Charlie target is expected to be left out.
     */
    @Test
    @Config(shadows = ShadowCallerUid.class)
    public void listsTheTargetsThatTheCallerMayStart() {
        ShadowCallerUid.sUid = 10123;
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        addTarget("com.c/.Share", "Charlie").exported = false;

        Activity chooser = launch(share()).get();

        assertEquals(Arrays.asList("Alpha", "Bravo"), rows(chooser));
        ListView list = listView(chooser);
        // getView with no view to reuse builds a new row, and its icon must already hold a
        // drawable.
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.iconListItem);
        assertNotNull(icon.getDrawable());
    }

    /**
     * A first launch with no history shows no headers, so row 1 is Bravo; after the restart, that
     * single pick puts Bravo alone under the Frequently used header.
     */
    @Test
    public void showsPickedTargetsUnderFrequentlyUsedAfterARestart() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        addTarget("com.c/.Share", "Charlie");
        shadowOf(listView(launch(share()).get())).performItemClick(1);

        startProcess();
        Activity chooser = launch(share()).get();

        assertEquals(Arrays.asList("Frequently used", "Bravo", "Other", "Alpha", "Charlie"),
                rows(chooser));
    }

    /**
     * Without FLAG_ACTIVITY_FORWARD_RESULT the chooser is expected to start the target for a
     * result, with FLAG_ACTIVITY_PREVIOUS_IS_TOP set, and to stay open so it can pass that result
     * on.
     */
    @Test
    public void tappingARowStartsItsTargetForAResult() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        Activity chooser = launch(share()).get();

        shadowOf(listView(chooser)).performItemClick(1);

        ShadowActivity.IntentForResult started =
                shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals("com.b/.Share", started.intent.getComponent().flattenToShortString());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0);
        assertFalse(chooser.isFinishing());
    }

    /**
     * With FLAG_ACTIVITY_FORWARD_RESULT on the share intent, the target is started without asking
     * for a result, and the chooser finishes at once.
     */
    @Test
    public void aForwardedResultStartsTheTargetAndFinishes() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        Activity chooser = launch(share().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)).get();

        shadowOf(listView(chooser)).performItemClick(0);

        assertEquals("com.a/.Share",
                shadowOf(chooser).getNextStartedActivity().getComponent().flattenToShortString());
        assertTrue(chooser.isFinishing());
    }

    /**
     * The SecurityException is expected to be caught and recorded once as a count, leaving the
     * chooser open for another choice.
     */
    @Test
    @Config(shadows = ShadowDeniedStart.class)
    public void aRefusedStartIsCountedAndTheChooserStays() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        Activity chooser = launch(share()).get();

        shadowOf(listView(chooser)).performItemClick(0);

        assertTrue(metrics().contains("SecurityException=1.0"));
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void theTargetsResultGoesBackWithTheChosenActivity() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        Activity chooser = launch(share()).get();
        shadowOf(listView(chooser)).performItemClick(1);
        Intent started = shadowOf(chooser).getNextStartedActivityForResult().intent;

        // The target's result is expected to come back with its own extras plus the chosen
        // activity's class name, here "com.b.Share" rather than the flattened component.
        shadowOf(chooser).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("posted", true));

        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("com.b.Share",
                result.getStringExtra("com.amazon.unifiedshare.chosen_activity_name"));
        assertTrue(result.getBooleanExtra("posted", false));
        assertTrue(chooser.isFinishing());
    }

    /**
     * With a single target there is nothing to choose: the target is started for a result and the
     * list never gets an adapter.
     */
    @Test
    public void aSingleTargetIsStartedAtOnce() {
        addTarget("com.a/.Share", "Alpha");

        Activity chooser = launch(share()).get();

        assertEquals("com.a/.Share", shadowOf(chooser).getNextStartedActivityForResult().intent
                .getComponent().flattenToShortString());
        assertNull(listView(chooser).getAdapter());
    }

    @Test
    public void withNoTargetTheChooserSaysSo() {
        Activity chooser = launch(share()).get();

        TextView text = chooser.findViewById(R.id.no_applications_text);
        assertEquals("No apps can perform this action.", text.getText().toString());
    }

    @Test
    public void aLongPressOpensTheAppDetails() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        Activity chooser = launch(share()).get();
        ListView list = listView(chooser);

        // A null view is passed, so the listener must work from the position alone; position 1 is
        // Bravo and leads to the package: URI of com.b.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);

        Intent details = shadowOf(chooser).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.b", details.getDataString());
    }

    /**
     * With this endpoint set, SinaWeibo is the only custom share expected to remain, the plain
     * target Alpha is unaffected, and Alpha comes first even though it was registered last.
     */
    @Test
    public void inChinaOnlyTheSinaWeiboShareIsListed() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "com.amazon.kindle.otter.snds.endpoint", "https://identity-snds-cn.example");
        addTarget("com.amazon.unifiedshare/.facebook.FacebookShareActivity", "Facebook");
        addTarget("com.amazon.unifiedshare/.sinaweibo.SinaWeiboShareActivity", "Weibo");
        addTarget("com.amazon.unifiedshare/.twitter.TwitterShareActivity", "Twitter");
        addTarget("com.a/.Share", "Alpha");

        assertEquals(Arrays.asList("Alpha", "Weibo"), rows(launch(share()).get()));
    }

    /**
     * Without any endpoint the rule is turned round: the SinaWeibo share is hidden and the
     * Facebook one stays.
     */
    @Test
    public void withoutAnEndpointOnlySinaWeiboIsHidden() {
        assertTrue(AmazonResolverActivity.isActivityAllowedForEndpoint(
                AmazonResolverActivity.AMAZON_FACEBOOK_ACTIVITY, null));
        assertFalse(AmazonResolverActivity.isActivityAllowedForEndpoint(
                AmazonResolverActivity.AMAZON_SINAWEIBO_ACTIVITY, null));
    }

    /**
     * Goodreads is registered for its own action rather than ACTION_SEND, yet it is expected to
     * appear when both reader extras are set. The custom Facebook and Twitter shares drop out as
     * rows, and the Twitter icon shows inside the Goodreads row at position 1.
     */
    @Test
    public void aReaderShareListsGoodreadsWithTheHeldBackIcons() {
        addTarget("com.amazon.unifiedshare/.facebook.FacebookShareActivity", "Facebook");
        addTarget("com.amazon.unifiedshare/.goodreads.GoodreadsShareActivity", "Goodreads",
                GOODREADS_SEND);
        addTarget("com.amazon.unifiedshare/.twitter.TwitterShareActivity", "Twitter");
        addTarget("com.facebook.katana/.Share", "Facebook app");

        Activity chooser = launch(share().putExtra(AmazonResolverActivity.EXTRA_IS_READER_SHARE, true)
                .putExtra(AmazonResolverActivity.EXTRA_IS_GOOD_READS_ENABLED, true)).get();

        assertEquals(Arrays.asList("Facebook app", "Goodreads"), rows(chooser));
        ListView list = listView(chooser);
        ImageView twitter = list.getAdapter().getView(1, null, list).findViewById(R.id.tw_icon);
        assertEquals(View.VISIBLE, twitter.getVisibility());
        assertNotNull(twitter.getDrawable());
    }

    @Test
    public void targetsWithOneLabelShowTheirApplications() {
        // Two targets labelled "Share" are told apart by their application labels on a second
        // line; Charlie, whose label is unique, gets no second line.
        addTarget("com.a/.Share", "Share").applicationInfo.nonLocalizedLabel = "Alpha app";
        addTarget("com.b/.Share", "Share").applicationInfo.nonLocalizedLabel = "Bravo app";
        addTarget("com.c/.Share", "Charlie");

        assertEquals(Arrays.asList("Share / Alpha app", "Share / Bravo app", "Charlie"),
                rows(launch(share()).get()));
    }

    @Test
    public void packageChangesRebuildTheList() throws Exception {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        ActivityController<AmazonResolverActivity> controller = launch(share());

        addTarget("com.c/.Share", "Charlie");
        // The shadow hands the event to the registered package monitor callbacks, and idling the
        // main looper runs anything they posted before the rows are read again.
        ShadowPackageMonitorHost.sendPackageEvent(Intent.ACTION_PACKAGE_ADDED, "com.c");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(controller.get()));

        // After the stop, every target's filter is removed, so on restart nothing resolves and the
        // chooser is expected to finish rather than show an empty list. ComponentName(packageName,
        // packageName + ".Share") names the same component that "com.a/.Share" unflattens to.
        controller.pause().stop();
        for (String packageName : new String[] {"com.a", "com.b", "com.c"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .clearIntentFilterForActivity(new ComponentName(packageName, packageName + ".Share"));
        }
        controller.restart();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowCallerUid.class)
    public void anIsolatedCallerGetsNoChooser() {
        // 99001 lies in Android's isolated-process uid range, 99000 to 99999; such a caller is
        // expected to get no chooser even when two targets exist.
        ShadowCallerUid.sUid = 99001;
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");

        assertTrue(launch(share()).get().isFinishing());
    }

    @Test
    public void aChooserInANewTaskFinishesWhenStopped() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        // Built by hand because launch() adds no flags; FLAG_ACTIVITY_NEW_TASK on the chooser
        // intent is what is expected to make a stop finish it.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER).putExtra(Intent.EXTRA_INTENT, share())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<AmazonResolverActivity> controller =
                Robolectric.buildActivity(AmazonResolverActivity.class, chooserIntent)
                        .setup();

        controller.pause().stop();

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPickIsCountedByMimeTypeAndSection() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");

        // Row 0 is Alpha, because no history means no headers. One tap is expected to add to the
        // count for all types, to the text family's count for text/plain, and, since there is no
        // favorite section, to the count of Other clicks.
        shadowOf(listView(launch(share()).get())).performItemClick(0);

        String recorded = metrics();
        assertTrue(recorded.contains("MimeTypeAll=1.0"));
        assertTrue(recorded.contains("MimeTypeTextCount=1.0"));
        assertTrue(recorded.contains("OtherItemClickCount=1.0"));
    }
}
