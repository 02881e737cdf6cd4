/*
 * Base class for the chooser tests. Each test registers targets in Robolectric's package manager
 * with addTarget, launches AmazonResolverActivity through launch, and reads what the chooser shows
 * through listView, rows and metrics. Before every test, startProcess empties the cached chooser
 * models and the package monitor callbacks, and a test may call it again mid-run to imitate a
 * restart. Files the chooser writes, such as its pick history, are not touched by startProcess.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.unifiedshare.actionchooser.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the chooser: puts share targets into the package manager and
 * launches the chooser with a CHOOSER intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChooserTestCase {

    /**
     * The action the Goodreads target is registered for, in place of ACTION_SEND.
     */
    static final String GOODREADS_SEND = "com.amazon.unifiedshare.goodreads.SEND";

    /** Forgets what a new process would not have: the models in memory, the monitors. */
    @Before
    public void startProcess() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AmazonActivityChooserModel.class, "sModels"))
                .clear();
        // Without this, callbacks registered by activities launched earlier would still receive
        // package events sent later.
        ShadowPackageMonitorHost.clearCallbacks();
    }

    /** Adds an exported activity, given as "package/.Class", that takes the action for any type. */
    static ActivityInfo addTarget(String component, String label, String action) {
        // A leading dot is expanded with the package name, so "com.a/.Share" names the class
        // com.a.Share.
        ComponentName name = ComponentName.unflattenFromString(component);
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        info.exported = true;
        IntentFilter filter = IntentFilter.create(action, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(name, filter);
        // Returned so a test can change the info after registering it, for example by setting
        // exported to false or giving its application a label.
        return info;
    }

    static ActivityInfo addTarget(String component, String label) {
        return addTarget(component, label, Intent.ACTION_SEND);
    }

    static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    static ActivityController<AmazonResolverActivity> launch(Intent share) {
        // The share intent travels as the EXTRA_INTENT of an ACTION_CHOOSER intent; setup takes
        // the activity through create, start and resume.
        return Robolectric.buildActivity(AmazonResolverActivity.class,
                new Intent(Intent.ACTION_CHOOSER).putExtra(Intent.EXTRA_INTENT, share)).setup();
    }

    static ListView listView(Activity chooser) {
        return chooser.findViewById(R.id.amazon_resolver_listview);
    }

    /** The text of each row as the list shows it, a second line after " / ". */
    static List<String> rows(Activity chooser) {
        ListView list = listView(chooser);
        List<String> rows = new ArrayList<String>();
        // getCount includes header rows such as "Frequently used".
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null asks for a new view, so every row can be read, even rows not laid out
            // on screen.
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.textListItemTitle)).getText().toString();
            TextView second = row.findViewById(android.R.id.text2);
            // A row whose second line is visible reads like "Share / Alpha app".
            rows.add(second != null && second.getVisibility() == View.VISIBLE
                    ? text + " / " + second.getText() : text);
        }
        return rows;
    }

    /** What the metrics client recorded in this test. */
    static String metrics() {
        StringBuilder recorded = new StringBuilder();
        // The metrics client writes each recorded event to the log under this tag, so the text
        // holds entries such as "MimeTypeAll=1.0"; tests clear ShadowLog when they need to read
        // only later events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidMetricsFactoryImpl")) {
            recorded.append(item.msg).append('\n');
        }
        return recorded.toString();
    }
}
